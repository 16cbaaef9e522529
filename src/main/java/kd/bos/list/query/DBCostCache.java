package kd.bos.list.query;

import java.util.Map;

public interface DBCostCache {

    void cacheData(String arg0, Map<String,String> arg1);

    Map<String,String> getCacheMap(String arg0);
}

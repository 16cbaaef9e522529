package kd.bos.cache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public interface DistributeSessionlessCache {

    void addList(String arg0, String[] arg1, int arg2);

    Object get(String arg0, String arg1);

    Map<String,String> getAll(String arg0);

    List<String> getKeysWithPrefix(String arg0, String arg1);

    String[] getList(String arg0);

    void put(String arg0, Map<String,String> arg1);

    void put(String arg0, Map<String,String> arg1, int arg2);

    void put(String arg0, Map<String,String> arg1, int arg2, TimeUnit arg3);

    void put(String arg0, String arg1, String arg2);

    void put(String arg0, String arg1, String arg2, int arg3);

    void remove(String arg0, String arg1);

    void remove(String arg0, String[] arg1);

    void removeType(String arg0);
}

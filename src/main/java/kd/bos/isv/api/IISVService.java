package kd.bos.isv.api;

import java.util.Map;

public interface IISVService {

    Map<String,String> getCurrentISVInfo();
}

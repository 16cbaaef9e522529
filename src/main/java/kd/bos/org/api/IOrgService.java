package kd.bos.org.api;

import java.util.List;

public interface IOrgService {

    List<Long> getAllSuperiorOrgs(String arg0, long arg1);
}

package kd.bos.orm.datamanager;

import kd.bos.dataentity.OperateOption;

public interface IDataManager {

    void delete(Object[] arg0);

    void save(Object[] arg0, boolean arg1);

    void setCurrentUserId(String arg0);

    void setOption(OperateOption arg0);

    void update(Object[] arg0);
}

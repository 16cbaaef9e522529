package kd.bos.entity.flex;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public class FlexEntireData {

    public FlexEntireData() {
    }

    public String concatFlexData() {
        throw new UnsupportedOperationException("TODO");
    }

    public List<FlexEntireData.FlexData> getFlexDatas() {
        throw new UnsupportedOperationException("TODO");
    }

    public Long getId() {
        throw new UnsupportedOperationException("TODO");
    }

    public void setFlexData(MainEntityType arg0, DynamicObject arg1) {
        throw new UnsupportedOperationException("TODO");
    }

    public void setId(Long arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public static class FlexData {
        public FlexEntireData.FlexFieldDataType getDbType() {
        throw new UnsupportedOperationException("TODO");
    }
        public String getPropId() {
        throw new UnsupportedOperationException("TODO");
    }
        public Object getValue() {
        throw new UnsupportedOperationException("TODO");
    }
        public void setId(long arg0) {
        throw new UnsupportedOperationException("TODO");
    }
    }

    public enum FlexFieldDataType {
        LONG, TEXT
    }
}

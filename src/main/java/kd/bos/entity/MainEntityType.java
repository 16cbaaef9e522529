package kd.bos.entity;

import java.util.Map;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType extends EntityType {

    public IDataEntityProperty findProperty(String arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public Map<String,IDataEntityProperty> getAllFields() {
        throw new UnsupportedOperationException("TODO");
    }}

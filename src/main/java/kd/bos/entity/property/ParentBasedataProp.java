package kd.bos.entity.property;

public class ParentBasedataProp extends GroupProp {

    public String getLongNumberDLM() {
        throw new UnsupportedOperationException("TODO");
    }
}

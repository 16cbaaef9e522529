package kd.bos.entity.property;

/**
 * Reference to the parent node of tree base data (JSON type "parent"); "longNumberDLM" is the
 * delimiter between the levels of the long number (default ".").
 */
public class ParentBasedataProp extends GroupProp {

    /**
     * With the default, three levels give a long number like "01.02.03".
     */
    private String longNumberDLM = ".";

    public String getLongNumberDLM() {
        return longNumberDLM;
    }

    public void setLongNumberDLM(String longNumberDLM) {
        this.longNumberDLM = longNumberDLM;
    }
}

package kd.bos.entity.flex;

/**
 * A flex type: one row of t_bas_flex, of which only the form number is read. Its form number
 * names the flex storage entity, whose table holds one row per distinct combination of flex
 * field values.
 */
public class FlexType {

    /**
     * May be null; the constructor accepts any value unchecked.
     */
    private final String formNumber;

    public FlexType(String formNumber) {
        this.formNumber = formNumber;
    }

    /** Entity number of the flex storage entity (t_bas_flex.fformid). */
    public String getFormNumber() {
        return formNumber;
    }
}

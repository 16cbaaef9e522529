package kd.bos.entity.flex;

/**
 * A flex type: one row of t_bas_flex. Its form number names the flex storage entity, whose
 * table holds one row per distinct combination of flex field values.
 */
public class FlexType {

    private final long id;
    private final String number;
    private final String name;
    private final String formNumber;

    public FlexType(long id, String number, String name, String formNumber) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.formNumber = formNumber;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    /** Entity number of the flex storage entity (t_bas_flex.fformid). */
    public String getFormNumber() {
        return formNumber;
    }
}

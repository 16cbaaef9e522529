package kd.bos.entity.list;

/**
 * The group of a grouped total: the currency id, the currency number and the formatted amount.
 */
public class AmountGroupInfo {

    /**
     * Final; it identifies the group. abbreviation and value are null until their setters are
     * called.
     */
    private final Object currencyId;
    private String abbreviation;
    private String value;

    /** (currency id of the group, or null when the totals have no group column) */
    public AmountGroupInfo(Object currencyId) {
        this.currencyId = currencyId;
    }

    public Object getCurrencyId() {
        return currencyId;
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    public void setAbbreviation(String abbreviation) {
        this.abbreviation = abbreviation;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}

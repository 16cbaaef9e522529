package kd.bos.entity.list;

import java.math.BigDecimal;

import kd.bos.entity.datamodel.NumberPrecision;

/**
 * Total of one list field: the field key (dots written as "_"), the summary kind and the value
 * with its display precision.
 */
public class SummaryResult {

    private final String fieldName;
    private final int summary;
    /**
     * Not final, because GroupBySummaryResult replaces it after construction.
     */
    private NumberPrecision numberPrecision;

    /** (field key, total or null, summary kind); the total is held by a new NumberPrecision. */
    public SummaryResult(String fieldName, BigDecimal result, int summary) {
        this.fieldName = fieldName;
        this.summary = summary;
        // The total lives only in this holder. setNumberPrecision discards it unless the new
        // holder carries a result.
        this.numberPrecision = new NumberPrecision(null);
        this.numberPrecision.setResult(result);
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getSummary() {
        return summary;
    }

    public NumberPrecision getNumberPrecision() {
        return numberPrecision;
    }

    public void setNumberPrecision(NumberPrecision numberPrecision) {
        this.numberPrecision = numberPrecision;
    }
}

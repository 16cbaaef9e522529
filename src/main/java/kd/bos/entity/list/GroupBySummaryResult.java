package kd.bos.entity.list;

import kd.bos.entity.datamodel.NumberPrecision;

/**
 * Total of one field within one group (one currency) of the rows.
 */
public class GroupBySummaryResult extends SummaryResult {

    private final AmountGroupInfo amountGroupInfo;

    public GroupBySummaryResult(String fieldName, NumberPrecision numberPrecision, int summary,
            AmountGroupInfo amountGroupInfo) {
        // The null total passed here is dropped by the next line. The total therefore comes only
        // from the given NumberPrecision, which must be set after super.
        super(fieldName, null, summary);
        setNumberPrecision(numberPrecision);
        this.amountGroupInfo = amountGroupInfo;
    }

    public AmountGroupInfo getAmountGroupInfo() {
        return amountGroupInfo;
    }
}

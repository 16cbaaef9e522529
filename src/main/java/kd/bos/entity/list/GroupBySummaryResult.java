package kd.bos.entity.list;

import kd.bos.entity.datamodel.NumberPrecision;

public class GroupBySummaryResult extends SummaryResult {

    public GroupBySummaryResult(String arg0, NumberPrecision arg1, int arg2, AmountGroupInfo arg3) {
        super(arg0, null, arg2);
    }

    public AmountGroupInfo getAmountGroupInfo() {
        throw new UnsupportedOperationException("TODO");
    }
}

package kd.bos.entity.list;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.NumberFormatProvider;

public class QueryResult {

    public QueryResult() {
    }

    public DynamicObjectCollection getCollection() {
        throw new UnsupportedOperationException("TODO");
    }

    public void setBillDataCount(int arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public void setCollection(DynamicObjectCollection arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public void setDataCount(int arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public void setNumberFormatProvider(NumberFormatProvider arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public void setSummaryResults(List<SummaryResult> arg0) {
        throw new UnsupportedOperationException("TODO");
    }
}

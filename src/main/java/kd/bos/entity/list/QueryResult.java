package kd.bos.entity.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.NumberFormatProvider;

/**
 * Result of a list query: the page rows, the row and bill counts, the totals and the number
 * formats of the decimal columns.
 */
public class QueryResult {

    /**
     * Null until setCollection is called.
     */
    private DynamicObjectCollection collection;
    private int dataCount;
    private int billDataCount;
    private NumberFormatProvider numberFormatProvider;
    /**
     * Starts empty, but setSummaryResults stores its argument as given, so passing null makes the
     * getter return null.
     */
    private List<SummaryResult> summaryResults = new ArrayList<>();

    public QueryResult() {
    }

    public DynamicObjectCollection getCollection() {
        return collection;
    }

    public void setCollection(DynamicObjectCollection collection) {
        this.collection = collection;
    }

    /** Number of rows of the whole result (0 where a query does not count them). */
    public int getDataCount() {
        return dataCount;
    }

    public void setDataCount(int dataCount) {
        this.dataCount = dataCount;
    }

    /** Number of distinct bills (headers) of the whole result. */
    public int getBillDataCount() {
        return billDataCount;
    }

    public void setBillDataCount(int billDataCount) {
        this.billDataCount = billDataCount;
    }

    public NumberFormatProvider getNumberFormatProvider() {
        return numberFormatProvider;
    }

    public void setNumberFormatProvider(NumberFormatProvider numberFormatProvider) {
        this.numberFormatProvider = numberFormatProvider;
    }

    public List<SummaryResult> getSummaryResults() {
        return summaryResults;
    }

    public void setSummaryResults(List<SummaryResult> summaryResults) {
        // No null check here, unlike the list setters of QueryBuilder.
        this.summaryResults = summaryResults;
    }
}

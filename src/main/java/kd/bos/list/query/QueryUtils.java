package kd.bos.list.query;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.list.SummaryResult;

public class QueryUtils {

    public QueryUtils(QueryBuilder arg0) {
    }

    public void addRowSummaryResult(Row arg0, Map<String,Mapper> arg1, Map<String,SummaryResult> arg2) {
        throw new UnsupportedOperationException("TODO");
    }

    public QueryResult getQueryResult(Iterator<Row> arg0, RowMeta arg1, boolean arg2) {
        throw new UnsupportedOperationException("TODO");
    }

    public static List<SummaryResult> getSRList(String arg0) {
        throw new UnsupportedOperationException("TODO");
    }

    public static String sRListToStr(List<SummaryResult> arg0) {
        throw new UnsupportedOperationException("TODO");
    }
}

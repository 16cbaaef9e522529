package kd.bos.list.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.list.SummaryResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.list.query.impl.DataSetMapper;

/**
 * List helpers bound to one query: running totals of the sum fields, a whole QueryResult from
 * rows, and the text form of totals kept in the page cache.
 */
public class QueryUtils {

    private final QueryBuilder queryBuilder;

    public QueryUtils(QueryBuilder queryBuilder) {
        this.queryBuilder = queryBuilder;
    }

    /**
     * Adds the row's value of each sum field to its total. Mappers are keyed by the lowercase
     * column name, totals by the list field key with "_" for ".". Null values are skipped.
     */
    public void addRowSummaryResult(Row row, Map<String, Mapper> mappers, Map<String, SummaryResult> sumResults) {
        for (ListField field : queryBuilder.getSumFields()) {
            // Lowercased to match the keys built in getQueryResult; a field without a column or a
            // total is skipped.
            Mapper mapper = mappers.get(field.getFieldName().toLowerCase());
            // E.g. "entry.amount" becomes "entry_amount".
            SummaryResult sr = sumResults.get(field.getListFieldKey().replace('.', '_'));
            if (mapper == null || sr == null) {
                continue;
            }
            Object value = row.get(mapper.index);
            if (value == null) {
                continue;
            }
            // Other types go through toString, so a Double 0.1 adds exactly 0.1; non-numeric text
            // throws NumberFormatException.
            BigDecimal d = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
            BigDecimal old = sr.getNumberPrecision().getResult();
            // The first non-null value starts the total; a column of nulls leaves the result null.
            sr.getNumberPrecision().setResult(old == null ? d : old.add(d));
        }
    }

    /**
     * The whole result of the rows: the rows as DynamicObjects of the return type, the row
     * count, the count of distinct bills and, when withSummary, the totals of the sum fields.
     */
    public QueryResult getQueryResult(Iterator<Row> rows, RowMeta rowMeta, boolean withSummary) {
        Map<String, SummaryResult> sums = new LinkedHashMap<>();
        for (ListField field : queryBuilder.getSumFields()) {
            String key = field.getListFieldKey().replace('.', '_');
            // Every total starts at null; the LinkedHashMap keeps the sum-field order for the
            // result.
            sums.put(key, new SummaryResult(key, null, field.getSummary()));
        }
        Map<String, Mapper> mappers = new HashMap<>();
        for (int i = 0; i < rowMeta.getFieldCount(); i++) {
            IDataEntityProperty prop = queryBuilder.getReturnEntityType().getProperty(rowMeta.getFieldName(i));
            if (prop != null) {
                Mapper mapper = new Mapper();
                mapper.index = i;
                // A base data column holds the id, so its id property reads it.
                mapper.property = prop instanceof BasedataProp ? ((BasedataProp) prop).getRefIdProp() : prop;
                // Lowercased, matching the lookup in addRowSummaryResult.
                mappers.put(rowMeta.getFieldName(i).toLowerCase(), mapper);
            }
        }
        // Without an entity type no bills are counted and billDataCount stays 0.
        String billPk = queryBuilder.getEntityType() == null ? null
                : queryBuilder.getEntityType().getPrimaryKey().getName();
        // Only a non-negative index counts bills.
        int billPkIndex = billPk == null ? -1 : rowMeta.getFieldIndex(billPk);
        Set<Object> bills = new HashSet<>();
        // Rows are buffered because the iterator is read once and DataSetMapper needs the whole
        // list.
        List<Row> list = new ArrayList<>();
        while (rows.hasNext()) {
            Row row = rows.next();
            list.add(row);
            if (withSummary) {
                addRowSummaryResult(row, mappers, sums);
            }
            if (billPkIndex >= 0) {
                // E.g. 5 entry rows of 2 bills give dataCount 5 and billDataCount 2.
                bills.add(row.get(billPkIndex));
            }
        }
        // Any other entity type is passed on as null.
        MainEntityType mainType = queryBuilder.getEntityType() instanceof MainEntityType
                ? (MainEntityType) queryBuilder.getEntityType() : null;
        QueryResult result = new QueryResult();
        result.setCollection(new DataSetMapper(mainType, queryBuilder.getReturnEntityType(), rowMeta, list,
                queryBuilder.getPkFields()).getDynamicObjectCollection());
        // The count before DataSetMapper drops rows with repeated keys, so the collection can hold
        // fewer rows.
        result.setDataCount(list.size());
        result.setBillDataCount(bills.size());
        if (withSummary) {
            // Totals are only set when asked for; otherwise they are left unset.
            result.setSummaryResults(new ArrayList<>(sums.values()));
        }
        return result;
    }

    /** Reads totals written by sRListToStr; an empty list for null or "". */
    public static List<SummaryResult> getSRList(String text) {
        List<SummaryResult> list = new ArrayList<>();
        if (text == null || text.isEmpty()) {
            return list;
        }
        // Expects the JSON array of objects that sRListToStr writes.
        for (Object o : SerializationUtils.fromJsonString(text, List.class)) {
            Map<?, ?> item = (Map<?, ?>) o;
            Object value = item.get("result");
            // A missing "summary" entry throws NullPointerException on intValue().
            list.add(new SummaryResult((String) item.get("fieldName"),
                    value == null ? null : new BigDecimal(value.toString()), ((Number) item.get("summary")).intValue()));
        }
        return list;
    }

    /** Writes totals (field key, value, summary kind) as JSON text. */
    public static String sRListToStr(List<SummaryResult> summaryResults) {
        List<Map<String, Object>> items = new ArrayList<>();
        for (SummaryResult sr : summaryResults) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("fieldName", sr.getFieldName());
            // A total without a NumberPrecision is written as null.
            BigDecimal value = sr.getNumberPrecision() == null ? null : sr.getNumberPrecision().getResult();
            // toPlainString writes e.g. 1E+3 as "1000", and the text keeps every digit through
            // JSON.
            item.put("result", value == null ? null : value.toPlainString());
            item.put("summary", sr.getSummary());
            items.add(item);
        }
        return SerializationUtils.toJsonString(items);
    }
}

/*
 * Runs a list query in two passes: a first query fetches only key, sort and summary columns, which
 * are deduplicated, counted and summed, and a second query loads full rows for just the requested
 * page by primary key and maps them into a DynamicObjectCollection in key-list order. The
 * first-pass results are kept in the shared cost cache under a page cache key, with each entry
 * name prefixed by the control key. When the keys span more than one page, an IdRunner stores them
 * as a CachedDataSet in the background, setting the state to "run" and then "end". Later page
 * requests that find "end" read their page of keys from that dataset and skip the first query.
 * Each getResult call replaces idCacheMap, and setQueryResult reads the summaries left in
 * cacheSummaryResultList.
 */
package kd.bos.list.query.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.RowUtil;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.dataset.cache.CachedDataSetBuilder;
import kd.bos.algo.util.ArrayKey;
import kd.bos.algo.util.bitset.BitSetFactory;
import kd.bos.algo.util.bitset.LongBitSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.datamodel.FmtField;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.SummaryResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.exception.XDBErrorCode;
import kd.bos.ksql.util.StringUtil;
import kd.bos.list.query.DBCostCache;
import kd.bos.list.query.DBCostCacheFactory;
import kd.bos.list.query.Mapper;
import kd.bos.list.query.PageRowCacheUtils;
import kd.bos.list.query.QueryUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.query.ORMException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.QueryTimeout;

public class IdQuery extends Query {
    /**
     * Shared by all instances. It maps a page cache key to a string map holding prefixed BILLLIST_
     * entries: cacheId, cacheState, billDataCount and sumResults.
     */
    protected static DBCostCache ics = DBCostCacheFactory.createCache();
    /**
     * Holds this request's cache entries during the first pass. IdRunner receives the same map
     * instance and keeps writing to it after getResult has returned.
     */
    private Map<String, String> idCacheMap;
    /**
     * Summary results from the most recent first pass, or parsed from the cached string on a cache
     * hit; setQueryResult attaches them to the result.
     */
    private List<SummaryResult> cacheSummaryResultList = new ArrayList<SummaryResult>();

    /**
     * The DB timeout covers both passes. Four known error codes are rethrown as KDBizException
     * with a localized message; any other KDException is rethrown unchanged.
     */
    @Override
    public DynamicObjectCollection getData(final QueryBuilder queryBuilder) {
        try (QueryTimeout ignored = DB.timeout(queryBuilder.getTimeOutSecends())) {
            return getResult(queryBuilder);
        } catch (KDException e) {
            if (e.getErrorCode() == BosErrorCode.sQLRWTimeOut) {
                throw new KDBizException(e.getErrorCode(), ResManager.loadKDString("查询超时，请尝试缩小查询范围。", "IdQuery_0", "bos-dao"));
            }
            if (e.getErrorCode() == XDBErrorCode.exceedShardingTableQueryLimit) {
                throw new KDBizException(e.getErrorCode(), ResManager.loadKDString("查询数据范围过大，请尝试缩小查询范围。", "IdQuery_1", "bos-dao"));
            }
            if (e.getErrorCode() == ORMException.excessiveInParameters) {
                throw new KDBizException(e.getErrorCode(), ResManager.loadKDString("查询数据范围过大，请尝试缩小查询范围。", "LimitInSize_0", "bos-dao"));
            }
            if (e.getErrorCode() == BosErrorCode.tableNotDefined) {
                throw new KDBizException(e.getErrorCode(), ResManager.loadKDString("没有维护实体属性中的表名，不能预览。", "IdQuery_2", "bos-dao"));
            }
            throw e;
        }
    }

    /**
     * On a cache hit, only the full-row fetch for the page runs. Otherwise the key query runs, the
     * page is fetched, and the key list may be cached for later pages.
     */
    private DynamicObjectCollection getResult(final QueryBuilder queryBuilder) {
        // Replaced on each call because a previous IdRunner may still hold and update the old map.
        this.idCacheMap = new HashMap<String, String>();
        final String cacheKey = PageRowCacheUtils.getCacheKey();
        final Map<String, String> allCachemap = ics.getCacheMap(cacheKey);
        final String controlKey = PageRowCacheUtils.getControlKey();
        // The control-key prefix lets several list controls on one page share a single cache map
        // without their entries colliding.
        final String mapKeyPrfix = (StringUtil.isEmpty(controlKey)) ? "" : controlKey;
        PageRowCacheUtils.touchFlag();
        // A cache hit requires a finished background build; see isCache.
        if (isCache(allCachemap, mapKeyPrfix)) {
            final String cacheId = allCachemap.get(mapKeyPrfix + "BILLLIST_cacheId");
            final CachedDataSet cds = Algo.getCacheDataSet(cacheId);
            final int rowCount = cds.getRowCount();
            final int start = queryBuilder.getStart();
            final String bdcMsg = allCachemap.get(mapKeyPrfix + "BILLLIST_billDataCount");
            // A missing count is reported as 0.
            int billDataCount = StringUtil.isEmpty(bdcMsg) ? 0 : Integer.parseInt(bdcMsg);
            DynamicObjectCollection collection = null;
            // Paging past the last cached key returns an empty collection, but the total still
            // reports rowCount.
            if (start >= rowCount) {
                collection = new DynamicObjectCollection(queryBuilder.getReturnEntityType(), null);
            } else {
                // Reads the page of key rows, in sorted order, from the cached dataset.
                final List<Row> sortLs = cds.getList(start, queryBuilder.getLimit());
                try (final DataSet ds = this.getDataSetByPks(queryBuilder, sortLs)) {
                    // With resum, the fetched rows go through the summary pass with isNeedCache
                    // false, so nothing is written to idCacheMap, and they also supply the display
                    // order. Without resum, the cached key order is used.
                    final List<Row> dsLs = queryBuilder.isNeedResum() ? this.dataSetToRowList(mapKeyPrfix, ds, queryBuilder, false) : this.dataSetToRowList(ds);
                    collection = this.getDynamicCollection(dsLs, (queryBuilder.isNeedResum() ? dsLs : sortLs), ds.getRowMeta(), queryBuilder);
                    if (!queryBuilder.isNeedResum()) {
                        // Without resum, summaries are not recomputed; they are parsed from the
                        // string cached on the first pass.
                        this.cacheSummaryResultList = QueryUtils.getSRList(allCachemap.get(mapKeyPrfix + "BILLLIST_sumResults"));
                    }
                }
            }
            this.setQueryResult(collection, rowCount, billDataCount, queryBuilder, this.cacheSummaryResultList);
            return collection;
        }
        int rowSize = 0;
        try (final DataSet ds = this.queryDB(queryBuilder)) {
            final String orderBys = queryBuilder.getOrderBys();
            DataSet newDS;
            // Deduplication is only needed when sorting, because sort columns from multi-basedata
            // can repeat a key row.
            if (!StringUtils.isEmpty(orderBys)) {
                newDS = this.distinctDataSet(ds, orderBys, queryBuilder);
            } else {
                newDS = ds;
            }
            // isNeedCache true records the bill count and summary string in idCacheMap. The call
            // also closes newDS.
            final List<Row> dsLs = this.dataSetToRowList(mapKeyPrfix, newDS, queryBuilder, true);
            rowSize = dsLs.size();
            // With resum, every key row is passed to the full fetch; otherwise only the slice from
            // start up to limit.
            final List<Row> sortLs = queryBuilder.isNeedResum() ? dsLs : this.getRowList(dsLs, queryBuilder.getStart(), queryBuilder.getLimit());
            try (final DataSet allFieldDs = this.getDataSetByPks(queryBuilder, sortLs)) {
                final DynamicObjectCollection collection = this.getDynamicCollection(this.dataSetToRowList(allFieldDs), sortLs, allFieldDs.getRowMeta(), queryBuilder);
                // The count is read back from idCacheMap, so it stays 0 under resum, where
                // cacheSummaryResults does not write it.
                final String bdcMsg = this.idCacheMap.get(mapKeyPrfix + "BILLLIST_billDataCount");
                final int billDataCount = StringUtil.isEmpty(bdcMsg) ? 0 : Integer.parseInt(bdcMsg);
                this.setQueryResult(collection, rowSize, billDataCount, queryBuilder, this.cacheSummaryResultList);
            }
            if (!queryBuilder.isNeedResum()) {
                // If every key fits on one page, a marker such as "onlyonepage_15" (for limit 20
                // and 15 rows) is stored at once instead of a dataset. isCache rejects this
                // marker, so the next request queries again.
                if (rowSize <= queryBuilder.getLimit()) {
                    this.idCacheMap.put(mapKeyPrfix + "BILLLIST_cacheId", "onlyonepage_" + rowSize);
                    ics.cacheData(cacheKey, this.idCacheMap);
                } else if (!"run".equals(allCachemap.get(mapKeyPrfix + "BILLLIST_cacheState"))) {
                    es.execute(ThreadLifeCycleManager.wrapRunnable(new IdRunner(cacheKey, this.idCacheMap, mapKeyPrfix, queryBuilder, dsLs, RequestContext.get())));
                }
            }
        }
        return this.queryResult.getCollection();
    }

    /**
     * Drops each column that is both an order-by field and under a multi-basedata object. The
     * remaining columns are then deduplicated by joining their string values with "#". For
     * example, rows (1, tags.name=a) and (1, tags.name=b) become (1) and (1), and only one is
     * kept. If no column is dropped, ds is returned as it is.
     */
    private DataSet distinctDataSet(final DataSet ds, final String orderBys, final QueryBuilder queryBuilder) {
        final List<String> orderByList = orderByToList(orderBys);
        List<String> fieldNames = new ArrayList<String>();
        List<DataType> dataTypes = new ArrayList<DataType>();
        String[] dsFieldNames = ds.getRowMeta().getFieldNames();
        for (String name : dsFieldNames) {
            if (!this.isMultiBasedata(queryBuilder.getEntityName(), name) || !orderByList.contains(name)) {
                fieldNames.add(name);
                dataTypes.add(ds.getRowMeta().getField(name).getDataType());
            }
        }
        if (fieldNames.size() != ds.getRowMeta().getFieldCount()) {
            final RowMeta meta = RowMetaFactory.createRowMeta(fieldNames.toArray(new String[fieldNames.size()]), dataTypes.toArray(new DataType[dataTypes.size()]));
            final DataSetBuilder builder = Algo.create(IdQuery.class.getSimpleName()).createDataSetBuilder(meta);
            Set<String> keys = new HashSet<String>();
            for (final Row row : ds) {
                StringBuilder key = new StringBuilder();
                Object[] values = new Object[fieldNames.size()];
                int count = 0;
                for (String fieldName : fieldNames) {
                    key.append(row.get(fieldName)).append("#");
                    values[count++] = row.get(fieldName);
                }
                String keyString = key.toString();
                // Set.add returns false for a key seen before, so only the first row with each
                // value combination is appended.
                if (keys.add(keyString)) {
                    builder.append(values);
                }
            }
            return builder.build();
        }
        return ds;
    }

    /**
     * Prefixes the entity name if missing, then checks each parent path from the deepest up. For
     * "bill.tags.name" it checks "bill.tags", then "bill", and returns true at the first
     * multi-basedata type.
     */
    protected boolean isMultiBasedata(String entityName, String fieldName) {
        if (!fieldName.startsWith(entityName + ".")) {
            fieldName = entityName + "." + fieldName;
        }
        while (true) {
            int i = fieldName.lastIndexOf(".");
            if (i < 0) {
                break;
            }
            String fullObjectName = fieldName.substring(0, i);
            IDataEntityType iDataEntityType = ORMConfiguration.innerGetDataEntityType(fullObjectName, new HashMap<>());
            if (ORMConfiguration.isMulBasedata(iDataEntityType)) {
                return true;
            }
            fieldName = fullObjectName;
        }
        return false;
    }

    /**
     * Keeps the text before the first space of each comma-separated part, so "billno desc,id"
     * gives [billno, id]. An empty or null input gives an empty list.
     */
    private List<String> orderByToList(String orderBy) {
        if (!StringUtils.isEmpty(orderBy)) {
            final String[] orderBys = orderBy.split(",");
            final List<String> orerByList = new ArrayList<String>(2);
            for (final String order : orderBys) {
                orerByList.add(order.split(" ")[0]);
            }
            return orerByList;
        }
        return new ArrayList<String>();
    }

    /**
     * Usable only when a cache id exists, it is not a one-page marker, and the background build
     * has reached "end".
     */
    private boolean isCache(final Map<String, String> allCachemap, final String mapKeyPrfix) {
        final String cacheId = allCachemap.get(mapKeyPrfix + "BILLLIST_cacheId");
        final String cacheState = allCachemap.get(mapKeyPrfix + "BILLLIST_cacheState");
        return StringUtils.isNotEmpty(cacheId) && !cacheId.startsWith("onlyonepage_") && "end".equals(cacheState);
    }

    @Override
    protected DataSet queryDB(final QueryBuilder queryBuilder) {
        final Set<String> selectFiledSet = new HashSet<String>(16);
        final List<ListField> selectFiledList = new ArrayList<ListField>(16);
        if (queryBuilder.isNeedResum()) {
            final List<ListField> sumFields = queryBuilder.getSumFields();
            if (sumFields != null && !sumFields.isEmpty()) {
                selectFiledList.addAll(sumFields);
            }
        }
        selectFiledList.addAll(queryBuilder.getPkFields());
        for (final ListField field : selectFiledList) {
            selectFiledSet.add(field.getFieldName());
        }
        final String orderByStr = queryBuilder.getOrderBys();
        if (!StringUtil.isEmpty(orderByStr)) {
            final String[] tempStrs = orderByStr.trim().split(",");
            for (final String temp : tempStrs) {
                selectFiledSet.add(temp.trim().split(" ")[0].toLowerCase());
            }
        }
        final StringBuilder selectFileds = new StringBuilder();
        for (final String field : selectFiledSet) {
            selectFileds.append(field);
            selectFileds.append(',');
        }
        // Query-source entities build their own dataset and are not sent to the ORM below.
        if (queryBuilder.getEntityType() instanceof QueryEntityType) {
            return this.queryDBForQuerySource(queryBuilder, selectFileds);
        }
        final ORM orm = ORM.create();
        orm.setDataEntityType(queryBuilder.getEntityName(), queryBuilder.getEntityType());
        // Registers the extra entity types held in dataEntityTypes so the ORM can resolve fields
        // that refer to them.
        if (this.dataEntityTypes != null) {
            for (final IDataEntityType iDataEntityType : this.dataEntityTypes) {
                orm.setDataEntityType(iDataEntityType.getName(), iDataEntityType);
            }
        }
        return orm.queryDataSet(this.getClass().getName(), queryBuilder.getEntityName(), selectFileds.substring(0, selectFileds.length() - 1), queryBuilder.getFilters(), queryBuilder.getOrderBys(), this.getMaxRowCount(queryBuilder), WithEntityEntryDistinctable.get());
    }

    /**
     * Applies distinct before ordering. Each order-by part is trimmed so spacing after commas does
     * not reach orderBy.
     */
    private DataSet queryDBForQuerySource(final QueryBuilder queryBuilder, final StringBuilder selectFileds) {
        final QueryEntityType qet = (QueryEntityType) queryBuilder.getEntityType();
        final DataSet queryDataSet = qet.getQueryDataSet(queryBuilder, selectFileds.toString(), false);
        if (!StringUtils.isEmpty(queryBuilder.getOrderBys())) {
            final String[] orderBys = queryBuilder.getOrderBys().split(",");
            for (int i = 0; i < orderBys.length; ++i) {
                orderBys[i] = ((orderBys[i] == null) ? null : orderBys[i].trim());
            }
            return queryDataSet.distinct().orderBy(orderBys);
        }
        return queryDataSet.distinct();
    }

    /**
     * Takes the smaller of the builder's maximum and the system-property limit. For example,
     * 100000 requested with a property of 50000 gives 50000.
     */
    private int getMaxRowCount(final QueryBuilder queryBuilder) {
        final int cacheRowCount = queryBuilder.getMaxReturnData();
        final String maxRowStr = System.getProperty(MAX_GET_ROW_COUNT_STR, MAX_GET_ROW_COUNT);
        final int maxrowcount = Integer.parseInt(maxRowStr);
        return (cacheRowCount > maxrowcount) ? maxrowcount : cacheRowCount;
    }

    /**
     * Maps each key tuple in sortDsLs to its 1-based absolute position, so with start 20 the first
     * key gets 21. The fetched rows are then sorted by that position. A row whose key is not in
     * the map is ordered before mapped rows. If seqField is set, the position becomes a seq
     * column, and rows without a position are dropped.
     */
    protected DynamicObjectCollection getDynamicCollection(final List<Row> dsLs, List<Row> sortDsLs, final RowMeta dsRowMeta, final QueryBuilder qb) {
        final List<ListField> pkFields = qb.getPkFields();
        final String seqField = qb.getSeqField();
        if (sortDsLs == null) {
            sortDsLs = dsLs;
        }
        final Map<ArrayKey, Integer> sortMap = new HashMap<ArrayKey, Integer>(16);
        int sortIndex = qb.getStart();
        for (final Row row : sortDsLs) {
            ++sortIndex;
            final Object[] keyValues = this.getPksValue(pkFields, row);
            final ArrayKey ak = new ArrayKey(keyValues);
            sortMap.put(ak, sortIndex);
        }
        // The full fetch returns rows in database order, so this sort restores the order of the
        // key list.
        dsLs.sort(new Comparator<Row>() {
            @Override
            public int compare(final Row row1, final Row row2) {
                final Object[] row1KeyValues = IdQuery.this.getPksValue(pkFields, row1);
                final Object[] row2KeyValues = IdQuery.this.getPksValue(pkFields, row2);
                final ArrayKey row1Ak = new ArrayKey(row1KeyValues);
                final ArrayKey row2Ak = new ArrayKey(row2KeyValues);
                if (Objects.isNull(sortMap.get(row1Ak))) {
                    return -1;
                }
                if (Objects.isNull(sortMap.get(row2Ak))) {
                    return 1;
                }
                return sortMap.get(row1Ak).compareTo(sortMap.get(row2Ak));
            }
        });
        if (StringUtil.isEmpty(seqField)) {
            return this.getDynamicObjectCollection((MainEntityType) qb.getEntityType(), qb.getReturnEntityType(), dsLs, dsRowMeta, qb.getPkFields());
        }
        final List<Row> seqRows = new ArrayList<Row>();
        final RowMeta seqRowMeta = this.rowMetaAddField(dsRowMeta, seqField, DataType.IntegerType);
        boolean isFirstFlag = true;
        boolean isAddSeqField = true;
        for (final Row row : dsLs) {
            if (isFirstFlag) {
                // The first row decides, for every row, whether the seq column must be appended or
                // already exists.
                isAddSeqField = this.isAddSeqField(((AbstractRow) row).getRowMeta(), seqField);
                isFirstFlag = false;
            }
            final Object[] rowKeyValues = this.getPksValue(pkFields, row);
            final ArrayKey rowAk = new ArrayKey(rowKeyValues);
            if (Objects.isNull(sortMap.get(rowAk))) {
                continue;
            }
            if (isAddSeqField) {
                final int seqIndex = sortMap.get(rowAk);
                seqRows.add(this.rowAddField(row, seqRowMeta, seqIndex));
            } else {
                seqRows.add(row);
            }
        }
        return this.getDynamicObjectCollection((MainEntityType) qb.getEntityType(), qb.getReturnEntityType(), seqRows, seqRowMeta, qb.getPkFields());
    }

    /**
     * Returns false when any field's name or alias already equals seqField.
     */
    private boolean isAddSeqField(final RowMeta meta, final String seqField) {
        for (final Field field : meta.getFields()) {
            if (seqField.equals(field.getName()) || seqField.equals(field.getAlias())) {
                return false;
            }
        }
        return true;
    }

    /**
     * DataSetMapper does the actual conversion of rows into dynamic objects of the return type.
     */
    private DynamicObjectCollection getDynamicObjectCollection(final MainEntityType mainEntityType, final DynamicObjectType dt, final List<Row> rowList, final RowMeta rowMeta, final List<ListField> pkListFields) {
        final DataSetMapper dataSetMapper = new DataSetMapper(mainEntityType, dt, rowMeta, rowList, pkListFields);
        return dataSetMapper.getDynamicObjectCollection();
    }

    /**
     * Builds one IN filter per pk field from the page's non-null values. If any row held a
     * null-like value for that field, the filter also matches rows where the field does not exist.
     * Under resum without select-all, the builder's own filters replace the pk filters. The
     * orderBys are applied only under resum, and no row limit is set.
     */
    private DataSet getDataSetByPks(final QueryBuilder qb, final List<Row> rows) {
        final List<ListField> pkFields = qb.getPkFields();
        final int pkSize = pkFields.size();
        final int rowSize = rows.size();
        QFilter[] filters = new QFilter[pkSize];
        int index = 0;
        for (final ListField field : pkFields) {
            boolean entryHaveNull = false;
            final List<Object> pkObjValues = new ArrayList<Object>(rowSize);
            final String filterPk = field.getFieldName();
            for (int i = 0; i < rowSize; ++i) {
                final Object pkObj = rows.get(i).get(filterPk);
                if (pkValueIsNull(pkObj)) {
                    entryHaveNull = true;
                } else {
                    pkObjValues.add(pkObj);
                }
            }
            filters[index] = new QFilter(filterPk, "in", pkObjValues);
            if (entryHaveNull) {
                filters[index] = filters[index].or(QFilter.notExists(filterPk));
            }
            ++index;
        }
        final List<QFilter> qFilters = new ArrayList<QFilter>();
        if (qb.isNeedResum() && !qb.isSelectedAllRows()) {
            qFilters.addAll(Arrays.asList(qb.getFilters()));
        } else {
            qFilters.addAll(Arrays.asList(filters));
        }
        if (qb.isNeedResum() && !StringUtil.isEmpty(qb.getOrderBys())) {
            Set<String> selectFiledSet = new HashSet<String>(16);
            final List<ListField> selectFiledList = new ArrayList<ListField>(16);
            final List<ListField> sumFields = qb.getSumFields();
            if (sumFields != null && !sumFields.isEmpty()) {
                selectFiledList.addAll(sumFields);
            }
            selectFiledList.addAll(qb.getPkFields());
            for (final ListField field : selectFiledList) {
                selectFiledSet.add(field.getFieldName());
            }
            final String[] tempStrs = qb.getOrderBys().split(",");
            for (final String temp : tempStrs) {
                selectFiledSet.add(temp.trim().split(" ")[0]);
            }
            // A field counts as already selected when it appears as a whole comma- or
            // space-delimited token, compared case-insensitively. For "id,billno", "billno"
            // matches ",billno," and is skipped, while "bill" matches nothing and is appended.
            final String lowerSelectFields = qb.getSelectFields().toLowerCase(Locale.ENGLISH) + ",";
            final StringBuilder selectFileds = new StringBuilder(qb.getSelectFields()).append(',');
            for (final String field : selectFiledSet) {
                boolean exists = false;
                final String lowerField = field.toLowerCase(Locale.ENGLISH);
                if (lowerSelectFields.startsWith(lowerField)) {
                    exists = (lowerSelectFields.startsWith(lowerField + " ") || lowerSelectFields.startsWith(lowerField + ","));
                }
                if (!exists) {
                    exists = (lowerSelectFields.indexOf(" " + lowerField + " ") != -1 || lowerSelectFields.indexOf("," + lowerField + " ") != -1 || lowerSelectFields.indexOf("," + lowerField + ",") != -1 || lowerSelectFields.indexOf(" " + lowerField + ",") != -1);
                }
                if (!exists) {
                    selectFileds.append(field).append(',');
                }
            }
            // This changes the builder's select fields, so the query below and any later use of qb
            // see the extended list.
            qb.setSelectFields(selectFileds.substring(0, selectFileds.length() - 1));
        }
        final ORM orm = ORM.create();
        orm.setDataEntityType(qb.getEntityName(), qb.getEntityType());
        if (qb.getEntityType() instanceof QueryEntityType) {
            final QueryEntityType queryEntityType = (QueryEntityType) qb.getEntityType();
            return queryEntityType.getQueryDataSetByPK(qb, qFilters, qb.getSelectFields(), false);
        }
        return orm.queryDataSet(this.getClass().getName(), qb.getEntityName(), qb.getSelectFields(), qFilters.toArray(new QFilter[0]), qb.isNeedResum() ? qb.getOrderBys() : null, 0, -1, WithEntityEntryDistinctable.get());
    }

    /**
     * Null-like values are left out, so a key (100, 0) becomes [100]. The tuple length can
     * therefore differ between rows.
     */
    private Object[] getPksValue(final List<ListField> pkFields, final Row row) {
        final List<Object> pkValues = new ArrayList<Object>();
        for (final ListField field : pkFields) {
            final String pk = field.getFieldName();
            final Object pkObj = row.get(pk);
            if (!pkValueIsNull(pkObj)) {
                pkValues.add(pkObj);
            }
        }
        return pkValues.toArray();
    }

    /**
     * Persists each row so it stays usable after iteration, and closes ds even when iteration
     * fails.
     */
    protected List<Row> dataSetToRowList(final DataSet ds) {
        try {
            final List<Row> dsLs = new ArrayList<Row>();
            for (final Row row : ds) {
                dsLs.add(RowUtil.persist(row));
            }
            return dsLs;
        } finally {
            ds.close();
        }
    }

    /**
     * Runs the counting and summary pass, records its results through cacheSummaryResults, and
     * always closes ds.
     */
    private List<Row> dataSetToRowList(final String mapKeyPrfix, final DataSet ds, final QueryBuilder qb, final boolean isNeedCache) {
        try {
            final RowsResult rowsResult = this.getRowsResult(ds, qb);
            this.cacheSummaryResults(mapKeyPrfix, qb, isNeedCache, rowsResult);
            return rowsResult.getDealRows();
        } finally {
            ds.close();
        }
    }

    /**
     * In a single pass, this persists each row, adds it to the summaries, counts distinct bill
     * primary keys and optionally appends a seq column counting from start+1, so start 40 gives
     * 41, 42 and so on. When the first sort key is id, equal keys are adjacent and each change is
     * counted: 5,5,7 counts 2. Otherwise string keys go into a set and other keys into a
     * LongBitSet.
     */
    protected RowsResult getRowsResult(final DataSet ds, final QueryBuilder qb) {
        Map<String, SummaryResult> sumResultsMap = this.getSumResultsMap(qb);
        final int pksSize = qb.getPkFields().size();
        List<Row> dealRows = new ArrayList<Row>();
        Object prePK = null;
        int billDataCount = 0;
        Object billPrePk = null;
        RowMeta dsRowMeta = ds.getRowMeta();
        QueryUtils queryUtils = new QueryUtils(qb);
        int fieldCount = dsRowMeta.getFieldCount();
        Map<String, Mapper> mappers = this.getMappers(qb, dsRowMeta, fieldCount);
        final String seqFieldStr = qb.getSeqField();
        boolean seqIsEntity = StringUtil.isEmpty(seqFieldStr);
        RowMeta seqRowMeta = null;
        int seqIndex = qb.getStart() + 1;
        if (!seqIsEntity) {
            seqRowMeta = this.rowMetaAddField(ds.getRowMeta(), seqFieldStr, DataType.IntegerType);
        }
        boolean isString = true;
        LongBitSet bitSet = BitSetFactory.createLong();
        Set<String> ids = new HashSet<>();
        int count = 0;
        ISimpleProperty primaryKey = qb.getEntityType().getPrimaryKey();
        if (!"java.lang.String".equalsIgnoreCase(primaryKey.getPropertyType().getName())) {
            isString = false;
        }
        boolean orderByIdFirst = orderByIdFirst(qb);
        String billPkStr = primaryKey.getName();
        for (final Row row : ds) {
            Row perRow = RowUtil.persist(row);
            if (!qb.getSumFields().isEmpty()) {
                queryUtils.addRowSummaryResult(perRow, mappers, sumResultsMap);
            }
            Object billCurPK = perRow.get(billPkStr);
            if (orderByIdFirst) {
                if (!billCurPK.equals(billPrePk)) {
                    ++billDataCount;
                }
                billPrePk = billCurPK;
            } else if (isString) {
                ids.add(String.valueOf(billCurPK));
            } else if (!bitSet.get(Long.parseLong(String.valueOf(billCurPK)))) {
                ++count;
                bitSet.set(Long.parseLong(String.valueOf(billCurPK)));
            }
            Row seqRow = null;
            if (!seqIsEntity) {
                seqRow = this.rowAddField(perRow, seqRowMeta, seqIndex);
                ++seqIndex;
            } else {
                seqRow = perRow;
            }
            dealRows.add(seqRow);
        }
        if (!orderByIdFirst) {
            if (isString) {
                billDataCount = ids.size();
            } else {
                billDataCount = count;
            }
        }
        List<SummaryResult> summaryResults = new ArrayList<>();
        summaryResults.addAll(sumResultsMap.values());
        return new RowsResult(dealRows, billDataCount, summaryResults);
    }

    /**
     * True only when the first order-by token equals "id", ignoring case.
     */
    private boolean orderByIdFirst(QueryBuilder queryBuilder) {
        List<String> orderByList = this.orderByToList(queryBuilder.getOrderBys());
        if (!CollectionUtils.isEmpty(orderByList) && "id".equalsIgnoreCase(orderByList.get(0))) {
            return true;
        }
        return false;
    }

    /**
     * Sets cacheSummaryResultList whenever there are sum fields. The summary string and bill count
     * go into idCacheMap only on a first pass without resum.
     */
    private void cacheSummaryResults(String mapKeyPrfix, QueryBuilder qb, boolean isNeedCache, RowsResult rowResult) {
        if (!qb.getSumFields().isEmpty()) {
            cacheSummaryResultList = rowResult.getSummaryResults();
            if (isNeedCache && !qb.isNeedResum()) {
                idCacheMap.put(mapKeyPrfix + "BILLLIST_sumResults", QueryUtils.sRListToStr(rowResult.getSummaryResults()));
            }
        }
        if (isNeedCache && !qb.isNeedResum()) {
            idCacheMap.put(mapKeyPrfix + "BILLLIST_billDataCount", Integer.toString(rowResult.getBillDataCount()));
        }
    }

    /**
     * Keys are lowercased dataset field names. Fields with no property in the return type are left
     * out, and basedata fields map to their reference id property.
     */
    protected Map<String, Mapper> getMappers(QueryBuilder qb, RowMeta dsRowMeta, int fieldCount) {
        Map<String, Mapper> mappers = new HashMap<>();
        for (int i = 0; i < fieldCount; ++i) {
            final IDataEntityProperty property = qb.getReturnEntityType().getProperty(dsRowMeta.getField(i).getName());
            if (property != null) {
                Mapper mapper = new Mapper();
                mapper.index = i;
                if (property instanceof BasedataProp) {
                    mapper.property = ((BasedataProp) property).getRefIdProp();
                } else {
                    mapper.property = property;
                }
                mappers.put(dsRowMeta.getField(i).getName().toLowerCase(), mapper);
            }
        }
        return mappers;
    }

    /**
     * A LinkedHashMap keeps the sum fields in their given order. Keys replace dots with
     * underscores, so "entry.qty" becomes "entry_qty".
     */
    protected Map<String, SummaryResult> getSumResultsMap(QueryBuilder qb) {
        Map<String, SummaryResult> sumResultsMap = new LinkedHashMap<String, SummaryResult>(16);
        if (!qb.getSumFields().isEmpty()) {
            for (ListField sumField : qb.getSumFields()) {
                SummaryResult summaryResult = new SummaryResult(sumField.getListFieldKey().replace('.', '_'), null, sumField.getSummary());
                sumResultsMap.put(sumField.getListFieldKey().replace('.', '_'), summaryResult);
            }
        }
        return sumResultsMap;
    }

    /**
     * newRowMeta must have exactly one more field than row, as built by rowMetaAddField; the new
     * value goes last.
     */
    protected Row rowAddField(final Row row, final RowMeta newRowMeta, final Object fieldValue) {
        final Object[] rowValues = RowUtil.toArray(row);
        final int len = rowValues.length;
        final Object[] newValues = new Object[len + 1];
        System.arraycopy(rowValues, 0, newValues, 0, len);
        newValues[len] = fieldValue;
        return RowFactory.createRow(newRowMeta, newValues);
    }

    protected RowMeta rowMetaAddField(final RowMeta rowMeta, final String fieldName, final DataType fieldType) {
        final int count = rowMeta.getFieldCount();
        final String[] fieldNames = new String[count + 1];
        final DataType[] dataTypes = new DataType[count + 1];
        final List<DataType> dsDataType = rowMeta.getTypes();
        for (int i = 0; i < count; ++i) {
            fieldNames[i] = rowMeta.getFieldName(i);
            dataTypes[i] = dsDataType.get(i);
        }
        fieldNames[count] = fieldName;
        dataTypes[count] = fieldType;
        return RowMetaFactory.createRowMeta(fieldNames, dataTypes);
    }

    /**
     * Skips begin rows and then takes at most limit rows. With 25 rows, begin 20 and limit 10, it
     * returns rows 21–25. A limit of 0 returns nothing.
     */
    private List<Row> getRowList(final List<Row> rows, final int begin, final int limit) {
        final Iterator<Row> iter = rows.iterator();
        for (int i = 0; i < begin && iter.hasNext(); ++i) {
            iter.next();
        }
        final Iterator<Row> limitIter = new Iterator<Row>() {
            int i = 0;

            @Override
            public Row next() {
                return iter.next();
            }

            @Override
            public boolean hasNext() {
                // The counter advances on every hasNext call, and the loop below calls hasNext
                // once per element taken.
                if (++this.i > limit) {
                    return false;
                }
                return iter.hasNext();
            }
        };
        final List<Row> limitRows = new ArrayList<Row>();
        while (limitIter.hasNext()) {
            limitRows.add(limitIter.next());
        }
        return limitRows;
    }

    /**
     * Decimal list fields are turned into format fields, with dots in keys replaced by
     * underscores. Each summary keeps its computed result but takes the display precision of its
     * field.
     */
    protected void setQueryResult(final DynamicObjectCollection collection, final int dataCount, final int billDataCount, final QueryBuilder qb, final List<SummaryResult> summaryResults) {
        this.queryResult.setCollection(collection);
        this.queryResult.setDataCount(dataCount);
        this.queryResult.setBillDataCount(billDataCount);
        final List<FmtField> fmtFields = new ArrayList<FmtField>(16);
        for (final ListField field : qb.getDecimalFields()) {
            final FmtField fmtField = new FmtField(field.getSrcFieldProp(), field.getListFieldKey().replace('.', '_'), (field.getControlField() != null) ? field.getControlField().getFieldName() : "");
            fmtField.setControlFieldKey((field.getControlField() != null) ? field.getControlField().getListFieldKey() : "");
            fmtFields.add(fmtField);
        }
        final NumberFormatProvider numberFormatProvider = new NumberFormatProvider(fmtFields, collection);
        this.queryResult.setNumberFormatProvider(numberFormatProvider);
        if (!qb.getSumFields().isEmpty()) {
            for (final SummaryResult summaryResult : summaryResults) {
                final NumberPrecision numberPrecision = numberFormatProvider.getFormatPrecision(summaryResult.getFieldName(), null);
                numberPrecision.setResult(summaryResult.getNumberPrecision().getResult());
                summaryResult.setNumberPrecision(numberPrecision);
            }
            this.queryResult.setSummaryResults(summaryResults);
        }
    }

    /**
     * With sum fields, only pk columns (LongType for LongProp fields, otherwise StringType) plus
     * an optional seq column are cached. Without sum fields, the rows are cached whole, using the
     * first row's meta.
     */
    private String cacheData(final QueryBuilder qb, final List<Row> rows) {
        if (!qb.getSumFields().isEmpty()) {
            final List<ListField> pkFields = qb.getPkFields();
            final int pkSize = pkFields.size();
            final String[] fieldNames = new String[pkSize];
            final DataType[] dataTypes = new DataType[pkSize];
            for (int i = 0; i < pkSize; ++i) {
                fieldNames[i] = pkFields.get(i).getFieldName();
                if (pkFields.get(i).getSrcFieldProp() instanceof LongProp) {
                    dataTypes[i] = DataType.LongType;
                } else {
                    dataTypes[i] = DataType.StringType;
                }
            }
            final RowMeta idRowMeta = RowMetaFactory.createRowMeta(fieldNames, dataTypes);
            final List<Row> cacheRows = new ArrayList<Row>(16);
            RowMeta rowMeta = idRowMeta;
            final String seqField = qb.getSeqField();
            boolean seqIsEntity = StringUtil.isEmpty(seqField);
            if (!seqIsEntity) {
                rowMeta = this.rowMetaAddField(idRowMeta, seqField, DataType.IntegerType);
            }
            for (final Row row : rows) {
                final Object[] values = new Object[pkSize];
                for (int j = 0; j < pkSize; ++j) {
                    values[j] = row.get(pkFields.get(j).getFieldName());
                }
                Row idRow = RowFactory.createRow(idRowMeta, values);
                if (!seqIsEntity) {
                    idRow = this.rowAddField(idRow, rowMeta, row.get(seqField));
                }
                cacheRows.add(idRow);
            }
            return this.cacheRowList(cacheRows, rowMeta);
        }
        final RowMeta rowMeta = ((AbstractRow) rows.get(0)).getRowMeta();
        return this.cacheRowList(rows, rowMeta);
    }

    /**
     * Page size comes from "bos.billlist.pagesize" (default 1000) and the expiry from the page
     * cache key timeout in seconds. The returned id is later passed to Algo.getCacheDataSet.
     */
    private String cacheRowList(final List<Row> rows, final RowMeta rowMeta) {
        final CacheHint cacheHint = new CacheHint();
        cacheHint.setPageSize(ConfigurationUtil.getInteger("bos.billlist.pagesize", 1000));
        final int timeout = CacheKeyUtil.getPageCacheKeyTimeout();
        cacheHint.setTimeout(timeout, TimeUnit.SECONDS);
        final CachedDataSetBuilder cacheBuilder = new CachedDataSetBuilder(rowMeta, cacheHint, this.getClass().getSimpleName() + ".cacheAlgo.rows");
        cacheBuilder.append(rows.iterator());
        final CachedDataSet cds = cacheBuilder.build();
        return cds.getCacheId();
    }

    /**
     * Treats null, an empty string form, and any value whose string form is "0" (numeric 0 or "0")
     * as no key.
     */
    private boolean pkValueIsNull(final Object pkValue) {
        return pkValue == null || "0".equals(String.valueOf(pkValue)) || String.valueOf(pkValue).length() == 0;
    }

    /**
     * Holds the outputs of getRowsResult: the processed rows, the distinct bill count and the
     * summaries.
     */
    class RowsResult {
        private List<Row> dealRows = new ArrayList<Row>();
        private int billDataCount = 0;
        private List<SummaryResult> summaryResults = new ArrayList<SummaryResult>();

        public List<Row> getDealRows() {
            return this.dealRows;
        }

        public int getBillDataCount() {
            return this.billDataCount;
        }

        public List<SummaryResult> getSummaryResults() {
            return this.summaryResults;
        }

        public RowsResult(final List<Row> dealRows, final int billDataCount, final List<SummaryResult> summaryResults) {
            this.dealRows = dealRows;
            this.billDataCount = billDataCount;
            this.summaryResults = summaryResults;
        }
    }

    /**
     * Runs on the executor es. It copies the request context to the worker thread, and publishes
     * "run" before building so other requests do not start a second build. It then stores the new
     * cache id with "end". The map is the request's idCacheMap.
     */
    class IdRunner implements Runnable {
        String cacheKey;
        Map<String, String> map;
        String preFixStr;
        QueryBuilder qb;
        List<Row> rows;
        RequestContext rc;

        public IdRunner(final String cacheKey, final Map<String, String> map, final String preFixStr, final QueryBuilder qb, final List<Row> rows, final RequestContext rc) {
            this.preFixStr = preFixStr;
            this.cacheKey = cacheKey;
            this.map = map;
            this.qb = qb;
            this.rows = rows;
            this.rc = rc;
        }

        @Override
        public void run() {
            RequestContext.copyAndSet(this.rc);
            this.map.put(this.preFixStr + "BILLLIST_cacheState", "run");
            IdQuery.ics.cacheData(this.cacheKey, this.map);
            final String cacheId = IdQuery.this.cacheData(this.qb, this.rows);
            this.map.put(this.preFixStr + "BILLLIST_cacheId", cacheId);
            this.map.put(this.preFixStr + "BILLLIST_cacheState", "end");
            IdQuery.ics.cacheData(this.cacheKey, this.map);
        }
    }

    /**
     * Splits on commas and lowercases each part without trimming spaces.
     */
    protected Set<String> selectFieldsToSet(final String selectFields) {
        final Set<String> set = new HashSet<String>(8);
        for (final String field : selectFields.split(",")) {
            set.add(field.toLowerCase());
        }
        return set;
    }

    /**
     * Same tokens as orderByToList, with duplicates removed.
     */
    protected Set<String> orderByToSet(final String orderBy) {
        return new HashSet<String>(this.orderByToList(orderBy));
    }

    /**
     * Strips the root prefix, then lists each parent path from the deepest to the shallowest. For
     * root "bill", "bill.entry.sub.qty" gives [entry.sub, entry].
     */
    protected List<String> getAllParentObjectNames(final String rootEntityName, String field) {
        final List<String> list = new ArrayList<String>(1);
        if (field.startsWith(rootEntityName + ".")) {
            field = field.substring((rootEntityName + ".").length());
        }
        while (field.contains(".")) {
            final int index = field.lastIndexOf(".");
            field = field.substring(0, index);
            list.add(field);
        }
        return list;
    }
}

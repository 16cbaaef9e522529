/*
 * Stores flex-field value combinations and reads the flex property ids set up on base data.
 * FlexEntireData flattens a combination into one concatenated string, which is the lookup key in
 * the main table (fid, fvalue, fcreatetime). Each non-default field value also gets a row under
 * the same fid in the table's _bd (numeric) or _txt (text) companion table. Saving first looks the
 * string up and reuses an existing fid, so equal combinations share one id, and only new
 * combinations are inserted, inside a new transaction. The read methods load an entry of a
 * base-data entity, order its rows by seq when that field exists, and return the distinct ids the
 * rows reference.
 */
package kd.bos.flex;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.SqlObject;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.FlexEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkPublic;

/**
 * 弹性域服务类
 * 弹性域对象保存
 */
@SdkPublic
public class FlexService {

    /**
     * Shared logger for the debug lookup trace, the duplicate-key diagnostics and failures while
     * writing those diagnostics.
     */
    private static Log log = LogFactory.getLog(FlexService.class);

    /**
     * Column name used both in the main table's IN lookups and as the parameter name for each
     * fvalue binding.
     */
    private static final String FVALUE = "fvalue";

    /**
     * <pre>
     *  保存弹性域对象到数据库，如果已经存在，则不保存。
     * </pre>
     *
     * @param flexEntityType 弹性域类型对象
     * @param flexObject     弹性域数据对象
     * @return 弹性域数据id
     */
    public static long save(MainEntityType flexEntityType, DynamicObject flexObject) {
        // Wraps the single object in a FlexEntireData so the shared single-record path (lookup,
        // then insert) does the work.
        FlexEntireData fet = new FlexEntireData();
        fet.setFlexData(flexEntityType, flexObject);
        // Returns 0 when the object flattens to an empty string; otherwise returns the existing or
        // newly created fid.
        long flexId = saveFlexData(flexEntityType, fet);

        // 清掉该弹性域对象对应的缓存
        DataEntityCacheManager cacheManager = new DataEntityCacheManager(flexEntityType);
        // The cache is cleared only after the save has succeeded or found an existing row. It uses
        // the primary key value flexObject holds, so a later cached read of this flex entity loads
        // again from the store.
        cacheManager.removeByPrimaryKey(new Object[]{flexEntityType.getPrimaryKey().getValue(flexObject)});
        return flexId;
    }

    /**
     * 已废弃，调用该接口无任何作用
     *
     * @param flexEntityType 引用的弹性域租户表
     * @param flexObjects    弹性域数据
     */
    @Deprecated
    public static void addRefrenceCount(FlexEntityType flexEntityType, DynamicObject[] flexObjects) {

    }

    /**
     * 保存数据
     *
     * @param flexEntityType 租户表
     * @param flexEntireData 弹性域数据
     * @return 弹性域id
     */
    public static long saveFlexData(MainEntityType flexEntityType, FlexEntireData flexEntireData) {
        // The entity alias is the physical main table; the _bd and _txt tables are derived from it
        // by suffix.
        final String tableName = flexEntityType.getAlias();
        final String concatData = flexEntireData.concatFlexData();
        // An empty concatenation means no flex values at all, so nothing is written and 0 stands
        // for "no flex data".
        if (StringUtils.isEmpty(concatData)) {
            return 0;
        }
        final String dbRouteKey = flexEntityType.getDBRouteKey();
        // Exact match on fvalue: if the same combination was stored before, its fid is reused and
        // nothing is inserted, which keeps one row per distinct combination.
        long id = getFlexdataId(concatData, tableName, dbRouteKey);
        if (id != 0L) {
            flexEntireData.setId(id);
            return id;
        }
        // One id is reserved for the main row, and every field row below points back to it through
        // fid.
        long[] ids = DB.genLongIds(tableName, 1);
        List<SqlObject> sqlObjects = new ArrayList<>(16);
        // The main row goes first in the list, so it is inserted before its field rows.
        // outSaveErrorLog also relies on index 0 holding this row's parameters.
        String sql = String.format("insert into %s (fid, fvalue, fcreatetime) values (?, ?, ?)", tableName);
        SqlParameter[] params = new SqlParameter[3];
        params[0] = new SqlParameter("fid", java.sql.Types.BIGINT, ids[0]);
        params[1] = new SqlParameter(FVALUE, java.sql.Types.NCLOB, concatData);
        params[2] = new SqlParameter("fcreatetime", java.sql.Types.DATE, new Date());
        sqlObjects.add(new SqlObject(sql, params));
        // One entry id is reserved per field, but the index i only advances for rows actually
        // written. For example, with fields [LONG 0, LONG 55, TEXT " ", TEXT "A"], only 55
        // (entryIds[0]) and "A" (entryIds[1]) are inserted.
        long[] entryIds = DB.genLongIds(tableName, flexEntireData.getFlexDatas().size());


        int i = 0;
        for (FlexEntireData.FlexData data : flexEntireData.getFlexDatas()) {
            SqlParameter valParameter = null;
            if (data.getDbType() == FlexEntireData.FlexFieldDataType.LONG) {
                // 数值型，数字0代表默认值。
                if (Long.parseLong(String.valueOf(data.getValue())) == 0L) {
                    continue;
                }
                // Numeric values go to the _bd companion table with a BIGINT binding.
                sql = String.format("insert into %s_bd (fentryid, fid, fflexfield, fvalue) values (?, ?, ?, ?)", tableName);
                valParameter = new SqlParameter(FVALUE, java.sql.Types.BIGINT, data.getValue());
            } else {
                // 非数值型输入时，以空格代表默认值。
                if (StringUtils.isBlank(String.valueOf(data.getValue()))) {
                    continue;
                }
                // Any other type is stored as text in the _txt companion table with an NVARCHAR
                // binding.
                sql = String.format("insert into %s_txt (fentryid, fid, fflexfield, fvalue) values (?, ?, ?, ?)", tableName);
                valParameter = new SqlParameter(FVALUE, java.sql.Types.NVARCHAR, data.getValue());
            }

            // A fresh array is needed per row, because each SqlObject keeps its own parameters.
            // Binding is positional, so the order must match the column list (fentryid, fid,
            // fflexfield, fvalue); the parameter names do not decide placement.
            params = new SqlParameter[4];
            params[0] = new SqlParameter("fentryid", java.sql.Types.BIGINT, entryIds[i++]);
            params[1] = new SqlParameter("fid", java.sql.Types.BIGINT, ids[0]);
            params[2] = new SqlParameter("fflexpropid", java.sql.Types.VARCHAR, data.getPropId());
            params[3] = valParameter;
            sqlObjects.add(new SqlObject(sql, params));
        }
        try {
            // All inserts for this combination run in one new transaction, so the main row and its
            // field rows are committed together or not at all.
            try (TXHandle h = TX.beginNew()) {
                try {
                    for (SqlObject sqlObject : sqlObjects) {
                        DB.execute(DBRoute.of(dbRouteKey), sqlObject.getSql(), sqlObject.getParams());
                    }
                } catch (Throwable e) {
                    // Marking rollback before rethrowing keeps a partial set of rows (for example
                    // the main row without its field rows) from being committed when the handle
                    // closes.
                    h.markRollback();
                    throw e;
                }
            } catch (Throwable e) {
                // KDException and OrmException pass through unchanged. Any other Throwable is
                // wrapped as an SQL KDException whose message carries the combination and table.
                // The id in that message is the earlier lookup result, which is 0 on this path.
                if (e instanceof KDException) {
                    throw (KDException) e;
                }
                if (e instanceof OrmException) {
                    throw (OrmException) e;
                }
                throw new KDException(e, BosErrorCode.sQL, new Object[]{String.format("Error:%s.id=%s,concatData=%s,tablename=%s", e.getMessage(), id, concatData, tableName)});
            }
        } catch (KDException e) {
            // Any KDException, whether passed through or wrapped, is checked for a duplicate key
            // and logged with the rows already stored, then rethrown to the caller.
            outSaveErrorLog(dbRouteKey, tableName, sqlObjects, e);
            throw e;
        }
        // Only after a successful commit does each field entry receive the new fid, so a failed
        // save leaves the field entries' ids untouched.
        for (FlexEntireData.FlexData flexData : flexEntireData.getFlexDatas()) {
            flexData.setId(ids[0]);
        }
        return ids[0];
    }

    /**
     * 批量新增FlexEntireData
     *
     * @param flexTypeId     弹性域类型ID
     * @param flexEntireDatas flexEntireDatas
     * @return 弹性域data id(s)
     */
    public static List<Long> batchSaveFlexData(int flexTypeId, List<FlexEntireData> flexEntireDatas) {
        // Resolves the numeric flex type to its form number, then to the entity metadata that
        // supplies the table alias and database route.
        FlexType ft = FlexEntityMetaUtils.getFlexType(flexTypeId);
        MainEntityType et = EntityMetadataCache.getDataEntityType(ft.getFormNumber());
        return batchSaveFlexData(et.getDBRouteKey(), et.getAlias(), flexEntireDatas);
    }

    /**
     * 批量新增FlexEntireData
     *
     * @param flexEntityType 弹性域租户表
     * @param flexEntireDatas 弹性域数据
     * @return 弹性域data id(s)
     */
    @Deprecated
    public static List<Long> batchSaveFlexData(MainEntityType flexEntityType, List<FlexEntireData> flexEntireDatas) {
        return batchSaveFlexData(flexEntityType.getDBRouteKey(), flexEntityType.getAlias(), flexEntireDatas);
    }

    /**
     * 批量新增FlexEntireData
     *
     * @param dbRouteKey       分库key
     * @param tableName        表名
     * @param flexEntireDatas 弹性域数据
     * @return 弹性域data id(s)
     */
    private static List<Long> batchSaveFlexData(final String dbRouteKey, String tableName, List<FlexEntireData> flexEntireDatas) {
        // Returns the fids of combinations newly inserted by this call. Ids of combinations that
        // already existed are only written back onto the input objects, not returned.
        List<Long> list = new ArrayList<>();
        if (flexEntireDatas.size() <= 0) {
            return list;
        }

        // Keyed by concatenated string, so equal combinations in one batch collapse to a single
        // entry; the last one put wins. Objects that flatten to an empty string are left out and
        // keep whatever id they had.
        Map<String, FlexEntireData> newFlexEntireDatas = new HashMap<>();
        for (FlexEntireData flexEntireData : flexEntireDatas) {
            String concatData = flexEntireData.concatFlexData();
            if (!StringUtils.isEmpty(concatData)) {
                newFlexEntireDatas.put(concatData, flexEntireData);
            }
        }
        if (newFlexEntireDatas.size() <= 0) {
            return list;
        }

        // 先查询数据库是否存在当前批量插入数据，此处返回的val是fvalue，id是fid
        Map<String, Long> valAndIdMap = queryExistsValAndIdMap(newFlexEntireDatas, tableName, dbRouteKey);
        // After the lookup the map holds only combinations not yet stored. If it is empty, nothing
        // is inserted, but the existing ids are still written back below.
        if (newFlexEntireDatas.size() > 0) {
            // val都不在map中，则是全新的数据
            List<Object[]> horizontalParams = getHorizontalParams(tableName, newFlexEntireDatas, valAndIdMap);

            Tuple<List<Object[]>, List<Object[]>> tpl = getVerticalParams(tableName, newFlexEntireDatas, valAndIdMap);
            List<Object[]> verticalLongParams = tpl.item1;
            List<Object[]> verticalStringParams = tpl.item2;

            try {
                // The main rows and both kinds of field rows for the whole batch are inserted in
                // one new transaction, and each kind of row is sent as a single batch statement.
                try (TXHandle h = TX.requiresNew()) {
                    try {
                        if (horizontalParams.size() > 0) {
                            String horizontalSql = String.format("insert into %s (fid, fvalue, fcreatetime) values (?, ?, ?)", tableName);
                            DB.executeBatch(DBRoute.of(dbRouteKey), horizontalSql, horizontalParams);
                        }
                        if (verticalLongParams.size() > 0) {
                            String verticalLongSql = String.format("insert into %s_bd (fentryid, fid, fflexfield, fvalue) values (?, ?, ?, ?)", tableName);
                            DB.executeBatch(DBRoute.of(dbRouteKey), verticalLongSql, verticalLongParams);
                        }
                        if (verticalStringParams.size() > 0) {
                            String verticalStringSql = String.format("insert into %s_txt (fentryid, fid, fflexfield, fvalue) values (?, ?, ?, ?)", tableName);
                            DB.executeBatch(DBRoute.of(dbRouteKey), verticalStringSql, verticalStringParams);
                        }
                    } catch (Throwable e) {
                        // Rollback is marked before rethrowing, so a failure in any of the three
                        // batches discards the rows of the others too.
                        h.markRollback();
                        throw e;
                    }
                } catch (Throwable e) {
                    if (e instanceof KDException) {
                        throw (KDException) e;
                    }
                    if (e instanceof OrmException) {
                        throw (OrmException) e;
                    }
                    throw new KDException(e, BosErrorCode.sQL, new Object[]{String.format("Error:%s.", e.getMessage())});
                }
            } catch (KDException e) {
                // Only the main-row parameters are passed on, since the duplicate-key diagnostics
                // look rows up by fvalue.
                outBatchSaveErrorLog(dbRouteKey, tableName, horizontalParams, e);
                throw e;
            }

            // The order follows HashMap iteration over the concatenated strings, not the input
            // order.
            for (FlexEntireData flexEntireData : newFlexEntireDatas.values()) {
                list.add(flexEntireData.getId());
            }
        }
        // Writes ids onto every input object through its concatenated string. For example, with
        // inputs A, B and A2, where A2 flattens like A and B already exists as fid 7, the map
        // keeps {a: A2, b: B}. The lookup removes b, A2 gets a new id such as 100, the returned
        // list is [100], and A, A2 and B end up with 100, 100 and 7.
        setFlexEntireDataId(flexEntireDatas, valAndIdMap);
        return list;
    }

    /**
     * 查询库里已存在的数据，已存在的数据会从newFlexEntireMap中移除
     *
     * @param newFlexEntireMap   已经处理过重复的弹性域数据
     * @param tableName          表名
     * @param dbRouteKey         分库key
     * @return 已存在的数据
     */
    private static Map<String, Long> queryExistsValAndIdMap(Map<String, FlexEntireData> newFlexEntireMap, final String tableName, final String dbRouteKey) {
        // keySet is a live view of the map, and the result handler removes entries from that same
        // map.
        Set<String> keys = newFlexEntireMap.keySet();
        if (keys.isEmpty()) {
            return new HashMap<>();
        }
        // The keys are copied into a list first, so the IN list is fixed before the handler starts
        // removing entries from the map.
        final List<Object> values = new ArrayList<>(keys);
        SqlBuilder sql = new SqlBuilder();
        sql.append(String.format("select fid,fvalue from %s where ", tableName))
                .appendIn(FVALUE, values);
        Map<String, Long> resultMap = DB.query(DBRoute.of(dbRouteKey), sql, new ResultSetHandler<Map<String, Long>>() {
            @Override
            public Map<String, Long> handle(ResultSet rs) throws SQLException {
                Map<String, Long> map = new HashMap<>(16);
                while (rs.next()) {
                    String val = rs.getString(2);
                    long fid = rs.getLong(1);
                    // Removing the stored value here leaves only new combinations in the caller's
                    // map once the query returns.
                    newFlexEntireMap.remove(val);
                    map.put(val, fid);
                }
                return map;
            }
        });
        return resultMap;
    }

    /**
     * 从FlexEntireData对象获取表中要批量插入的数据
     *
     * @param tableName 表名
     * @param newFlexEntireMap 弹性域数据
     * @param valAndIdMap 已经存在的弹性域数据，新分配的id也会写入其中
     * @return 需要插入的弹性域数据
     */
    private static List<Object[]> getHorizontalParams(String tableName, Map<String, FlexEntireData> newFlexEntireMap, Map<String, Long> valAndIdMap) {
        List<Object[]> horizontalParams = new ArrayList<>(16);
        // fid主数据值
        long[] ids = DB.genLongIds(tableName, newFlexEntireMap.size());
        // All main rows of one batch share the same creation time.
        Date createTime = new Date();
        int i = 0;
        for (Map.Entry<String, FlexEntireData> entry : newFlexEntireMap.entrySet()) {
            String concatData = entry.getKey();
            Long id = ids[i++];
            entry.getValue().setId(id);
            // The new id is also recorded in valAndIdMap, so setFlexEntireDataId later gives it to
            // every input with the same concatenated string, including duplicates collapsed out of
            // the map.
            valAndIdMap.put(concatData, id);
            Object[] params = new Object[3];
            params[0] = id;
            params[1] = concatData;
            params[2] = createTime;
            horizontalParams.add(params);
        }
        return horizontalParams;
    }

    /**
     * 获取表中插入的数据
     *
     * @param tableName tableName
     * @param newFlexEntireMap newFlexEntireMap
     * @param valAndIdMap valAndIdMap
     * @return tuple.item[1,2]
     */
    private static Tuple<List<Object[]>, List<Object[]>> getVerticalParams(String tableName, Map<String, FlexEntireData> newFlexEntireMap, Map<String, Long> valAndIdMap) {
        // Counts every field of every new combination, including those skipped below as defaults,
        // so the id array is large enough. Skipped rows still use up an entry id, because i
        // advances before the default check.
        int iRowCount = 0;
        for (FlexEntireData flexEntireData : newFlexEntireMap.values()) {
            iRowCount += flexEntireData.getFlexDatas().size();
        }
        long[] entryIds = DB.genLongIds(tableName, iRowCount);
        int i = 0;
        List<Object[]> verticalLongParams = new ArrayList<>();
        List<Object[]> verticalStringParams = new ArrayList<>();
        for (FlexEntireData flexEntireData : newFlexEntireMap.values()) {
            Long id = flexEntireData.getId();
            // The id was set by getHorizontalParams. Entries without one produce no field rows.
            if (id != null) {
                for (FlexEntireData.FlexData data : flexEntireData.getFlexDatas()) {
                    Object[] params = new Object[4];
                    params[0] = entryIds[i++];
                    params[1] = id;
                    params[2] = data.getPropId();
                    params[3] = data.getValue();
                    if (data.getDbType() == FlexEntireData.FlexFieldDataType.LONG) {
                        // 数值型，数字0代表默认值。
                        if (Long.parseLong(String.valueOf(data.getValue())) == 0L) {
                            continue;
                        }
                        verticalLongParams.add(params);
                    } else {
                        // 非数值型输入时，以空格代表默认值。
                        if (StringUtils.isBlank(String.valueOf(data.getValue()))) {
                            continue;
                        }
                        verticalStringParams.add(params);
                    }
                }
            }
        }
        // item1 holds the rows for the _bd table and item2 the rows for the _txt table.
        return new Tuple<List<Object[]>, List<Object[]>>(verticalLongParams, verticalStringParams);
    }

    /**
     * 遍历flexEntireDatas，拿到valAndIdMap中每个FlexEntireData的id
     *
     * @param flexEntireDatas flexEntireDatas
     * @param valAndIdMap valAndIdMap
     */
    private static void setFlexEntireDataId(List<FlexEntireData> flexEntireDatas, Map<String, Long> valAndIdMap) {
        for (FlexEntireData flexEntireData : flexEntireDatas) {
            // The string is computed again here, so it must come out the same as when the map keys
            // were built. Inputs whose string has no recorded id keep their current id.
            String concatData = flexEntireData.concatFlexData();
            Long id = valAndIdMap.get(concatData);
            if (id != null) {
                flexEntireData.setId(id);
            }
        }
    }

    /**
     * 判断是否有弹性域数据，有就返回id
     *
     * @param val     fvalue拼接val
     * @param tableName 表名
     * @param dbRouteKey 分库key
     * @return 弹性域key id
     */
    private static long getFlexdataId(String val, String tableName, String dbRouteKey) {
        // Exact match on the concatenated string. Only the first row is read, and 0 means not
        // found.
        String sql = String.format("select fid from %s where fvalue = ?", tableName);
        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter("fkey", java.sql.Types.NVARCHAR, val);
        long id = DB.query(DBRoute.of(dbRouteKey), sql, params, new ResultSetHandler<Long>() {
            @Override
            public Long handle(ResultSet rs) throws SQLException {
                // Starts at 0, so an empty result set comes back as 0, which callers read as "not
                // stored yet".
                Long ret = 0L;
                if (rs.next()) {
                    ret = rs.getLong(1);
                }
                return ret;
            }
        });
        if (id == 0){
            // 仅当val与系统属性配置的调试值一致时才输出日志
            String debugVal = System.getProperty("FlexService.getFlexDataId.debugVal");
            if (val.equals(debugVal)) {
                log.error("FlexService.getFlexdataId({},{},{}), sql:{}", val, tableName, dbRouteKey, sql);
            }
        }
        return id;
    }

    /**
     * 获取基础资料指定弹性域属性项
     *
     * @param entityNumber    基础资料表名
     * @param basePKVal       基础资料对象id
     * @param flexPropertyKey 对象中弹性域属性字段名
     * @return 弹性过滤属性id
     */
    public static List<Long> getBaseUseFlexProperties(String entityNumber, Object basePKVal, String flexPropertyKey) {
        // Delegates with fromDB false, so the data comes from the cache-backed loader.
        return getBaseUseFlexProperties(entityNumber, basePKVal, flexPropertyKey, false);
    }
    
    /**
     * 批量获取基础资料指定弹性域属性项
     *
     * @param entityNumber    基础资料表名
     * @param basePKVals      基础资料对象id
     * @param flexPropertyKey 对象中弹性域属性字段名
     * @return 弹性过滤属性id
     */
    public static Map<Object, List<Long>> getBaseUseFlexProperties(String entityNumber, String flexPropertyKey,
        final Object[] basePKVals) {
        Set<String> select = new HashSet<>();
        select.add(flexPropertyKey);
        // The cast requires entityNumber to name base data. The flex property must also be a
        // BasedataProp on an entry, because its parent is read as a collection of rows further
        // down.
        BasedataEntityType fullType = (BasedataEntityType)EntityMetadataCache.getDataEntityType(entityNumber);
        DynamicProperty flexProp = (DynamicProperty)fullType.findProperty(flexPropertyKey);
        if (flexProp == null) {
            throw new KDException(BosErrorCode.nullError,
                    new Object[]{String.format(ResManager.loadKDString("基础资料%1$s的弹性域属性字段%2$s不存在", "FlexService_2", "bos-dao", new Object[0]), entityNumber, flexPropertyKey)});
        } else {
            DataEntityPropertyCollection dpc = flexProp.getParent().getProperties();
            boolean hasSeq = false;

            // If the entry that holds the flex property has a seq field, it is added to the
            // selection so rows can be ordered by it; otherwise row position is used.
            for (IDataEntityProperty dp : dpc) {
                if ("seq".equals(dp.getName())) {
                    select.add(flexProp.getParent().getName() + ".seq");
                    hasSeq = true;
                    break;
                }
            }

            // Builds a reduced entity type that loads only the flex property, plus seq when
            // present.
            DynamicObjectType type = EntityMetadataCache.getSubDataEntityType(entityNumber, select);
            Map<Object, DynamicObject> dataMap = BusinessDataReader.loadFromCache(basePKVals,type,false);
            // An exception is thrown only when none of the ids load. Ids that are partly missing
            // are simply absent from the result map.
            if(dataMap.isEmpty()){
                StringBuilder ids = new StringBuilder();
                // The message lists at most the first five ids, followed by "...". For example,
                // ids [1, 2] give "1,2,...".
                int size = 5;
                if (basePKVals.length < 5) {
                    size = basePKVals.length;
                }
                for(int i = 0; i < size ;i++){
                    ids.append(basePKVals[i]).append(',');
                }
                ids.append("...");
                throw new KDException(BosErrorCode.nullError,
                        new Object[]{String.format(ResManager.loadKDString("%1$s基础资料id： %2$s在表%3$s中不存在!", "FlexService_3", "bos-dao", new Object[0]),
                                entityNumber, ids,type.getAlias())});
            }
            Map<Object, List<Long>> map = new HashMap<>(16);
            for (Map.Entry<Object, DynamicObject> entry : dataMap.entrySet()) {
                DynamicObject data = entry.getValue();
                DynamicObjectCollection flexPropertyCollection = (DynamicObjectCollection) data.get(flexProp.getParent().getName());
                List<Tuple<Integer, Long>> propertyTuples = new ArrayList<>(flexPropertyCollection.size());
                for (int i = 0; i < flexPropertyCollection.size(); i++) {
                    DynamicObject flexProperty = flexPropertyCollection.get(i);
                    // Each row becomes a pair (order key, referenced id). The order key is seq
                    // when present, otherwise the row's index in the collection.
                    Integer seq = hasSeq ? flexProperty.getInt("seq") : i;
                    Long pk = (Long) flexProperty.get(((BasedataProp) flexProp).getRefIdPropName());
                    propertyTuples.add(new Tuple<>(seq, pk));
                }
                // Sorting pairs rather than rows leaves the loaded collection in its original
                // order. For example, (3, 10), (1, 20), (2, 10) sort to (1, 20), (2, 10), (3, 10),
                // which gives [20, 10] below.
                propertyTuples.sort(Comparator.comparingInt(o -> o.item1));
                List<Long> flexPropertyIds = new ArrayList<>();
                for (Tuple<Integer, Long> tuple : propertyTuples) {
                    Long pk = tuple.item2;
                    // Null references are skipped, and only the first occurrence of an id is kept,
                    // so the list is distinct and in seq order.
                    if (pk != null && !flexPropertyIds.contains(pk)) {
                        flexPropertyIds.add(pk);
                    }
                }
                map.put(entry.getKey(), flexPropertyIds);
            }
            return map;
        }
    }

    /**
     * 获取基础资料指定弹性域属性项
     *
     * @param entityNumber    基础资料表名
     * @param basePKVal       基础资料对象id
     * @param flexPropertyKey 对象中弹性域属性字段名
     * @param fromDB          是否从数据库直接取
     * @return 弹性过滤属性id
     */
    @Deprecated
    public static List<Long> getBaseUseFlexProperties(String entityNumber, Object basePKVal, String flexPropertyKey, boolean fromDB) {
        Set<String> select = new HashSet<>();
        select.add(flexPropertyKey);
        BasedataEntityType fullType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(entityNumber);
        DynamicProperty flexProp = (DynamicProperty) fullType.findProperty(flexPropertyKey);
        if (flexProp == null) {
            throw new KDException(BosErrorCode.nullError, new Object[]{String.format(ResManager.loadKDString("基础资料%1$s的弹性域属性字段%2$s不存在", "FlexService_2", "bos-dao", new Object[0]), entityNumber, flexPropertyKey)});
        } else {
            DataEntityPropertyCollection dpc = flexProp.getParent().getProperties();
            boolean hasSeq = false;

            for (IDataEntityProperty dp : dpc) {
                if ("seq".equals(dp.getName())) {
                    select.add(flexProp.getParent().getName() + ".seq");
                    hasSeq = true;
                    break;
                }
            }

            // The same selection as the batch variant: the flex property, plus seq when the entry
            // has it.
            DynamicObjectType type = EntityMetadataCache.getSubDataEntityType(entityNumber, select);
            DynamicObject data = null;
            if (fromDB) {
                // fromDB reads straight from the store. Otherwise the single id goes through the
                // same cache loader the batch method uses.
                data = BusinessDataReader.loadSingle(basePKVal, type, Boolean.FALSE);
            } else {
                Object[] pkVals = new Object[1];
                pkVals[0] = basePKVal;
                Map<Object, DynamicObject> dataMap = BusinessDataReader.loadFromCache(pkVals, type, false);
                if (!dataMap.isEmpty()) {
                    data = dataMap.values().toArray(new DynamicObject[0])[0];
                }
            }
            if (data == null) {
                throw new KDException(BosErrorCode.nullError, new Object[]{String.format(ResManager.loadKDString("%1$s基础资料id： %2$s在表%3$s中不存在!", "FlexService_3", "bos-dao", new Object[0]), entityNumber, basePKVal, type.getAlias())});
            } else {
                DynamicObjectCollection cachedRows = (DynamicObjectCollection) data.get(flexProp.getParent().getName());
                // The clone is sorted instead of the loaded collection, so the row order inside
                // the loaded object is not changed.
                DynamicObjectCollection rows = (DynamicObjectCollection) cachedRows.clone();
                if (hasSeq) {
                    rows.sort(new Comparator<DynamicObject>() {
                        @Override
                        public int compare(DynamicObject o1, DynamicObject o2) {
                            // Rows with a smaller seq come first. Without a seq field, the loaded
                            // order is kept.
                            return o1.getInt("seq") - o2.getInt("seq");
                        }
                    });
                }

                List<Long> flexPropertyIds = new ArrayList<>();

                // Distinct non-null references in row order. A null reference is skipped and a
                // repeated id keeps only its first position.
                for (DynamicObject dynamicObject : rows) {
                    Long pk = (Long) dynamicObject.get(((BasedataProp) flexProp).getRefIdPropName());
                    if (pk != null && !flexPropertyIds.contains(pk)) {
                        flexPropertyIds.add(pk);
                    }
                }

                return flexPropertyIds;
            }
        }
    }

    /**
     * 获取基础资料上配置的弹性域属性，包含多个，有序
     *
     * @param entityNumber 基础资料表名
     * @param pkVals 基础资料对象id
     * @return 弹性域属性
     */
    public static Map<Object, List<Long>> getFlexProperties(String entityNumber, Object[] pkVals) {
        BasedataEntityType fullType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(entityNumber);
        // The flex property key comes from the entity's metadata, or from its master entity's
        // metadata, instead of from the caller.
        String flexPropertyKey = getBDFlexPropertyKey(fullType);
        DynamicProperty baseEnableFlex = (DynamicProperty) fullType.findProperty(flexPropertyKey);
        if (baseEnableFlex == null) {
            throw new KDException(BosErrorCode.nullError, new Object[]{String.format(ResManager.loadKDString("基础资料%1$s的弹性域属性字段%2$s不存在", "FlexService_2", "bos-dao", new Object[0]), entityNumber, flexPropertyKey)});
        } else {
            DataEntityPropertyCollection dpc = baseEnableFlex.getParent().getProperties();
            boolean hasSeq = false;
            Set<String> select = new HashSet<>();
            select.add(flexPropertyKey);

            for (IDataEntityProperty dp : dpc) {
                if ("seq".equals(dp.getName())) {
                    select.add(baseEnableFlex.getParent().getName() + ".seq");
                    hasSeq = true;
                    break;
                }
            }

            DynamicObjectType type = EntityMetadataCache.getSubDataEntityType(entityNumber, select);
            Map<Object, DynamicObject> dataMap = BusinessDataReader.loadFromCache(pkVals, type, false);
            Map<Object, List<Long>> ret = new HashMap<>(16);
            // Unlike getBaseUseFlexProperties, ids that cannot be loaded produce an empty map
            // rather than an exception.
            if (dataMap.isEmpty()) {
                return ret;
            }
            for (Map.Entry<Object, DynamicObject> entry : dataMap.entrySet()) {
                DynamicObjectCollection cachedRows = (DynamicObjectCollection) entry.getValue().get(baseEnableFlex.getParent().getName());
                // The collection is cloned before sorting so the row order of the object returned
                // by loadFromCache stays untouched.
                DynamicObjectCollection rows = (DynamicObjectCollection) cachedRows.clone();
                if (hasSeq) {
                    rows.sort(new Comparator<DynamicObject>() {
                        @Override
                        public int compare(DynamicObject o1, DynamicObject o2) {
                            return o1.getInt("seq") - o2.getInt("seq");
                        }
                    });
                }
                // The reference property is looked up once per entity, and getDTValueFast then
                // reads it directly from each row.
                DynamicProperty refProp = rows.getDynamicObjectType().getProperty(((BasedataProp) baseEnableFlex).getRefIdPropName());
                List<Long> flexPropertyIds = new ArrayList<>(16);
                for (DynamicObject dynamicObject : rows) {
                    Long pk = (Long) refProp.getDTValueFast(dynamicObject);
                    if (pk != null && !flexPropertyIds.contains(pk)) {
                        flexPropertyIds.add(pk);
                    }
                }
                ret.put(entry.getKey(), flexPropertyIds);
            }
            return ret;
        }
    }

    /**
     * Returns the flex property key configured on the base-data type, which may be blank when
     * neither that type nor its master has one.
     */
    private static String getBDFlexPropertyKey(BasedataEntityType baseEntityType) {
        String baseDataFlexPropertyKey = baseEntityType.getFlexProperty();
        // 自身未配置弹性域属性时，取主资料类型上配置的弹性域属性
        if (StringUtils.isBlank(baseDataFlexPropertyKey) && baseEntityType.getMasteridType() == 2) {
            BasedataProp masterProp = (BasedataProp) baseEntityType.getProperty(baseEntityType.getMasteridPropName());
            baseDataFlexPropertyKey = ((BasedataEntityType) masterProp.getComplexType()).getFlexProperty();
        }
        return baseDataFlexPropertyKey;
    }

    /**
     * Only a duplicate-key error is reported. Any failure while logging is caught, so the caller
     * still rethrows the original exception.
     */
    private static void outSaveErrorLog(final String dbRouteKey, final String tableName, final List<SqlObject> sqlObjects, KDException e) {
        try {
            ErrorCode ec = e.getErrorCode();
            if (BosErrorCode.sQLDuplicateKey.getCode().equals(ec.getCode())) {
                List<Object[]> horizontalParams = new ArrayList<>();
                Object[] errParams = new Object[3];
                // Index 0 is the main-row insert, whose parameters are fid, fvalue and
                // fcreatetime. They are copied into the same three-slot layout the batch path
                // uses.
                errParams[0] = sqlObjects.get(0).getParams()[0].getValue();
                errParams[1] = sqlObjects.get(0).getParams()[1].getValue();
                errParams[2] = sqlObjects.get(0).getParams()[2].getValue();
                horizontalParams.add(errParams);
                logDuplicateKey(dbRouteKey, tableName, horizontalParams);
            }
        } catch (Exception ex) {
            log.error("out save log error.", ex);
        }
    }

    /**
     * Same duplicate-key check as the single save, using the batch's main-row parameters. Logging
     * failures are swallowed here too.
     */
    private static void outBatchSaveErrorLog(final String dbRouteKey, final String tableName, List<Object[]> horizontalParams, KDException e) {
        try {
            ErrorCode ec = e.getErrorCode();
            if (BosErrorCode.sQLDuplicateKey.getCode().equals(ec.getCode())) {
                logDuplicateKey(dbRouteKey, tableName, horizontalParams);
            }
        } catch (Exception ex) {
            log.error("out save log error.", ex);
        }
    }

    private static void logDuplicateKey(final String dbRouteKey, final String tableName, List<Object[]> horizontalParams) {

        // Position 1 of each main-row parameter array is the concatenated fvalue, which is the
        // column the stored rows are matched on.
        Object[] values = new Object[horizontalParams.size()];
        for (int i = 0; i < horizontalParams.size(); i++) {
            Object[] params = horizontalParams.get(i);
            values[i] = params[1];
        }
        final StringBuilder msg = new StringBuilder();
        msg.append("FlexService save DuplicateKey error log. DB exists data:{");
        SqlBuilder sql = new SqlBuilder();
        sql.append(String.format("select fid,fvalue from %s where ", tableName)).appendIn(FVALUE, values);
        DB.query(DBRoute.of(dbRouteKey), sql, new ResultSetHandler<Map<String, Long>>() {
            @Override
            public Map<String, Long> handle(ResultSet rs) throws Exception {
                // Rows are appended until the message passes about 1000 characters, which keeps
                // the warning short when many values match.
                while (rs.next() && msg.length() <= 1000) {
                    msg.append("id:").append(rs.getLong(1));
                    msg.append(",val:").append(rs.getString(2)).append(";");
                }
                return null;
            }
        });
        msg.append("}");
        // Logged as a warning with the fid and fvalue of rows already stored, next to the error
        // that the caller rethrows.
        log.warn(msg.toString());

    }

}

/*
 * Keeps a companion status table, named from the base table plus _r3, in which FRefStatus '1'
 * marks a base data id as referenced. Keys passed in are grouped by base entity key. For each
 * group the current statuses are read, rows not yet '1' are updated, and missing ids are inserted.
 * A failed insert leads to creating the table, filling it with every existing base id as '1', and
 * reprocessing the group, for at most three passes. existsRefStatus reads the same table to report
 * which ids are marked, and deleteRefStatus removes rows.
 */
package kd.bos.basedataref;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.FieldInfo;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

class BaseDataRefrenceTable {

    private static final Log log = LogFactory.getLog(BaseDataRefrenceTable.class);

    /**
     * 因为引用状态表会添加r3后缀，所以这里基础资料的表名尽量留出空间
     */
    private static final int TABLE_NAME_MAX_LENGTH = 22;

    /**
     * A KSQL statement that creates the table only when KSQL_USERTABLES has no row for it. The
     * placeholders are the table name twice, the PK column, its type clause, then the constraint
     * suffix and the PK column; FRefStatus defaults to '0'.
     */
    private static final String CREATE_TABLE_SQL = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '%s') create table %s ("
            + "  %s                  \t%s               \t not null, "
            + " FRefStatus           CHAR(1)              not null default '0', "
            + " constraint PK_%s primary key (%s) ) ";
    private static final String TABLE_IS_EXISTED_SQL = "SELECT * FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '%s' ";
    /**
     * Copies every base id not already in the status table, with status '1', so all data that
     * existed before the table was made counts as referenced. The placeholders are: status table,
     * column, column, base table, column, column, status table.
     */
    private static final String UPDATE_HISTORYDATA_SQL = "" 
    		+ "insert into %s (%s, FRefStatus) "
    		+ "select %s, '1' as FRefStatus from %s "
    		+ "where %s not in (select %s from %s)";
    /**
     * Binds by position, with the id first and the status second; UPDATE_SQL binds the status
     * first and then the id.
     */
    private static final String INSERT_SQL = "insert into %s (%s, FRefStatus) values (?,?) ";
    private static final String UPDATE_SQL = "update %s set FRefStatus = ? where %s = ? ";
    private static final String DELETE_SQL = "delete from %s ";
    /**
     * The last placeholder takes a comma-joined list of ? markers, one per id.
     */
    private static final String SELECT_SQL = "select %s, FRefStatus from %s where %s in (%s) ";

    /**
     * Appends _r3 and first cuts names longer than 22 characters to their first 22. A 30-character
     * name therefore yields 22 + 3 = 25 characters, and names that share their first 22 characters
     * map to one status table. Blank input gives an empty string, which create treats as nothing
     * to do.
     */
    public static String buildRefTableName(String bdTableName) {
        if (StringUtils.isBlank(bdTableName)) {
            return "";
        }
        if (bdTableName.length() > TABLE_NAME_MAX_LENGTH) {
            return bdTableName.substring(0, TABLE_NAME_MAX_LENGTH) + "_r3";
        } else {
            return bdTableName + "_r3";
        }
    }

    public static void createRefTable(DBRoute dbRoute, BaseDataRefenceKey refKey) {
        if (StringUtils.isBlank(refKey.getBaseTableName())) {
            return;
        }
        String refTableName = buildRefTableName(refKey.getBaseTableName());
        if (tableIsExisted(dbRoute, refTableName)) {
            return;
        }
        // For string keys, the column length is copied from the base PK column when the base table
        // and a matching field are found, and is 36 otherwise. Numeric keys use BIGINT.
        long dataLength = 36L;
        if (refKey.getBasePKFieldType() == 0 && tableIsExisted(dbRoute, refKey.getBaseTableName())) {
            List<FieldInfo> fieldInfo = DB.getFieldInfo(dbRoute, refKey.getBaseTableName());
            for (FieldInfo info : fieldInfo) {
                if (StringUtils.equals(info.getFieldName(), refKey.getBasePKFieldName())) {
                    dataLength = info.getDataLength();
                    break;
                }
            }
        }
        String createTableSql = String.format(CREATE_TABLE_SQL,
                refTableName, refTableName,
                refKey.getBasePKFieldName(),
                refKey.getBasePKFieldType() == 0 ? String.format("VARCHAR(%s) DEFAULT(' ') ", dataLength) : "BIGINT DEFAULT(0) ",
                refTableName, refKey.getBasePKFieldName());

        String updateHistoryDataSql = String.format(UPDATE_HISTORYDATA_SQL,
                refTableName,
                refKey.getBasePKFieldName(),
                refKey.getBasePKFieldName(),
                refKey.getBaseTableName(),
                refKey.getBasePKFieldName(),
                refKey.getBasePKFieldName(),
                refTableName);

        // Runs in its own new transaction. A failure in creating or filling the table is rolled
        // back and logged rather than thrown, so callers notice it only when later SQL fails.
        try (TXHandle h = TX.requiresNew()) {
            try {
                DB.execute(dbRoute, createTableSql);
                // History rows are copied only when the base table exists, because the INSERT ...
                // SELECT reads from it.
                if (tableIsExisted(dbRoute, refKey.getBaseTableName())) {
                    // update history data
                    DB.execute(dbRoute, updateHistoryDataSql);
                }
            } catch (Throwable e) {
                h.markRollback();
                if (log.isErrorEnabled()) {
                    log.error(e);
                }
            }
        }
    }

    /**
     * True when KSQL_USERTABLES returns at least one row for the name. The name is formatted into
     * the SQL text and is not bound as a parameter.
     */
    public static boolean tableIsExisted(DBRoute dbRoute, String tableName) {
        String sql = String.format(TABLE_IS_EXISTED_SQL,
                tableName);
        return DB.query(dbRoute, sql, null, new ResultSetHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet rs) throws SQLException {
                return rs.next();
            }
        });
    }

    /**
     * Null or empty input does nothing. Otherwise keys are grouped by base entity key, and each
     * group is written through the route of its first key, with all groups handled inside one new
     * transaction.
     */
    public static void createOrUpdateRefStatus(Collection<BaseDataRefenceKey> refKeys) {
        if (refKeys == null || refKeys.isEmpty()) {
            return;
        }
        Map<String, List<BaseDataRefenceKey>> group = new HashMap<>();
        for (BaseDataRefenceKey refenceKey : refKeys) {
            String bdTypeName = refenceKey.getBaseEntityKey();
            if (!group.containsKey(bdTypeName)) {
                group.put(bdTypeName, new ArrayList<>());
            }
            group.get(bdTypeName).add(refenceKey);
        }
        // Exceptions from the batch update are not caught here and propagate to the caller.
        try (TXHandle h = TX.requiresNew()) {
            for (Map.Entry<String, List<BaseDataRefenceKey>> groupItem : group.entrySet()) {
                List<BaseDataRefenceKey> list = groupItem.getValue();
                createOrUpdateRefStatus(new DBRoute(list.get(0).getBaseDBRouteKey()), list, 0);
            }
        }
    }

    /**
     * Uses the same grouping as createOrUpdateRefStatus, then deletes each group's rows inside one
     * new transaction.
     */
    public static void deleteRefStatus(Collection<BaseDataRefenceKey> refKeys) {
        if (refKeys == null || refKeys.isEmpty()) {
            return;
        }
        Map<String, List<BaseDataRefenceKey>> group = new HashMap<>();
        for (BaseDataRefenceKey refenceKey : refKeys) {
            String bdTypeName = refenceKey.getBaseEntityKey();
            if (!group.containsKey(bdTypeName)) {
                group.put(bdTypeName, new ArrayList<>());
            }
            group.get(bdTypeName).add(refenceKey);
        }
        try (TXHandle h = TX.requiresNew()) {
            for (Map.Entry<String, List<BaseDataRefenceKey>> groupItem : group.entrySet()) {
                List<BaseDataRefenceKey> list = groupItem.getValue();
                delete(new DBRoute(list.get(0).getBaseDBRouteKey()), list);
            }
        }
    }

    /**
     * tryCount counts passes. The public entry passes 0, each pass raises it before doing work,
     * and create passes it back after a failure. Passes therefore run with 1, 2 and 3, and a
     * fourth call returns at once.
     */
    private static void createOrUpdateRefStatus(DBRoute dbRoute, List<BaseDataRefenceKey> refKeys, int tryCount) {
        // 最多预期2次，处理3次
        if (tryCount > 2) {
            return;
        }
        // The first key's base table, PK column and PK type stand for the whole list.
        if (refKeys.isEmpty() || StringUtils.isBlank(refKeys.get(0).getBaseTableName())) {
            return;
        }
        tryCount++;
        // Duplicate ids collapse here, so the read sends each id once.
        Set<Object> idSet = new HashSet<>(16);
        for (BaseDataRefenceKey refKey : refKeys) {
            idSet.add(refKey.getBasePKValue());
        }
        // A missing _r3 table reports no id, so the insert fails and creates the table; a failed
        // read reports every id as '1', so such a pass writes nothing.
        Map<Object, String> refStatus = readRefStatus(refKeys.get(0), idSet);
        List<BaseDataRefenceKey> updateList = new ArrayList<>();
        List<BaseDataRefenceKey> insertList = new ArrayList<>();
        // Ids missing from the result are inserted, and ids with any status other than '1'
        // (compared ignoring case) are updated. Ids already '1' are left alone. For example,
        // statuses {5: '1', 6: '0'} with keys 5, 6 and 7 update 6 and insert 7.
        for (BaseDataRefenceKey refKey : refKeys) {
            if (!refStatus.containsKey(refKey.getBasePKValue())) {
                insertList.add(refKey);
            } else {
                if (!StringUtils.equalsIgnoreCase(refStatus.get(refKey.getBasePKValue()), "1")) {
                    updateList.add(refKey);
                }
            }
        }
        // Updates run before inserts, so an update that throws stops the pass before any insert is
        // tried.
        if (!updateList.isEmpty()) {
            update(dbRoute, updateList, tryCount);
        }
        if (!insertList.isEmpty()) {
            create(dbRoute, insertList, tryCount);
        }
    }

    private static void create(DBRoute dbRoute, List<BaseDataRefenceKey> refKeys, int tryCount) {
        BaseDataRefenceKey firstKey = refKeys.get(0);
        String refTableName = buildRefTableName(firstKey.getBaseTableName());
        if (StringUtils.isBlank(refTableName)) {
            return;
        }
        String sql = String.format(
                INSERT_SQL,
                refTableName,
                firstKey.getBasePKFieldName());
        List<Object[]> paramList = new ArrayList<>(16);
        for (BaseDataRefenceKey refKey : refKeys) {
            SqlParameter[] params = new SqlParameter[2];
            params[0] = new SqlParameter(":FId",
                    refKey.getBasePKFieldType() == 0 ? Types.VARCHAR : Types.BIGINT,
                    refKey.getBasePKValue());
            params[1] = new SqlParameter(":FRefStatus",
                    Types.CHAR,
                    "1");
            paramList.add(params);
        }
        // Any batch error is logged and answered by creating the table and starting a fresh pass.
        // The new pass rereads the statuses, so ids copied in with the history data are skipped
        // rather than inserted again.
        boolean success = true;
        try {
            DB.executeBatch(new DBRoute(firstKey.getBaseDBRouteKey()), sql, paramList);
        } catch (Throwable e) {
            success = false;
            if (log.isErrorEnabled()) {
                log.error(e);
            }
        }
        if (!success) {
            createRefTable(dbRoute, firstKey);
            createOrUpdateRefStatus(dbRoute, refKeys, tryCount);
        }
    }

    /**
     * Sets FRefStatus to '1' for each id in one batch. Unlike create, it has no retry, so errors
     * propagate.
     */
    private static void update(DBRoute dbRoute, List<BaseDataRefenceKey> refKeys, int tryCount) {
        BaseDataRefenceKey firstKey = refKeys.get(0);
        String refTableName = buildRefTableName(firstKey.getBaseTableName());
        String sql = String.format(
                UPDATE_SQL,
                refTableName,
                firstKey.getBasePKFieldName());
        List<Object[]> paramList = new ArrayList<>(16);
        for (BaseDataRefenceKey refKey : refKeys) {
            SqlParameter[] params = new SqlParameter[2];
            params[0] = new SqlParameter(":FRefStatus",
                    Types.CHAR,
                    "1");
            params[1] = new SqlParameter(":FId",
                    refKey.getBasePKFieldType() == 0 ? Types.VARCHAR : Types.BIGINT,
                    refKey.getBasePKValue());
            paramList.add(params);
        }
        DB.executeBatch(new DBRoute(firstKey.getBaseDBRouteKey()), sql, paramList);
    }

    /**
     * Removes the status rows for the given ids from the status table named after the first key's
     * base table.
     */
    private static void delete(DBRoute dbRoute, List<BaseDataRefenceKey> refKeys) {
        BaseDataRefenceKey firstKey = refKeys.get(0);
        String refTableName = buildRefTableName(firstKey.getBaseTableName());
        Set<Object> ids = new HashSet<>(refKeys.size());
        for (BaseDataRefenceKey refKey : refKeys) {
            ids.add(refKey.getBasePKValue());
        }
        List<SqlParameter> params = new ArrayList<>();
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(String.format(DELETE_SQL, refTableName));
        sqlBuilder.append(" where ");
        // With one distinct id the statement is an equality with one bound parameter; with more,
        // SqlBuilder.appendIn builds the IN list.
        if (ids.isEmpty()) {
            return;
        } else if (ids.size() == 1) {
            sqlBuilder.append(firstKey.getBasePKFieldName());
            sqlBuilder.append(" = ?");
            params.add(new SqlParameter("FID",
                    firstKey.getBasePKFieldType() == 0 ? Types.VARCHAR : Types.BIGINT,
                    ids.iterator().next()));
        } else {
            sqlBuilder.appendIn(firstKey.getBasePKFieldName(), ids.toArray());
        }
        sqlBuilder.append(" ", params.toArray(new Object[params.size()]));
        // Errors from the delete, such as a status table that does not exist, are dropped and the
        // caller goes on.
        try {
            DB.execute(dbRoute, sqlBuilder);
        } catch (Throwable e) {
        }
    }

    /**
     * Returns the ids whose status is '1'. Because readRefStatus defaults to '1', all ids come
     * back when the base table name is blank or the read fails. Ids absent from the table, or
     * from a missing table, are left out.
     */
    public static Set<Object> existsRefStatus(BasedataEntityType baseEntityType, Set<Object> idSet) {
        if (idSet == null || idSet.isEmpty()) {
            return new HashSet<>();
        }
        // Only the route, table, PK column and PK type of this key are used, so the PK value is
        // left null.
        BaseDataRefenceKey refKey = BaseDataRefenceKey.create(baseEntityType, null);
        Map<Object, String> refStatus = readRefStatus(refKey, idSet);
        Set<Object> set = new HashSet<>();
        // Lookups use the ids as given, so numeric ids must be Long to match the Long keys that
        // the read returns.
        for (Object id : idSet) {
            if (!refStatus.containsKey(id)) {
                continue;
            }
            if (!StringUtils.equalsIgnoreCase(refStatus.get(id), "1")) {
                continue;
            }
            set.add(id);
        }
        return set;
    }

    /**
     * Maps each id to its status text. Every id starts with a default of '1', and that default map
     * is returned when the base table name is blank. A missing status table gives an empty map
     * instead.
     */
    private static Map<Object, String> readRefStatus(BaseDataRefenceKey refKey, Set<Object> idSet) {
        if (idSet == null || idSet.isEmpty()) {
            return new HashMap<>(0);
        }
        HashMap<Object, String> defRefStatus = new HashMap<>(idSet.size());
        List<String> idStrings = new ArrayList<>(idSet.size());
        List<SqlParameter> paramList = new ArrayList<>(idSet.size());
        int i = 1;
        for (Object id : idSet) {
            defRefStatus.put(id, "1");
            idStrings.add("?");
            // Parameter names are only labels; the values bind by position to the ? markers built
            // alongside them.
            paramList.add(new SqlParameter(":FId" + String.valueOf(i),
                    refKey.getBasePKFieldType() == 0 ? Types.VARCHAR : Types.BIGINT, id));
        }
        if (StringUtils.isBlank(refKey.getBaseTableName())) {
            return defRefStatus;
        }
        String refTableName = buildRefTableName(refKey.getBaseTableName());
        // The existence check runs in its own transaction. If it throws, that transaction is
        // rolled back, the error is logged, and the SELECT still runs.
        try (TXHandle th = TX.requiresNew("tableIsExisted")) {
            try {
                if (!tableIsExisted(new DBRoute(refKey.getBaseDBRouteKey()), refTableName)) {
                    return new HashMap<>(0);
                }
            } catch (Exception e) {
                th.markRollback();
                log.error(e);
            }
        }
        String sql = String.format(
                SELECT_SQL,
                refKey.getBasePKFieldName(),
                refTableName,
                refKey.getBasePKFieldName(),
                StringUtils.join(idStrings.toArray(), ","));
        // Ids are read back as String for string PKs and as Long for numeric ones, and these
        // become the key types of the returned map.
        ResultSetHandler<Map<Object, String>> action = new ResultSetHandler<Map<Object, String>>() {

            @Override
            public Map<Object, String> handle(ResultSet rs) throws SQLException {
                Map<Object, String> map = new HashMap<>();
                while (rs.next()) {
                    if (refKey.getBasePKFieldType() == 0) {
                        String id = rs.getString(1);
                        map.put(id, rs.getString(2));
                    } else {
                        Long id = rs.getLong(1);
                        map.put(id, rs.getString(2));
                    }
                }
                return map;
            }

        };
        try {
            // Runs on the base route, which is also where createRefTable places the status table.
            return DB.query(new DBRoute(refKey.getBaseDBRouteKey()), sql, paramList.toArray(new SqlParameter[0]),
                    action);
        } catch (Throwable e) {
            // 查询失败时按全部已引用处理
            return defRefStatus;
        }
    }

}

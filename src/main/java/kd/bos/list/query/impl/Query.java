/*
 * Query is an abstract base for list queries. It runs ORM queries built from a QueryBuilder, turns
 * the rows into a collection through QueryUtils, and keeps the last QueryResult in the instance.
 * It also builds group trees, either from raw SQL on a group table and its _L locale table, or
 * from an ORM query on the basedata entity, then links the nodes by parent id and leaves out nodes
 * whose status is not "C". dataEntityTypes should be set before queryDB runs if the query names
 * extra entity types.
 */
package kd.bos.list.query.impl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlParameter;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.list.IQuery;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.list.query.QueryUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;

public abstract class Query implements IQuery {
    public static final String MAX_GET_ROW_COUNT = "100000";// 查询一次数据库最大记录数
    public static final String MAX_GET_ROW_COUNT_STR = "bos.billlist.maxRowCount";
    public static final String MAX_THREAD = "bos.billlist.maxThread";
    /**
     * Starts as an empty QueryResult, so getQueryResult never returns null before the first
     * getData call, which replaces it.
     */
    QueryResult queryResult = new QueryResult();
    /**
     * Extra entity types registered on every ORM that queryDB creates; null means none are added.
     */
    List<IDataEntityType> dataEntityTypes;

    public List<IDataEntityType> getDataEntityTypes() {
        return dataEntityTypes;
    }

    public void setDataEntityTypes(List<IDataEntityType> dataEntityTypes) {
        this.dataEntityTypes = dataEntityTypes;
    }

    public QueryResult getQueryResult() {
        return queryResult;
    }

    protected Log log = LogFactory.getLog(Query.class);

    /**
     * One static pool is shared by all instances and subclasses, created once at class load with
     * core size 3 and a maximum from getMaxThread.
     */
    protected static ExecutorService es = ThreadPools.newCachedExecutorService("Query-Thread", 3, getMaxThread());

    protected static int getMaxThread() {
        // Defaults to 50. A non-numeric value makes parseInt throw during class initialisation,
        // because the static pool above calls this method.
        String maxThreadStr = System.getProperty(MAX_THREAD, "50");
        return Integer.parseInt(maxThreadStr);
    }

    /**
     * Registers the main entity type under its entity name, then each extra type under its own
     * name, so the ORM can resolve those names in select fields and filters. The class name is
     * passed as the query's algo key.
     */
    protected DataSet queryDB(QueryBuilder queryBuilder) {
        ORM orm = ORM.create();
        orm.setDataEntityType(queryBuilder.getEntityName(), queryBuilder.getEntityType());
        if (dataEntityTypes != null)
            for (IDataEntityType iDataEntityType : dataEntityTypes) {
                orm.setDataEntityType(iDataEntityType.getName(), iDataEntityType);
            }
        return orm.queryDataSet(this.getClass().getName(), queryBuilder.getEntityName(), queryBuilder.getSelectFields(),
                queryBuilder.getFilters(), queryBuilder.getOrderBys());

    }

    @Override
    public DynamicObjectCollection getData(QueryBuilder queryBuilder) {

        DataSet ds = queryDB(queryBuilder);
        // A null DataSet gives an empty collection of the return type rather than null.
        if (ds == null)
            return new DynamicObjectCollection(queryBuilder.getReturnEntityType(), null);

        // Each row is persisted into a list before the finally closes the set, so QueryUtils reads
        // the list and not the closed DataSet.
        ArrayList<Row> dsLs = new ArrayList<Row>();
        try {
            for (Row row : ds)
                dsLs.add(((AbstractRow) row).persist());
        } finally {
            ds.close();
        }

        QueryUtils queryUtils = new QueryUtils(queryBuilder);

        // Stored in queryResult so callers can read it later through getQueryResult.
        queryResult = queryUtils.getQueryResult(dsLs.iterator(), ds.getRowMeta(), true);
        return queryResult.getCollection();
    }

    /**
     * 直接取节点数据的通用方法
     * 
     * @param filters
     *            query过滤条件
     * @param parentId
     *            父节点id
     * @param queryParas
     *            query参数
     */
    public List<TreeNode> getGroupNodes(GroupProp groupProp, List<QFilter> filters, String format,
            Object parentId, String longNumber, Map<String, Object> queryParas) {
        // The caller's filters are copied so the long-number filter added below does not change
        // their list.
        List<QFilter> qfilters = new ArrayList<QFilter>(16);
        qfilters.addAll(filters);
        List<TreeNode> nodes = new ArrayList<>(16);
        List<TreeNode> list = new ArrayList<>(16);
        // dctItems maps node id to node for parent lookup. statusMap stays null unless the
        // basedata entity has a bill status property, and only then is the "C" filter applied.
        Map<String, TreeNode> dctItems = new HashMap<>(16);
        Map<String, String> statusMap = null;
        String entityId = groupProp.getBaseEntityId();
        // 自定义分组
        if (groupProp.isCustom() || "bos_group".equals(entityId)) {
            // Parameters are positional and must follow the order of the ? marks: locale first,
            // then parent id.
            List<SqlParameter> params = new ArrayList<>();
            // The default locale string, for example zh_CN, is matched against b.FLocaleId.
            SqlParameter param = new SqlParameter("@LCID", Types.VARCHAR, Locale.getDefault().toString());
            // 切换语言
            params.add(param);
            BasedataEntityType entityType = groupProp.getEntityType();
            Class<?> pkClass = entityType.getPrimaryKey().getPropertyType();
            String parentFilter = "";
            if (parentId != null) {
                // Numeric keys go through a string, for example Integer 42 becomes "42" and then
                // 42L. A non-numeric parentId throws NumberFormatException.
                boolean number = pkClass == int.class || pkClass == Integer.class || pkClass == long.class || pkClass == Long.class;
                if (number) {
                    params.add(new SqlParameter("@parentId", Types.BIGINT, Long.parseLong(String.valueOf(parentId))));
                } else {
                    params.add(new SqlParameter("@parentId", Types.VARCHAR, parentId.toString()));
                }
                // Placed after the locale condition, so the parent id is the second parameter.
                parentFilter = " AND a.fparentId = ? ";
            }
            String tableName = groupProp.getGroupTableName();
            if (StringUtils.isBlank(tableName)) {
                throw new KDBizException(BosErrorCode.tableNotDefined,
                                ResManager.loadKDString("没有维护基础资料类型的表名，不能预览。", "Query_1", "bos-dao", new Object[] {}));
            }
            StringBuilder sb = new StringBuilder();
            sb.append("SELECT a.FId, a.FParentId, a.FNumber, b.FName ");
            // The table name is formatted straight into the SQL, and names come from the table
            // with the _L suffix. Because b.FLocaleId is tested in WHERE, rows with no name row
            // for the locale are not returned.
            sb.append(String.format(" FROM %s a LEFT JOIN %s_L b ON (a.FID = b.FID) ", tableName, tableName));
            sb.append(String.format(" WHERE   b.FLocaleId = ? %s ORDER BY a.FNumber,a.FParentId, b.FName",
                    parentFilter));
            ResultSetHandler<List<TreeNode>> action = new ResultSetHandler<List<TreeNode>>() {
                @Override
                public List<TreeNode> handle(ResultSet rs) throws SQLException {
                    List<TreeNode> nodes = new ArrayList<>(10);
                    while (rs.next()) {
                        TreeNode node = new TreeNode();
                        node.setId(rs.getObject(1).toString());
                        // Null code or name becomes "", as in the basedata group branch.
                        String name = rs.getString(4) == null ? "" : rs.getString(4);
                        String code = rs.getString(3) == null ? "" : rs.getString(3);
                        // With format "{code} {name}", code "01" and name "Sales", the text is "01
                        // Sales".
                        String text = format.replace("{name}", name).replace("{code}", code);
                        node.setText(text);
                        node.setParentid(rs.getString("FParentID"));
                        nodes.add(node);
                    }
                    return nodes;
                }
            };
            nodes = DB.query(DBRoute.of(entityType.getDBRouteKey()), sb.toString(), params.toArray(), action);
        } else { // 基础资料分组
            // A blank entity id returns an empty list without any query.
            if (StringUtils.isBlank(entityId)) {
                return new ArrayList<>();
            }
            BasedataEntityType entityType = groupProp.getEntityType();
            DataEntityPropertyCollection props = entityType.getProperties();
            String parentField = "";
            ParentBasedataProp parentProp = null;
            // The parent field is the first ParentBasedataProp whose parent is the main entity; if
            // there is none, parentField stays "".
            if (!"bos_group".equals(entityId)) {
                // 找到第一个ParentBasedataProp的属性
                for (IDataEntityProperty prop : props) {
                    if (prop.getParent() instanceof MainEntityType && prop instanceof ParentBasedataProp) {
                        parentField = prop.getName();
                        parentProp = (ParentBasedataProp) prop;
                        break;
                    }
                }
            } else {
                parentField = "fparentid";
            }
            // originKeys keeps the fixed order pk, number, name, then parent, which the indexes 0
            // to 3 below rely on. fieldKeys is a set so a property named twice is selected once.
            // Rows are read by name, so the set's order does not matter.
            List<String> originKeys = new ArrayList<>();
            Set<String> fieldKeys = new HashSet<>();
            fieldKeys.add(entityType.getPrimaryKey().getName());
            fieldKeys.add(entityType.getNumberProperty());
            fieldKeys.add(entityType.getNameProperty());
            originKeys.add(entityType.getPrimaryKey().getName());
            originKeys.add(entityType.getNumberProperty());
            originKeys.add(entityType.getNameProperty());
            if (StringUtils.isNotBlank(parentField)) {
                fieldKeys.add(parentField);
                originKeys.add(parentField);
            }
            // 状态字段
            IDataEntityProperty statusProp =
                    StringUtils.isNotBlank(entityType.getBillStatus()) ? entityType.getProperty(entityType.getBillStatus()) : null;
            if (statusProp != null) {
                // Creating statusMap is what later turns on the filter for status "C".
                statusMap = new HashMap<>(16);
                fieldKeys.add(entityType.getBillStatus());
            }
            // 长编码字段
            IDataEntityProperty longnumberProp = entityType.getProperty("longnumber");
            // The delimiter defaults to "."; the entity's parent property overrides it, and
            // groupProp wins if it is itself a ParentBasedataProp.
            String longNumberDLM = ".";
            if (parentProp != null) {
                longNumberDLM = parentProp.getLongNumberDLM();
            }
            if (groupProp instanceof ParentBasedataProp) {
                longNumberDLM = ((ParentBasedataProp) groupProp).getLongNumberDLM();
            }
            if (longnumberProp != null) {
                fieldKeys.add(longnumberProp.getName());
                // 获取下级树节点时
                if (parentId != null && !StringUtils.isBlank(longNumber)) {
                    // When a node is expanded, longNumber "01" with "." gives "01.%". This matches
                    // every descendant at any depth, but not "01" itself.
                    QFilter filter = new QFilter(longnumberProp.getName(), "like", longNumber + longNumberDLM + "%");
                    qfilters.add(filter);
                }
            }
            // 数据库中查询基础资料数据
            ORM orm = ORM.create();
            String selectFields = StringUtils.join(fieldKeys.toArray(), ",");
            // The order is used only when it is a String; otherwise it is null.
            String order = queryParas.get("order") instanceof String ? queryParas.get("order").toString() : null;

            try (DataSet ds =
                    orm.queryDataSet("kd.bos.list.query.Query", entityType.getName(), selectFields,
                            qfilters.toArray(new QFilter[qfilters.size()]), order)) {
                for (Row row : ds) {
                    TreeNode node = new TreeNode();
                    node.setId(row.getString(originKeys.get(0)));
                    String code = row.getString(originKeys.get(1)) == null ? "" : row.getString(originKeys.get(1));
                    String name = row.getString(originKeys.get(2)) == null ? "" : row.getString(originKeys.get(2));
                    String text = format.replace("{name}", name).replace("{code}", code);
                    if (longnumberProp != null) {
                        node.setLongNumber(
                                row.getString(longnumberProp.getName()) == null ? "" : row.getString(longnumberProp.getName()));
                    } else {
                        node.setLongNumber("");
                    }
                    node.setText(text);
                    // Without a parent field every node gets parent "0", so all nodes become roots
                    // unless some node has id "0".
                    if ("".equals(parentField)) {// 若无父节点字段
                        node.setParentid("0");
                    } else {
                        node.setParentid(row.getString(originKeys.get(3)));
                    }
                    if (statusProp != null && statusMap != null) {
                        statusMap.put(row.getString(originKeys.get(0)), row.getString(statusProp.getName()));
                    }
                    nodes.add(node);
                }
            }
        }

        // All nodes are indexed first, including those not in status "C", so findParentNode can
        // walk up through them.
        for (TreeNode node : nodes) {
            dctItems.put(node.getId(), node);
        }
        for (TreeNode node : nodes) {
            // 非常态节点不返回
            if ((statusMap != null && !StringUtils.equals("C", statusMap.get(node.getId())))) {
                continue;
            }
            TreeNode parentNode = findParentNode(node.getParentid(), dctItems, statusMap);
            if (parentNode != null) {
                if (parentNode.getChildren() == null) {
                    parentNode.addChildren(new ArrayList<>());
                }
                parentNode.getChildren().add(node);
            } else { // 若找不到父节点说明该节点是父节点
                // On expansion, the loaded nodes whose parent is not in the result are given the
                // expanded node's id as their parent.
                if (parentId != null) {// 树展开时，根节点下的子节点
                    node.setParentid(parentId.toString());
                }
                list.add(node);
            }
        }
        return list;
    }

    // 递归查找状态为常态的父节点
    private TreeNode findParentNode(String parentId, Map<String, TreeNode> dctItems, Map<String, String> statusMap) {
        // The recursion stops at an id missing from dctItems. Because no visited set is kept, the
        // parent links must not form a cycle.
        TreeNode parentNode = dctItems.get(parentId);
        if (parentNode == null) {
            return null;
        }
        // 父节点不是常态时，再往上冒泡
        if (statusMap != null && !StringUtils.equals("C", statusMap.get(parentId))) {
            return findParentNode(parentNode.getParentid(), dctItems, statusMap);
        }
        return parentNode;
    }

    /**
     * 获取自下级节点的id
     *
     */
    public List<String> getChildsId(GroupProp groupProp, String longNumber) {
        // Returns the primary keys of all rows whose literal "longnumber" field starts with
        // longNumber plus the delimiter, chosen in the same way as in getGroupNodes.
        BasedataEntityType entityType = groupProp.getEntityType();

        String selectFields = entityType.getPrimaryKey().getName();
        List<String> nodeIdList = new ArrayList<>();

        ParentBasedataProp parentProp = null;
        DataEntityPropertyCollection props = entityType.getProperties();
        for (IDataEntityProperty prop : props) { // 找到第一个ParentBasedataProp的属性
            if (prop.getParent() instanceof MainEntityType) {
                if (prop instanceof ParentBasedataProp) {
                    parentProp = (ParentBasedataProp) prop;
                    break;
                }
            }
        }
        String longNumberDLM = ".";
        if (parentProp != null) {
            longNumberDLM = parentProp.getLongNumberDLM();
        }
        if (groupProp instanceof ParentBasedataProp) {
            longNumberDLM = ((ParentBasedataProp) groupProp).getLongNumberDLM();
        }
        QFilter[] qFilters = new QFilter[1];
        // For example, "01.02" with "." gives "01.02.%", which matches all descendants but not the
        // node itself.
        qFilters[0] = new QFilter("longnumber", "like", longNumber + longNumberDLM + "%");

        ORM orm = ORM.create();
        try (DataSet ds = orm.queryDataSet("kd.bos.list.query.Query", entityType.getName(), selectFields, qFilters)) {
            for (Row row : ds) {
                // Column 0 is the primary key, the only field selected; a null id becomes "".
                String code = row.getString(0) == null ? "" : row.getString(0);
                nodeIdList.add(code);
            }
        }

        return nodeIdList;

    }
}

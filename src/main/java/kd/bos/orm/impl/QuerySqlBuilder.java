/*
 * Turns select items, group-by terms, order terms and filters into one SQL string, while instance
 * state gathers join clauses, parallel lists of result names and column types, and bound values.
 * build handles the select items, then the group-by terms, then the order terms, and only then the
 * filters. This order lets it measure how much join text the selection needs, so joins that only
 * filters add can move into an id subquery. getParams, getRowMeta and readRow read the state that
 * build leaves behind. convert is shared by the binding of filter values and the reading of result
 * rows.
 */
package kd.bos.orm.impl;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.ORMException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QParameter;
import kd.bos.orm.query.hugein.HugeInConfig;

/**
 * Builds one PostgreSQL query from ORM property paths over an entity's metadata. The root table is
 * {@code t0}; an entry path ({@code entry.qty}) left-joins the entry table on its parent column, a
 * reference path ({@code org.name}) left-joins the referenced table on the {@code <name>_id}
 * column; a bare reference ({@code org}) or its id ({@code org.id}) is that column. Entries that only
 * the filter uses are matched in an id subquery, so each header comes back once. Every value is a
 * {@code ?} parameter, collected in {@link #getParams()} in SQL order.
 */
public class QuerySqlBuilder {

    /**
     * Matches a whole item that is one aggregate call, in any case; group 2 is everything between
     * the first "(" and the last ")". For example, "SUM( entry.qty )" gives SUM and " entry.qty ".
     */
    private static final Pattern FUNCTION = Pattern.compile("(?i)^(sum|count|max|min|avg)\\s*\\((.*)\\)$");
    /**
     * The lazy first group splits at the first " as " that is followed by one final token. For
     * example, "org.name as orgname" gives org.name and orgname.
     */
    private static final Pattern AS = Pattern.compile("(?i)^(.+?)\\s+as\\s+(\\S+)$");

    /** A resolved column or expression and the Java type of its values. */
    public static final class Column {
        /**
         * For a resolved path, sql is an alias, a dot and a column, and expression relies on that
         * to find the alias. Column has no equals or hashCode, so as a key of headerSums it is
         * matched by instance.
         */
        final String sql;
        final Class<?> type;

        Column(String sql, Class<?> type) {
            this.sql = sql;
            this.type = type;
        }
    }

    private static final class Node {
        /**
         * One table of the join tree: the metadata type it holds and its SQL alias, t0 for the
         * root.
         */
        final IDataEntityType type;
        final String alias;

        Node(IDataEntityType type, String alias) {
            this.type = type;
            this.alias = alias;
        }
    }

    private final IDataEntityType root;
    private final Map<String, IDataEntityType> registered;
    /**
     * Joins already made, keyed by the lowercased path prefix with a trailing dot, such as
     * "entry." or "entry.material.". Paths with the same prefix, like org.name and org.number,
     * share one alias.
     */
    private final Map<String, Node> joined = new HashMap<>();
    /**
     * Left-join clauses in the order they were created; build may cut this text back to the length
     * it had before the filters were resolved.
     */
    private final StringBuilder joins = new StringBuilder();
    private final List<Object> params = new ArrayList<>();
    /**
     * names and columns run in parallel, one entry per select item and per group-by term, and give
     * the result row its layout.
     */
    private final List<String> names = new ArrayList<>();
    private final List<Column> columns = new ArrayList<>();
    /** Aliases of entry tables and of tables joined below them; sums of header columns by column. */
    private final Set<String> entryAliases = new HashSet<>();
    private final Map<Column, String> headerSums = new HashMap<>();

    public QuerySqlBuilder(IDataEntityType root, Map<String, IDataEntityType> registered) {
        this.root = root;
        this.registered = registered;
        // Fails early with KDException when the root type has no table alias.
        table(root);
    }

    /**
     * Builds {@code select <fields> from ... where ... group by ... order by ... limit/offset}.
     * Select items are paths, {@code path as name} or {@code sum(path)}-style aggregates; a null
     * item selects null. limit below 0 means no limit.
     */
    public String build(List<String> selectItems, QFilter[] filters, String[] groupBy, String orderBys,
            int start, int limit) {
        StringBuilder select = new StringBuilder();
        for (String item : selectItems) {
            // A null item is named after its position, e.g. "f2" as the third item, and selects
            // SQL null.
            String name = item == null ? "f" + names.size() : item.trim();
            Column c;
            if (item == null) {
                c = new Column("null", Object.class);
            } else {
                Matcher m = AS.matcher(name);
                // An item that is wholly an aggregate is not split at an " as " inside its
                // parentheses, e.g. "sum(qty as q)".
                if (m.matches() && !FUNCTION.matcher(name).matches()) {
                    name = m.group(2);
                    c = expression(m.group(1));
                } else {
                    c = expression(name);
                }
            }
            names.add(name);
            columns.add(c);
            select.append(select.length() == 0 ? "" : ", ").append(c.sql);
        }
        List<String> groupCols = new ArrayList<>();
        if (groupBy != null) {
            for (String g : groupBy) {
                // Group-by terms are also selected and named, so they show in the row meta and in
                // readRow after the select items.
                Column c = resolve(g.trim());
                names.add(g.trim());
                columns.add(c);
                groupCols.add(c.sql);
                select.append(select.length() == 0 ? "" : ", ").append(c.sql);
            }
        }
        // Order terms are resolved before the filters: their joins count as selection joins, and
        // they can use the names of select items.
        String order = orderBy(orderBys);
        int selectJoins = joins.length();
        // Entry joins made so far came from the selection, so entry rows are part of the result.
        boolean entrySelected = !entryAliases.isEmpty();
        String where = where(filters);
        String from = table(root) + " t0" + joins;
        // Entries were joined only for the filters. For example, "t0.fid in (select t0.fid from
        // bill t0 left join entry t1 on ... where ...)" keeps one row per header, and the outer
        // from keeps only the selection joins. The where params stay in order because the subquery
        // holds all of them.
        if (!entrySelected && !entryAliases.isEmpty()) {
            // entries are joined for the filter only: match each header once
            String pk = "t0." + root.getPrimaryKey().getAlias();
            where = pk + " in (select " + pk + " from " + from + " where " + where + ")";
            from = table(root) + " t0" + joins.substring(0, selectJoins);
        }
        // A header column repeats on every joined entry row. A header amount of 100 over 3 entry
        // rows sums to 300, but the distinct (key, amount) pairs collapse to one and give 100. Two
        // headers with equal amounts still differ by key, so both count.
        if (entrySelected && !headerSums.isEmpty()) {
            // a header value repeats on every joined entry row: sum it once per header (per group)
            select.setLength(0);
            for (Column c : columns) {
                String arg = headerSums.get(c);
                select.append(select.length() == 0 ? "" : ", ").append(arg == null ? c.sql
                        : "(select sum((j.e->>1)::numeric) from jsonb_array_elements(jsonb_agg(distinct jsonb_build_array(t0."
                                + root.getPrimaryKey().getAlias() + ", " + arg + "))) j(e))");
            }
        }
        StringBuilder sql = new StringBuilder("select ").append(select).append(" from ").append(from);
        if (!where.isEmpty()) {
            sql.append(" where ").append(where);
        }
        if (!groupCols.isEmpty()) {
            sql.append(" group by ").append(String.join(", ", groupCols));
        }
        if (!order.isEmpty()) {
            sql.append(" order by ").append(order);
        }
        // Any limit of 0 or more is bound, so a limit of 0 returns no rows; the limit value is
        // added to params before the offset.
        if (limit >= 0) {
            sql.append(" limit ?");
            params.add(limit);
        }
        // The offset is bound only when positive, so a start of 0 or below reads from the first
        // row.
        if (start > 0) {
            sql.append(" offset ?");
            params.add(start);
        }
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }

    /** Row meta of the built query: names as requested, types from the metadata. */
    public RowMeta getRowMeta() {
        DataType[] types = new DataType[columns.size()];
        for (int i = 0; i < types.length; i++) {
            types[i] = dataType(columns.get(i).type);
        }
        return RowMetaFactory.createRowMeta(names.toArray(new String[0]), types);
    }

    /** Reads the current result row, converting each value to its column's type. */
    public Object[] readRow(ResultSet rs) throws SQLException {
        Object[] row = new Object[columns.size()];
        for (int i = 0; i < row.length; i++) {
            // Read values use toDb false, so a null flag column comes back as false rather than
            // null. Columns are 1-based in the result set.
            row[i] = convert(rs.getObject(i + 1), columns.get(i).type, false);
        }
        return row;
    }

    private static String table(IDataEntityType type) {
        String table = type.getAlias();
        // A null or blank alias cannot name a table in SQL, so it raises tableNotDefined with the
        // type's name.
        if (table == null || table.trim().isEmpty()) {
            throw new KDException(BosErrorCode.tableNotDefined, type.getName());
        }
        return table;
    }

    private Column expression(String expr) {
        Matcher m = FUNCTION.matcher(expr.trim());
        if (!m.matches()) {
            return resolve(expr.trim());
        }
        String fn = m.group(1).toLowerCase(Locale.ENGLISH);
        String arg = m.group(2).trim();
        // count(*) gets no column. count is typed Long, max and min keep the argument's type, and
        // sum and avg become BigDecimal.
        Column inner = "*".equals(arg) ? new Column("*", Long.class) : resolve(arg);
        Class<?> type = "count".equals(fn) ? Long.class
                : ("max".equals(fn) || "min".equals(fn)) ? inner.type : BigDecimal.class;
        Column c = new Column(fn + "(" + inner.sql + ")", type);
        // A sum is marked as a header sum when its argument's alias, the text before the first
        // dot, is not an entry alias. The check comes after resolve(arg), which records any entry
        // alias for that argument.
        if ("sum".equals(fn) && !"*".equals(arg) && !entryAliases.contains(inner.sql.substring(0, inner.sql.indexOf('.')))) {
            headerSums.put(c, inner.sql);
        }
        return c;
    }

    /** Resolves a property path to its column, adding the joins it needs. */
    public Column resolve(String path) {
        String[] segs = path.split("\\.");
        Node node = new Node(root, "t0");
        int i = 0;
        // A leading segment that equals the root's name and is not one of its properties is
        // skipped, so "bill.entry.qty" on bill starts at "entry".
        if (segs.length > 1 && segs[0].equalsIgnoreCase(root.getName()) && findProperty(root, segs[0]) == null) {
            i = 1;
        }
        StringBuilder key = new StringBuilder();
        for (; i < segs.length; i++) {
            String seg = segs[i].trim();
            boolean last = i == segs.length - 1;
            IDataEntityProperty p = findProperty(node.type, seg);
            if (p == null) {
                throw new OrmException("Property " + path + " not found in entity " + root.getName());
            }
            // The key is built before the joins are looked up, so each join is found by the full
            // prefix up to this segment.
            key.append(seg.toLowerCase(Locale.ENGLISH)).append('.');
            if (p instanceof EntryProp) {
                EntryProp entry = (EntryProp) p;
                IDataEntityType item = entry.getItemType();
                Node next = joined.get(key.toString());
                if (next == null) {
                    // An entry table joins on its parent column against the current node's primary
                    // key; its alias is recorded so that sums and the subquery rewrite can find
                    // it.
                    next = join(key.toString(), item, entry.getParentColumn(),
                            node.alias + "." + node.type.getPrimaryKey().getAlias());
                    entryAliases.add(next.alias);
                }
                node = next;
                if (last) {
                    // A path that ends at an entry selects the entry row's primary key.
                    return new Column(node.alias + "." + item.getPrimaryKey().getAlias(),
                            item.getPrimaryKey().getPropertyType());
                }
            } else if (p instanceof BasedataProp) {
                IDataEntityProperty idProp = ((BasedataProp) p).getRefIdProp();
                Column idCol = new Column(node.alias + "." + idProp.getAlias(), idProp.getPropertyType());
                IDataEntityType ref = ((BasedataProp) p).getComplexType();
                IDataEntityType reg = ref == null ? null : registered.get(ref.getName());
                // A type registered under the referenced name takes the place of the reference's
                // own complex type.
                ref = reg != null ? reg : ref;
                // A bare reference ("org") or its key ("org.id") is read from the id column on the
                // current table, so no join is added.
                if (last || (i == segs.length - 2 && ref != null && ref.getPrimaryKey() != null
                        && ref.getPrimaryKey().getName().equalsIgnoreCase(segs[i + 1].trim()))) {
                    return idCol;
                }
                Node next = joined.get(key.toString());
                if (next == null) {
                    next = join(key.toString(), ref, ref.getPrimaryKey().getAlias(), idCol.sql);
                    // A table reached through an entry also repeats per entry row, so its alias is
                    // marked as an entry alias as well.
                    if (entryAliases.contains(node.alias)) {
                        entryAliases.add(next.alias);
                    }
                }
                node = next;
            } else {
                // A plain property must end the path and must have a column alias; "qty.x" or a
                // property stored in no column raises OrmException.
                if (!last || p.getAlias() == null || p.getAlias().isEmpty()) {
                    throw new OrmException("Property " + path + " of entity " + root.getName() + " has no column");
                }
                return new Column(node.alias + "." + p.getAlias(), p.getPropertyType());
            }
        }
        throw new OrmException("Bad property path: " + path);
    }

    private Node join(String key, IDataEntityType type, String column, String onColumn) {
        // Aliases count from t1 in join order, e.g. the third join is t3.
        Node node = new Node(type, "t" + (joined.size() + 1));
        joins.append(" left join ").append(table(type)).append(' ').append(node.alias).append(" on ")
                .append(node.alias).append('.').append(column).append(" = ").append(onColumn);
        joined.put(key, node);
        return node;
    }

    /** A direct property, the primary key, or the id property {@code <reference>_id}. */
    static IDataEntityProperty findProperty(IDataEntityType type, String name) {
        IDataEntityProperty pk = type.getPrimaryKey();
        // The primary key is checked first and then the properties in order, all without regard to
        // case; the first match wins.
        if (pk != null && pk.getName().equalsIgnoreCase(name)) {
            return pk;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        // For example, "org_id" finds the property "org" and, when that is a reference, returns
        // its id property.
        if (name.toLowerCase(Locale.ENGLISH).endsWith("_id")) {
            IDataEntityProperty ref = findProperty(type, name.substring(0, name.length() - 3));
            if (ref instanceof BasedataProp) {
                return ((BasedataProp) ref).getRefIdProp();
            }
        }
        return null;
    }

    private String where(QFilter[] filters) {
        StringBuilder sb = new StringBuilder();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    // Each non-null filter is wrapped in parentheses and joined with "and";
                    // without any filter the result is an empty string and build adds no where
                    // clause.
                    sb.append(sb.length() == 0 ? "" : " and ").append('(').append(condition(f)).append(')');
                }
            }
        }
        return sb.toString();
    }

    private String condition(QFilter f) {
        String s = comparison(f);
        for (QFilter.QFilterNest nest : f.getNests(false)) {
            // Nested filters fold from left to right: a, then "or b", then "and c" give "((a) or
            // (b)) and (c)", with each nest's operator used as given.
            s = "(" + s + ") " + nest.getOp() + " (" + condition(nest.getFilter()) + ")";
        }
        return s;
    }

    private String comparison(QFilter f) {
        Column c = resolve(f.getProperty());
        String cp = f.getCP();
        Object v = f.getValue();
        switch (cp) {
            case "=":
            case "!=":
            case "<>":
            case ">":
            case ">=":
            case "<":
            case "<=":
                // The value is converted to the column's type first, so blank text for a numeric
                // column turns into null and reaches the test below.
                v = convert(v, c.type, true);
                if (v == null && ("=".equals(cp) || "!=".equals(cp) || "<>".equals(cp))) {
                    // A null compared with "=" or "<>" in SQL is never true, so these become "is
                    // null" and "is not null". A null used with "<" or ">" is still bound and
                    // matches no row.
                    return c.sql + ("=".equals(cp) ? " is null" : " is not null");
                }
                params.add(v);
                return c.sql + " " + ("!=".equals(cp) ? "<>" : cp) + " ?";
            case "like":
            case "not like":
                // A like pattern is bound as text, without conversion to the column's type.
                params.add(v == null ? null : v.toString());
                return c.sql + " " + cp + " ?";
            case "is null":
            // exists and not exists are checked only as a null test on the resolved column.
            case "not exists":
                return c.sql + " is null";
            case "is not null":
            case "exists":
                return c.sql + " is not null";
            case "in":
            case "not in":
                return in(c, cp, v);
            default:
                throw new OrmException("Unsupported filter operator: " + cp);
        }
    }

    private String in(Column c, String cp, Object v) {
        if (v instanceof QParameter) {
            QParameter qp = (QParameter) v;
            // The subquery's own params are added before the text that follows it, to match the
            // order of its "?" marks in the SQL.
            for (Object p : qp.getParams()) {
                params.add(p);
            }
            return c.sql + " " + cp + " (" + qp.getSql() + ")";
        }
        List<Object> values = new ArrayList<>();
        if (v instanceof Collection) {
            values.addAll((Collection<?>) v);
        } else if (v != null && v.getClass().isArray()) {
            for (int i = 0, n = Array.getLength(v); i < n; i++) {
                values.add(Array.get(v, i));
            }
        } else if (v != null) {
            values.add(v);
        }
        // The limit is checked against all values, before null and blank values are dropped.
        if (values.size() > HugeInConfig.inMaxSize()) {
            throw new KDException(ORMException.excessiveInParameters, values.size(), HugeInConfig.inMaxSize());
        }
        StringBuilder sb = new StringBuilder();
        for (Object o : values) {
            Object x = convert(o, c.type, true);
            // Values that convert to null are left out. For a Long column, [5, "", null] gives "in
            // (?)" with 5.
            if (x != null) {
                sb.append(sb.length() == 0 ? "?" : ",?");
                params.add(x);
            }
        }
        if (sb.length() == 0) {
            // No usable values remain: "in" matches nothing and "not in" matches every row.
            return "in".equals(cp) ? "1 = 0" : "1 = 1";
        }
        return c.sql + " " + cp + " (" + sb + ")";
    }

    private String orderBy(String orderBys) {
        StringBuilder sb = new StringBuilder();
        if (orderBys == null) {
            return "";
        }
        for (String term : orderBys.split(",")) {
            String[] parts = term.trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            // A term that equals a select or group name exactly uses that item's SQL; any other
            // term is resolved as a property path.
            int idx = names.indexOf(parts[0]);
            String col = idx >= 0 ? columns.get(idx).sql : resolve(parts[0]).sql;
            sb.append(sb.length() == 0 ? "" : ", ").append(col);
            // Only "desc" changes the direction; any other second word is ignored and the database
            // default order applies.
            if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
                sb.append(" desc");
            }
        }
        return sb.toString();
    }

    private static DataType dataType(Class<?> type) {
        // Primitive types are boxed first, so long and Long both map to LongType; any type not
        // listed becomes ObjectType.
        Class<?> t = DynamicProperty.box(type);
        if (t == Long.class) {
            return DataType.LongType;
        } else if (t == Integer.class) {
            return DataType.IntegerType;
        } else if (t == String.class) {
            return DataType.StringType;
        } else if (t == BigDecimal.class) {
            return DataType.BigDecimalType;
        } else if (t == Boolean.class) {
            return DataType.BooleanType;
        } else if (t == Double.class) {
            return DataType.DoubleType;
        } else if (t == java.sql.Timestamp.class) {
            return DataType.TimestampType;
        } else if (t == Date.class) {
            return DataType.DateType;
        }
        return DataType.ObjectType;
    }

    /**
     * Converts a value to the column's type: to bind it as a parameter (toDb: booleans become the
     * '1'/'0' text of CHAR flag columns, blank text for a number is null) or when read back (a
     * missing flag reads as false).
     */
    static Object convert(Object v, Class<?> type, boolean toDb) {
        Class<?> t = DynamicProperty.box(type);
        if (v == null) {
            // When reading, a null flag becomes false; when binding, null stays null so that
            // comparison can turn it into "is null".
            return t == Boolean.class && !toDb ? Boolean.FALSE : null;
        }
        // Numeric text is trimmed and parsed, e.g. " 42 " gives 42L for a Long column; blank text
        // gives null.
        if (v instanceof String && (t == Long.class || t == Integer.class || t == BigDecimal.class)) {
            String s = ((String) v).trim();
            if (s.isEmpty()) {
                return null;
            }
            try {
                return t == Long.class ? Long.valueOf(s) : t == Integer.class ? (Object) Integer.valueOf(s) : new BigDecimal(s);
            } catch (NumberFormatException e) {
                // Text that cannot be parsed is bound unchanged, as the original string.
                return v;
            }
        }
        if (v instanceof Number && t == Long.class) {
            // Narrows any number to the column's type, e.g. 3.7 becomes 3 for a Long column.
            return ((Number) v).longValue();
        } else if (v instanceof Number && t == Integer.class) {
            return ((Number) v).intValue();
        } else if (v instanceof Number && t == BigDecimal.class && !(v instanceof BigDecimal)) {
            return new BigDecimal(v.toString());
        } else if (t == Boolean.class) {
            if (toDb) {
                // Flags are bound as the text "1" or "0"; any other value is bound as its text.
                return v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v.toString();
            }
            if (v instanceof Boolean) {
                return v;
            }
            String s = v.toString().trim();
            // When reading, only "1" or "true" (in any case) give true; every other value gives
            // false.
            return "1".equals(s) || "true".equalsIgnoreCase(s);
        } else if (t == String.class && !(v instanceof String)) {
            return v.toString();
        } else if (v instanceof Date && !(v instanceof java.sql.Timestamp) && !(v instanceof java.sql.Date)) {
            // A plain java.util.Date is bound as a Timestamp, so the time of day is kept; this
            // holds for any column type not matched above.
            return new java.sql.Timestamp(((Date) v).getTime());
        }
        return v;
    }

    /** Splits a comma-separated list of select items (commas inside parentheses kept). */
    public static List<String> splitSelect(String fields) {
        List<String> items = new ArrayList<>();
        if (fields == null) {
            return items;
        }
        int depth = 0;
        int from = 0;
        for (int i = 0; i <= fields.length(); i++) {
            // A comma placed after the end of the text flushes the last item with the same code as
            // the rest.
            char ch = i < fields.length() ? fields.charAt(i) : ',';
            if (ch == '(') {
                depth++;
            } else if (ch == ')') {
                depth--;
            } else if (ch == ',' && depth == 0) {
                String item = fields.substring(from, i).trim();
                if (!item.isEmpty()) {
                    items.add(item);
                }
                from = i + 1;
            }
        }
        // Duplicates are removed and the first occurrence keeps its place, e.g. "a, sum(b, c), a"
        // gives [a, sum(b, c)].
        return new ArrayList<>(new LinkedHashSet<>(items));
    }
}

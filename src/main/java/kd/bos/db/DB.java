/*
 * Runs SQL over plain JDBC. Each call rewrites the text with translate, takes a connection with
 * acquire, applies the thread's timeout, binds parameters, runs the statement and hands the
 * connection back through release. Inside a TX transaction the transaction's connection is used
 * and left open. Otherwise an idle auto-commit connection comes from a pool keyed by url and user
 * and goes back to it afterwards. A SQLException leaves as a KDException carrying the translated
 * SQL, with duplicate-key and timeout states given their own codes.
 */
package kd.bos.db;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.db.tx.TX;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.xdb.QueryTimeout;

/**
 * Runs SQL on the one PostgreSQL database named by system property {@code db.url} (every route
 * uses it). Translates the few KSQL forms the callers use, binds parameters, maps errors to
 * KDException and takes part in the thread's transaction (see {@link TX}).
 */
public class DB {

    /**
     * Every id generated here comes from this one sequence, whatever table is asked for.
     */
    private static final String ID_SEQUENCE = "bos_id_seq";
    /**
     * Matches a whole statement starting with "select top N", case-insensitive and across lines;
     * group 1 is N and group 2 is everything after it.
     */
    private static final Pattern TOP = Pattern.compile("(?is)^\\s*select\\s+top\\s+(\\d+)\\s+(.*)$");
    /**
     * Matches the guard only at the very start of the statement, and the match ends just after the
     * opening parenthesis.
     */
    private static final Pattern IF_NOT_EXISTS = Pattern.compile("(?is)^\\s*if\\s+not\\s+exists\\s*\\(");
    /**
     * A question mark directly followed by a letter, digit or underscore, as in "?and".
     */
    private static final Pattern QMARK_WORD = Pattern.compile("\\?(?=\\w)");

    /** Idle auto-commit connections by url and user. */
    private static final Map<String, Deque<Connection>> POOL = new HashMap<>();
    /**
     * Per-thread timeout in seconds set by timeout(); null leaves statements at the driver
     * default.
     */
    private static final ThreadLocal<Integer> TIMEOUT = new ThreadLocal<>();

    public static boolean execute(DBRoute route, SqlBuilder sb) {
        return execute(route, sb.getSql(), sb.getParams());
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        // "if not exists (guard) statement" is split in two. The guard runs as a query without
        // parameters, and only when it returns no row does the rest run, recursively and with
        // params. E.g. "if not exists (select 1 from t where k='a') insert into t values (?)" runs
        // the select, then runs the insert only if no row came back; false is returned when a row
        // existed.
        Matcher m = IF_NOT_EXISTS.matcher(sql);
        if (m.find()) {
            // m.end() - 1 is the index of the opening parenthesis, where closingParen starts
            // counting.
            int end = closingParen(sql, m.end() - 1);
            String guard = sql.substring(m.end(), end);
            String statement = sql.substring(end + 1);
            boolean exists = query(route, guard, null, new ResultSetHandler<Boolean>() {
                @Override
                public Boolean handle(ResultSet rs) throws SQLException {
                    return rs.next();
                }
            });
            return !exists && execute(route, statement, params);
        }
        String text = translate(sql);
        Connection con = acquire();
        try (PreparedStatement ps = con.prepareStatement(text)) {
            prepare(ps);
            bind(ps, params);
            ps.execute();
            // Returns true whenever the statement ran, whatever ps.execute reported about a result
            // set.
            return true;
        } catch (SQLException e) {
            throw error(e, text);
        } finally {
            // Runs even after an error, so a borrowed connection always goes back; a transaction's
            // connection stays open.
            release(con);
        }
    }

    /**
     * All rows share one prepared statement and are sent as one batch; each row binds the same
     * placeholders, and the result holds the driver's count per row.
     */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> rows) {
        String text = translate(sql);
        Connection con = acquire();
        try (PreparedStatement ps = con.prepareStatement(text)) {
            prepare(ps);
            for (Object[] row : rows) {
                bind(ps, row);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw error(e, text);
        } finally {
            release(con);
        }
    }

    public static long genGlobalLongId() {
        return genLongIds(null, 1)[0];
    }

    /** Count new ids from the one id sequence; the table name is not used. */
    public static long[] genLongIds(String table, int count) {
        // A count of zero or less returns an empty array without touching the database.
        if (count <= 0) {
            return new long[0];
        }
        long[] ids = new long[count];
        // generate_series yields count rows, so nextval runs count times, e.g. count 3 fills all
        // three slots in row order. Inside a transaction this runs on the transaction's
        // connection.
        query(DBRoute.basedata, "select nextval('" + ID_SEQUENCE + "') from generate_series(1, ?)",
                new Object[] {count}, new ResultSetHandler<Void>() {
                    @Override
                    public Void handle(ResultSet rs) throws SQLException {
                        for (int i = 0; rs.next(); i++) {
                            ids[i] = rs.getLong(1);
                        }
                        return null;
                    }
                });
        return ids;
    }

    public static String genStringId(String table) {
        return String.valueOf(genLongIds(table, 1)[0]);
    }

    /** Columns of a table of the current schema, names as the driver gives them (lower case). */
    public static List<FieldInfo> getFieldInfo(DBRoute route, String table) {
        Connection con = acquire();
        try {
            DatabaseMetaData md = con.getMetaData();
            List<FieldInfo> list = new ArrayList<>();
            // The table name is lower-cased before the lookup, and only the connection's current
            // schema is searched.
            try (ResultSet rs = md.getColumns(null, con.getSchema(), table.toLowerCase(Locale.ROOT), null)) {
                while (rs.next()) {
                    list.add(new FieldInfo(rs.getString("COLUMN_NAME"), rs.getInt("COLUMN_SIZE")));
                }
            }
            return list;
        } catch (SQLException e) {
            throw error(e, table);
        } finally {
            release(con);
        }
    }

    public static <T> T query(DBRoute route, SqlBuilder sb, ResultSetHandler<T> handler) {
        return query(route, sb.getSql(), sb.getParams(), handler);
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        String text = translate(sql);
        Connection con = acquire();
        try (PreparedStatement ps = con.prepareStatement(text)) {
            prepare(ps);
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                // The handler reads the result set while the statement and connection are still
                // open; its value is returned after both are closed.
                return handler.handle(rs);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (SQLException e) {
            throw error(e, text);
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.sQL, e.getMessage() + "; sql: " + text);
        } finally {
            release(con);
        }
    }

    /** Statements of this thread run with the given timeout until the returned scope is closed. */
    public static QueryTimeout timeout(int seconds) {
        // The old value is kept so that nested scopes restore it on close. E.g. timeout(30) inside
        // timeout(10) gives 30 until its close, then 10 again, so scopes close innermost first.
        Integer previous = TIMEOUT.get();
        TIMEOUT.set(seconds);
        return new QueryTimeout() {
            @Override
            public void close() {
                if (previous == null) {
                    TIMEOUT.remove();
                } else {
                    TIMEOUT.set(previous);
                }
            }
        };
    }

    // ---- connections ----

    /** A new connection to the configured database ({@code autosave=always}), in auto-commit. */
    public static Connection newConnection() {
        String url = System.getProperty("db.url");
        Properties props = new Properties();
        props.setProperty("user", System.getProperty("db.user", ""));
        props.setProperty("password", System.getProperty("db.password", ""));
        // autosave=always makes the PostgreSQL driver set a savepoint before each statement, so a
        // failing statement can be undone alone instead of aborting the transaction.
        // stringtype=unspecified sends string parameters untyped, letting the server convert them
        // to the column type.
        props.setProperty("autosave", "always");
        props.setProperty("stringtype", "unspecified");
        try {
            return DriverManager.getConnection(url, props);
        } catch (SQLException e) {
            throw error(e, "connect " + url);
        }
    }

    /** An idle auto-commit connection from the pool, or a new one. */
    public static Connection borrow() {
        String key = poolKey();
        // POOL is a plain HashMap, so every access holds its lock; a new connection is opened
        // after the lock is released.
        synchronized (POOL) {
            Deque<Connection> idle = POOL.get(key);
            // Closed connections found in the deque are dropped and the next one is tried; when
            // none is usable, a new connection is made.
            while (idle != null && !idle.isEmpty()) {
                Connection con = idle.pop();
                try {
                    if (!con.isClosed()) {
                        return con;
                    }
                } catch (SQLException e) {
                    // drop it
                }
            }
        }
        return newConnection();
    }

    /** Returns an auto-commit connection taken with {@link #borrow()}. */
    public static void giveBack(Connection con) {
        try {
            // A closed connection, or one still in manual-commit mode, is closed rather than
            // pooled, so the pool only ever holds auto-commit connections.
            if (con.isClosed() || !con.getAutoCommit()) {
                con.close();
                return;
            }
            // The key is rebuilt from the connection's own URL and pooled only while it matches
            // the current db.url and db.user; after those properties change, older connections are
            // closed instead of reused.
            String key = con.getMetaData().getURL() + "|" + System.getProperty("db.user", "");
            synchronized (POOL) {
                if (key.equals(poolKey())) {
                    POOL.computeIfAbsent(key, k -> new ArrayDeque<>()).push(con);
                    return;
                }
            }
            con.close();
        } catch (SQLException e) {
            // a broken connection is dropped
        }
    }

    private static String poolKey() {
        return System.getProperty("db.url") + "|" + System.getProperty("db.user", "");
    }

    private static Connection acquire() {
        // An open transaction on this thread supplies the connection, so the statement joins it.
        Connection con = TX.currentConnection();
        return con != null ? con : borrow();
    }

    private static void release(Connection con) {
        // The transaction's connection stays open for later statements; only a connection taken by
        // borrow is given back.
        if (con != TX.currentConnection()) {
            giveBack(con);
        }
    }

    private static void prepare(Statement st) throws SQLException {
        Integer seconds = TIMEOUT.get();
        // Zero or negative seconds leave the statement timeout unset.
        if (seconds != null && seconds > 0) {
            st.setQueryTimeout(seconds);
        }
    }

    // ---- KSQL translation ----

    static String translate(String sql) {
        // Whitespace and trailing semicolons are stripped first so TOP can match the whole text,
        // e.g. "select top 10 fid from t;" becomes "select fid from t limit 10".
        String s = sql.trim();
        while (s.endsWith(";")) {
            s = s.substring(0, s.length() - 1).trim();
        }
        Matcher top = TOP.matcher(s);
        if (top.matches()) {
            s = "select " + top.group(2) + " limit " + top.group(1);
        }
        // A space is put after such a question mark, e.g. "where a=?and b=?" becomes "where a=?
        // and b=?".
        return QMARK_WORD.matcher(s).replaceAll("? ");
    }

    /**
     * Counts parentheses from index open and returns the index of the matching one. A single quote
     * toggles a literal, and parentheses inside it are ignored, so in "('(')" the match is the
     * last character.
     */
    private static int closingParen(String sql, int open) {
        int depth = 0;
        boolean quoted = false;
        for (int i = open; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')' && --depth == 0) {
                return i;
            }
        }
        throw new KDException(BosErrorCode.sQL, "unbalanced IF NOT EXISTS guard: " + sql);
    }

    // ---- binding ----

    static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        // JDBC parameter indexes start at 1, hence i + 1; a null array leaves every placeholder
        // unbound.
        for (int i = 0; i < params.length; i++) {
            Object p = params[i];
            // Values wrapped in kd.bos.dataentity.SqlParameter, including kd.bos.db.SqlParameter,
            // are bound by their declared type; everything else is bound by its runtime class.
            if (p instanceof kd.bos.dataentity.SqlParameter) {
                kd.bos.dataentity.SqlParameter sp = (kd.bos.dataentity.SqlParameter) p;
                bindTyped(ps, i + 1, sp.getDbType(), sp.getValue());
            } else {
                bindPlain(ps, i + 1, p);
            }
        }
    }

    private static void bindTyped(PreparedStatement ps, int idx, int type, Object v) throws SQLException {
        // Text types take a boolean as "1" or "0" and other values through toString. Integer types
        // take numbers or numeric strings, with a blank string bound as null. Decimal types go
        // through BigDecimal, and date or time types send a java.util.Date as a Timestamp. Other
        // codes fall back to bindPlain.
        switch (type) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.CLOB:
            case Types.NCLOB:
                if (v == null) {
                    ps.setNull(idx, Types.VARCHAR);
                } else if (v instanceof Boolean) {
                    ps.setString(idx, (Boolean) v ? "1" : "0");
                } else {
                    ps.setString(idx, v.toString());
                }
                return;
            case Types.BIGINT:
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                if (v == null || (v instanceof String && ((String) v).trim().isEmpty())) {
                    ps.setNull(idx, Types.BIGINT);
                } else if (v instanceof Number) {
                    ps.setLong(idx, ((Number) v).longValue());
                } else {
                    // E.g. " 42 " is trimmed and bound as 42; a fractional Number goes through
                    // longValue, so 3.9 gives 3.
                    ps.setLong(idx, Long.parseLong(v.toString().trim()));
                }
                return;
            case Types.DECIMAL:
            case Types.NUMERIC:
                if (v == null) {
                    ps.setNull(idx, Types.NUMERIC);
                } else {
                    // A value that is not a BigDecimal goes through its text, e.g. Double 0.1
                    // gives exactly 0.1.
                    ps.setBigDecimal(idx, v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString()));
                }
                return;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                if (v == null) {
                    ps.setNull(idx, Types.TIMESTAMP);
                } else if (v instanceof java.util.Date) {
                    ps.setTimestamp(idx, new Timestamp(((java.util.Date) v).getTime()));
                } else {
                    ps.setObject(idx, v);
                }
                return;
            default:
                bindPlain(ps, idx, v);
        }
    }

    private static void bindPlain(PreparedStatement ps, int idx, Object v) throws SQLException {
        // A boolean is bound as the text "1" or "0". A java.util.Date, a Timestamp included, is
        // sent as a Timestamp, while java.sql.Date and java.sql.Time keep their own JDBC types
        // through setObject.
        if (v == null) {
            ps.setNull(idx, Types.NULL);
        } else if (v instanceof Boolean) {
            ps.setString(idx, (Boolean) v ? "1" : "0");
        } else if (v instanceof java.util.Date && !(v instanceof java.sql.Date) && !(v instanceof java.sql.Time)) {
            ps.setTimestamp(idx, new Timestamp(((java.util.Date) v).getTime()));
        } else if (v instanceof Character) {
            ps.setString(idx, v.toString());
        } else {
            ps.setObject(idx, v);
        }
    }

    // ---- errors ----

    /** Maps a driver error: 23505 -> sQLDuplicateKey, 57014 -> sQLRWTimeOut, else sQL. */
    static KDException error(SQLException e, String sql) {
        // Walks the chain of next exceptions and stops at the first SQLState 23505 or 57014;
        // otherwise the code stays sQL.
        ErrorCode code = BosErrorCode.sQL;
        for (SQLException x = e; x != null; x = x.getNextException()) {
            if ("23505".equals(x.getSQLState())) {
                code = BosErrorCode.sQLDuplicateKey;
                break;
            }
            if ("57014".equals(x.getSQLState())) {
                code = BosErrorCode.sQLRWTimeOut;
                break;
            }
        }
        // The message comes from the first chained exception when there is one, while e itself
        // stays the cause.
        SQLException cause = e.getNextException() != null ? e.getNextException() : e;
        return new KDException(e, code, cause.getMessage() + "; sql: " + sql);
    }
}

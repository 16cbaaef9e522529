package kd.bos.testutil;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Locale;
import java.util.Scanner;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.lang.Lang;

/** Shared test set-up: a fresh schema loaded with bos-schema.sql, and a request context. */
public final class TestSupport {

    private static boolean done;

    private TestSupport() {
    }

    /** Recreates the schema of system property test.schema once per JVM; sets the context each call. */
    public static synchronized void init() {
        // The context is set on every call so each test class runs as user 1 with Simplified
        // Chinese.
        RequestContext ctx = RequestContext.get();
        ctx.setUserId("1");
        ctx.setAccountId("test_acct");
        ctx.setLang(new Lang(Locale.SIMPLIFIED_CHINESE));
        // The schema is built only once per JVM. done is only touched inside this synchronized
        // method.
        if (done) {
            return;
        }
        String schema = System.getProperty("test.schema", "bos_test");
        String url = System.getProperty("db.url");
        // Creating the schema, setting search_path and loading the script share one connection, so
        // the tables land in the test schema.
        try (Connection con = DB.newConnection(); Statement st = con.createStatement();
                InputStream in = TestSupport.class.getResourceAsStream("/bos-schema.sql")) {
            st.execute("DROP SCHEMA IF EXISTS " + schema + " CASCADE");
            st.execute("CREATE SCHEMA " + schema);
            st.execute("SET search_path TO " + schema);
            // The delimiter \A makes the whole stream one token.
            String text = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
            // Whole-line -- comments are removed first, then the text is split at a ; that ends a
            // line. A ; in the middle of a line does not split, and blank pieces are skipped.
            for (String sql : text.replaceAll("(?m)^\\s*--.*$", "").split("(?m);\\s*$")) {
                if (!sql.trim().isEmpty()) {
                    st.execute(sql);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("test schema set-up failed", e);
        }
        // Set only after the script has loaded, so connections opened later default to the test
        // schema.
        System.setProperty("db.url", url + (url.contains("?") ? "&" : "?") + "currentSchema=" + schema);
        done = true;
    }

    /** Runs one statement through kd.bos.db.DB. */
    public static void exec(String sql, Object... params) {
        DB.execute(DBRoute.basedata, sql, params);
    }

    /** The first column of every row of a query, each value followed by ';'. */
    public static String column(String sql, Object... params) {
        return DB.query(DBRoute.basedata, sql, params, rs -> {
            StringBuilder sb = new StringBuilder();
            while (rs.next()) {
                // A SQL NULL appears as "null".
                sb.append(rs.getString(1)).append(';');
            }
            return sb.toString();
        });
    }
}

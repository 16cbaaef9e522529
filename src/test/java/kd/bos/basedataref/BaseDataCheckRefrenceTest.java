/*
 * Builds a small schema and checks how base-data references are detected. The schema holds a
 * material table, a bill with entries, flex tables, and metadata rows that name which columns
 * point at the material. A reference is found through direct columns, through the material's own
 * parent column, and through flex values. Tests run in name order because b_statusTable uses the
 * reference-status table that a_references creates. Status rows can mark an id as referenced or
 * not, and a failing reference query must raise an error instead of reporting no reference.
 */
package kd.bos.basedataref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.testutil.TestSupport;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BaseDataCheckRefrenceTest {

    /**
     * The tbr_mat entity type, read once after its metadata rows are inserted.
     */
    private static BasedataEntityType mat;

    @BeforeClass
    public static void setUp() {
        TestSupport.init();
        // Material 4 sits under 2, which sits under 1, through fparentid, and bill entry 1 uses
        // it. Values 5 and 6 belong to flex field f1 in rows 100 and 101, and bill 1 points at
        // flex row 100.
        String[] sql = {
            "create table t_tbr_mat (fid bigint primary key, fstatus char(1) default 'A', fparentid bigint default 0)",
            "create table t_tbr_bill (fid bigint primary key, fflexid bigint)",
            "create table t_tbr_bill_e (fentryid bigint primary key, fid bigint, fematid bigint)",
            "create table t_tbr_flex (fid bigint primary key)",
            "create table t_tbr_flex_bd (fid bigint, fflexfield varchar(50), fvalue bigint)",
            "create table t_tbr_smat (fid varchar(20) primary key)",
            "insert into t_tbr_mat (fid, fparentid) values (1, 0), (2, 1), (3, 0), (4, 2), (5, 0), (6, 0)",
            "insert into t_tbr_bill values (1, 100)", "insert into t_tbr_bill_e values (1, 1, 4)",
            "insert into t_tbr_flex_bd values (100, 'f1', 5), (101, 'f1', 6)",
            "insert into t_meta_mainentityinfo values ('tbr_mat', 't_tbr_mat', 'fid'), ('tbr_flex', 't_tbr_flex', 'fid')",
            "insert into t_meta_entitydesign values ('tbr_bill', 'app'), ('tbr_mat', 'app')",
            "insert into t_meta_bizapp values ('app', 'basedata')",
            "insert into t_meta_objecttyperef (fid, FObjectTypeId, FTableName, FFieldName, FRefObjectTypeId) values "
                + "(1, 'tbr_bill', 't_tbr_bill_e', 'fematid', 'tbr_mat'), (2, 'tbr_mat', 't_tbr_mat', 'fparentid', 'tbr_mat'), "
                + "(3, 'tbr_bill', 't_tbr_bill', 'fflexid', 'tbr_flex')",
            "insert into t_bas_flex (fid, fformid) values (1, 'tbr_flex')",
            "insert into t_bas_flex_property (fentryid, fid, fflexfield, fvaluesource) values (1, 1, 'f1', 'tbr_mat')"};
        for (String s : sql) {
            TestSupport.exec(s);
        }
        mat = (BasedataEntityType) EntityMetadataCache.getDataEntityType("tbr_mat");
    }

    @Test
    public void a_references() {
        BaseDataCheckRefrence c = new BaseDataCheckRefrence();
        assertFalse(c.isRefrenced(mat, 4L)); // no status table yet: every id is a draft
        // After the status table is created, id 4 is reported as referenced by the bill entry
        // table.
        c.createRefTable(DBRoute.basedata, BaseDataRefenceKey.create(mat, null));
        BaseDataCheckRefrenceResult r = c.checkRef(mat, 4L);
        assertTrue(r.isRefence());
        assertEquals("tbr_bill", r.getRefenceKey().getRefEntityKey());
        assertEquals("t_tbr_bill_e", r.getRefenceKey().getRefTable());
        assertFalse(c.isRefrenced(mat, 3L));
        // 1 <- 2 <- 4 (used by the bill): the whole chain is referenced, 3 is not
        Map<Object, BaseDataCheckRefrenceResult> m = c.checkRef(mat, new Object[] {1L, 2L, 3L, 4L});
        // The map holds only the referenced ids 1, 2 and 4, and id 1 is found through the
        // material's own parent column.
        assertEquals(3, m.size());
        assertEquals("t_tbr_mat", m.get(1L).getRefenceKey().getRefTable());
        assertTrue(c.isRefrenced(mat, 1L));
        assertEquals(1, c.getAllRefs(mat, 4L).size());
        // flex row 100 holding 5 is used by the bill, row 101 holding 6 only sits in its _bd table
        assertEquals("t_tbr_bill", c.checkRef(mat, 5L).getRefenceKey().getRefTable());
        assertFalse(c.isRefrenced(mat, 6L));

        // Three things each hide the bill reference: limiting the check to another entity,
        // ignoring the bill entity, or a matching row in t_bd_ignorerefcheck.
        BaseDataCheckRefrence only = new BaseDataCheckRefrence();
        only.getCheckRefEntityIds().add("other_bill");
        assertFalse(only.isRefrenced(mat, 4L));
        BaseDataCheckRefrence ignore = new BaseDataCheckRefrence();
        ignore.getIgnoreRefEntityIds().add("tbr_bill");
        assertFalse(ignore.isRefrenced(mat, 4L));
        TestSupport.exec("insert into t_bd_ignorerefcheck values (1, 'tbr_bill', '0', 'tbr_mat', '1')");
        assertFalse(new BaseDataCheckRefrence().isRefrenced(mat, 4L));
        // The ignore row is removed so that later tests see the bill reference again.
        TestSupport.exec("delete from t_bd_ignorerefcheck");
    }

    @Test
    public void b_statusTable() {
        BaseDataCheckRefrence c = new BaseDataCheckRefrence();
        // Material 7 was inserted after the status table was built. Its use by the bill counts
        // only once draft references are made valid.
        TestSupport.exec("insert into t_tbr_mat (fid) values (7)");
        TestSupport.exec("insert into t_tbr_bill_e values (2, 1, 7)");
        assertTrue(c.isRefrenced(mat, 4L));
        assertFalse(c.isRefrenced(mat, 7L));
        c.setDraftValidReference(true);
        assertTrue(c.isRefrenced(mat, 7L));

        // A status row for 7 makes new checkers without the draft flag see it as referenced, and
        // deleting the row hides it again.
        c.createOrUpdateRefStatus(Collections.singleton(BaseDataRefenceKey.create(mat, 7L)));
        assertTrue(new BaseDataCheckRefrence().isRefrenced(mat, 7L));
        c.deleteRefStatus(Collections.singleton(BaseDataRefenceKey.create(mat, 7L)));
        assertFalse(new BaseDataCheckRefrence().isRefrenced(mat, 7L));
        // A status of '0' hides the bill's real use of 4 until the status is rewritten.
        TestSupport.exec("update t_tbr_mat_r3 set frefstatus = '0' where fid = 4");
        assertFalse(new BaseDataCheckRefrence().isRefrenced(mat, 4L));
        c.createOrUpdateRefStatus(Collections.singleton(BaseDataRefenceKey.create(mat, 4L)));
        assertTrue(new BaseDataCheckRefrence().isRefrenced(mat, 4L));

        // This key is built by hand for t_tbr_smat, whose primary key is varchar.
        BaseDataRefenceKey k = new BaseDataRefenceKey();
        k.setBaseDBRouteKey("basedata");
        k.setBaseEntityKey("tbr_smat");
        k.setBaseTableName("t_tbr_smat");
        k.setBasePKFieldName("fid");
        k.setBasePKFieldType(0);
        TestSupport.exec("insert into t_tbr_smat values ('s1')");
        TestSupport.exec("insert into t_tbr_smat values ('s2')");
        k.setBasePKValue("s2");
        c.createOrUpdateRefStatus(Collections.singleton(k));
        // Two rows carry status '1' afterwards, so s1 is covered as well as the requested s2.
        assertEquals(Long.valueOf(2), DB.query(DBRoute.basedata,
                "select count(*) from t_tbr_smat_r3 where frefstatus = '1'", null, rs -> rs.next() ? rs.getLong(1) : 0L));
    }

    @Test
    public void c_failedReferenceQueryIsThrown() {
        // the probe reads the text column, the id query then fails on text = bigint
        TestSupport.exec("create table t_tbr_note (fid bigint, fmatno varchar(20))");
        // Reference row 4 points a varchar column at the material. The finally block deletes it so
        // the metadata is back as before.
        TestSupport.exec("insert into t_meta_objecttyperef (fid, FObjectTypeId, FTableName, FFieldName, FRefObjectTypeId) values (4, 'tbr_bill', 't_tbr_note', 'fmatno', 'tbr_mat')");
        try {
            new BaseDataCheckRefrence().isRefrenced(mat, 3L);
            fail("a failed reference query must not read as unreferenced");
        } catch (KDException e) {
            // The SQL failure surfaces as a KDException with the sQL code, not as a false result.
            assertSame(BosErrorCode.sQL, e.getErrorCode());
        } finally {
            TestSupport.exec("delete from t_meta_objecttyperef where fid = 4");
        }
    }
}

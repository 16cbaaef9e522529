/*
 * Checks how a bill's layout scheme is chosen over the org tree 1 > 2 > 3 > 4 of function 01.
 * Assignments carry an org, a bill type and a flag for including sub-orgs. An exact org and bill
 * type match wins; otherwise the nearest ancestor whose assignment includes sub-orgs is used. Rows
 * with bill type 0 match on org alone, and rows with org 0 match on bill type alone. After the
 * first lookup, results come from the cache.
 */
package kd.bos.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.bill.BillLayoutParameter;
import kd.bos.entity.bill.BillLayoutSchemeAssignEntity;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.testutil.TestSupport;

public class BillLayoutSchemeServiceTest {

    private static final String FORM = "meta_bill";

    @BeforeClass
    public static void setUp() {
        TestSupport.init();
        // org structure of function "01": 1 > 2 > 3 > 4
        for (long org = 2; org <= 4; org++) {
            TestSupport.exec("insert into t_org_structure (fid, forgfunc, forgid, fparentid) values (?, '01', ?, ?)", org, org, org - 1);
        }
        // scheme id, layout, org, bill type, include sub-orgs
        Object[][] rows = {{10L, "L_exact", 4L, 7L, "0"}, {11L, "L_top", 1L, 7L, "1"}, {12L, "L_mid", 2L, 7L, "1"},
            {13L, "L_org", 5L, 0L, "0"}, {14L, "L_bt", 0L, 8L, "0"}};
        for (Object[] r : rows) {
            TestSupport.exec("insert into t_cts_layoutscheme (fid, flayoutnumber, fformnumber, fenable) values (?, ?, ?, '1')", r[0], r[1], FORM);
            TestSupport.exec("insert into t_cts_layoutschemeassign (fentryid, flayoutschemeid, forgid, fbilltypeid, fincludesuborg) values (?, ?, ?, ?, ?)",
                r[0], r[0], r[2], r[3], r[4]);
        }
        // This second form has only one assignment, with org 0 and bill type 0.
        TestSupport.exec("insert into t_cts_layoutscheme (fid, flayoutnumber, fformnumber, fenable) values (20, 'L_b', 'meta_bill_b', '1')");
        TestSupport.exec("insert into t_cts_layoutschemeassign (fentryid, flayoutschemeid, forgid, fbilltypeid) values (20, 20, 0, 0)");
    }

    /**
     * Lookup parameter made of an org function, an org id and a bill type id.
     */
    private static BillLayoutParameter param(String func, long org, long billType) {
        BillLayoutParameter p = new BillLayoutParameter();
        p.setOrgFunc(func);
        p.setOrgId(org);
        p.setBillTypeId(billType);
        return p;
    }

    @Test
    public void matchesByPriority() {
        assertEquals("L_exact", BillLayoutSchemeService.getLayoutFormNumber(FORM, param("01", 4, 7)));
        // Org 3 has no row of its own, so it falls to L_mid at org 2 and not to L_top at org 1,
        // since both include sub-orgs.
        assertEquals("L_mid", BillLayoutSchemeService.getLayoutFormNumber(FORM, param("01", 3, 7)));
        // Even without an org function, org 5 still matches its org-only row.
        assertEquals("L_org", BillLayoutSchemeService.getLayoutFormNumber(FORM, param(null, 5, 0)));
        assertEquals("L_bt", BillLayoutSchemeService.getLayoutFormNumber(FORM, param("01", 6, 8)));
        assertEquals(12L, BillLayoutSchemeService.getLayoutScheme(FORM, param("01", 3, 7)).getId());
    }

    @Test
    public void noOrgNoBillTypeGivesNullWithoutLoading() {
        // With org and bill type both 0, the lookup returns null, and no primary-key query is
        // cached for the form.
        assertNull(BillLayoutSchemeService.getLayoutScheme("meta_bill_b", param("01", 0, 0)));
        DataEntityCacheManager cache = new DataEntityCacheManager(OrmUtils.getDataEntityType(BillLayoutSchemeAssignEntity.class));
        assertNull(cache.getCachePks(new QFilter[] {new QFilter("formnumber", "=", "meta_bill_b")}));
    }

    @Test
    public void secondCallIsServedFromCache() {
        assertEquals("L_exact", BillLayoutSchemeService.getLayoutFormNumber(FORM, param("01", 4, 7)));
        // The database row changes, yet the second call still returns the cached layout number.
        TestSupport.exec("update t_cts_layoutscheme set flayoutnumber = 'changed' where fid = 10");
        assertEquals("L_exact", BillLayoutSchemeService.getLayoutFormNumber(FORM, param("01", 4, 7)));
    }
}

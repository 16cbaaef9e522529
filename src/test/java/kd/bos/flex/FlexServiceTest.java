/*
 * Checks how flex data is stored, where flex data is a combination of a long value for f01 and a
 * text value for f02. Each combination gets one header row in t_test_flex plus one row per
 * non-empty value in the _bd or _txt table. Saving a combination already stored returns its
 * existing id, an all-empty combination gets 0 or no id, and a batch gives duplicates one shared
 * id. A failing save leaves no rows behind. The file also reads the flex property ids listed on a
 * base data record's entries.
 */
package kd.bos.flex;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.flex.FlexEntireData;
import kd.bos.entity.flex.FlexEntireData.FlexData;
import kd.bos.entity.flex.FlexEntireData.FlexFieldDataType;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.testutil.TestSupport;

public class FlexServiceTest {

    private static MainEntityType type;

    @BeforeClass
    public static void setUp() {
        TestSupport.init();
        TestSupport.exec("create table t_test_flex (fid bigint primary key, fvalue varchar(2000) unique, fcreatetime timestamp)");
        TestSupport.exec("create table t_test_flex_bd (fentryid bigint primary key, fid bigint, fflexfield varchar(50), fvalue bigint)");
        TestSupport.exec("create table t_test_flex_txt (fentryid bigint primary key, fid bigint, fflexfield varchar(50), fvalue varchar(255))");
        TestSupport.exec("create table t_test_flexbd (fid bigint primary key, fnumber varchar(50))");
        TestSupport.exec("create table t_test_flexbd_e (fentryid bigint primary key, fid bigint, fseq int, fflexpropid bigint)");
        // Flex definition 901 names test_flex, and batchSaveFlexData accepts this id as well as
        // the type.
        TestSupport.exec("insert into t_bas_flex (fid, fformid, fnumber, fname) values (?, ?, ?, ?)", 901L, "test_flex", "tf", "tf");
        type = EntityMetadataCache.getDataEntityType("test_flex");
    }

    private static int count(String sql) {
        return DB.query(DBRoute.basedata, sql, null, rs -> rs.next() ? rs.getInt(1) : -1);
    }

    private static int[] counts() {
        return new int[]{count("select count(1) from t_test_flex"), count("select count(1) from t_test_flex_bd"),
                count("select count(1) from t_test_flex_txt")};
    }

    /**
     * The object id 77 is what the save's cache eviction is checked against.
     */
    private static DynamicObject obj(long f01, String f02) {
        DynamicObject o = (DynamicObject) type.createInstance();
        o.set("id", 77L);
        o.set("f01_id", f01);
        o.set("f02", f02);
        return o;
    }

    private static FlexEntireData fed(long f01, String f02) {
        FlexEntireData d = new FlexEntireData();
        d.getFlexDatas().add(new FlexData("f01", f01, FlexFieldDataType.LONG));
        d.getFlexDatas().add(new FlexData("f02", f02, FlexFieldDataType.TEXT));
        return d;
    }

    @Test
    public void saveWritesOneRowPerCombination() {
        DataEntityCacheManager cache = new DataEntityCacheManager(type);
        // The entry cached under 77 must be gone after the save.
        cache.put(77L, "cached");
        int[] before = counts();
        long id = FlexService.save(type, obj(5L, "abc"));
        assertTrue(id > 0);
        assertTrue(cache.get(new Object[]{77L}).isEmpty());
        int[] after = counts();
        // One combination adds one row to each of the three tables.
        assertArrayEquals(new int[]{before[0] + 1, before[1] + 1, before[2] + 1}, after);
        assertEquals(1, count("select count(1) from t_test_flex_bd where fflexfield = 'f01' and fvalue = 5 and fid = " + id));
        assertEquals(1, count("select count(1) from t_test_flex_txt where fflexfield = 'f02' and fvalue = 'abc' and fid = " + id));
        // The same values again give the same id, while 0 with a blank text gives 0 and adds
        // nothing.
        assertEquals(id, FlexService.save(type, obj(5L, "abc")));
        assertEquals(0, FlexService.save(type, obj(0L, " ")));
        assertArrayEquals(after, counts());
        // With f01 at 0, only the text row is written, and the new combination gets its own id.
        long id2 = FlexService.saveFlexData(type, fed(0L, "abc"));
        assertTrue(id2 > 0 && id2 != id);
        assertArrayEquals(new int[]{after[0] + 1, after[1], after[2] + 1}, counts());
    }

    @Test
    public void batchSaveAssignsIds() {
        long old = FlexService.saveFlexData(type, fed(8L, "old"));
        FlexEntireData n1 = fed(8L, "new"), n1b = fed(8L, "new"), e = fed(8L, "old"), none = fed(0L, "");
        int[] before = counts();
        // n1 and n1b have the same values and so share one id, e matches the stored "old", and
        // none is all-empty and gets no id. Only newly created ids are returned, once each.
        List<Long> ids = FlexService.batchSaveFlexData(901, Arrays.asList(n1, e, n1b, none));
        assertEquals(Collections.singletonList(n1.getId()), ids);
        assertTrue(n1.getId() > 0 && n1.getId().equals(n1b.getId()));
        assertEquals(Long.valueOf(old), e.getId());
        assertNull(none.getId());
        FlexEntireData n2 = fed(9L, ""), n1c = fed(8L, "new");
        // n2 is new and its blank text adds no txt row, while n1c reuses n1's id.
        ids = FlexService.batchSaveFlexData(type, Arrays.asList(n2, n1c));
        assertEquals(Collections.singletonList(n2.getId()), ids);
        assertEquals(n1.getId(), n1c.getId());
        // Across both batches there are two new headers, two bd rows and one txt row.
        assertArrayEquals(new int[]{before[0] + 2, before[1] + 2, before[2] + 1}, counts());
        // An empty list returns an empty list and writes nothing.
        assertTrue(FlexService.batchSaveFlexData(type, Collections.<FlexEntireData>emptyList()).isEmpty());
        assertArrayEquals(new int[]{before[0] + 2, before[1] + 2, before[2] + 1}, counts());
    }

    @Test
    public void failedSaveLeavesNoRows() {
        // 300 characters exceed the 255-wide text column, so the insert fails.
        String tooLong = String.join("", Collections.nCopies(300, "x"));
        int[] before = counts();
        // The loop fails twice through save and once through the batch save. Each failure must
        // leave all three tables as they were, so no insert from the failed call is kept.
        for (int i = 0; i < 3; i++) {
            try {
                if (i < 2) {
                    FlexService.save(type, obj(6L, tooLong));
                } else {
                    FlexService.batchSaveFlexData(type, Collections.singletonList(fed(6L, tooLong)));
                }
                fail();
            } catch (KDException e) {
                assertSame(BosErrorCode.sQL, e.getErrorCode());
            }
            assertArrayEquals(before, counts());
        }
    }

    @Test
    public void flexPropertiesInSeqOrder() {
        TestSupport.exec("insert into t_test_flexbd (fid, fnumber) values (1, 'A')");
        // The entries are out of seq order, one has a null property and one repeats 10. The result
        // follows seq order with nulls and repeats dropped, giving 10, 20.
        TestSupport.exec("insert into t_test_flexbd_e values (11, 1, 2, 20), (12, 1, 1, 10), (13, 1, 3, null), (14, 1, 4, 10)");
        List<Long> expected = Arrays.asList(10L, 20L);
        assertEquals(expected, FlexService.getBaseUseFlexProperties("test_flexbd", 1L, "flexprop"));
        assertEquals(expected, FlexService.getBaseUseFlexProperties("test_flexbd", 1L, "flexprop", true));
        assertEquals(Collections.singletonMap(1L, expected), FlexService.getBaseUseFlexProperties("test_flexbd", "flexprop", new Object[]{1L}));
        assertEquals(Collections.singletonMap(1L, expected), FlexService.getFlexProperties("test_flexbd", new Object[]{1L}));
        // An unknown property name, an unknown id, or ids with no record each raise the nullError
        // code.
        assertNullError(() -> FlexService.getBaseUseFlexProperties("test_flexbd", 1L, "nope"));
        assertNullError(() -> FlexService.getBaseUseFlexProperties("test_flexbd", 999L, "flexprop"));
        assertNullError(() -> FlexService.getBaseUseFlexProperties("test_flexbd", "flexprop", new Object[]{998L, 999L}));
    }

    private static void assertNullError(Runnable r) {
        try {
            r.run();
            fail();
        } catch (KDException e) {
            assertSame(BosErrorCode.nullError, e.getErrorCode());
        }
    }
}

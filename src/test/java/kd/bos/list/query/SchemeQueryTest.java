/*
 * Tests SchemeQuery reads of filter schemes, their localised texts and share records against
 * fixtures inserted once per class. Seven schemes cover form sq and one other form. In sq they
 * cover a fixed preset of user 0, a default scheme, a plain scheme and an F7 scheme of user 1, and
 * a shared plain scheme and a shared F7 scheme of user 2. Share rows 10 and 11 point at s1 and s2,
 * and the share-user rows grant s1 to users 1 and 3 and s2 to user 1. Most queries then run as
 * user 1, the context user set by TestSupport.init.
 */
package kd.bos.list.query;

import static org.junit.Assert.*;

import java.sql.Timestamp;
import java.util.*;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.filter.ShareFilterScheme;
import kd.bos.testutil.TestSupport;

public class SchemeQueryTest {
    private final SchemeQuery q = new SchemeQuery();

    /**
     * The scheme name is its id, the scheme body is an empty JSON object, and day moves the
     * creation time forward so each fixture is newer than the one before.
     */
    private static void scheme(String id, String form, long user, String dflt, String share, String fixed, String f7, int day) {
        TestSupport.exec("insert into T_BAS_FILTERSCHEME (FSCHEMEID,FFORMID,FSCHEMENAME,FUSERID,FISDEFAULT,FSCHEME,FISSHARE,FISFIXED,FISF7,FCREATETIME)"
                + " values (?,?,?,?,?,?,?,?,?,?)", id, form, id, user, dflt, "{}", share, fixed, f7, Timestamp.valueOf("2024-01-" + (10 + day) + " 10:00:00"));
    }

    @BeforeClass
    public static void setUp() {
        TestSupport.init();
        scheme("p1", "sq", 0, "0", "0", "1", "0", 1);
        scheme("u1", "sq", 1, "1", "0", "0", "0", 2);
        scheme("u2", "sq", 1, "0", "0", "0", "0", 3);
        scheme("f1", "sq", 1, "0", "0", "0", "1", 4);
        scheme("s1", "sq", 2, "0", "1", "0", "0", 5);
        scheme("s2", "sq", 2, "0", "1", "0", "1", 6);
        scheme("o1", "sq2", 1, "0", "0", "0", "0", 7);
        // Two locale rows for p1; zh_CN matches the context language set by TestSupport.init,
        // which is why d-cn is the description read below.
        TestSupport.exec("insert into T_BAS_FILTERSCHEME_L values ('l1','p1','zh_CN','预置','d-cn','p1'),('l2','p1','en_US','Preset','d-en','p1')");
        TestSupport.exec("insert into T_BAS_SHAREFILTERSCHEME values (10,'s1',now()),(11,'s2',now())");
        TestSupport.exec("insert into T_BAS_SCHEMESHAREUSERS values (100,10,1,'1'),(101,10,3,'0'),(102,11,1,'0')");
    }

    private static List<String> ids(List<FilterScheme> list) {
        return list.stream().map(FilterScheme::getId).collect(Collectors.toList());
    }

    @Test
    public void schemeLists() {
        assertTrue(ids(q.getSchemeList()).containsAll(Arrays.asList("p1", "u1", "u2", "f1", "s1", "s2", "o1")));
        // For form sq the list leaves out both F7 schemes, f1 and s2, and o1 of the other form.
        assertEquals(new HashSet<>(Arrays.asList("p1", "u1", "u2", "s1")), new HashSet<>(ids(q.getSchemeList("sq"))));
        // Holds user 1's non-F7 schemes together with user 0's preset p1.
        List<FilterScheme> mine = q.getScheme("sq", "1");
        assertEquals(Arrays.asList("u2", "u1", "p1"), ids(mine)); // the ORDER BY sorts the whole UNION
        assertEquals("d-cn", mine.get(2).getDescription());
        // Both locale rows are loaded into the preset's locale items.
        assertEquals(2, mine.get(2).getLocaleFilterScheme().getItems().size());
        assertEquals(Arrays.asList("f1"), ids(q.getF7Scheme("sq", "1")));
        assertEquals(Arrays.asList("s1"), ids(q.getSharedScheme("sq", "1")));
        assertEquals(Arrays.asList("s2"), ids(q.getF7SharedScheme("sq", "1")));
        assertEquals("u1", q.getDefaultScheme("sq", "1").getId());
        // User 2 has no default scheme in sq, and the result is null rather than an exception.
        assertNull(q.getDefaultScheme("sq", "2"));
        assertEquals(Arrays.asList("p1"), ids(q.getPreScheme("sq")));
    }

    @Test
    public void oneScheme() {
        FilterScheme p1 = q.getScheme("p1");
        assertTrue(p1.isFixed() && !p1.isF7());
        assertEquals("d-cn", p1.getDescription());
        assertNotNull(p1.getCreateTime());
        assertNull(q.getScheme("missing"));
        assertEquals("Preset", q.getSchemeL("p1").getItem("en_US").getName());
    }

    @Test
    public void shares() {
        // Both are rows of user 1, the context user; row 101 of user 3 is left out.
        assertEquals(new HashSet<>(Arrays.asList(100L, 102L)), new HashSet<>(q.getShareUserFpkid("sq")));
        assertEquals(Long.valueOf(100), q.getSchemeshareusersPkid("s1", 1L));
        // A user without a share row gets 0, not null.
        assertEquals(Long.valueOf(0), q.getSchemeshareusersPkid("s1", 9L));
        assertEquals(10L, q.getSharedScheme("s1").getId());
        assertEquals("s2", q.getSharedScheme(11L).getSchemeId());
        ShareFilterScheme none = q.getSharedScheme(99L);
        // An unknown share id gives an empty object with id 0 and no scheme id, not null.
        assertTrue(none.getId() == 0 && none.getSchemeId() == null);
        assertEquals(Arrays.asList(1L, 3L), q.getSchemeShareUsers(10L).stream().map(u -> u.getUserId()).sorted().collect(Collectors.toList()));
        assertTrue(SchemeQuery.isSchemeShared(10L));
        assertFalse(SchemeQuery.isSchemeShared(99L));
        List<String> ids = Arrays.asList("s1", "s2");
        // Values are user 1's stored share flags: '1' on row 100 for s1 and '0' on row 102 for s2;
        // getShareSchemeMap returns the same flags as Integer.
        Map<String, String> byId = q.getShareSchemeByIdList(ids, 1L);
        assertEquals("1", byId.get("s1"));
        assertEquals("0", byId.get("s2"));
        Map<String, Integer> map = q.getShareSchemeMap(1L, ids);
        assertEquals(Integer.valueOf(1), map.get("s1"));
        assertEquals(Integer.valueOf(0), map.get("s2"));
    }
}

/*
 * Exercises the per-tenant base-data control caches through the static helpers and the cache
 * manager, under a fresh account id per run. Each test writes entries, reads them back, clears
 * them by key, prefix, id or type, and checks what remains. Empty values are stored as the
 * DATA_LOADED marker, so an entry that was loaded but is empty differs from a missing one, which
 * reads null. Clearing one cache type leaves the other types alone, and calls made with no account
 * id are refused with KDBizException.
 */
package kd.bos.basedata.cache;

import static kd.bos.basedata.cache.BaseDataCtrlCache.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;

public class BaseDataCtrlCacheTest {

    /**
     * The nano-time makes the account unique to this run, so entries left by other runs cannot be
     * seen.
     */
    private static final String ACCT = "t" + System.nanoTime();

    @Before
    public void setUp() {
        // noTenantRefused sets the account to null, so it is restored before every test.
        RequestContext.get().setAccountId(ACCT);
    }

    @AfterClass
    public static void cleanUp() {
        // The account is set again because the getType4 lookups refuse a null account and the last
        // test may leave none.
        RequestContext.get().setAccountId(ACCT);
        for (String t : new String[] {BaseDataCtrlCacheMrg.getType4CtrlStrgy(), BaseDataCtrlCacheMrg.getType4VerifyOrgProperty(),
                BaseDataCtrlCacheMrg.getType4BaseDataCtrlPlugin(), BaseDataCtrlCacheMrg.getType4BaseDataFilter(),
                BaseDataCtrlCacheMrg.getType4BaseDataUseRange()}) {
            BaseDataCtrlCacheMrg.clearCache(t);
        }
    }

    @Test
    public void formEntriesStoreValuesOrLoadedMarker() {
        updateCrtlStrgyCache("f1", "5");
        updateCrtlStrgyCache("f2", "");
        updateVerifyOrgPropertyCache("f1", "org");
        updateBaseDataCtrlPlugin("f1", "");
        updateBaseDataFilter("f1", "id in (1)");
        assertEquals("5", getCtrlStrgy("f1"));
        // f2 was written with an empty value, so it reads as the loaded marker, while f3 was never
        // written and reads null.
        assertEquals(BaseDataCtrlCacheMrg.DATA_LOADED, getCtrlStrgy("f2"));
        assertNull(getCtrlStrgy("f3"));
        assertEquals("org", getVerifyOrgProperty("f1"));
        assertEquals(BaseDataCtrlCacheMrg.DATA_LOADED, getBaseDataCtrlPlugin("f1"));
        assertEquals("id in (1)", getBaseDataFilter("f1"));
        // clearAllCache drops the strategy entry, but the org-property entry survives, as the next
        // assertion shows.
        BaseDataCtrlCacheMrg.clearAllCache();
        assertNull(getCtrlStrgy("f1"));
        assertEquals("org", getVerifyOrgProperty("f1"));
    }

    @Test
    public void useRangeSingleBatchAndPrefix() {
        updateBaseDataUseRange("bd_a1", "true");
        updateBaseDataUseRange("bd_a2", "");
        Map<String, String> m = new HashMap<>();
        m.put("bd_a3", "false");
        m.put("bd_b1", "");
        updateBaseDataUseRangeBatch(m);
        // An empty value still counts as having a use range, whether written singly or in a batch.
        assertTrue(hasBaseDataUseRange("bd_a1") && hasBaseDataUseRange("bd_a2") && hasBaseDataUseRange("bd_b1"));
        assertFalse(hasBaseDataUseRange("bd_a9"));
        // The batch lookup matches by key prefix: bd_a1, bd_a2 and bd_a3 match, and bd_b1 does
        // not.
        assertEquals(3, hasBaseDataUseRangeBatch("bd_a").size());
        // Clearing by prefix and id removes the key made by joining them, here bd_a1.
        clearBaseDataUseRange("bd_a", 1L);
        assertFalse(hasBaseDataUseRange("bd_a1"));
        // From the set, only bd_a2 exists and is removed; id 7 has no entry.
        clearBaseDataUseRange("bd_a", new HashSet<>(Arrays.asList(2L, 7L)));
        assertEquals(Collections.singleton("bd_a3"), hasBaseDataUseRangeBatch("bd_a").keySet());
        // Id 0 leaves no bd_a key at all, while bd_b1 is untouched.
        clearBaseDataUseRange("bd_a", 0L);
        assertTrue(hasBaseDataUseRangeBatch("bd_a").isEmpty());
        assertTrue(hasBaseDataUseRange("bd_b1"));
        updateBaseDataFilter("bd_b1", "x");
        clearBaseDataUseRange("bd_b", (Long) null);
        // Prefix clearing empties only the use-range cache; the filter written for bd_b1 survives.
        clearWithPrefixBaseDataUseRange("bd_b");
        assertFalse(hasBaseDataUseRange("bd_b1"));
        assertEquals("x", getBaseDataFilter("bd_b1"));
        // clearBaseDataFilter may throw once it reaches the entity cache, so the throw is
        // tolerated and only the filter entry is checked.
        try {
            clearBaseDataFilter("bd_b", Collections.singleton(1L));
        } catch (RuntimeException e) {
            // the entity-cache part needs metadata; the filter entries are cleared before it
        }
        assertNull(getBaseDataFilter("bd_b1"));
    }

    @Test
    public void shareFlagsAndIndividualData() {
        assertNull(hasGlobalShareData("e1"));
        updateHasGlobalShareData("e1", true);
        updateHasNonGlobalShareData("e1", false);
        updateIsHasIndividualData("e1", true);
        // Writing null does not overwrite the stored true.
        updateHasGlobalShareData("e1", null);
        assertTrue(hasGlobalShareData("e1"));
        assertFalse(hasNonGlobalShareData("e1"));
        assertTrue(isHasIndividualData("e1"));
        cleanHasGlobalShareData("e1");
        cleanHasNonGlobalShareData("e1");
        assertNull(hasGlobalShareData("e1"));
        assertNull(hasNonGlobalShareData("e1"));
    }

    @Test
    public void isHasUseRangeSingleBatchAndClean() {
        updateIsHasBaseDataUseRange("e2", 1L, true);
        Map<Long, Boolean> m = new HashMap<>();
        m.put(2L, false);
        m.put(3L, true);
        updateIsHasBaseDataUseRangeBatch("e2", m);
        assertTrue(isHasBaseDataUseRange("e2", 1L));
        assertNull(isHasBaseDataUseRange("e2", 4L));
        // The batch read returns only ids that have an entry (1 and 2, not 4), and an unknown
        // entity gives an empty map.
        Map<Long, Boolean> r = isHasBaseDataUseRangeBatch("e2", Arrays.asList(1L, 2L, 4L));
        assertEquals(2, r.size());
        assertFalse(r.get(2L));
        assertTrue(isHasBaseDataUseRangeBatch("e9", Arrays.asList(1L)).isEmpty());
        // Duplicate ids are accepted. Only id 1 goes, and id 3 stays until the whole entity is
        // cleaned.
        cleanIsHasBaseDataUseRange("e2", Arrays.asList(1L, 1L));
        assertNull(isHasBaseDataUseRange("e2", 1L));
        assertTrue(isHasBaseDataUseRange("e2", 3L));
        cleanIsHasBaseDataUseRange("e2");
        assertNull(isHasBaseDataUseRange("e2", 3L));
    }

    @Test
    public void createOrgList() {
        assertTrue(getGlobalShareDataCreateOrg("e3").isEmpty());
        updateGlobalShareDataCreateOrg("e3", Arrays.asList(5L, 6L));
        assertEquals(Arrays.asList(5L, 6L), getGlobalShareDataCreateOrg("e3"));
        // Writing null stores an empty string array, while a key that was never written reads null
        // from the raw list cache.
        updateGlobalShareDataCreateOrg("e3", null);
        String type = BaseDataCtrlCacheMrg.getType4GlobalShareDataCreateOrg();
        assertArrayEquals(new String[0], BaseDataCtrlCacheMrg.getListCache(type, "e3"));
        assertNull(BaseDataCtrlCacheMrg.getListCache(type, "e4"));
    }

    @Test
    public void mrgPutGetAndClear() {
        // This type name is separate, so these raw writes do not touch the real use-range entries.
        String type = BaseDataCtrlCacheMrg.getType4BaseDataUseRange() + "m";
        BaseDataCtrlCacheMrg.putCache(type, Collections.singletonMap("k1", "v1"));
        BaseDataCtrlCacheMrg.putCache(type, Collections.singletonMap("k2", "v2"), 30);
        BaseDataCtrlCacheMrg.putCache(type, "p1", "v3", 30);
        BaseDataCtrlCacheMrg.loaded(type, "p2");
        // There are four entries: two map puts, one keyed put, and p2 holding the loaded marker.
        assertEquals(4, BaseDataCtrlCacheMrg.getCache(type).size());
        // isLoaded matches the literal marker text, isData rejects it, and neither accepts empty
        // or null.
        assertTrue(BaseDataCtrlCacheMrg.isLoaded("DATA_LOADED") && !BaseDataCtrlCacheMrg.isData("DATA_LOADED"));
        assertFalse(BaseDataCtrlCacheMrg.isLoaded("") || BaseDataCtrlCacheMrg.isData(null));
        // Prefix p removes p1 and p2, then k1 is removed by key, leaving only k2.
        BaseDataCtrlCacheMrg.clearCacheWithPrefix(type, "p");
        BaseDataCtrlCacheMrg.clearCache(type, "k1");
        assertEquals(Collections.singletonMap("k2", "v2"), BaseDataCtrlCacheMrg.getCache(type));
        BaseDataCtrlCacheMrg.clearCache(type, new String[] {"k2"});
        assertTrue(BaseDataCtrlCacheMrg.getCache(type).isEmpty());
        BaseDataCtrlCacheMrg.putCache(type, "k3", "v");
        BaseDataCtrlCacheMrg.clearCache(type);
        assertNull(BaseDataCtrlCacheMrg.getCache(type, "k3"));
        // Repeated calls under the same account return the same instance.
        assertSame(BaseDataCtrlCacheMrg.getLocalCtrlCache(), BaseDataCtrlCacheMrg.getLocalCtrlCache());
    }

    @Test
    public void noTenantRefused() {
        // Without an account id, type lookups, value reads and the local cache getter each throw
        // KDBizException.
        RequestContext.get().setAccountId(null);
        for (Runnable r : new Runnable[] {BaseDataCtrlCacheMrg::getType4CtrlStrgy, () -> getCtrlStrgy("f1"),
                BaseDataCtrlCacheMrg::getType4isHasIndividualData, BaseDataCtrlCacheMrg::getLocalCtrlCache}) {
            try {
                r.run();
                fail();
            } catch (KDBizException expected) {
                // refused
            }
        }
    }
}

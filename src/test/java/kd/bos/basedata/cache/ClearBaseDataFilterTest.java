/*
 * Checks that clearing the base-data filter for an entity and an id set also drops that entity's
 * cached primary-key query results and its cached object for the id.
 */
package kd.bos.basedata.cache;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.testutil.TestSupport;

public class ClearBaseDataFilterTest {

    @Test
    public void clearBaseDataFilterDropsEntityCache() {
        TestSupport.init();
        DataEntityCacheManager cache = new DataEntityCacheManager(EntityMetadataCache.getDataEntityType("meta_cachebd"));
        QFilter[] filters = {new QFilter("number", "=", "a")};
        cache.putCachePks(filters, new Object[] {1L});
        // Both caches are filled first, so the assertions show that the clear emptied them.
        cache.put(1L, "", EntityMetadataCache.getDataEntityType("meta_cachebd").createInstance());
        BaseDataCtrlCache.clearBaseDataFilter("meta_cachebd", Collections.singleton(1L));
        assertNull(cache.getCachePks(filters));
        assertTrue(cache.get(new Object[] {1L}, "").isEmpty());
    }
}

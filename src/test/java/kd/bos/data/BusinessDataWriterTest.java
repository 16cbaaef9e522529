/*
 * Checks saving, updating and deleting test_writer objects, each a header with a text entry
 * collection, against their tables and caches. A save inserts a new object with a fresh id or
 * rewrites a saved one, entries included. Writes drop cached primary-key results and cached
 * objects unless the orm_removeDataCache option is "false". Deletes work by id of any key type, or
 * by a filter that may use entry fields, and return how many objects were removed.
 */
package kd.bos.data;

import static kd.bos.testutil.TestSupport.column;
import static org.junit.Assert.*;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.testutil.TestSupport;
import org.junit.BeforeClass;
import org.junit.Test;

public class BusinessDataWriterTest {
    private static DynamicObjectType type;

    @BeforeClass
    public static void setUp() {
        TestSupport.init();
        TestSupport.exec("create table t_test_writer (fid bigint primary key, fnumber varchar(50), fenable char(1))");
        TestSupport.exec("create table t_test_writer_e (fentryid bigint primary key, fid bigint, fseq int, ftext varchar(50))");
        type = (DynamicObjectType) EntityMetadataCache.getDataEntityType("test_writer");
    }

    private static DynamicObject row(int seq, String text) {
        DynamicObject r = ((EntryProp) type.getProperty("entry")).getItemType().createInstance();
        r.set("seq", seq);
        r.set("text", text);
        return r;
    }

    private static DynamicObject newObj(String number, String... texts) {
        DynamicObject o = type.createInstance();
        o.set("number", number);
        o.set("enable", true);
        for (int i = 0; i < texts.length; i++) {
            o.getDynamicObjectCollection("entry").add(row(i + 1, texts[i]));
        }
        return o;
    }

    /**
     * Reads the header as number followed by the enable flag, each row ending in ";", so number A
     * enabled reads "A1;".
     */
    private static String header(Object id) {
        return column("select fnumber || fenable from t_test_writer where fid = ?", id);
    }

    private static String entries(Object id) {
        return column("select fseq || ftext from t_test_writer_e where fid = ? order by fseq", id);
    }

    /**
     * Reads through the object cache; getting the same instance back means the cache served it.
     */
    private static DynamicObject cached(Object id) {
        return BusinessDataReader.loadFromCache(new Object[] {id}, type).get(id);
    }

    @Test
    public void saveInsertsNewAndUpdatesSaved() {
        DataEntityCacheManager cm = new DataEntityCacheManager(type);
        QFilter[] f = {new QFilter("number", "=", "A")};
        // An empty primary-key result is cached for number A, to show that the save removes it.
        cm.putCachePks(f, new Object[0]);
        DynamicObject o = newObj("A", "x", "y");
        BusinessDataWriter.save(type, new Object[] {o});
        Object id = o.getPkValue();
        assertTrue((Long) id > 0);
        assertEquals("A1;", header(id));
        assertEquals("1x;2y;", entries(id));
        assertNull(cm.getCachePks(f));

        DynamicObject c1 = cached(id);
        assertSame(c1, cached(id));
        o.set("number", "B");
        OperateOption keepCache = OperateOption.create();
        keepCache.setVariableValue("orm_removeDataCache", "false");
        // With orm_removeDataCache set to "false", the row changes but the cached object stays the
        // same instance.
        BusinessDataWriter.save(type, new Object[] {o}, keepCache);
        assertEquals("B1;", header(id));
        assertSame(c1, cached(id));

        // After a fresh load, the first entry is removed, the second edited and a third added. The
        // save rewrites the entries as seq 2 and 3 and replaces the cached object.
        DynamicObject l = BusinessDataReader.loadSingle(id, type, false);
        l.set("enable", false);
        DynamicObjectCollection rows = l.getDynamicObjectCollection("entry");
        rows.remove(0);
        rows.get(0).set("text", "z");
        rows.add(row(3, "w"));
        BusinessDataWriter.save(type, new Object[] {l}, true);
        assertEquals("B0;", header(id));
        assertEquals("2z;3w;", entries(id));
        assertNotSame(c1, cached(id));
    }

    @Test
    public void updateAndDeleteClearCache() {
        DynamicObject o = newObj("U", "x");
        BusinessDataWriter.save(type, new Object[] {o});
        Object id = o.getPkValue();
        assertEquals("U", cached(id).getString("number"));
        o.set("number", "V");
        // After update, the cached read gives the new number.
        BusinessDataWriter.update(type, new Object[] {o});
        assertEquals("V1;", header(id));
        assertEquals("V", cached(id).getString("number"));

        BusinessDataWriter.delete(type, new Object[] {id});
        // Delete removes the header, the entries and the cached object.
        assertEquals("", header(id) + entries(id));
        assertNull(cached(id));

        DynamicObject d1 = newObj("D", "x"), d2 = newObj("D");
        BusinessDataWriter.save(type, new Object[] {d1, d2});
        // A filter delete counts objects: here two headers numbered D, one of them with no
        // entries.
        assertEquals(2, BusinessDataWriter.delete("test_writer", new QFilter[] {new QFilter("number", "=", "D")}));
        assertEquals("", header(d1.getPkValue()) + entries(d1.getPkValue()) + header(d2.getPkValue()));
    }

    @Test
    public void deleteByEntryFilterCountsObjects() {
        DynamicObject a = newObj("P", "cog", "cog"), b = newObj("P", "nut", "cog"), c = newObj("P", "nut");
        BusinessDataWriter.save(type, new Object[] {a, b, c});
        // a has two cog entries and b has one, yet the count is 2 objects and not 3 rows; c, which
        // has no cog entry, survives.
        assertEquals(2, BusinessDataWriter.delete("test_writer", new QFilter[] {new QFilter("entry.text", "=", "cog")}));
        assertEquals("P1;", header(a.getPkValue()) + header(b.getPkValue()) + header(c.getPkValue()));
    }

    @Test
    public void deleteByKeyOfOtherTypeClearsCache() {
        for (boolean asText : new boolean[] {true, false}) {
            DynamicObject o = newObj("K");
            BusinessDataWriter.save(type, new Object[] {o});
            long id = (Long) o.getPkValue();
            assertNotNull(cached(id));
            // An id passed as text or as int still deletes the long-keyed row and evicts its
            // cached object.
            BusinessDataWriter.delete(type, new Object[] {asText ? (Object) String.valueOf(id) : (Object) (int) id});
            assertEquals("", header(id));
            assertNull(cached(id));
        }
    }

    @Test
    public void transactionEndClearsBasedataCacheAgain() {
        DynamicObject o = newObj("T");
        BusinessDataWriter.save(type, new Object[] {o});
        Object id = o.getPkValue();
        DynamicObject c1;
        // Inside the transaction the cache still serves the object. Once the handle closes, the
        // cached object is dropped and reloaded.
        try (TXHandle h = TX.required()) {
            o.set("number", "T2");
            BusinessDataWriter.save(type, new Object[] {o});
            c1 = cached(id);
            assertSame(c1, cached(id));
        }
        assertNotSame(c1, cached(id));
    }

    @Test
    public void refusesTypeWithoutTableAndIgnoresEmptyArray() {
        try {
            // A type without a table is refused with code BusinessDataWriter_0.
            BusinessDataWriter.save(EntityMetadataCache.getDataEntityType("test_writer_notable"), new Object[] {1});
            fail();
        } catch (KDBizException e) {
            assertEquals("BusinessDataWriter_0", e.getErrorCode().getCode());
        }
        DataEntityCacheManager cm = new DataEntityCacheManager(type);
        QFilter[] f = {new QFilter("number", "=", "E")};
        cm.putCachePks(f, new Object[0]);
        Object[] empty = new Object[0];
        // An empty array is returned as is and leaves cached results in place.
        assertSame(empty, BusinessDataWriter.save(type, empty));
        assertNotNull(cm.getCachePks(f));
    }
}

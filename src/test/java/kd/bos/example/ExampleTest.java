/*
 * Stores one example_customer with a number and a name, then loads it by id and checks the name.
 * After deleting it, loadSingle is expected to give null.
 */
package kd.bos.example;

import static org.junit.Assert.*;

import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.testutil.TestSupport;
import org.junit.Test;

/** The library in use: save, read back and delete a base data record of entity example_customer. */
public class ExampleTest {
    @Test
    public void saveReadDelete() {
        TestSupport.init();
        // The table is created before the entity type is fetched and written to.
        TestSupport.exec("create table t_example_customer (fid bigint primary key, fnumber varchar(50), fname varchar(100))");
        DynamicObjectType type = (DynamicObjectType) EntityMetadataCache.getDataEntityType("example_customer");

        DynamicObject customer = type.createInstance();
        customer.set("number", "C001");
        customer.set("name", "First customer");
        BusinessDataWriter.save(type, new Object[] {customer});   // new record: gets its id and is inserted
        Object id = customer.getPkValue();

        DynamicObject read = BusinessDataReader.loadSingle(id, type, false);
        assertEquals("First customer", read.getString("name"));

        BusinessDataWriter.delete(type, new Object[] {id});
        // After the delete, loadSingle returns null and does not throw.
        assertNull(BusinessDataReader.loadSingle(id, type, false));
    }
}

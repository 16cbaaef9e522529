/*
 * Checks ORM.queryDataSet and ORM.aggregate on a bill with entries and a currency reference, all
 * created inline. The query case covers field aliases, an OR filter across the referenced currency
 * and the entry table, ordering, and paging with entry-level distinct. The aggregate case sums
 * entry quantities under an in filter. Two error paths follow: more in-list values than
 * orm.in.maxsize allows, and an entity type with no table.
 */
package kd.bos.orm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.ORMException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;
import kd.bos.testutil.TestSupport;

public class ORMTest {

    @Test
    public void queryAndErrors() {
        TestSupport.init();
        TestSupport.exec("create table t_orm_bill (fid bigint primary key, fbillno varchar(20), fflag char(1), fcurrencyid bigint)");
        TestSupport.exec("create table t_orm_bill_e (fentryid bigint primary key, fid bigint, fqty numeric(10,2))");
        TestSupport.exec("insert into t_bd_currency (fid, fnumber) values (901, 'ORM1')");
        TestSupport.exec("insert into t_orm_bill values (1, 'B1', '1', 901), (2, 'B2', '0', null), (3, 'B3', '1', null)");
        TestSupport.exec("insert into t_orm_bill_e values (10, 1, 1), (11, 1, 2), (12, 2, 4)");
        // Bill 1 matches through currency ORM1 and bill 2 through its entry quantity 4; bill 3
        // matches neither.
        QFilter f = new QFilter("currency.number", "=", "ORM1").or(new QFilter("entry.qty", ">=", 4));
        List<String> rows = new ArrayList<>();
        try (DataSet ds = ORM.create().queryDataSet("t", "orm_bill", "id, billno as no, flag, currency, entry.qty",
                new QFilter[] {f}, "billno desc, entry.id", 1, 2, WithEntityEntryDistinctable.get())) {
            for (Row r : ds) {
                rows.add(r.get("id") + " " + r.get("no") + " " + r.get("flag") + " " + r.get("currency") + " " + r.get("entry.qty"));
            }
        }
        // The char flag '1' is read as true, and quantities keep their scale of 2.
        assertEquals("[1 B1 true 901 1.00, 1 B1 true 901 2.00]", rows.toString());
        // Both flag values are allowed, so every entry counts: 1 + 2 + 4 = 7.00.
        assertArrayEquals(new Object[] {new BigDecimal("7.00")}, ORM.create().aggregate("basedata", "orm_bill",
                new String[] {"sum(entry.qty)"}, new QFilter[] {new QFilter("flag", "in", new Object[] {true, false})}));

        // A limit of 2 with three ids makes the query fail with excessiveInParameters; the
        // property is cleared in finally.
        System.setProperty("orm.in.maxsize", "2");
        try {
            ORM.create().queryDataSet("t", "orm_bill", "id", new QFilter("id", "in", new Long[] {1L, 2L, 3L}).toArray());
            fail();
        } catch (KDException e) {
            assertSame(ORMException.excessiveInParameters, e.getErrorCode());
        } finally {
            System.clearProperty("orm.in.maxsize");
        }
        ORM orm = ORM.create();
        // A type registered without a table makes the query fail with tableNotDefined.
        orm.setDataEntityType("notable", new DynamicObjectType("notable"));
        try {
            orm.queryDataSet("t", "notable", "id", null);
            fail();
        } catch (KDException e) {
            assertSame(BosErrorCode.tableNotDefined, e.getErrorCode());
        }
    }
}

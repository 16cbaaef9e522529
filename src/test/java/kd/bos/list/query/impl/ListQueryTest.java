/*
 * Tests IdQuery and SqlQuery paging over the lq_bill entity, whose bill and entry rows setUp
 * builds once per JVM. A first page is read from the database and its key list or rows are then
 * cached under a page-cache key made from a random page id and a control key. The tests wait until
 * that cache's state is end, change the table, and check that a later page ignores the change.
 * Other cases cover a one-page result that is not cached, re-summing, maxReturnData, ordering by a
 * field that is not selected, and converting an entry filter into a subquery.
 */
package kd.bos.list.query.impl;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.*;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.SummaryResult;
import kd.bos.list.query.DBCostCacheFactory;
import kd.bos.list.query.PageRowCacheUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.testutil.TestSupport;

public class ListQueryTest {
    static final String SEL = "id,billno,entry.id,entry.amount,currency";
    /**
     * Set once by setUp, where it doubles as the done flag, and read by GroupSumQueryTest.
     */
    static MainEntityType bill;

    /** 12 bills B001..B012 (currency 2 when the id is a multiple of 3, else 1), 2 entries each: amount id*seq+0.5; header total 1. */
    @BeforeClass
    public static synchronized void setUp() {
        TestSupport.init();
        // init runs before the check so the request context is reset on each call; the method is
        // synchronized because GroupSumQueryTest calls it too.
        if (bill != null) return;
        TestSupport.exec("CREATE TABLE t_lq_bill (fid BIGINT PRIMARY KEY, fbillno VARCHAR(20), fcurrencyid BIGINT, fgrpid BIGINT, ftotal DECIMAL(19,2) DEFAULT 1)");
        TestSupport.exec("CREATE TABLE t_lq_bill_e (fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT, famount DECIMAL(19,2))");
        // lpad keeps text order equal to numeric order (B001..B012); ids divisible by 3 get
        // currency 2.
        TestSupport.exec("INSERT INTO t_lq_bill SELECT g, 'B' || lpad(g::text, 3, '0'), CASE WHEN g % 3 = 0 THEN 2 ELSE 1 END, 0 FROM generate_series(1, 12) g");
        // Entry id is bill*10 + seq, so bill 3 has entries 31 and 32 with amounts 3.5 and 6.5.
        TestSupport.exec("INSERT INTO t_lq_bill_e SELECT g * 10 + k, g, k, g * k + 0.5 FROM generate_series(1, 12) g, generate_series(1, 2) k");
        TestSupport.exec("INSERT INTO t_bd_currency VALUES (1, 'CNY', 'Yuan', 2), (2, 'JPY', 'Yen', 0)");
        bill = EntityMetadataCache.getDataEntityType("lq_bill");
    }

    static QueryBuilder qb(String select, String order, int start, int limit, String... pks) {
        QueryBuilder b = new QueryBuilder();
        b.setEntityName("lq_bill");
        b.setEntityType(bill);
        b.setReturnEntityType(EntityMetadataCache.getDataEntityType("lq_row"));
        b.setSelectFields(select);
        b.setOrderBys(order);
        b.setStart(start);
        b.setLimit(limit);
        // Without explicit keys each row is keyed by bill id plus entry id, one per entry row; one
        // given field makes a single key.
        b.setPkFields(pks.length == 0 ? Arrays.asList(field("id"), field("entry.id")) : Arrays.asList(field(pks[0])));
        return b;
    }

    static ListField field(String key) {
        // Keys ending in id take the primary-key property and every other key takes the amount
        // property.
        return new ListField(key, key.endsWith("id") ? (IDataEntityProperty) bill.getPrimaryKey() : bill.findProperty("amount"));
    }

    static void newPage(String controlKey) {
        // A random page id gives each call its own cache key, so state cached by another test is
        // not reused.
        PageRowCacheUtils.setPageId(UUID.randomUUID().toString());
        PageRowCacheUtils.setControlKey(controlKey);
    }

    static <T> List<T> col(DynamicObjectCollection c, Function<DynamicObject, T> f) {
        return c.stream().map(f).collect(Collectors.toList());
    }

    static List<String> billnos(DynamicObjectCollection c) {
        return col(c, o -> o.getString("billno"));
    }

    static void awaitEnd(Supplier<Map<String, String>> map, String key) throws InterruptedException {
        // Polls up to 100 times at 100 ms, about ten seconds, for the cache state to reach end,
        // then asserts it did.
        for (int i = 0; i < 100 && !"end".equals(map.get().get(key)); i++) Thread.sleep(100);
        assertEquals("end", map.get().get(key));
    }

    @Test
    public void idQueryFirstPageThenCachedKeys() throws Exception {
        newPage("idq");
        IdQuery q = new IdQuery();
        DynamicObjectCollection c = q.getData(qb(SEL, "billno desc", 0, 5));
        // Two rows per bill in descending bill number, so five rows end after the first entry of
        // B010.
        assertEquals(Arrays.asList("B012", "B012", "B011", "B011", "B010"), billnos(c));
        assertEquals(2L, c.get(0).get("currency_id"));
        // dataCount counts entry rows and billDataCount counts bills.
        assertEquals(24, q.getQueryResult().getDataCount());
        assertEquals(12, q.getQueryResult().getBillDataCount());
        awaitEnd(() -> DBCostCacheFactory.createCache().getCacheMap(PageRowCacheUtils.getCacheKey()), "idqBILLLIST_cacheState");
        // a bill added now is not in the cached key list
        TestSupport.exec("INSERT INTO t_lq_bill VALUES (99, 'B099', 1, 0)");
        try {
            // Start 10 skips the rows of B012 to B008; read from the table, B099 would sort first
            // and shift the page.
            c = q.getData(qb(SEL, "billno desc", 10, 5));
        } finally {
            TestSupport.exec("DELETE FROM t_lq_bill WHERE fid = 99");
        }
        assertEquals(Arrays.asList("B007", "B007", "B006", "B006", "B005"), billnos(c));
        // The counts stay 24 and 12, so they also ignore the new bill.
        assertEquals(24, q.getQueryResult().getDataCount());
        assertEquals(12, q.getQueryResult().getBillDataCount());
    }

    @Test
    public void idQueryOnePageNotCachedAndResum() {
        newPage("one");
        QueryBuilder b = qb(SEL, "billno", 0, 5);
        b.setFilters(new QFilter[] {new QFilter("billno", "<=", "B002")});
        assertEquals(4, new IdQuery().getData(b).size());
        Map<String, String> map = DBCostCacheFactory.createCache().getCacheMap(PageRowCacheUtils.getCacheKey());
        // A result that fits in one page is recorded as onlyonepage_ with its row count, and no
        // cache state is written.
        assertEquals("onlyonepage_4", map.get("oneBILLLIST_cacheId"));
        assertNull(map.get("oneBILLLIST_cacheState"));
        b.setNeedResum(true);
        b.setSumFields(Collections.singletonList(field("entry.amount")));
        IdQuery q = new IdQuery();
        assertEquals(4, q.getData(b).size());
        SummaryResult sr = q.getQueryResult().getSummaryResults().get(0);
        assertEquals("entry_amount", sr.getFieldName());
        // The re-sum covers the same filter: 1.5 + 2.5 + 2.5 + 4.5 = 11.
        assertEquals(0, new BigDecimal("11").compareTo(sr.getNumberPrecision().getResult()));
    }

    @Test
    public void sqlQueryDefaultPath() {
        newPage("sd");
        // "currency" is only ordered by: it is added to the select, rows are paged by (id, entry.id)
        QueryBuilder b = qb("id,billno,entry.id,entry.amount", "currency desc,billno", 4, 5);
        // Currency 2 bills come first (B003, B006, B009, B012); start 4 skips both rows of B003
        // and B006, and the page ends with B001.
        assertEquals(Arrays.asList("B009", "B009", "B012", "B012", "B001"), billnos(new SqlQuery().getData(b)));
        b.setMaxReturnData(7);
        // maxReturnData 7 caps the whole result, so only rows 5 to 7 of that order remain.
        assertEquals(Arrays.asList("B009", "B009", "B012"), billnos(new SqlQuery().getData(b)));
    }

    @Test
    public void sqlQueryMemorySecondSort() throws Exception {
        newPage("ms");
        String sel = "id,billno,entry.id,entry.amount";
        Function<DynamicObject, Double> amount = o -> o.getBigDecimal("entry.amount").doubleValue();
        // Ordered by id, then by amount descending within each bill: 2.5, 1.5 for bill 1, then
        // 4.5, 2.5 for bill 2.
        assertEquals(Arrays.asList(2.5, 1.5, 4.5, 2.5, 6.5), col(new SqlQuery().getData(qb(sel, "id,entry.amount desc", 0, 5)), amount));
        awaitEnd(() -> CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("form-pagecache",
                new DistributeCacheHAPolicy(true, true)).getAll(PageRowCacheUtils.getCacheKey()), "msBILLLIST_sqlQuery_BILLLIST_cacheState");
        // the later page comes from the cached rows, not from the changed table
        TestSupport.exec("UPDATE t_lq_bill_e SET famount = famount + 100 WHERE fid = 6");
        try {
            // Start 10 is bill 6 onwards: 12.5, 6.5, 14.5, 7.5, 16.5; read from the table, bill 6
            // would give 112.5 and 106.5.
            assertEquals(Arrays.asList(12.5, 6.5, 14.5, 7.5, 16.5), col(new SqlQuery().getData(qb(sel, "id,entry.amount desc", 10, 5)), amount));
        } finally {
            TestSupport.exec("UPDATE t_lq_bill_e SET famount = famount - 100 WHERE fid = 6");
        }
    }

    @Test
    public void sqlQueryCachedShortWindowCompletesFirstBill() throws Exception {
        newPage("win");
        // bills 1001..1400 with 3 entries each; the window of page 1100 starts at row 100, inside bill 1034
        TestSupport.exec("INSERT INTO t_lq_bill SELECT g, 'W' || g, 1, 0 FROM generate_series(1001, 1400) g");
        // Amount is (bill - 1000)*10 + seq, so bill 1034 has amounts 341 to 343.
        TestSupport.exec("INSERT INTO t_lq_bill_e SELECT g * 10 + k, g, k, (g - 1000) * 10 + k FROM generate_series(1001, 1400) g, generate_series(1, 3) k");
        try {
            Function<Integer, QueryBuilder> page = start -> {
                QueryBuilder b = qb("id,billno,entry.id,entry.amount", "id,entry.amount desc", start, 10);
                b.setFilters(new QFilter[] {new QFilter("id", ">", 1000)});
                return b;
            };
            // Reading page 1100 of the 1200 rows first starts the row cache that the read of page
            // 100 below then uses.
            new SqlQuery().getData(page.apply(1100));
            awaitEnd(() -> CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("form-pagecache",
                    new DistributeCacheHAPolicy(true, true)).getAll(PageRowCacheUtils.getCacheKey()), "winBILLLIST_sqlQuery_BILLLIST_cacheState");
            // Bill 1001 + 33 = 1034 holds rows 99 to 101 (amounts 343, 342, 341), so row 100
            // starts the page at 342, followed by bills 1035 to 1037.
            assertEquals(Arrays.asList(342, 341, 353, 352, 351, 363, 362, 361, 373, 372),
                    col(new SqlQuery().getData(page.apply(100)), o -> o.getBigDecimal("entry.amount").intValue()));
        } finally {
            // Removed in finally so other tests still see 12 bills.
            TestSupport.exec("DELETE FROM t_lq_bill_e WHERE fid > 1000");
            TestSupport.exec("DELETE FROM t_lq_bill WHERE fid > 1000");
        }
    }

    @Test
    public void sqlQuerySubqueryConversion() {
        newPage("sub");
        // With id as the only key, rows are per bill.
        QueryBuilder b = qb("id,billno", "currency desc,billno desc", 1, 2, "id");
        b.setFilters(new QFilter[] {new QFilter("entry.amount", ">", 20)});
        System.setProperty("billlist.convertToSubquery.enable", "true");
        try {
            // Amount > 20 holds only for seq 2 of bills 10 to 12 (20.5 and up); in order B012
            // (currency 2), B011, B010, start 1 gives B011 and B010.
            assertEquals(Arrays.asList("B011", "B010"), billnos(new SqlQuery().getData(b)));
            System.setProperty("billlist.convertToSubquery.samedb.enable", "true");
            // The same-database variant must give the same page.
            assertEquals(Arrays.asList("B011", "B010"), billnos(new SqlQuery().getData(b)));
        } finally {
            System.clearProperty("billlist.convertToSubquery.enable");
            System.clearProperty("billlist.convertToSubquery.samedb.enable");
        }
    }
}

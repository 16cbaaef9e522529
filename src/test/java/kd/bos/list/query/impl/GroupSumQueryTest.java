/*
 * Tests IdQuery group-tree building and SumQuery totals on the lq_bill fixture from ListQueryTest,
 * adding two group tables: t_lq_grp with per-locale names and t_lq_mgrp with a status and long
 * numbers. Node texts come from templates whose {code} and {name} placeholders are filled per
 * node. Totals are checked overall and split by currency. Set-up first runs ListQueryTest.setUp
 * for the bill tables and metadata, and inserts with ON CONFLICT DO NOTHING so it can run again in
 * the same JVM.
 */
package kd.bos.list.query.impl;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.*;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.entity.list.AmountGroupInfo;
import kd.bos.entity.list.GroupBySummaryResult;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.list.SummaryResult;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.testutil.TestSupport;

public class GroupSumQueryTest {
    /**
     * JUnit creates a new instance per test, so a value put into paras by one test does not reach
     * another.
     */
    final IdQuery q = new IdQuery();
    final Map<String, Object> paras = new HashMap<>();

    @BeforeClass
    public static void setUp() {
        ListQueryTest.setUp();
        TestSupport.exec("CREATE TABLE IF NOT EXISTS t_lq_grp (fid BIGINT PRIMARY KEY, fparentid BIGINT, fnumber VARCHAR(20))");
        TestSupport.exec("CREATE TABLE IF NOT EXISTS t_lq_grp_l (fid BIGINT, flocaleid VARCHAR(20), fname VARCHAR(50))");
        // Name rows are rebuilt on every run because they depend on the JVM default locale, unlike
        // the group rows.
        TestSupport.exec("DELETE FROM t_lq_grp_l");
        TestSupport.exec("INSERT INTO t_lq_grp VALUES (1, 0, '01'), (2, 1, '0101'), (3, 0, '02'), (4, 0, '03') ON CONFLICT DO NOTHING");
        String lc = Locale.getDefault().toString();
        // Names are stored under the default locale; the xx_XX row must not be picked, and group 4
        // has a null name.
        TestSupport.exec("INSERT INTO t_lq_grp_l VALUES (1, ?, 'Root'), (2, ?, 'Child'), (3, ?, 'Other'), (4, ?, NULL), (1, 'xx_XX', 'Wrong')", lc, lc, lc, lc);
        TestSupport.exec("CREATE TABLE IF NOT EXISTS t_lq_mgrp (fid BIGINT PRIMARY KEY, fnumber VARCHAR(20), fname VARCHAR(50), fparentid BIGINT, fstatus CHAR(1), flongnumber VARCHAR(100))");
        TestSupport.exec("INSERT INTO t_lq_mgrp VALUES (1, '01', 'A', 0, 'C', '01'), (2, '0101', 'B', 1, 'B', '01.0101'),"
                + " (3, '010101', 'E', 2, 'C', '01.0101.010101'), (4, '02', 'D', 0, 'C', '02') ON CONFLICT DO NOTHING");
    }

    static List<String> texts(List<TreeNode> nodes) {
        return nodes.stream().map(TreeNode::getText).collect(Collectors.toList());
    }

    static GroupProp prop(String name) {
        return (GroupProp) ListQueryTest.bill.getProperty(name);
    }

    @Test
    public void customGroupNodes() {
        // With no parent id the whole tree is built: groups 1, 3 and 4 (parent 0) are roots and
        // group 2 is nested under 1.
        List<TreeNode> roots = q.getGroupNodes(prop("grp"), new ArrayList<>(), "{code} {name}", null, null, paras);
        assertEquals(Arrays.asList("01 Root", "02 Other", "03 "), texts(roots)); // a group without a name
        assertEquals(Arrays.asList("0101 Child"), texts(roots.get(0).getChildren()));
        // Parent id 1 returns only its direct children, with the parent id as a string.
        List<TreeNode> kids = q.getGroupNodes(prop("grp"), new ArrayList<>(), "{name}", 1L, null, paras);
        assertEquals(Arrays.asList("Child"), texts(kids));
        assertEquals("1", kids.get(0).getParentid());
        try {
            // The ngrp property has no group table, so the call fails with tableNotDefined.
            q.getGroupNodes(prop("ngrp"), new ArrayList<>(), "{name}", null, null, paras);
            fail();
        } catch (KDBizException e) {
            assertSame(BosErrorCode.tableNotDefined, e.getErrorCode());
        }
    }

    @Test
    public void basedataGroupNodes() {
        paras.put("order", "number");
        List<TreeNode> roots = q.getGroupNodes(prop("mgrp"), new ArrayList<>(), "{name}({code})", null, null, paras);
        // B is not in status C: its child E hangs under A
        assertEquals(Arrays.asList("A(01)", "D(02)"), texts(roots));
        assertEquals(Arrays.asList("E(010101)"), texts(roots.get(0).getChildren()));
        // Children of group 1 (long number 01) skip B, so E is reported with parent id 1 even
        // though its stored parent is 2.
        List<TreeNode> kids = q.getGroupNodes(prop("mgrp"), new ArrayList<>(), "{name}", 1L, "01", paras);
        assertEquals(Arrays.asList("E"), texts(kids));
        assertEquals("1", kids.get(0).getParentid());
        assertEquals("01.0101.010101", kids.get(0).getLongNumber());
        // getChildsId returns every descendant under 01, including B (id 2), which the node list
        // leaves out.
        List<String> ids = q.getChildsId(prop("mgrp"), "01");
        Collections.sort(ids);
        assertEquals(Arrays.asList("2", "3"), ids);
    }

    static QueryBuilder sb(String... fields) {
        // Uses the default key fields id and entry.id; only the sum fields matter for these tests.
        QueryBuilder b = ListQueryTest.qb("id", null, 0, 5);
        b.setQuerySumFields(new ArrayList<>(Arrays.asList(fields)));
        return b;
    }

    static void assertSum(String expected, SummaryResult r) {
        // compareTo ignores scale, so 11 matches 11.00.
        assertEquals(0, new BigDecimal(expected).compareTo(r.getNumberPrecision().getResult()));
    }

    @Test
    public void totals() {
        QueryBuilder b = sb("entry.amount", "entry.seq", "total");
        b.setFilters(new QFilter[] {new QFilter("billno", "<=", "B002")});
        List<SummaryResult> r = SumQuery.getSummaryResults(b);
        assertEquals(Arrays.asList("entry_amount", "entry_seq", "total"), r.stream().map(SummaryResult::getFieldName).collect(Collectors.toList()));
        // B001 and B002 entries: 1.5 + 2.5 + 2.5 + 4.5 = 11; seq 1 + 2 + 1 + 2 = 6; header total 1
        // for each of the two bills = 2.
        assertSum("11", r.get(0));
        assertSum("6", r.get(1));
        assertSum("2", r.get(2)); // a header amount counts once per bill, not once per entry row
        b = sb("entry.amount");
        b.setFilters(new QFilter[] {new QFilter("billno", "=", "B003")});
        // B003 entries: 3*1+0.5 + 3*2+0.5 = 10.
        assertSum("10", SumQuery.getSummaryResults(b).get(0));
        // With no sum fields there is no result at all.
        assertTrue(SumQuery.getSummaryResults(sb()).isEmpty());
    }

    @Test
    public void totalsByCurrency() {
        QueryBuilder b = sb("entry.amount");
        b.setGroupBy("currency");
        Map<Object, AmountGroupInfo> groups = new HashMap<>();
        for (SummaryResult r : SumQuery.getSummaryResults(b)) {
            AmountGroupInfo g = ((GroupBySummaryResult) r).getAmountGroupInfo();
            groups.put(g.getCurrencyId(), g);
        }
        // Each bill's entries sum to 3*id + 1. Currency 1 has ids 1,2,4,5,7,8,10,11 (sum 48), so
        // 3*48 + 8 = 152. Currency 2 has ids 3,6,9,12 (sum 30), so 90 + 4 = 94. Each value is
        // formatted with its currency's 2 or 0 decimals.
        assertEquals(2, groups.size());
        assertEquals("CNY", groups.get(1L).getAbbreviation());
        assertEquals("152.00", groups.get(1L).getValue());
        assertEquals("JPY", groups.get(2L).getAbbreviation());
        assertEquals("94", groups.get(2L).getValue());
    }
}

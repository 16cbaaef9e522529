/*
 * Builds a four-row data set and checks three things: a sorted copy, a sorted page of the
 * original, and that the original's close listener fires only once.
 */
package kd.bos.algo;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class DataSetTest {

    @Test
    public void orderByDescCopyAndClose() {
        RowMeta meta = RowMetaFactory.createRowMeta(new String[] {"id", "billno"},
                new DataType[] {DataType.LongType, DataType.StringType});
        DataSet ds = Algo.create("t").createDataSet(Arrays.asList(new Object[] {1L, "b"},
                new Object[] {2L, null}, new Object[] {3L, "b"}, new Object[] {4L, "a"}).iterator(), meta);
        AtomicInteger closed = new AtomicInteger();
        ds.addListener(closed::incrementAndGet);
        // Stray spaces in the sort fields are accepted. The null billno sorts first, then "a",
        // then the two "b" rows by id descending, which gives 2, 4, 3, 1.
        DataSet copy = ds.copy().orderBy(new String[] {" billno", " id desc "});
        StringBuilder sb = new StringBuilder();
        for (Row r : copy) {
            sb.append(r.getString("id"));
        }
        assertEquals("2431", sb.toString());
        // Iterating the copy leaves the original unread.
        assertTrue(ds.hasNext());
        DataSet page = ds.orderBy(new String[] {"billno desc"}).limit(1, 2);
        assertEquals(3L, (long) page.next().getLong("id"));
        page.close();
        // The second close does not fire the listener again.
        page.close();
        assertEquals(1, closed.get());
        assertEquals(2, ds.getRowMeta().getFieldCount());
    }
}

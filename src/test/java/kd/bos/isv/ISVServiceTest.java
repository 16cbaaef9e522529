/*
 * Tests ISVService against the test database: saving and caching the single ISV row, refusal of a
 * checked ISV id without valid registration, and how insertSign inserts or updates T_BAS_METASIGN
 * rows. Tests that call reset start from emptied T_BAS_ISV and T_BAS_USERCONFIG tables, so they do
 * not depend on the order the tests run in for those tables.
 */
package kd.bos.isv;

import static kd.bos.testutil.TestSupport.column;
import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.entity.ISVInfo;
import kd.bos.exception.KDException;
import kd.bos.testutil.TestSupport;
import org.junit.BeforeClass;
import org.junit.Test;

public class ISVServiceTest {
    @BeforeClass
    public static void setUp() {
        TestSupport.init();
    }

    /** Empties the tables and saves one ISV (which also clears the ISV cache). */
    private static ISVInfo reset(String id) {
        TestSupport.exec("delete from T_BAS_ISV");
        TestSupport.exec("delete from T_BAS_USERCONFIG");
        ISVInfo isv = new ISVInfo();
        isv.setId(id);
        isv.setType("1");
        isv.setName("n");
        isv.setIsvId("i-" + id);
        assertTrue(ISVService.save(isv));
        return isv;
    }

    @Test
    public void saveStoresOneIsvAndCachesIt() {
        reset("test_isv");
        // The columns are fisvid, ftype, fname, fid, so setId is stored in fisvid and setIsvId in
        // fid: id test_isv gives fid i-test_isv.
        assertEquals("test_isv,1,n,i-test_isv;", column("select fisvid || ',' || ftype || ',' || fname || ',' || fid from T_BAS_ISV"));
        ISVInfo info = ISVService.getISVInfo();
        assertEquals("test_isv", info.getId());
        // A second call returns the same instance, so the result is cached.
        assertSame(info, ISVService.getISVInfo());
        ISVInfo other = new ISVInfo();
        other.setId("other");
        // A second ISV is refused while one is stored, and the table still holds only the first.
        assertFalse(ISVService.save(other));
        assertEquals("test_isv;", column("select fisvid from T_BAS_ISV"));
        assertEquals("", ISVService.getIsvSign("bd_currency"));
    }

    @Test
    public void verifiedIsvIsRefusedWithoutValidRegistration() throws Exception {
        // Takes the id that ISVService compares with isv.getId() from that class's source file, so
        // the test follows the literal rather than repeating it.
        Matcher m = Pattern.compile("\"(\\w+)\"\\.equals\\(isv\\.getId\\(\\)\\)")
                .matcher(new String(Files.readAllBytes(Paths.get("src/main/java/kd/bos/isv/ISVService.java")), "UTF-8"));
        assertTrue(m.find());
        reset(m.group(1));
        TestSupport.exec("delete from T_BAS_USERCONFIG");
        assertRefused("bos.invalidisv");
        // With a registration row present whose setting does not verify as a signed licence, the
        // refusal changes from bos.invalidisv to bos.invalidsign.
        TestSupport.exec("insert into T_BAS_USERCONFIG (FUSERCONFIGID, FKEY, FSETTING) values ('1', 'bos_isv_register', 'bGljZW5jZQ==')");
        assertRefused("bos.invalidsign");
    }

    /**
     * Passes only when getISVInfo throws KDException with exactly this code; fail() throws
     * AssertionError, which this catch does not take.
     */
    private static void assertRefused(String code) {
        try {
            ISVService.getISVInfo();
            fail();
        } catch (KDException e) {
            assertEquals(code, e.getErrorCode().getCode());
        }
    }

    @Test
    public void insertSignInsertsThenUpdates() throws Exception {
        TestSupport.exec("delete from T_BAS_METASIGN");
        ISVService.insertSign("form1", "s1");
        ISVService.insertSign("form1", "s2");
        ISVService.insertSign("", "s3");
        ISVService.insertSign("form2", " ");
        // The second sign for form1 updated the first, and the empty form number and the blank
        // sign wrote nothing, leaving the single row form1s2.
        assertEquals("form1s2;", column("select fnumber || fsign from T_BAS_METASIGN where fid > 0"));

        // a fresh ISVService class reads rebuild.sync.metasign=false and writes nothing
        List<URL> urls = new ArrayList<>();
        for (String p : System.getProperty("java.class.path").split(File.pathSeparator)) {
            urls.add(new File(p).toURI().toURL());
        }
        System.setProperty("rebuild.sync.metasign", "false");
        // The parent of the system loader cannot see the application classes, so this loader
        // defines its own ISVService and runs its static initialisation again after the property
        // is set.
        try (URLClassLoader cl = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent())) {
            cl.loadClass(ISVService.class.getName()).getMethod("insertSign", String.class, String.class)
                    .invoke(null, "form3", "s");
        } finally {
            // Cleared in finally so the flag cannot reach later tests.
            System.clearProperty("rebuild.sync.metasign");
        }
        // Only form1 remains, so the call through the fresh class added no form3 row.
        assertEquals("form1;", column("select fnumber from T_BAS_METASIGN"));
    }
}

/*
 * Checks EncryptUtils with one 1024-bit key pair made once per class: signing and verifying, and
 * both encryption round trips (private-encrypt then public-decrypt, public-encrypt then
 * private-decrypt) on multi-block text. It also checks that ISVService.decode refuses a licence
 * built with a fresh private key while the PUBLIC_KEY constant is empty.
 */
package kd.bos.isv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;

import org.junit.Test;

public class EncryptUtilsTest {

    /**
     * Key generation throws checked exceptions, so keys() rethrows them unchecked to allow use in
     * a static field initialiser.
     */
    private static final KeyPair KEYS = keys();

    private static KeyPair keys() {
        try {
            return EncryptUtils.getKeyPair(1024);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String longText() {
        StringBuilder sb = new StringBuilder();
        // Appends until the UTF-8 encoding reaches at least 300 bytes, which is more than the 128
        // bytes of a 1024-bit key, so each operation must span several blocks.
        for (int i = 0; sb.toString().getBytes(StandardCharsets.UTF_8).length < 300; i++) {
            sb.append("开发商许可").append(i);
        }
        return sb.toString();
    }

    @Test
    public void signsAndEncryptsTextsLongerThanOneBlock() throws Exception {
        String pri = EncryptUtils.getPrivateKey(KEYS);
        String pub = EncryptUtils.getPublicKey(KEYS);
        String text = longText();
        String sign = EncryptUtils.sign(text, pri);
        assertTrue(EncryptUtils.verify(text, pub, sign));
        // Changing one character must fail verification, which shows that the signature is tied to
        // the exact text.
        assertFalse(EncryptUtils.verify(text + "x", pub, sign));
        assertEquals(text, EncryptUtils.publicDecrypt(EncryptUtils.privateEncrypt(text, pri), pub));
        assertEquals(text, EncryptUtils.privateDecrypt(EncryptUtils.publicEncrypt(text, pub), pri));
    }

    @Test
    public void noLicenceDecodesWithoutAShippedKey() throws Exception {
        assertEquals("", EncryptUtils.PUBLIC_KEY);
        String licence = EncryptUtils.privateEncrypt("{\"isv\":\"kingdee\"}", EncryptUtils.getPrivateKey(KEYS));
        try {
            ISVService.decode(licence);
            fail("a licence was accepted");
        } catch (Exception expected) {
            // refused: no public key is shipped
        }
    }
}

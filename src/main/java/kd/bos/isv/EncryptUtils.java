/*
 * RSA helpers that turn Base64 key strings into key objects and use them to sign, verify, encrypt
 * and decrypt text. Encryption encrypts the UTF-8 bytes of the text in 117-byte pieces and
 * Base64-encodes the joined ciphertext blocks. Decryption reverses this with 128-byte pieces and
 * rebuilds a UTF-8 string. Key pairs can be generated and exported as Base64 strings in the same
 * PKCS#8 and X.509 encodings that the private parsers read back. A public key is read from a
 * classpath properties file when the class loads and is exposed as PUBLIC_KEY to callers in the
 * package.
 */
package kd.bos.isv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Properties;

import javax.crypto.Cipher;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.codec.binary.Base64;

public class EncryptUtils {

    private static final Log LOG = LogFactory.getLog(EncryptUtils.class);

    /**
     * RSA最大加密明文大小
     */
    private static final int MAX_ENCRYPT_BLOCK   = 117;

    /**
     * RSA最大解密密文大小
     */
    private static final int MAX_DECRYPT_BLOCK   = 128;

    private static final String KEY_ALGORITHM = "RSA";

    private static final String KEY_ALG_SIGN = "sha256withRSA";

    /**
     * Set once when the class initializes, by reading the properties resource in getPublicKey().
     * It is an empty string if that read fails with an IOException.
     */
    protected static final String PUBLIC_KEY = getPublicKey();

    /**
     *
     * @param data 待签名数据
     * @param privateKey 密钥
     * @return 加签后的字符串，base64编码
     */
    @Deprecated
    public static String sign(String data, String privateKey) throws Exception {
        // Signs the UTF-8 bytes of data with SHA-256/RSA using the Base64 PKCS#8 key and returns
        // the signature as Base64. verify checks the same bytes.
        Signature signature = Signature.getInstance(KEY_ALG_SIGN);
        signature.initSign((PrivateKey) getPrivateKey(privateKey));
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeBase64String(signature.sign());
    }

    /**
     * @param data 待校验数据
     * @param publicKey 公钥
     * @param sign 加签后的串
     */
    @Deprecated
    public static boolean verify(String data, String publicKey, String sign) throws Exception {
        Signature signature = Signature.getInstance(KEY_ALG_SIGN);

        signature.initVerify((PublicKey) getPublicKey(publicKey));
        signature.update(data.getBytes(StandardCharsets.UTF_8));

        // The Base64 signature is decoded before the comparison. A signature that does not match
        // yields false rather than an exception.
        return signature.verify(Base64.decodeBase64(sign.getBytes(StandardCharsets.UTF_8)));
    }

    @Deprecated
    public static String publicEncrypt(String data, String publicKey) throws Exception {
        return encrypt(data, getPublicKey(publicKey));
    }

    @Deprecated
    public static String privateDecrypt(String data, String privateKey) throws Exception {
        return decrypt(data, getPrivateKey(privateKey));
    }

    /**
     * Pairs with publicDecrypt: text encrypted with the private key can be read back with the
     * matching public key, as ISVService.decode does with PUBLIC_KEY.
     */
    public static String privateEncrypt(String data, String privateKey) throws Exception {
        return encrypt(data, getPrivateKey(privateKey));
    }

    public static String publicDecrypt(String data, String publicKey) throws Exception {
        return decrypt(data, getPublicKey(publicKey));
    }

    private static String encrypt(String data, Key key) throws Exception {
        // Cipher.getInstance("RSA") uses the provider's default mode and padding. For the standard
        // JDK provider that is ECB with PKCS#1 v1.5 padding.
        Cipher cipher   = Cipher.getInstance(KEY_ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] cache;
        // Length is counted in UTF-8 bytes, not characters, so multi-byte text needs more pieces.
        int inputLen    = data.getBytes(StandardCharsets.UTF_8).length;
        int offSet      = 0;
        int i           = 0;

        // 对数据分段加密
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // Each doFinal encrypts one piece into one full block. For example, 300 bytes give
            // pieces of 117, 117 and 66 bytes at offsets 0, 117 and 234, which yield three
            // 128-byte blocks (384 bytes) with a 1024-bit key. Empty input skips the loop and
            // returns an empty Base64 string.
            while (inputLen - offSet > 0) {
                if (inputLen - offSet > MAX_ENCRYPT_BLOCK) {
                    cache   = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8), offSet, MAX_ENCRYPT_BLOCK);
                } else {
                    cache   = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8), offSet, inputLen-offSet);
                }
                out.write(cache, 0, cache.length);
                i++;
                // The offset is recomputed from the piece count rather than advanced by the piece
                // length. Both give the same result because only the last piece can be short.
                offSet  = i * MAX_ENCRYPT_BLOCK;
            }
            byte []encryptedData    = out.toByteArray();
            return Base64.encodeBase64String(encryptedData);
        }
    }

    private static String decrypt(String data, Key key) throws Exception {
        Cipher cipher   = Cipher.getInstance(KEY_ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, key);
        // The whole ciphertext is decoded first and then split into key-sized blocks. For example,
        // 384 bytes give three doFinal calls at offsets 0, 128 and 256.
        byte[] dataBytes    = Base64.decodeBase64(data);
        int inputLen    =   dataBytes.length;
        int offSet      = 0;
        byte[] cache;
        int i           = 0;

        // 对数据分段解密
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            while (inputLen - offSet > 0) {
                if (inputLen - offSet > MAX_DECRYPT_BLOCK) {
                    cache = cipher.doFinal(dataBytes, offSet, MAX_DECRYPT_BLOCK);
                } else {
                    cache = cipher.doFinal(dataBytes, offSet, inputLen - offSet);
                }
                out.write(cache, 0, cache.length);
                i++;
                offSet = i * MAX_DECRYPT_BLOCK;
            }
            byte []decryptedData    = out.toByteArray();
            // The plain pieces are joined before the UTF-8 decode, so a multi-byte character split
            // across two pieces is rebuilt intact.
            return new String(decryptedData, StandardCharsets.UTF_8);
        }
    }

    /**
     * Renders each byte as two lowercase hex digits. 0x0A gives "a" from toHexString and is padded
     * to "0a"; -1 is masked to 255 and gives "ff". Null input gives an empty string.
     */
    private static String byte2hex(byte[] b) {
        StringBuilder  hs  = new StringBuilder();
        String tmp;
        for (int n = 0; b!=null && n < b.length; n++) {
            tmp = (Integer.toHexString(b[n] & 0xFF));
            if (tmp.length() == 1) {
                hs.append('0');
            }
            hs.append(tmp);
        }
        return hs.toString();
    }

    /**
     * 获取密钥对
     * @param keySize   密钥位数
     * @return  密钥对对象
     */
    public static KeyPair getKeyPair(int keySize) throws Exception {
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KEY_ALGORITHM);
        // keySize is in bits. encrypt and decrypt use fixed 117/128-byte pieces, which match a
        // 1024-bit key.
        keyPairGenerator.initialize(keySize);
        return keyPairGenerator.generateKeyPair();
    }

    /**
     * 获取私钥
     * @param keyPair 密钥对
     * @return 当前的私钥对象
     */
    public static String getPrivateKey(KeyPair keyPair) {
        PrivateKey privateKey = keyPair.getPrivate();
        // getEncoded on an RSA private key yields PKCS#8 bytes, the format getPrivateKey(String)
        // parses, so the Base64 output round-trips.
        return Base64.encodeBase64String(privateKey.getEncoded());
    }

    /**
     * 获取公钥
     * @param keyPair 密钥对
     * @return 当前的公钥对象
     */
    public static String getPublicKey(KeyPair keyPair) {
        PublicKey publicKey = keyPair.getPublic();
        // Uses the X.509 SubjectPublicKeyInfo encoding, which is what getPublicKey(String)
        // expects.
        return Base64.encodeBase64String(publicKey.getEncoded());
    }

    /**
     * 得到私钥
     * @param privateKey 密钥字符串（经过base64编码）
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     * @return 私钥
     */
    private static Key getPrivateKey(String privateKey) throws NoSuchAlgorithmException,
            InvalidKeySpecException {
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);

        // The string must be Base64 text of PKCS#8 bytes. Malformed key bytes surface as
        // InvalidKeySpecException from generatePrivate.
        byte[] decodedKey   = Base64.decodeBase64(privateKey.getBytes(StandardCharsets.UTF_8));

        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(decodedKey);
        return keyFactory.generatePrivate(keySpec);
    }

    /**
     * 得到公钥
     * @param publicKey 密钥字符串（经过base64编码）
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     * @return 公钥
     */
    private static Key getPublicKey(String publicKey) throws NoSuchAlgorithmException,
            InvalidKeySpecException {
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);

        byte[] decodedKey   = Base64.decodeBase64(publicKey.getBytes(StandardCharsets.UTF_8));

        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(decodedKey);
        return keyFactory.generatePublic(keySpec);
    }

    /**
     * Reads the "public" entry of /resources/public.properties from the classpath. Only
     * IOException is caught; it is logged as an error and turned into an empty key.
     */
    private static String getPublicKey() {
        Properties properties = new Properties();
        try(InputStream is = EncryptUtils.class.getResourceAsStream("/resources/public.properties")) {
            properties.load(is);
            return (String) properties.get("public");
        } catch (IOException ioException) {
            LOG.error("EncryptUtils.getpublic 获取publickey失败。");
            return "";
        }
    }
}

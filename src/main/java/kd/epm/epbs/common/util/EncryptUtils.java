package kd.epm.epbs.common.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for credentials kept in the store. Ciphertext carries a prefix, so a text is encrypted once and
 * plain text passes through aesDecrypt unchanged. The key is the system property "epbs.aes.key", which the deployment
 * sets; with none set, encrypting and decrypting fail.
 */
public class EncryptUtils {
    private static final String PREFIX = "aes:";

    public static String aesEncrypt(String text) {
        if (StringUtils.isEmpty(text) || text.startsWith(PREFIX)) {
            return text;
        }
        return PREFIX + Base64.getEncoder().encodeToString(crypt(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8)));
    }

    public static String aesDecrypt(String text) {
        if (text == null || !text.startsWith(PREFIX)) {
            return text;
        }
        return new String(crypt(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(text.substring(PREFIX.length()))), StandardCharsets.UTF_8);
    }

    private static byte[] crypt(int mode, byte[] input) {
        try {
            String secret = System.getProperty("epbs.aes.key");
            if (StringUtils.isEmpty(secret)) {
                throw new IllegalStateException("The system property epbs.aes.key is not set.");
            }
            byte[] key = Arrays.copyOf(secret.getBytes(StandardCharsets.UTF_8), 16);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}

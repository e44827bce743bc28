/*
 * Hashing helpers that return lowercase hex: a plain SHA-256 digest, and an HMAC-SHA256 of a
 * message under a secret. Checked exceptions are rethrown as RuntimeException.
 */
package com.synotra.synotra.Utils;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class EncryptUtils {


    public static String generateSha256(String key) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(key.getBytes("UTF-8"));
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < hash.length; i++) {
                // Masking with 0xff maps negative bytes into 0 to 255, so -1 becomes 255, giving
                // "ff". Values below 16 give one digit, so the next line pads 0x0a to "0a", which
                // keeps the output at 64 characters for the 32-byte digest.
                String hex = Integer.toHexString(0xff & hash[i]);
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }
            return hexString.toString();

        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    public static String generateHmac256(String message, final String secret) {

        try {
            String algorithm = "HmacSHA256";
            // Key and message are encoded with the platform default charset, whereas
            // generateSha256 uses UTF-8.
            byte[] bytes = hmac(algorithm, secret.getBytes(), message.getBytes());
            return bytesToHex(bytes);
        } catch (Exception e) {
            throw new RuntimeException("Hmac " + e, e);
        }
    }

    private static byte[] hmac(String algorithm, byte[] key, byte[] message) throws NoSuchAlgorithmException, InvalidKeyException {
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(key, algorithm));
        return mac.doFinal(message);
    }

    private static String bytesToHex(byte[] bytes) {
        final char[] hexArray = "0123456789abcdef".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            // The high nibble picks the first character and the low nibble the second, so 0xA7
            // gives "a7".
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }


}

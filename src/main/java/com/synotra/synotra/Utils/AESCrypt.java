package com.synotra.synotra.Utils;

import org.apache.commons.codec.binary.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Salting and checksums not used here. You should always use a MAC and preferably a salt
 */
public class AESCrypt {


    private static final String TAG = AESCrypt.class.getName();
    private static final String CIPHER_MODE = "AES/CBC/PKCS5Padding";
    private static final String iV = "jWEeh34nZaHRENv6";
    private static final String iV64 = "aldFZWgzNG5aYUhSRU52Ng==";


    /**
     * Encrypts to AES
     *
     * @param message
     * @param password
     * @return
     * @throws Exception
     */
    public static String encrypt(String message, String password) throws Exception {
        return Base64.encodeBase64String(encryptInternal(message, password));
    }

    /**
     * Decrypts AES
     *
     * @param blob
     * @param password
     * @return
     * @throws Exception
     */
    public static String decrypt(String blob, String password) throws Exception {
        return new String(decryptInternal(blob, password));
    }

    /**
     * Internal encryption.
     *
     * @param message
     * @param password
     * @return
     * @throws Exception
     */

    private static byte[] encryptInternal(String message, String password) throws Exception {
        if (null == message || message.length() == 0) {
            throw new Exception("Empty string");
        }


        try {
            final Cipher cipher = getCipher(Cipher.ENCRYPT_MODE, password);

            return cipher.doFinal(message.getBytes());
        } catch (Exception e) {
            throw new Exception("[encrypt] " + e.getMessage());
        }
    }

    /**
     * Internal decryption.
     *
     * @param message
     * @param password
     * @return
     * @throws Exception
     */
    private static byte[] decryptInternal(String message, String password) throws Exception {
        if (null == message || message.length() == 0) {
            throw new Exception("Empty string");
        }


        try {
            final Cipher cipher = getCipher(Cipher.DECRYPT_MODE, password);

            return cipher.doFinal(Base64.decodeBase64(message));
        } catch (Exception e) {
            throw new Exception("[decrypt] " + e.getMessage());
        }
    }

    /**
     * Instantiates and returns a Cipher.
     *
     * @param mode
     * @param password
     * @return
     * @throws NoSuchPaddingException
     * @throws NoSuchAlgorithmException
     * @throws InvalidAlgorithmParameterException
     * @throws InvalidKeyException
     */
    private static Cipher getCipher(int mode, String password) throws NoSuchPaddingException,
            NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException {


        final Cipher cipher = Cipher.getInstance(CIPHER_MODE);

        final IvParameterSpec ivParameterSpec = new IvParameterSpec(iV.getBytes());

        final SecretKeySpec secretKey = new SecretKeySpec(password.getBytes(), "AES");

        cipher.init(mode, secretKey, ivParameterSpec);

        return cipher;
    }


    /**
     * decrypt
     *
     * @param data
     * @param key
     * @return
     */
    public static String decryptWith64(String data, String key) {
        try {
            byte[] raw = Base64.decodeBase64(data);

            Cipher cipher = getCipher64(Cipher.DECRYPT_MODE, key);
            byte[] decrypted = cipher.doFinal(raw);
            return new String(decrypted, "UTF-8");
        } catch (Exception ex) {
            throw new RuntimeException("This should not happen in production.", ex);
        }
    }


    /**
     * encrypt
     *
     * @param data
     * @param key
     * @return
     */
    public static String encryptWith64(String data, String key) {
        try {
            Cipher cipher = getCipher64(Cipher.ENCRYPT_MODE, key);
            byte[] encrypted = cipher.doFinal(data.getBytes("UTF-8"));
            return Base64.encodeBase64String(encrypted);
        } catch (Exception e) {
            throw new RuntimeException("This should not happen in production.", e);

        }
    }


    /**
     * @param cipherMode
     * @param key
     * @return
     * @throws NoSuchPaddingException
     * @throws NoSuchAlgorithmException
     * @throws InvalidAlgorithmParameterException
     * @throws InvalidKeyException
     */
    private static Cipher getCipher64(int cipherMode, String key) throws NoSuchPaddingException,
            NoSuchAlgorithmException, InvalidAlgorithmParameterException, InvalidKeyException {
        IvParameterSpec ivParameterSpec = new IvParameterSpec(Base64.decodeBase64(iV64));
        byte[] raw = Base64.decodeBase64(key);
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance(CIPHER_MODE);
        cipher.init(cipherMode, skeySpec, ivParameterSpec);
        return cipher;
    }
}

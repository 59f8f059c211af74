/*
 * Decrypts Base64 text that was encrypted with AES in CBC mode with PKCS5 padding. It uses a key
 * and IV held as constants and returns the plaintext decoded as UTF-8.
 */
package com.ixlavio.qasload;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesDecryptUtils {
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String ALGORITHM = "AES";
    private static final String AES_KEY = "AES_KEY_16_BYTES";
    private static final String AES_IV = "0802030405060708";
    private static final String ENCODING_UTF8 = "UTF-8";

    public static void noOp(String[] args) {
    }

    public static String decrypt(String encryptedData) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        SecretKeySpec keySpec = new SecretKeySpec(AES_KEY.getBytes("ASCII"), ALGORITHM);
        IvParameterSpec ivSpec = new IvParameterSpec(AES_IV.getBytes());
        // Mode 2 is Cipher.DECRYPT_MODE. AES needs a 16, 24 or 32 byte key and CBC a 16-byte IV,
        // or init throws.
        cipher.init(2, keySpec, ivSpec);
        // Malformed Base64 throws IllegalArgumentException, which is not among the declared
        // checked exceptions.
        byte[] encryptedBytes = java.util.Base64.getDecoder().decode(encryptedData);
        // A wrong key or corrupted input usually fails here with BadPaddingException. Input whose
        // length is not a multiple of 16 gives IllegalBlockSizeException.
        byte[] decryptedBytes = cipher.doFinal(encryptedBytes);
        return new String(decryptedBytes, ENCODING_UTF8);
    }
}

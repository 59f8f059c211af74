/*
 * Converts text to and from Base64 with AES in CBC mode with PKCS5 padding, using one fixed key
 * and one fixed IV for every call. encrypt and decrypt mirror each other. Both treat text as
 * ISO-8859-1, so each character 0–255 maps to exactly one byte and back.
 */
package com.ixlavio.loadqasc;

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

public final class AesCipher {
    private static final String ALGORITHM = "AES";
    private static final String KEY = "YOUR_AES_KEY_16B";
    private static final String IV = "0802030405060708";
    private static final String CHARSET_NAME = "ISO-8859-1";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    /**
     * Reverses encrypt: Base64-decodes the input, then decrypts it and strips the padding. A wrong
     * key or altered data fails with an exception instead of returning text. Input that is not
     * valid Base64 makes the decoder throw the unchecked IllegalArgumentException.
     */
    public static String decrypt(String value) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        SecretKeySpec keyspec = new SecretKeySpec(KEY.getBytes("ASCII"), ALGORITHM);
        // The IV string is encoded with the platform default charset. CBC needs exactly 16 IV
        // bytes, otherwise init throws.
        IvParameterSpec ivspec = new IvParameterSpec(IV.getBytes());
        cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
        byte[] encrypted1 = Base64.getDecoder().decode(value);
        byte[] original = cipher.doFinal(encrypted1);

        return new String(original, CHARSET_NAME);
    }

    /**
     * Padding always adds 1 to 16 bytes. For example, 5 input bytes become 16 ciphertext bytes and
     * 24 Base64 characters, and 16 input bytes become 32 bytes and 44 characters. Characters
     * outside ISO-8859-1 are replaced during encoding and do not survive the round trip.
     */
    public static String encrypt(String value) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        SecretKeySpec keyspec = new SecretKeySpec(KEY.getBytes("ASCII"), ALGORITHM);
        IvParameterSpec ivspec = new IvParameterSpec(IV.getBytes());
        cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
        byte[] encrypted = cipher.doFinal(value.getBytes(CHARSET_NAME));
        return new String(Base64.getEncoder().encode(encrypted));
    }
}

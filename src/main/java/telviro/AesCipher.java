/*
 * Converts strings to and from AES-CBC ciphertext using the key and IV constants below, with text
 * handled as UTF-8 and ciphertext carried as Base64. encrypt and decrypt build identical key, IV
 * and cipher settings, so output from encrypt decrypts back to its input. Each call builds a new
 * Cipher, so no state is shared between calls.
 */
package telviro;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AesCipher {

    /**
     * SecretKeySpec takes these UTF-8 bytes as they are, and AES accepts only 16, 24 or 32 of
     * them; any other length makes cipher.init throw InvalidKeyException.
     */
    private static final String KEY = "AES_KEY_PLACEHOLDER_0123456789AB";
    /**
     * CBC needs exactly 16 IV bytes; any other length makes init throw
     * InvalidAlgorithmParameterException.
     */
    private static final String IV = "IV_PLACEHOLDER16";

    public static String decrypt(String value) throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        SecretKeySpec key = new SecretKeySpec(KEY.getBytes("UTF-8"), "AES");
        IvParameterSpec iv = new IvParameterSpec(IV.getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.DECRYPT_MODE, key, iv);
        byte[] plaintext = cipher.doFinal(Base64.decode(value, Base64.DEFAULT));
        return new String(plaintext, "UTF-8");
    }

    public static String encrypt(String value) throws InvalidKeyException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, NoSuchPaddingException, IllegalBlockSizeException,
            BadPaddingException, UnsupportedEncodingException {
        SecretKeySpec key = new SecretKeySpec(KEY.getBytes("UTF-8"), "AES");
        IvParameterSpec iv = new IvParameterSpec(IV.getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key, iv);
        // PKCS7 padding always adds 1 to 16 bytes, so 5 input bytes give 16 bytes of ciphertext
        // and 16 input bytes give 32.
        byte[] ciphertext = cipher.doFinal(value.getBytes("UTF-8"));
        return Base64.encodeToString(ciphertext, Base64.DEFAULT);
    }
}

/*
 * Wraps AES encryption and decryption around a single key built from the UTF-8 bytes of a string.
 * Each call creates a fresh Cipher, so no cipher state carries between calls. Both methods return
 * null on any failure, including a missing or unusable key. encrypt returns Base64 text, while
 * decrypt takes raw cipher bytes, so output from encrypt must be Base64-decoded before it is
 * passed to decrypt.
 */
package com.miriza.nine;

import android.util.Base64;
import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {

    private SecretKeySpec secretKey = null;

    public Crypto(String cryptoKey) {
        // With a null or empty key, secretKey stays null, cipher.init then throws, and both
        // methods return null.
        if (cryptoKey != null && !cryptoKey.isEmpty()) {
            try {
                byte[] key = cryptoKey.getBytes("utf-8");
                // SecretKeySpec does not check length; AES accepts only 16, 24 or 32 key bytes,
                // and that is checked at init. For example, 16 ASCII characters give 16 bytes,
                // while any non-ASCII character takes more than one.
                secretKey = new SecretKeySpec(key, "AES");

            } catch (Exception e) {
            }
        }
    }

    /**
     * 密文解密
     */
    public String decrypt(byte[] data) {
        String ret = null;
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);

            // getOutputSize can exceed the real plaintext length once padding is removed, so
            // newLen counts only the bytes actually written and temp drops the rest.
            byte[] output = new byte[cipher.getOutputSize(data.length)];
            int index = cipher.update(data, 0, data.length, output, 0);
            int newLen = index + cipher.doFinal(output, index);

            byte[] temp = new byte[newLen];
            System.arraycopy(output, 0, temp, 0, newLen);

            ret = new String(temp, "UTF-8");

        } catch (Exception e) {
            Log.e("CRYPTO", "Decrypt Error!!!");
            ret = null;
        }
        return ret;
    }

    /**
     * 密文加密
     */
    public String encrypt(byte[] data) {
        String ret = null;
        try {
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);

            byte[] output = new byte[cipher.getOutputSize(data.length)];
            int index = cipher.update(data, 0, data.length, output, 0);
            cipher.doFinal(output, index);

            // NO_WRAP yields one line of Base64 with no line breaks.
            ret = Base64.encodeToString(output, Base64.NO_WRAP);

        } catch (Exception e) {
            Log.e("CRYPTO", "Encrypt Error!!!");
            ret = null;
        }
        return ret;
    }
}

/*
 * Encrypts and decrypts raw bytes with AES, creating a fresh Cipher per call and passing every
 * exception to the caller.
 */
package com.daldazo.VWConnect.Services;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESHelper {

    // AES sobre un bloque de 16 bytes, sin modo de encadenado ni relleno
    private static final String TRANSFORMATION = "AES/ECB/NoPadding";

    /**
     * Data must be a whole number of 16-byte blocks and the key 16, 24 or 32 bytes; otherwise init
     * or doFinal throws.
     */
    public static byte[] encrypt(byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }

    public static byte[] decrypt(byte[] key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }
}

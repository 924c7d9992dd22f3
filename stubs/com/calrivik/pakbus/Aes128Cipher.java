// Stand-in for the maker's PakBus library: enciphers message bodies with AES-128 (javax.crypto, CBC with
// a random IV). The key is the MD5 digest of the text the user typed.
package com.calrivik.pakbus;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Aes128Cipher {
    private static final byte[] MAGIC = {0x5A, (byte) 0xC3};
    private final SecretKeySpec key;
    private final SecureRandom random = new SecureRandom();

    public Aes128Cipher(String key_text) {
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("MD5").digest(key_text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        key = new SecretKeySpec(digest, "AES");
    }

    public byte[] encrypt(byte[] plain) {
        try {
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] text = new byte[plain.length + MAGIC.length];
            System.arraycopy(MAGIC, 0, text, 0, MAGIC.length);
            System.arraycopy(plain, 0, text, MAGIC.length, plain.length);
            byte[] sealed = cipher.doFinal(text);
            byte[] out = Arrays.copyOf(iv, iv.length + sealed.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return out;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The plain text, or null when the body was enciphered with another key. */
    public byte[] decrypt(byte[] sealed) {
        try {
            if (sealed.length < 32) return null;
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(sealed, 0, 16));
            byte[] text = cipher.doFinal(sealed, 16, sealed.length - 16);
            if (text.length < MAGIC.length || text[0] != MAGIC[0] || text[1] != MAGIC[1]) return null;
            return Arrays.copyOfRange(text, MAGIC.length, text.length);
        } catch (Exception e) {
            return null;
        }
    }
}

package com.renrovex.util;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA encryption with a public key.
 */
public class RSAUtil {
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    // PKCS#1 v1.5 padding takes 11 bytes of each block.
    private static final int PADDING_LENGTH = 11;

    /** Loads an X.509 (SubjectPublicKeyInfo) RSA public key from its Base64 text. */
    public static PublicKey loadPublicKey(String base64) throws Exception {
        byte[] encoded = Base64.decode(base64, Base64.DEFAULT);
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
    }

    /**
     * Encrypts data of any length: it is cut into blocks that fit the key size, and the encrypted
     * blocks are joined in order.
     */
    public static byte[] encryptByPublicKey(PublicKey key, byte[] data) throws Exception {
        // Key bytes round up from bits: a 2048-bit modulus gives 256, so 245 bytes of data per
        // block; 500 bytes become blocks of 245, 245 and 10, and 768 bytes of output.
        int keyBytes = (((RSAPublicKey) key).getModulus().bitLength() + 7) / 8;
        int blockSize = keyBytes - PADDING_LENGTH;
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Empty data yields an empty array. doFinal resets the cipher, so one instance serves
        // every block.
        for (int offset = 0; offset < data.length; offset += blockSize) {
            out.write(cipher.doFinal(data, offset, Math.min(blockSize, data.length - offset)));
        }
        return out.toByteArray();
    }
}

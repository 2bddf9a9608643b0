package com.galvonex.cloudflow;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

/**
 * Decrypts the events that the platform pushes: AES/ECB/PKCS5Padding with the UTF-8 bytes of the
 * cloudflow key (16, 24 or 32 of them), the cipher text in Base64 and the plain text in UTF-8.
 */
public class AESEncryptor {
    private final SecretKeySpec key;

    public AESEncryptor(String key) {
        this.key = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES");
    }

    /**
     * @throws IllegalStateException when the key or the cipher text is wrong
     */
    public String decrypt(String cipherText) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] plain = cipher.doFinal(Base64.getDecoder().decode(cipherText.trim()));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("解密失败", e);
        }
    }
}

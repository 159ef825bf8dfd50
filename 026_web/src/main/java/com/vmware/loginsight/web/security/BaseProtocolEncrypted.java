package com.vmware.loginsight.web.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

/**
 * Tomcat protocols whose keystore password arrives encrypted by
 * SecurityUtil.encryptTomcatKeystorePass: the hex-encoded 16-byte key, then the Base64
 * AES/CBC cipher text (the key is also the IV).
 */
public interface BaseProtocolEncrypted {

    int ENCRYPTION_KEY_HEX_LENGTH = 32;

    default String decryptKeystorePassword(String encryptedPassword) throws Exception {
        byte[] key = Hex.decodeHex(encryptedPassword.substring(0, ENCRYPTION_KEY_HEX_LENGTH).toCharArray());
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
        byte[] plainText = cipher.doFinal(Base64.getDecoder().decode(encryptedPassword.substring(ENCRYPTION_KEY_HEX_LENGTH)));
        return new String(plainText, StandardCharsets.UTF_8);
    }
}

package com.vmware.loginsight.web.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

/**
 * Tomcat connector protocols whose keystore password arrives encrypted in server.xml, as
 * AES.encryptTomcatKeystorePass writes it: the hex encoded 16-byte key followed by the base64
 * encoded cipher text (AES/CBC/PKCS5PADDING, the key doubling as IV).
 */
public interface BaseProtocolEncrypted {

    int KEY_HEX_LENGTH = 32;

    default String decryptKeystorePassword(String encryptedPass) throws Exception {
        byte[] key = Hex.decodeHex(encryptedPass.substring(0, KEY_HEX_LENGTH).toCharArray());
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
        byte[] plain = cipher.doFinal(Base64.getDecoder().decode(encryptedPass.substring(KEY_HEX_LENGTH)));
        return new String(plain, StandardCharsets.UTF_8);
    }
}

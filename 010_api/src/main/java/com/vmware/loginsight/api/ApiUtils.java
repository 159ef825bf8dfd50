/*
 * Computes HMAC signatures for API requests and session data, and pulls the charset out of
 * Content-Type headers. The calculateHmac overloads funnel into the three-argument byte form,
 * which builds a key spec and a fresh Mac on every call. The String-returning overloads
 * Base64-encode the raw result. HMAC_LENGTH is read once at class load so callers can split a MAC
 * from the bytes that follow it.
 */
package com.vmware.loginsight.api;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.lib.CustomLogger;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.logging.log4j.Logger;

public class ApiUtils
{
    private static final Logger logger = CustomLogger.getLogger(ApiUtils.class);

    public static final String HMAC_ALGORITHM = "HmacSHA256";

    private static final Pattern charsetPattern = Pattern.compile(";\\s?charset\\s?=\\s?([\\w-]+)");

    /**
     * Stays 0 if the JVM lacks HmacSHA256; the static block logs that case instead of failing
     * class loading.
     */
    private static int HMAC_LENGTH;

    static
    {
        try
        {
            HMAC_LENGTH = Mac.getInstance(HMAC_ALGORITHM).getMacLength();
        }
        catch (NoSuchAlgorithmException e)
        {
            logger.error("Failed to find HMAC algorithm: " + HMAC_ALGORITHM, e);
        }
    }

    public static int getHmacLength()
    {
        return HMAC_LENGTH;
    }

    public static String calculateHmac(byte[] signature, String key) throws NoSuchAlgorithmException, InvalidKeyException
    {
        // key.getBytes() uses the platform default charset, so signer and verifier must share it
        // for non-ASCII keys.
        byte[] rawHmac = calculateHmac(signature, key.getBytes());
        return Base64.encodeBase64String(rawHmac);
    }

    public static byte[] calculateHmac(byte[] signature, byte[] key) throws NoSuchAlgorithmException, InvalidKeyException
    {
        return calculateHmac(signature, key, HMAC_ALGORITHM);
    }

    public static byte[] calculateHmac(byte[] signature, byte[] key, String hmacAlgorithm) throws NoSuchAlgorithmException, InvalidKeyException
    {
        SecretKeySpec signingKey = new SecretKeySpec(key, hmacAlgorithm);
        Mac mac = Mac.getInstance(hmacAlgorithm);
        mac.init(signingKey);
        return mac.doFinal(signature);
    }

    public static String calculateHmac(String method, String path, String timestamp, byte[] body, String key, String hmacAlgorithm)
            throws InvalidKeyException, NoSuchAlgorithmException
    {
        // Parts are joined with no separator: method GET, path /api/v1 and timestamp 42 sign the
        // bytes of GET/api/v142, followed by the body bytes when a body is given.
        byte[] signature = (method + path + timestamp).getBytes();
        if (body != null)
            signature = ArrayUtils.addAll(signature, body);
        byte[] rawHmac = calculateHmac(signature, key.getBytes(), hmacAlgorithm);
        return Base64.encodeBase64String(rawHmac);
    }

    public static String parseCharset(String contentType)
    {
        if (StringUtils.empty(contentType))
            return null;
        // Lower-casing makes the match case-insensitive and also lower-cases the result, so
        // text/html; Charset=UTF-8 yields utf-8. At most one whitespace character is allowed
        // around charset and the equals sign; anything more makes find fail and null is returned.
        Matcher charsetMatcher = charsetPattern.matcher(contentType.toLowerCase());
        if (!charsetMatcher.find())
            return null;
        return charsetMatcher.group(1);
    }
}

/*
 * Collects the password and crypto helpers: PBKDF2 hashing into an "iterations:salt:hash" string
 * and verification that re-derives the hash from the stored parameters; random string and password
 * generation from one shared SecureRandom; and password policy checks on length, character classes
 * and how far a new password differs from the old one. The two PBKDF2 methods pick the SunJCE
 * provider when FIPS mode is on and it is installed. The AES and SHA256 wrappers pass straight
 * through to those singletons.
 */
package com.vmware.loginsight.commons;

import com.vmware.loginsight.commons.security.AES;
import com.vmware.loginsight.commons.security.FIPS;
import com.vmware.loginsight.commons.security.SHA256;
import com.vmware.loginsight.i18n.I18nUtil;
import com.vmware.loginsight.lib.CustomLogger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.KeySpec;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.Logger;

public class SecurityUtil {
    protected final static Logger logger = CustomLogger.getLogger(SecurityUtil.class);

    private static final String PBKDF2_ALGORITHM = "PBKDF2WithHmacSHA256";
    public static final int PBKDF2_SALT_BYTES = 32;
    public static final int PBKDF2_HASH_BYTES = 32;
    /**
     * Written into every new hash string; validation reads the count back from the stored string,
     * so changing this value affects only hashes created afterwards.
     */
    public static final int PBKDF2_ITERATIONS = 100000;

    /**
     * The checks below treat a difference equal to this value as too small, so a new password
     * needs at least 9 differing positions.
     */
    public final static int MIN_REQUIRED_PASSWORD_DIFF = 8;
    public final static int MIN_PASSWORD_LENGTH = 8;
    public final static int MIN_STRICT_PASSWORD_LENGTH = 15;
    public final static int STRICT_PASSWORD_LENGTH = 32;
    public final static String LOWER_ALPHA_CHARS = "abcdefghijklmnopqrstuvwxyz";
    public final static String UPPER_ALPHA_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    public final static String NUMERIC_CHARS = "0123456789";
    public final static String SYMBOL_CHARS = "!@$%-_+=";
    public final static String ALPHANUMERIC_CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"; // note that this therefore also contains uppercase chars

    /**
     * SecureRandom is safe for concurrent use, so all generators here share this one instance.
     */
    public final static SecureRandom RANDOM = new SecureRandom();

    /**
     * Security.getProvider returns null when SunJCE is not registered; the PBKDF2 methods then
     * fall back to the default provider lookup even in FIPS mode.
     */
    static Provider sunjce = Security.getProvider("SunJCE");

    /**
     * Generates a PBKDF2 hash of a password
     *
     * @param   password the password to hash
     * @return  A hash of the password in the format:
     *          iterations:salt:hash
     */
    @SuppressWarnings("nls")
    public static String createPbkdf2Hash(final String password)  throws Pbkdf2Exception
    {
        try {
            // Generate a random salt
            byte[] salt = new byte[PBKDF2_SALT_BYTES];
            RANDOM.nextBytes(salt);

            // Hash the password
            char[] cpassword = new char[password.length()];
            password.getChars(0, password.length(), cpassword, 0);
            // The key length is given in bits, so 32 bytes become 256 bits and the derived hash is
            // 32 bytes long.
            KeySpec spec = new PBEKeySpec(cpassword, salt, PBKDF2_ITERATIONS, PBKDF2_HASH_BYTES * 8);
            SecretKeyFactory skf;
            // In FIPS mode the algorithm is taken explicitly from SunJCE; otherwise the first
            // installed provider offering PBKDF2WithHmacSHA256 is used.
            if (FIPS.getInstance().isFIPSModeEnabled() && sunjce != null) {
                skf = SecretKeyFactory.getInstance(PBKDF2_ALGORITHM, sunjce);
            } else {
                skf = SecretKeyFactory.getInstance(PBKDF2_ALGORITHM);
            }
            byte[] hash = skf.generateSecret(spec).getEncoded();
            String hashString = StringUtils.byteArrayToHexString(hash);
            // The iteration count is stored in decimal and salt and hash are hex encoded, joined
            // by colons; validatePasswordWithPbkdf2Hash parses exactly this layout.
            return String.format("%d:%s:%s",
                    PBKDF2_ITERATIONS,
                    StringUtils.byteArrayToHexString(salt),
                    hashString);
        } catch (Exception e) {
            // Every failure, including a null password, comes out as a Pbkdf2Exception.
            throw new Pbkdf2Exception(e);
        }
    }

    /**
     * Validates a password using a hash.
     */
    public static boolean validatePasswordWithPbkdf2Hash(String password, String good_hash) throws Pbkdf2Exception
    {
        boolean passwordMatch = false;
        // Decode the hash into its parameters
        String[] params = good_hash.split(":");
        // Fields after the third are ignored. A null good_hash fails on split before the try block
        // and therefore is not wrapped in Pbkdf2Exception.
        if(params.length < 3){
            throw new Pbkdf2Exception("Invalid hash");
        }
        int iterations;
        byte[] salt;
        byte[] hash;
        try {
            // Iterations and salt come from the stored string, not the constants, so hashes made
            // with older settings still verify.
            iterations = Integer.parseInt(params[0]);
            salt = StringUtils.hexStringToByteArray(params[1]);
            hash = StringUtils.hexStringToByteArray(params[2]);
            // Compute the hash of the provided password, using the same salt,
            // iteration count, and hash length
            char[] cpassword = new char[password.length()];
            password.getChars(0, password.length(), cpassword, 0);
            // The derived length matches the stored hash length, so the comparison is between
            // arrays of equal length.
            KeySpec spec = new PBEKeySpec(cpassword, salt, iterations, hash.length * 8);
            SecretKeyFactory skf;
            if (FIPS.getInstance().isFIPSModeEnabled() && sunjce != null) {
                skf = SecretKeyFactory.getInstance(PBKDF2_ALGORITHM, sunjce);
            } else {
                skf = SecretKeyFactory.getInstance(PBKDF2_ALGORITHM);
            }
            byte[] testHash = skf.generateSecret(spec).getEncoded();

            // Compare the hashes in constant time to prevent timing attacks
            passwordMatch = slowEquals(hash, testHash);
        } catch (Exception e) {
            throw new Pbkdf2Exception(e);
        }

        return passwordMatch;
    }

    /**
     * Compares two byte arrays in length-constant time to perform the comparison step
     * of the password hashing algorithm.
     *
     * @param a The first byte array
     * @param b The second byte array
     * @return  True if both byte arrays are the same, false if not
     */
    public static boolean slowEquals(byte[] a, byte[] b)
    {
        // Unequal lengths already make diff non-zero, for example 32 ^ 31 = 63, and the loop still
        // runs over the shorter array without stopping at the first mismatch, so the result is
        // false.
        int diff = a.length ^ b.length;
        for(int i = 0; i < a.length && i < b.length; i++) {
            diff |= a[i] ^ b[i];
        }
        return diff == 0;
    }

    public static String getSHA2(String value){
        // getBytes uses the platform default charset, so the same text can hash differently on
        // hosts with different defaults.
        return getSHA2(value.getBytes());
    }

    public static String getSHA2(byte[] value){
        String hash = null;
        byte[] result = sha2Digest(value);

        if (result != null) {
            hash = StringUtils.byteArrayToHexString(result);
        }
        return hash;
    }

    @SuppressWarnings("nls")
    public static byte[] sha2Digest(byte[] value) {
        byte[] result = null;
        MessageDigest md;
        try {
            // A null input or a missing SHA-256 algorithm yields null, which getSHA2 passes on as
            // a null hex string.
            if (value != null) {
                md = MessageDigest.getInstance("SHA-256");
                result = md.digest(value);
            }
        } catch (NoSuchAlgorithmException e) {
            logger.error("Error generating SHA2 hash", e);
        }
        return result;
    }

    public static String generateRandomString(int length){
        StringBuffer password = new StringBuffer();
        int charLength = ALPHANUMERIC_CHARS.length();
        // Each character is drawn independently from the 62 alphanumeric characters; a length of
        // zero or less gives an empty string.
        for  (int i = 0; i < length; i++) {
            int index = RANDOM.nextInt(charLength);
            password.append(ALPHANUMERIC_CHARS.charAt(index));
        }
        return password.toString();
    }

    public static String generateRandomNumberString(int length){
        StringBuffer password = new StringBuffer();
        int charLength = NUMERIC_CHARS.length();
        for  (int i = 0; i < length; i++) {
            int index = RANDOM.nextInt(charLength);
            password.append(NUMERIC_CHARS.charAt(index));
        }
        return password.toString();
    }

    public static String generateRandomPassword(boolean strictPasswordPolicy){
        StringBuffer password = new StringBuffer();
        // Strict mode gives 14 lowercase plus 3 more, 17 characters, which meets the minimum of
        // 15; otherwise 7 plus 3 gives 10, above 8. The fixed order lowercase, digit, symbol,
        // uppercase covers all four classes, so the result always passes passwordIsSecure.
        int numOfLowerCase = strictPasswordPolicy ? 14 : 7;
        // Lowercase
        for (int i = 0; i < numOfLowerCase; i++) {
            password.append(LOWER_ALPHA_CHARS.charAt(RANDOM.nextInt(LOWER_ALPHA_CHARS.length())));
        }
        // One number, one symbol, one uppercase
        password.append(NUMERIC_CHARS.charAt(RANDOM.nextInt(NUMERIC_CHARS.length())));
        password.append(SYMBOL_CHARS.charAt(RANDOM.nextInt(SYMBOL_CHARS.length())));
        password.append(UPPER_ALPHA_CHARS.charAt(RANDOM.nextInt(UPPER_ALPHA_CHARS.length())));
        return password.toString();
    }

    public static boolean passwordIsSecure(String newPassword, boolean strictPasswordPolicy) {
        // The password is strong only if all four class bits are set, 0x1 | 0x2 | 0x4 | 0x8 = 0xF.
        final int CHAR_RANGES = 0xF;	// Bit map for defining the various ranges of characters.
        final int LOWER		  = 0x1;	// There are 4 possible components to our password flags:
        final int UPPER		  = 0x2;	// lowercase, uppercase, digits, and symbols.
        final int DIGIT		  = 0x4;	// If a password consists of all four, it is strong.
        final int SYMBOL	  = 0x8;

        if (StringUtils.empty(newPassword)) {
            return false;
        }

        // For example "Abcdefg1!" has 9 characters: it passes the non-strict minimum of 8 but
        // fails the strict minimum of 15.
        int passLen = strictPasswordPolicy ? SecurityUtil.MIN_STRICT_PASSWORD_LENGTH : SecurityUtil.MIN_PASSWORD_LENGTH;
        if (newPassword.length() < passLen ) {
            return false;
        }

        int criteria = 0;

        // Analyze the password, character by character.
        for (int i = 0; i < newPassword.length(); ++i) {
            final char ch = newPassword.charAt(i);
            if (Character.isLetter(ch) && Character.UnicodeBlock.of(ch) == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS) {
                // CJK ideographs have no case, so they count as both lowercase and uppercase.
                criteria |= LOWER;
                criteria |= UPPER;
            } else if (Character.isLetter(ch) && Character.isLowerCase(ch)) {
                criteria |= LOWER;
            } else if (Character.isLetter(ch) && Character.isUpperCase(ch)) {
                criteria |= UPPER;
            } else if (Character.isDigit(ch)) {
                criteria |= DIGIT;
            } else if (ch >= 0x20 && ch <= 0x7E) {
                criteria |= SYMBOL;
            } else {
                // Any other character rejects the whole password at once: control characters,
                // non-ASCII symbols and letters that have no case and are not CJK ideographs.
                return false;
            }
        }

        // For "Abcdefg1!" the bits collect to 0x1 | 0x2 | 0x4 | 0x8 = 0xF, so the class check
        // passes.
        return criteria == CHAR_RANGES;
    }

    /**
     * Returns true if the two passwords are different enough otherwise false
     * @param currentPassword
     * @param newPassword
     * @return
     */
    public static boolean isPasswordDifferentEnough(String currentPassword, String newPassword) {

        int diffCount = 0;
        // Only shared positions are compared character by character; null arguments throw a
        // NullPointerException.
        int lengthToIterate = Math.min(currentPassword.length(), newPassword.length());
        for (int i = 0; i < lengthToIterate; i++) {
            if (currentPassword.charAt(i) != newPassword.charAt(i)) {
                diffCount++;
            }
        }

        // For passwords shorter than the strict minimum, the length difference also counts
        if (currentPassword.length() < SecurityUtil.MIN_STRICT_PASSWORD_LENGTH) {
            // The absolute length difference is added. For example, going from "abcdefgh" (8
            // characters) to "abcdefghijklmnopqr" (18 characters) gives 0 positional differences
            // plus 10, which passes; a shorter new password adds its shortfall in the same way.
            diffCount += Math.abs(newPassword.length() - currentPassword.length());
        }

        // A count of exactly 8 fails; at least 9 differences are needed.
        if (diffCount <= MIN_REQUIRED_PASSWORD_DIFF) {
            return false;
        }

        // Check if the added characters are more than 8
        if (newPassword.contains(currentPassword)) {
            if (newPassword.length() - currentPassword.length() <= MIN_REQUIRED_PASSWORD_DIFF) {
                return false;
            }
        }

        // Mirrors the previous check for the case where the new password is cut out of the current
        // one: at least 9 characters must have been removed.
        if (currentPassword.contains(newPassword)) {
            if (currentPassword.length() - newPassword.length() <= MIN_REQUIRED_PASSWORD_DIFF) {
                return false;
            }
        }

        return true;
    }

    public static String getPasswordRequirements(boolean strictPasswordPolicy) {
        if (strictPasswordPolicy) {
            return I18nUtil.getMessage("com.vmware.loginsight.commons.SecurityUtil.passwordRequirementsStrict");
        } else {
            return I18nUtil.getMessage("com.vmware.loginsight.commons.SecurityUtil.passwordRequirements");
        }
    }

    /**
     * Encrypts the given plain text using AES encryption.
     * @param plainText Plain text string
     * @return Encrypted text
     * @throws Exception
     */
    public static String encryptAES(String plainText) throws Exception {
        // The key, mode and encoding are whatever the AES singleton uses; this method adds no
        // handling of its own.
        return AES.getInstance().encrypt(plainText);
    }

    /**
     * Decrypts the given cipher text using AES decryption.
     * @param encryptedText Cipher text
     * @return  plain text string
     * @throws Exception
     */
    public static String decryptAES(String encryptedText) throws Exception {
        return AES.getInstance().decrypt(encryptedText);
    }

    /**
     * Computes the HMAC SHA 256 hash for the given plain text
     * @param text Plain text
     * @return  HMAC SHA 256 hash of given plain text
     * @throws Exception
     */
    public static String hmacSHA256(String text) throws Exception {
        return SHA256.getInstance().hmac(text);
    }

    /**
     * Returns byteArraySize random bytes Base64 encoded; a negative size throws when the array is
     * allocated.
     */
    public static String generateRandomBase64(int byteArraySize) {
        byte[] rawKey = new byte[byteArraySize];
        RANDOM.nextBytes(rawKey);
        return Base64.encodeBase64String(rawKey);
    }

    public static String encryptTomcatKeystorePass(String plainText) throws Exception {
        return AES.getInstance().encryptTomcatKeystorePass(plainText);
    }

}

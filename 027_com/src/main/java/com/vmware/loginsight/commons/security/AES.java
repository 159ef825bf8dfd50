/*
 * Encrypts and decrypts strings with AES through one shared instance whose key comes from a
 * SecurityConfig supplied by the configuration framework, by setSecurityConfig or by main. Every
 * public text method returns Base64 text from encryption and takes Base64 text for decryption. The
 * shared config is read by getKey and replaced by configure, reconfigure and setSecurityConfig,
 * all synchronized on the instance, so a key swap never lands in the middle of an encrypt or
 * decrypt call. A static encrypt overload takes an explicit key and shares no state. A separate
 * method wraps a keystore password under a freshly generated key that travels with the result, and
 * a nested command-line action exposes encrypt and decrypt.
 */
package com.vmware.loginsight.commons.security;

import com.vmware.loginsight.commons.SecurityUtil;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.actions.FieldsDb;
import com.vmware.loginsight.commons.actions.commandline.AbstractCommandLineAction;
import com.vmware.loginsight.commons.actions.commandline.CliArgument;
import com.vmware.loginsight.config.Configurable;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.SecurityConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;

/**
 * AES - Helper class for AES encryption and decryption. Uses ECB mode.
 */
public class AES implements Configurable {

    /**
     * Cipher transform used by both encrypt overloads and by decrypt, so text from either encrypt
     * round-trips through decrypt only when the key matches.
     */
    private static final String transform = "AES/ECB/PKCS5Padding";
    /**
     * Starts as an empty SecurityConfig, so until one of the setters runs getKey reads whatever
     * key a fresh SecurityConfig carries.
     */
    private SecurityConfig securityConfig = new SecurityConfig();

    private static final AES instance = new AES();
    private final Set<Class<? extends IConfigSectionHandler>> configSections = Collections
            .singleton(SecurityConfig.class);
    
    private AES() {
    }

    public static AES getInstance() {
        return instance;
    }

    public synchronized void setSecurityConfig(SecurityConfig securityConfig) {
        this.securityConfig = securityConfig;
    }

    @Override
    public synchronized void configure(Collection<IConfigSectionHandler> configs)
            throws ConfigurationException {
        // Replaces the config whatever the lookup returns, unlike reconfigure, which keeps the old
        // one when no SecurityConfig section is present.
        securityConfig = ConfigurationHolder.getConfiguration(configs,
                SecurityConfig.class);
    }

    @Override
    public synchronized boolean reconfigure(
            Collection<IConfigSectionHandler> configs, boolean dryRun)
            throws ConfigurationException {
        // A dry run changes nothing; every path returns false.
        if (dryRun) {
            return false;
        }
        if (null != ConfigurationHolder.getConfiguration(configs,
                SecurityConfig.class)) {
            securityConfig = ConfigurationHolder.getConfiguration(configs,
                    SecurityConfig.class);
        }
        return false;
    }

    @Override
    public Set<Class<? extends IConfigSectionHandler>> sectionsInterestedIn() {
        return configSections;
    }

        /**
         * Encrypt using AES/ECB/PKCS5Padding transform and base64 encode the cipherText
         */
        public synchronized String encrypt(String originalText) throws Exception {
                // Empty input yields null rather than ciphertext, and decrypt mirrors this.
                if (StringUtils.empty(originalText)) {
                        return null;
                }

                // A new Cipher is built on every call, so no cipher state is shared between calls
                // or threads.
                Cipher cipher = Cipher.getInstance(transform);
                cipher.init(Cipher.ENCRYPT_MODE, getKey());
				return encrypt(cipher, originalText);
        }

        /**
         * Encrypt using AES/ECB/PKCS5Padding transform and base64 encode the cipherText
         */
        public static String encrypt(String originalText, String encryptionKey) throws Exception {
                if (StringUtils.empty(originalText)) {
                        return null;
                }

                Cipher cipher = Cipher.getInstance(transform);
				// The key is the UTF-8 bytes of the given string; AES accepts only 16, 24 or 32
				// key bytes, so any other length makes init throw. No instance state is touched,
				// so this overload is static and unsynchronized.
				cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(encryptionKey.getBytes(StandardCharsets.UTF_8), "AES"));
				return encrypt(cipher, originalText);
        }

        /**
         * Decrypt using AES/ECB/PKCS5Padding transform
         */
        public synchronized String decrypt(String encryptedText) throws Exception {
                if (StringUtils.empty(encryptedText)) {
                        return null;
                }

                Cipher cipher = Cipher.getInstance(transform);
                cipher.init(Cipher.DECRYPT_MODE, getKey());

                // The Base64 text is ASCII, so the platform charset used by getBytes does not
                // change the decoded bytes.
                byte[] input = Base64.decodeBase64(encryptedText.getBytes());

                // For decryption getOutputSize is an upper bound that still counts the padding, so
                // ptLength rather than the array length marks the real end. Example: "hello"
                // encrypts to one 16-byte block; here the buffer holds at least 16 bytes, update
                // plus doFinal report 5, and only those 5 bytes become the string.
                byte[] plainText = new byte[cipher.getOutputSize(input.length)];
                int ptLength = cipher.update(input, 0, input.length, plainText, 0);
                ptLength += cipher.doFinal(plainText, ptLength);

                return new String(plainText, 0, ptLength, StandardCharsets.UTF_8);
        }

		private static String encrypt(Cipher cipher, String originalText) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
			byte[] input = originalText.getBytes(StandardCharsets.UTF_8);

			// With PKCS5 padding the output is the input rounded up to the next multiple of 16,
			// with a full extra block when it is already a multiple: 5 bytes give 16, and 16 bytes
			// give 32.
			byte[] cipherText = new byte[cipher.getOutputSize(input.length)];
			int ctLength = cipher.update(input, 0, input.length, cipherText, 0);
			// The count doFinal returns is not used; the whole buffer is encoded, so the result
			// depends on getOutputSize equalling the bytes written, as it does here with a fresh
			// cipher and no buffered data.
			cipher.doFinal(cipherText, ctLength);

			return new String(Base64.encodeBase64(cipherText));
		}

        private SecretKeySpec getKey() {
                // The key bytes are read from the current config on every call, so a reconfigure
                // takes effect on the next encrypt or decrypt.
                return new SecretKeySpec(securityConfig.getEncryptionKey().getBytes(StandardCharsets.UTF_8),
                        "AES");
        }


        /**
         * Encrypt the tomcat keystore password; the result is the hex encoded
         * key followed by the base64 encoded cipherText.
         */
        public synchronized String encryptTomcatKeystorePass(String plainText) {
            // Each call uses a new key, and the key goes into the returned string, so the output
            // can be decrypted without the configured key.
            String encryptionKey = SecurityUtil.generateRandomString(16);
            String encryptedText = "";
            String encryptionKeyHex = "";
            
            try {
                encryptionKeyHex = Hex.encodeHexString(encryptionKey.getBytes(StandardCharsets.UTF_8));

                // Unlike the other methods this uses CBC, with the key bytes also serving as the
                // IV.
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
                byte[] key = encryptionKey.getBytes(StandardCharsets.UTF_8);

                SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
                IvParameterSpec ivParameterSpec = new IvParameterSpec(key);
                cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
                byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
                encryptedText = java.util.Base64.getEncoder().encodeToString(cipherText);
            } catch (Exception e) {
                // Any failure is only printed; the method then returns the key hex with an empty
                // ciphertext part, or an empty string if hex encoding itself failed.
                System.err.println("Encrypt Exception : " + e);
            }

            // Hex encoding doubles the byte count, so for a 16-character ASCII key the first 32
            // characters are the key and the remainder is the Base64 ciphertext.
            return encryptionKeyHex + encryptedText;
        }

        /**
         * Argument holder for AESAction; the annotations give each field its command-line name and
         * help text.
         */
        public static class AESConfiguration {
                @CliArgument(description = "The operation {encrypt|decrypt}", name = "OPERATION")
                public String operation;

                @CliArgument(description = "The input text", name = "TEXT")
                public String text;
        }

        static class AESAction extends
                        AbstractCommandLineAction<AESConfiguration> {
                public AESAction() {
                        super(AESConfiguration.class);
                }

                @Override
                public String name() {
                        return "AES Commandline Interface";
                }

                @Override
                public String oneLineHelp() {
                        return "Use AES to encrypt or decrypt the input text";
                }

                @Override
                public void process(AESConfiguration config, FieldsDb fieldsDb)
                                throws Exception {
                        // The text is checked before the operation, so empty text is rejected even
                        // when the operation name is invalid.
                        if (StringUtils.empty(config.text)) {
                                throw new Exception("Text cannot be empty or null.");
                        }

                        // Operation names are compared case-sensitively, so only the exact
                        // lowercase "encrypt" and "decrypt" are accepted.
                        if (config.operation.equals("encrypt")) {
                                System.out.println(AES.getInstance()
                                                .encrypt(config.text));
                        } else if (config.operation.equals("decrypt")) {
                                System.out.println(AES.getInstance()
                                                .decrypt(config.text));
                        } else {
                                throw new Exception("Invalid operation: "
                                                + config.operation);
                        }
                }
        }

        /**
         * The key is read from the first line of standard input before the arguments are handled,
         * so the singleton holds that key when AESAction calls encrypt or decrypt.
         */
        public static void main(String[] args) {
            System.out.println("Enter key here : ");

            try {
                BufferedReader bufferRead = new BufferedReader(new InputStreamReader(System.in));
                String encryptionKey = bufferRead.readLine();
                SecurityConfig securityConfig = new SecurityConfig();
                securityConfig.setEncryptionKey(encryptionKey);
                getInstance().setSecurityConfig(securityConfig);
            } catch (Exception e) {
                System.err.println(e.getMessage());
                // Both failure paths exit with status 1 after printing only the exception message.
                System.exit(1);
            }
                AESAction aesCmd = new AESAction();
                try {
                        aesCmd.handle(args);
                } catch (Exception e) {
                        System.err.println(e.getMessage());
                        System.exit(1);
                }
        }

}

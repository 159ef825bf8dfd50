/*
 * Encrypts and decrypts text with AES, using a key string taken from the shared SecurityConfig,
 * and offers a small command-line tool. The single shared instance gets its SecurityConfig through
 * configure, reconfigure or setSecurityConfig. Each encrypt or decrypt call builds a fresh Cipher
 * from whichever key is current at that moment. Ciphertext travels as Base64 text, and until a
 * SecurityConfig is set a fallback key is used. The main method reads a key from standard input,
 * installs it, then runs the nested action that prints the encrypted or decrypted argument.
 */
package com.vmware.loginsight.commons.security;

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
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * class to encrypt/decrypt texts with AES. 
 *
 */


public class AES implements Configurable
{
	private static final String transform = new String("AES/ECB/PKCS5Padding");
	private SecurityConfig securityConfig;
	/**
	 * Fallback key used by getKey while securityConfig is null; it starts as the same static
	 * default that every new SecurityConfig carries.
	 */
	private String encryptionTestKey = SecurityConfig.DEFAULT_ENCRYPTION_KEY;
	private static final AES instance = new AES();
	private final Set<Class<? extends IConfigSectionHandler>> configSections = Collections.singleton(SecurityConfig.class);

	private AES()
	{
	}

	public static AES getInstance()
	{
		return instance;
	}

	public synchronized void setSecurityConfig(SecurityConfig securityConfig)
	{
		this.securityConfig = securityConfig;
	}

	@Override
	public synchronized void configure(Collection<IConfigSectionHandler> configs) throws ConfigurationException
	{
		// Stores null when the collection holds no SecurityConfig, which sends getKey back to the
		// fallback key.
		this.securityConfig = (SecurityConfig) ConfigurationHolder.getConfiguration(configs, SecurityConfig.class);
	}

	@Override
	public synchronized boolean reconfigure(Collection<IConfigSectionHandler> configs, boolean dryRun) throws ConfigurationException
	{
		// A dry run changes nothing; both return paths give false, telling the caller that no
		// restart is needed.
		if (dryRun)
		{
			return false;
		}
		
		// Unlike configure, a change set without a SecurityConfig keeps the current one instead of
		// clearing it.
		if (null != ConfigurationHolder.getConfiguration(configs, SecurityConfig.class))
		{
			this.securityConfig = (SecurityConfig) ConfigurationHolder.getConfiguration(configs, SecurityConfig.class);
		}
			
		return false;
	}

	@Override
	public Set<Class<? extends IConfigSectionHandler>> sectionsInterestedIn()
	{
		return configSections;
	}

	/**
	 * Encrypt a string with AES.
	 *
	 * @param originalText
	 *            the string that is going to be encrypted
	 * @return encrypted text
	 * @throws Exception
	 */
	public synchronized String encrypt(String originalText) throws Exception
	{
		// Empty input yields null rather than ciphertext, so callers must handle a null result.
		if(StringUtils.empty(originalText))
			return null;
		
		Cipher cipher = Cipher.getInstance(transform);

		// Cipher.init throws InvalidKeyException unless the UTF-8 encoding of the key string is
		// 16, 24 or 32 bytes long.
		cipher.init(Cipher.ENCRYPT_MODE, getKey());

		byte[] plainText = originalText.getBytes(Charset.forName("UTF-8"));

		// With PKCS5 padding the output is the input rounded up to the next 16-byte block, and at
		// least one byte is always added: 5 bytes become 16, and 16 bytes become 32.
		byte[] cipherText = new byte[cipher.getOutputSize(plainText.length)];

		int ctLength = cipher.update(plainText, 0, plainText.length, cipherText, 0);

		ctLength += cipher.doFinal(cipherText, ctLength);

		return new String(Base64.encodeBase64(cipherText));
	}

	/**
	 * Decrypt a string with AES.
	 *
	 * @param encryptedText
	 *            the encrypted string
	 * @return decrypted data
	 * @throws Exception
	 */
	public synchronized String decrypt(String encryptedText) throws Exception
	{
		if(StringUtils.empty(encryptedText))
			return null;
		
		Cipher cipher = Cipher.getInstance(transform);

		cipher.init(Cipher.DECRYPT_MODE, getKey());

		// Input must be the Base64 form of a whole number of 16-byte blocks made with the same
		// key, or doFinal throws.
		byte[] cipherText = Base64.decodeBase64(encryptedText.getBytes());

		// getOutputSize still counts the padding, so 16 bytes of ciphertext holding 5 bytes of
		// text reserve 16; ptLength, not the array length, marks where the text ends.
		byte[] plainText = new byte[cipher.getOutputSize(cipherText.length)];

		int ptLength = cipher.update(cipherText, 0, cipherText.length, plainText, 0);

		ptLength += cipher.doFinal(plainText, ptLength);

		return new String(plainText, 0, ptLength, Charset.forName("UTF-8"));
	}

	/**
	 *
	 * @return AES security key
	 */
	private SecretKeySpec getKey()
	{
		// Key bytes come from the UTF-8 encoding of the key string, so the length rule for AES
		// keys applies to bytes, not characters.
		if (null == securityConfig)
			return new SecretKeySpec(encryptionTestKey.getBytes(Charset.forName("UTF-8")), "AES");
		else
		{
			return new SecretKeySpec(securityConfig.getEncryptionKey().getBytes(Charset.forName("UTF-8")), "AES");
		}
	}

	public static class AESConfiguration
	{
		@CliArgument(description = "The operation {encrypt|decrypt}", name = "OPERATION")
		public String operation;

		@CliArgument(description = "The input text", name = "TEXT")
		public String text;
	}

	/**
	 * Command-line action run by main; its two arguments are described by the CliArgument
	 * annotations on AESConfiguration.
	 */
	static class AESAction extends AbstractCommandLineAction<AESConfiguration>
	{

		public AESAction()
		{
			super(AESConfiguration.class);
		}

		@Override
		public String name()
		{
			return "AES Commandline Interface";
		}

		@Override
		public String oneLineHelp()
		{
			return "Use AES to encrypt or decrypt the input text";
		}

		@Override
		public void process(AESConfiguration config, FieldsDb fieldsDb) throws Exception
		{
			if (StringUtils.empty(config.text))
			{
				throw new Exception("Text cannot be empty or null.");
			}

			// Operation must be non-null here and is matched exactly and case-sensitively; any
			// other value throws.
			if (config.operation.equals("encrypt"))
				System.out.println(AES.getInstance().encrypt(config.text));
			else if (config.operation.equals("decrypt"))
				System.out.println(AES.getInstance().decrypt(config.text));
			else
				throw new Exception("Invalid operation: " + config.operation);
		}

	}

	public static void main(String[] args)
	{
		// The key is read and installed first, so the singleton holds it before the action
		// encrypts or decrypts.
		System.out.println("Enter key here : ");
		try
		{

			BufferedReader bufferRead = new BufferedReader(new InputStreamReader(System.in));

			String s = bufferRead.readLine();

			SecurityConfig securityConfig = new SecurityConfig();
			// The whole first input line becomes the key string, subject to the AES length rule
			// applied in getKey.
			securityConfig.setEncryptionKey(s);

			AES.getInstance().setSecurityConfig(securityConfig);

		}
		catch (Exception e)
		{
			// Any failure prints only the exception message and exits with status 1.
			System.err.println(e.getMessage());
			System.exit(1);
		}

		AES.AESAction aesCmd = new AES.AESAction();
		try
		{
			aesCmd.handle(args);
		}
		catch (Exception e)
		{
			System.err.println(e.getMessage());
			System.exit(1);
		}
	}

}

/*
 * Computes keyed HMAC-SHA256 digests of text and returns them as URL-safe Base64, using the
 * encryption key string of the shared SecurityConfig. The single instance gets that config through
 * configure, reconfigure or setSecurityConfig. Each hmac call builds a fresh Mac from whichever
 * key is current at that time. Unlike AES there is no fallback key, so hashing before a config is
 * set throws.
 */
package com.vmware.loginsight.commons.security;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.config.Configurable;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.SecurityConfig;

import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SHA256 implements Configurable
{
	private static final String HMAC_SHA256_ALGORITHM = "HmacSHA256";
	private static final SHA256 instance = new SHA256();
	private SecurityConfig securityConfig;
	private final Set<Class<? extends IConfigSectionHandler>> configSections = Collections.singleton(SecurityConfig.class);
	
	private SHA256()
	{
	}

	public static SHA256 getInstance()
	{
		return instance;
	}

	public synchronized void setSecurityConfig(SecurityConfig securityConfig)
	{
		this.securityConfig = securityConfig;
	}

	@Override
	public synchronized void configure(Collection<IConfigSectionHandler> configs)
			throws ConfigurationException
	{
		// Stores null when the collection lacks a SecurityConfig, after which hmac throws
		// IllegalStateException.
		this.securityConfig = (SecurityConfig) ConfigurationHolder.getConfiguration(configs,
				SecurityConfig.class);
	}

	@Override
	public synchronized boolean reconfigure(Collection<IConfigSectionHandler> configs,
			boolean dryRun) throws ConfigurationException
	{
		// No restart is ever requested, and a dry run changes nothing.
		if (dryRun)
		{
			return false;
		}
		
		if (null != ConfigurationHolder.getConfiguration(configs, SecurityConfig.class))
		{
			this.securityConfig = (SecurityConfig) ConfigurationHolder.getConfiguration(configs,
					SecurityConfig.class);
		}
		
		return false;
	}

	@Override
	public Set<Class<? extends IConfigSectionHandler>> sectionsInterestedIn()
	{
		return configSections;
	}

	/**
	 * hash a string with HMAC-SHA256.
	 *
	 * @param text
	 *            the string that is going to be hashed.
	 * @return the URL-safe Base64 encoded hash.
	 * @throws NoSuchAlgorithmException
	 * @throws InvalidKeyException
	 */
	public String hmac(String text) throws NoSuchAlgorithmException, InvalidKeyException
	{
		// Empty text yields null instead of a digest.
		if(StringUtils.empty(text))
			return null;
		
	    Mac mac = Mac.getInstance(HMAC_SHA256_ALGORITHM);
	    mac.init(getKey());
	    
	    // The 32-byte MAC encodes to 44 characters, ending in one '=' of padding; the same key and
	    // text always give the same string.
	    return Base64.getUrlEncoder().encodeToString(mac.doFinal(text.getBytes(Charset.forName("UTF-8"))));
	}
	
	/**
	 *
	 * @return HMAC-SHA256 security key
	 */
	private synchronized SecretKeySpec getKey()
	{
		// Synchronized so the config reference is read under the same lock the setters use, since
		// hmac itself takes no lock.
		if (securityConfig == null)
			throw new IllegalStateException("The security configuration is not set.");
		
		String key = securityConfig.getEncryptionKey();
		return new SecretKeySpec(key.getBytes(Charset.forName("UTF-8")), HMAC_SHA256_ALGORITHM);
	}
}

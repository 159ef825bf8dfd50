/*
 * Holds a configuration text together with the hex MD5 digest of its bytes, computed once in the
 * constructor.
 */
package com.vmware.loginsight.agents;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.lib.CustomLogger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.logging.log4j.Logger;

public class AgentConfigData {
	private static final Logger logger = CustomLogger.getLogger(AgentConfigData.class);
	
	public final String configText;
	public final String configHash;
	
	/**
	 * One digest is shared by all instances, so it is used only under the class lock.
	 */
	static MessageDigest md = null;
	
	static {
		try {
		    md = MessageDigest.getInstance("md5");
		} catch (NoSuchAlgorithmException e) {
			logger.error("Cannot get md5 digest",e);
		}
	}
	public AgentConfigData(String config) {
		this.configText = config;
		synchronized (AgentConfigData.class) {
			// getBytes uses the platform default charset, so the hash of non-ASCII text depends on
			// it.
			this.configHash = StringUtils.byteArrayToHexString(md.digest(config.getBytes()));
		}
	}
}

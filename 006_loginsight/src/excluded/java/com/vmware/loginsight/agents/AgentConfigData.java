package com.vmware.loginsight.agents;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.lib.CustomLogger;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.Logger;

public class AgentConfigData  {
    private static final Logger logger = CustomLogger.getLogger(AgentConfigData.class);

    /**
     * String representing the config text
     */

    public final String configText;

    /**
     * A "digest" of the config: the hex-encoded MD5 hash of the config text.
     */
    public final String configHash;

    /**
     * MD5 hasher
     */
    static MessageDigest md;

    static
    {
        md = null;
        try {
            md = MessageDigest.getInstance("md5");
        } catch (NoSuchAlgorithmException e) {
            logger.error("Cannot get md5 digest", e);
        }
    }

    /**
     * @param config - the agent configuration text
     */
    public AgentConfigData(String config)
    {
        configText = config;
        synchronized (AgentConfigData.class) {
            configHash = StringUtils.byteArrayToHexString(md.digest(config.getBytes()));
        }
    }
}

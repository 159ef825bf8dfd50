/*
 * Holds an agent configuration text together with an MD5 hash of its bytes, computed once in the
 * constructor and turned into a string by AgentUtils.byteArrayToHexString.
 */
package com.vmware.log.forwarder.li.agents.dto;

import com.vmware.log.forwarder.li.agents.utils.AgentUtils;

import java.lang.invoke.MethodHandles;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentConfig {
    private final static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    public final String configText;
    public final String configHash;
    static MessageDigest md = null;
    static {
        try {
            md = MessageDigest.getInstance("md5");
        } catch (NoSuchAlgorithmException e) {
            logger.error("Cannot get md5 digest", e);
        }
    }

    public AgentConfig(String config) {
        this.configText = config;
        // All instances share one static MessageDigest, which is not thread-safe, so hashing runs
        // under the class lock; digest() also resets it for the next caller. A null config throws
        // NullPointerException at getBytes.
        synchronized (AgentConfig.class) {
            configHash = AgentUtils.byteArrayToHexString(md.digest(config.getBytes()));
        }
    }
}

package com.vmware.log.forwarder.utils;

/**
 * Kinds of forwarder deployment; the profile argument picks one.
 */
public class LogForwarderConstants {

    public enum ForwarderType {
        LOG_FORWARDER,
        STANDALONE_LOG_FORWARDER,
        VMC_LOG_FORWARDER,
        DIMENSION_LOG_FORWARDER,
        VRLI_ON_PREM_FORWARDER
    }

    /**
     * Value of the profile argument that the log analytics server passes for its cloud channel.
     */
    public static final String PROFILE_LOG_INSIGHT = "log-insight";
}

package com.vmware.log.forwarder.utils;

/**
 * This enum defines the various types of endpoints that Log forwarder could be talking to. <p>
 */
public enum EndPointDestinationType {
    /** Goes against the Event Forwarding end point. */
    EVENT_FORWARDING_ENDPOINT,

    /** Goes against the LI Cloud end point. */
    VMC_POP_APE,
    /**
     * The trailing semicolon leaves room for members after the constants.
     */
    ;
}

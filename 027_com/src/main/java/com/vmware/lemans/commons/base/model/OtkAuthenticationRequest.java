package com.vmware.lemans.commons.base.model;

/**
 * Request details for otk refresh
 */
public class OtkAuthenticationRequest {

    /**
     * Identifier for the agent.
     */
    public String agentId;

    /**
     * The signature.
     */
    public String signature;

    /**
     * The signature creation time in UTC
     */
    public Long signatureCreationTimeMicrosUtc;

}

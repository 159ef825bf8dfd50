package com.vmware.lemans.commons.base.model;

import java.util.Map;

/**
 * The agent state.
 */
public class Agent {
    /**
     * agent ID.
     */
    public String id;

    /**
     * Tenant ID.
     */
    public String tenantId;

    /**
     * Organization ID.
     */
    public String orgId;

    /**
     * agent type.
     */
    public String type;

    /**
     * Version of the agent.
     */
    public Double version;

    /**
     * Encoded certificate.
     */
    public String certEnc;

    /**
     * Optional custom properties of the agent.
     */
    public Map<String, String> customProperties;
}

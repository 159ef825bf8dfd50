package com.vmware.loginsight.api.providers.support;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ValidationErrors;

import java.io.Serializable;
import java.util.List;

/**
 * Request body for support bundle collection. Fields keep their defaults (60 second timeout,
 * SINGLE) until a setter replaces them, and setters accept any value, including null.
 */
public class SerializableBundleRequest implements java.io.Serializable
{
    /**
     * Changing this value makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = -2454456853725507309L;

    /**
     * Maximum response time, up to 120 seconds.
     */
    public static final int MAX_RESPONSE_TIME_SEC = 120;
    /**
     * Default response time, 60 seconds.
     */
    public static final int DEFAULT_TIMEOUT_SEC = 60;

    /**
     * Enum to describe the types of support bundle collection.
     */
    public enum CollectNode
    {
        /**
         * Collect from all nodes.
         */
        ALL,
        /**
         * Collect from a single node with specific IP addresses.
         */
        SINGLE,
        /**
         * Collect from a list of specific nodes by IP addresses.
         */
        LIST;
    }

    /**
     * Timeout in seconds, default is 60 seconds.
     */
    protected Integer timeout = DEFAULT_TIMEOUT_SEC; // in seconds, default=60seconds
    /**
     * The list of IP addresses of the target nodes to collect support bundles.
     */
    protected List<String> nodes;
    /**
     * Type of support bundle collection.
     */
    protected CollectNode collect = CollectNode.SINGLE;

    public List<String> getNodes()
    {
        return nodes;
    }

    public void setNodes(List<String> nodes)
    {
        this.nodes = nodes;
    }

    public CollectNode getCollect()
    {
        return collect;
    }

    public void setCollect(CollectNode collect)
    {
        this.collect = collect;
    }

    public Integer getTimeout()
    {
        return timeout;
    }

    public void setTimeout(Integer timeout)
    {
        this.timeout = timeout;
    }

    /**
     * Setters check nothing, so this is where collect, nodes and timeout are checked; timeout must
     * lie in the range 0 to MAX_RESPONSE_TIME_SEC.
     */
    public ValidationErrors getValidationErrors() throws ApiProvidersException
    {
        return new ValidationErrors().requiredOf("collect", CollectNode.class, false)
                .isListOf("nodes", String.class, false, true)
                .range("timeout", 0, MAX_RESPONSE_TIME_SEC, false)
                .validate(this);
    }
}

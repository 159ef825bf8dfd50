/*
 * Adds an HTTP method name to the forwarder fields, and that name decides which checks apply
 * during validation. PATCH makes name and cloudChannelId optional, while any other method requires
 * them. Disk cache size and worker count are range-checked, and tags and filter are only
 * type-checked when present. After the field checks pass, a supplied channel ID must resolve
 * through CloudChannelManager.
 */
package com.vmware.loginsight.api.providers.forwarding;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;
import com.vmware.loginsight.cloud.CloudChannel;
import com.vmware.loginsight.cloud.CloudChannelManager;
import com.vmware.loginsight.config.CloudForwardingConfig;
import com.vmware.loginsight.ingestion.forwarding.CloudForwarderDTO;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.TreeMap;

import org.apache.logging.log4j.Logger;

public class CloudForwarderRequest extends CloudForwarderResponse {
    private final static Logger logger = CustomLogger.getLogger(CloudForwarderRequest.class);
    private static final long serialVersionUID = 399163265167818645L;

    private String method;

    /**
     * Leaves method null. getValidationErrors calls method.equals, so setMethod must run before
     * validation on this path.
     */
    public CloudForwarderRequest() {
        super();
    }

    public CloudForwarderRequest(CloudForwarderDTO forwarderDto) {
        super(forwarderDto);
        // Defaults to POST, so name and cloudChannelId are required unless setMethod changes the
        // method.
        this.method = "POST";
    }

    public void setMethod(String method) {
        this.method = method;
    }

    @JsonIgnore
    public ValidationErrors getValidationErrors() throws ApiProvidersException {
        final ValidationErrors vErrors = new ValidationErrors()
            .requiredOf("name", String.class, !method.equals("PATCH"))
            .requiredOf("cloudChannelId", String.class, !method.equals("PATCH"))
            .range("diskCacheSize", CloudForwardingConfig.getMinForwarderDiskCacheSize(), CloudForwardingConfig.getMaxForwarderDiskCacheSize(), false)
            .range("workerCount", 1, CloudForwardingConfig.getMaxForwarderWorkerCount(), false)
            .requiredOf("tags", TreeMap.class, false)
            .requiredOf("filter", String.class, false)
            .validate(this);

        // The channel lookup is skipped when field errors exist. An unknown channel throws at once
        // instead of being added to the returned errors.
        if (!vErrors.hasErrors() && cloudChannelId != null) {
            final CloudChannel channel = CloudChannelManager.getInstance().getChannel(cloudChannelId);
            if (channel == null) {
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR,
                    "There is no cloud forwarder for specified ID: " + cloudChannelId);
            }
        }

        return vErrors;
    }

}

/*
 * Carries the body of a cloud channel create or update call, adding an HTTP method name that
 * decides which fields validation treats as required.
 */
package com.vmware.loginsight.api.providers.cloudChannel;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ValidationErrors;
import com.vmware.loginsight.config.CloudChannelDTO;

public class CloudChannelRequest extends CloudChannelResponse {

    private static final long serialVersionUID = -1486454846661150857L;

    private String method;

    public CloudChannelRequest() {
    }

    public CloudChannelRequest(CloudChannelDTO channelDto) {
        super(channelDto);
        // A request built from a stored DTO counts as POST, so all three fields are required when
        // it is validated.
        this.method = "POST";
    }
    
    public void setMethod(String method) {
        this.method = method;
    }

    /**
     * Checks this object's own fields: name, cloudUrl and cloudKey are required unless method is
     * PATCH, and cloudUrl also goes through the URL check; the caller decides what to do with the
     * returned errors.
     */
    @JsonIgnore
    public ValidationErrors getValidationErrors() throws ApiProvidersException {
        ValidationErrors vErrors = new ValidationErrors()
            .requiredOf("name", String.class, !method.equals("PATCH"))
            .requiredOf("cloudUrl", String.class, !method.equals("PATCH"))
            .isURL("cloudUrl", false)
            .requiredOf("cloudKey", String.class, !method.equals("PATCH"))
            .validate(this);
        return vErrors;
    }

}

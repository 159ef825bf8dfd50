/*
 * Carries the feedback flag for a phone-home update; the provider checks it with
 * getValidationErrors, then toConfig turns it into a new PhoneHomeConfig for saving.
 */
package com.vmware.loginsight.api.providers.phonehome;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ValidationErrors;
import com.vmware.loginsight.config.PhoneHomeConfig;

import java.io.Serializable;

public class PhoneHomeRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Defaults to true, so a request built without calling setFeedback enables feedback.
     */
    private boolean feedback = true;

    public boolean getFeedback() {
        return feedback;
    }

    public void setFeedback(boolean feedback) {
        this.feedback = feedback;
    }
    
    public PhoneHomeConfig toConfig() {
    	PhoneHomeConfig config = new PhoneHomeConfig();
    	config.setFeedback(this.feedback);
        return config;
    }

    /**
     * JsonIgnore keeps the validation result out of serialized JSON; the feedback field is checked
     * as a required Boolean.
     */
    @JsonIgnore
    public ValidationErrors getValidationErrors() throws ApiProvidersException{
        return new ValidationErrors()
                .requiredOf("feedback", Boolean.class, true)
                .validate(this);
    }
}

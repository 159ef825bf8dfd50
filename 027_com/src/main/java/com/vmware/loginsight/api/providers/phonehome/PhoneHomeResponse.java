/*
 * Read-only view of the feedback flag, copied from a loaded PhoneHomeConfig when the provider
 * answers a read.
 */
package com.vmware.loginsight.api.providers.phonehome;

import com.vmware.loginsight.config.PhoneHomeConfig;

import java.io.Serializable;

public class PhoneHomeResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean feedback = true;

    public boolean getFeedback() {
        return feedback;
    }

    public void setFeedback(boolean feedback) {
        this.feedback = feedback;
    }
    
    public PhoneHomeResponse(PhoneHomeConfig config) {
        this.setFeedback(config.getFeedback());
    }
}

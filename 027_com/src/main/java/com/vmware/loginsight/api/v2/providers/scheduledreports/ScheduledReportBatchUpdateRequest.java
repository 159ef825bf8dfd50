/*
 * Carries one change for several scheduled reports: the ids to change plus a new enabled flag
 * and/or new recipients. validationErrors gathers rule failures into a ValidationErrors result
 * rather than throwing for them.
 */
package com.vmware.loginsight.api.v2.providers.scheduledreports;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ValidationErrors;
import com.vmware.loginsight.commons.scheduledreports.ScheduledReportRecipients;

import java.util.Set;

public class ScheduledReportBatchUpdateRequest {
    private Set<String> ids;
    private Boolean enabled;
    private ScheduledReportRecipients recipients;

    public void setIds(Set<String> ids) {
        this.ids = ids;
    }

    public Set<String> getIds() {
        return ids;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setRecipients(ScheduledReportRecipients recipients) {
        this.recipients = recipients;
    }

    public ScheduledReportRecipients getRecipients() {
        return recipients;
    }

    public ValidationErrors validationErrors() throws ApiProvidersException {
        // "enabled" becomes required only when both it and recipients are null, so a request must
        // change at least one of them.
        boolean required = (enabled == null && recipients == null);
        ValidationErrors vErrors = new ValidationErrors()
                .isListOf("ids", String.class, true, true)
                .requiredOf("enabled", Boolean.class, required)
                .validateAndAppend(this);
        if (recipients != null) {
            // Reset before the recipients object is checked, so only the emails and webhooks rules
            // run on it, and their errors join the same result.
            vErrors.resetValidators();
            vErrors.isListOfEmails("emails", false, false)
                   .isListOfWebhookIDs("webhooks", false, false)
                   .validateAndAppend(recipients);
        }

        return vErrors;
    }
}

/*
 * Holds a batch change for alerts: a set of alert ids, plus an optional enabled flag and optional
 * recipients. Because enabled is a Boolean and recipients is an object, both stay null when not
 * supplied, which lets a caller tell "not given" apart from false.
 */
package com.vmware.loginsight.api.v2.providers.alerts;

import java.util.Set;
import java.util.UUID;

public class AlertBatchUpdateRequest {

    private Set<UUID> ids;
    private Boolean enabled;
    private AlertRecipients recipients;

    public void setIds(Set<UUID> ids) {
        this.ids = ids;
    }

    public Set<UUID> getIds() {
        return ids;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setRecipients(AlertRecipients recipients) {
        this.recipients = recipients;
    }

    public AlertRecipients getRecipients() {
        return recipients;
    }
}

/*
 * Holds the admin alert email addresses that a client sends under the JSON property emails. The
 * setter tidies the list as it arrives, trimming each entry and dropping nulls and empty strings,
 * so validateRequest sees only non-blank values. validateRequest then rejects a missing list
 * outright and checks the remaining entries as email addresses, raising a bad-request exception
 * with the field errors.
 */
package com.vmware.loginsight.api.providers.notification.emailconfig;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class NotificationEmailConfigRequest implements Serializable {
    
    private static final long serialVersionUID = 700648047900727661L;
    
    private List<String> emails;
    
    @JsonProperty("emails")
    public List<String> getAdminAlertReceiversList() {
        return emails;
    }
    
    public void setAdminAlertReceiversList(List<String> adminAlertReceiversList) {
        this.emails = adminAlertReceiversList;
        // a missing list is reported by validateRequest
        if (this.emails == null) {
            return;
        }
        // Trimming comes before removal so that whitespace-only entries become empty and are
        // dropped; for example, [" a@x ", null, "  "] leaves ["a@x"]. The list is changed in
        // place, so it must be modifiable.
        this.emails.replaceAll(email -> email == null ? null : email.trim());
        this.emails.removeAll(Collections.singleton(null));
        this.emails.removeAll(Collections.singleton(""));
    }
    
    public void validateRequest() throws ApiProvidersException {
        if (this.emails == null) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                    ErrorBody.ErrorCode.FIELD_ERROR, "List of emails is not provided", "Some fields have incorrect values");
        }else{
            ValidationErrors vErrors = new ValidationErrors().isListOfEmails("emails", false, true).validate(this);

            if (vErrors.getErrors().size() > 0) {
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR,
                        vErrors.getErrors(), "Some fields have incorrect values");
            }
        }
    }
    
}

/*
 * Carries the retention notification settings sent by a client and checks them before the provider
 * applies them. validateRequest always requires sendNotification. dataInterval and intervalUnit
 * are required only when that flag is true, and the interval must then be at least 1. All field
 * errors are gathered in one ValidationErrors and thrown together as a single bad-request
 * exception.
 */
package com.vmware.loginsight.api.providers.notification.config;

import com.vmware.loginsight.api.errors.CommonErrors;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;
import com.vmware.loginsight.commons.enums.RntUnit;

import java.io.Serializable;

public class RetentionThresholdRequest implements Serializable {
    
    private static final long serialVersionUID = 1228897577632365635L;
    
    private Boolean sendNotification;
    private Integer dataInterval;
    private RntUnit intervalUnit;
    
    public Boolean isSendNotification() {
        return sendNotification;
    }
    
    public void setSendNotification(Boolean sendNotification) {
        this.sendNotification = sendNotification;
    }
    
    public Integer getDataInterval() {
        return dataInterval;
    }
    
    public void setDataInterval(Integer dataInterval) {
        this.dataInterval = dataInterval;
    }
    
    public RntUnit getIntervalUnit() {
        return intervalUnit;
    }
    
    public void setIntervalUnit(RntUnit intervalUnit) {
        this.intervalUnit = intervalUnit;
    }
    
    public void validateRequest() throws ApiProvidersException {
        // A null flag counts as false here, so a missing sendNotification does not also make the
        // other two fields required.
        boolean required = sendNotification == null ? false : sendNotification;
        ValidationErrors vErrors = new ValidationErrors()
                .requiredOf("sendNotification", Boolean.class, true)
                .requiredOf("dataInterval", Integer.class, required)
                .requiredOf("intervalUnit", RntUnit.class, required)
                .validate(this);
        // The range check runs only when an interval is present, because a null one is already
        // reported as missing; for example, 0 or -5 gives an out-of-range error.
        if (required && dataInterval != null) {
            if (dataInterval < 1) {
                vErrors.addError("dataInterval", CommonErrors.FieldErrors.FIELD_VALUE_IS_OUT_OF_RANGE, 
                        "Must be positive number.", null);
            }
        }
        if (vErrors.hasErrors()) {
            throw new ApiProvidersException(
                    ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                    ErrorBody.ErrorCode.FIELD_ERROR, 
                    vErrors.getErrors(),
                    "Some fields have incorrect values");
        }
    }
}

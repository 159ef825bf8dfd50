/*
 * Serves as both request and response for the phone-home period. The config constructor fills it
 * when the provider answers a read, while getValidationErrors and toConfig serve updates. The
 * period is kept as an int interval plus a unit held as text: the unit is turned into text on read
 * and passed back as text on save.
 */
package com.vmware.loginsight.api.providers.phonehome;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ValidationErrors;
import com.vmware.loginsight.config.PhoneHomeConfig;

import java.io.Serializable;

public class PhoneHomeTimeRequestResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The field is named timeInterval while its accessors use Period; validation refers to it by
     * the field name.
     */
    private int timeInterval = 7;
    private String timeUnit = "DAYS";

    /**
     * Leaves the defaults of 7 and DAYS in place until the setters run.
     */
    public PhoneHomeTimeRequestResponse(){}

    public PhoneHomeTimeRequestResponse(PhoneHomeConfig config) {
        this.setPeriod(config.getTimePeriod());
        // The config's unit is stored as the text of its toString.
        this.setTimeUnit(config.getTimeUnit().toString());
    }

    public void setTimeUnit(String timeUnit) {
        this.timeUnit = timeUnit;
    }

    public void setPeriod(int time) {
        this.timeInterval = time;
    }

    /**
     * Gets the phone-home time unit.
     * @return time unit.
     */
    public String getTimeUnit() {
        return timeUnit;
    }

    /**
     * Gets the length of the phone-home period.
     * @return length of the period.
     */
    public int getPeriod() {
        return timeInterval;
    }

    public PhoneHomeConfig toConfig() {
        PhoneHomeConfig config = new PhoneHomeConfig();
        config.setPeriod(this.timeInterval);
        config.setTimeUnit(this.timeUnit);
        return config;
    }

    /**
     * Both interval and unit are required, and they are named as the fields are declared
     * (timeInterval, timeUnit), not by their getter names.
     */
    @JsonIgnore
    public ValidationErrors getValidationErrors() throws ApiProvidersException{
        return new ValidationErrors()
                .requiredOf("timeInterval", Integer.class, true)
                .requiredOf("timeUnit", String.class, true)
                .validate(this);
    }
}

/*
 * Holds the result of importConfig for each section. Each status string starts as the skipped
 * message and changes only for a section the request included, becoming either the success text or
 * the failure template filled with the exception message. A separate flag records whether any
 * included section failed.
 */
package com.vmware.loginsight.api.providers.config.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

/**
 * Config data response POJO definition
 */
public class ConfigDataResponse implements Serializable {

    private static final long serialVersionUID = 4477616096761748737L;

    public static final String DEFAULT_MESSAGE = "Skipped configuration.";

    public static final String SUCCESS_MESSAGE = "Successfully configured.";

    /**
     * A template for String.format with the exception message; a message "bad host" yields "Failed
     * to configure: bad host.".
     */
    public static final String FAILURE_MESSAGE = "Failed to configure: %s.";

    private String GeneralConfiguration = DEFAULT_MESSAGE;

    private String Time = DEFAULT_MESSAGE;

    private String EventForwarder = DEFAULT_MESSAGE;

    private String SMTP = DEFAULT_MESSAGE;

    private String Archiving = DEFAULT_MESSAGE;

    private String AgentsGroups = DEFAULT_MESSAGE;

    // this should not be visible to the client
    @JsonIgnore
    private Boolean partialSuccess = false;

    public String getGeneralConfiguration() {
        return GeneralConfiguration;
    }

    public void setGeneralConfiguration(String generalConfiguration) {
        this.GeneralConfiguration = generalConfiguration;
    }

    public String getTime() {
        return Time;
    }

    public void setTime(String time) {
        this.Time = time;
    }

    public String getEventForwarder() {
        return EventForwarder;
    }

    public void setEventForwarder(String eventForwarder) {
        this.EventForwarder = eventForwarder;
    }

    public String getSMTP() {
        return SMTP;
    }

    public void setSMTP(String SMTP) {
        this.SMTP = SMTP;
    }

    public String getArchiving() {
        return Archiving;
    }

    public void setArchiving(String archiving) {
        this.Archiving = archiving;
    }

    public String getAgentsGroups() {
        return AgentsGroups;
    }

    public void setAgentsGroups(String agentsGroups) {
        this.AgentsGroups = agentsGroups;
    }

    public Boolean getPartialSuccess() {
        return partialSuccess;
    }

    public void setPartialSuccess(Boolean partialSuccess) {
        this.partialSuccess = partialSuccess;
    }
}

/*
 * A serializable record of one login or logout event holding user name, IP address, domain, event
 * time, event type and a source tag. The constructor rejects any null or empty input with
 * IllegalArgumentException, which is how NSXManager drops a message whose regex found nothing. The
 * setters do no checks, so the non-empty rule holds only for values passed to the constructor.
 */
package com.vmware.loginsight.ingestion.nsx;

import com.vmware.loginsight.commons.StringUtils;

import java.io.Serializable;

public class NSXObject implements Serializable {

    private static final long serialVersionUID = -7328657242866580538L;

    private String user_name;
    private String ip_address;
    private String domain_name;
    private Long event_time;
    private String event_type;
    private String event_source;

    /**
     * Every value is checked before any field is set, so a failed check leaves no object at all.
     */
    public NSXObject(String user_name, String ip_address, String domain_name, Long event_time, String event_type) {
        validateInputParam("user_name", user_name);
        validateInputParam("ip_address", ip_address);
        validateInputParam("domain_name", domain_name);
        validateInputParam("event_time", event_time);
        validateInputParam("event_type", event_type);
        this.user_name = user_name;
        this.ip_address = ip_address;
        this.domain_name = domain_name;
        this.event_time = event_time;
        this.event_type = event_type;
        // Every record built here is tagged "LI"; only setEvent_source can change it.
        event_source = "LI";
    }

    /**
     * Emptiness is judged by StringUtils.empty, and this overload serves every String parameter.
     */
    private void validateInputParam(String paramName, String paramValue) {
        if (StringUtils.empty(paramValue)) {
            throw new IllegalArgumentException("Input parameter '" + paramName + "' is null or empty");
        }
    }

    /**
     * A Long is only checked for null, since it has no empty form.
     */
    private void validateInputParam(String paramName, Long paramValue) {
        if (paramValue == null) {
            throw new IllegalArgumentException("Input parameter '" + paramName + "' is null or empty");
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("NSXObject{");
        sb.append("user_name='").append(user_name).append('\'');
        sb.append(", ip_address='").append(ip_address).append('\'');
        sb.append(", domain_name='").append(domain_name).append('\'');
        sb.append(", event_time=").append(event_time);
        sb.append(", event_type='").append(event_type).append('\'');
        sb.append(", event_source='").append(event_source).append('\'');
        sb.append('}');
        return sb.toString();
    }

    public String getUser_name() {
        return user_name;
    }

    public void setUser_name(String user_name) {
        this.user_name = user_name;
    }

    public String getIp_address() {
        return ip_address;
    }

    public void setIp_address(String ip_address) {
        this.ip_address = ip_address;
    }

    public String getDomain_name() {
        return domain_name;
    }

    public void setDomain_name(String domain_name) {
        this.domain_name = domain_name;
    }

    public Long getEvent_time() {
        return event_time;
    }

    public void setEvent_time(Long event_time) {
        this.event_time = event_time;
    }

    public String getEvent_type() {
        return event_type;
    }

    public void setEvent_type(String event_type) {
        this.event_type = event_type;
    }

    public String getEvent_source() {
        return event_source;
    }

    public void setEvent_source(String event_source) {
        this.event_source = event_source;
    }
}

/*
 * Describes a request to apply, or not apply, syslog configuration across the ESXi hosts under a
 * vCenter hostname. validate first runs the ValidationErrors field rules, then a second check that
 * the protocol, when given and configuration is on, is in
 * VSphereRequest.LIST_OF_ALLOWED_PROTOCOLS.
 */
package com.vmware.loginsight.api.providers.vsphere;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;

public class ConfigureAllEsxiRequest {
	private String vcHostname;
	private Boolean configure;
	private String syslogProtocol;

	/**
	 * Two stages, both throwing BAD_REQUEST with FIELD_ERROR: field rules first, then the protocol
	 * lookup.
	 */
	public void validate() throws ApiProvidersException {
        ValidationErrors vErrors = new ValidationErrors()
                .requiredOf("configure", Boolean.class, true)
        		.requiredOf("syslogProtocol", String.class, false)
                .validate(this);
            
    	// This exit must come before the protocol check, because that check unboxes configure.
    	if (vErrors.getErrors().size() > 0) {
    		throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, 
    				ErrorBody.ErrorCode.FIELD_ERROR, vErrors.getErrors(), "Some fields have incorrect values");
    	}
    	
    	// configure is auto-unboxed, so it must be non-null here. The protocol is lowercased
    	// before the lookup, so for example "TCP" matches only if the list holds "tcp". When
    	// configure is false or the protocol is null, no protocol check runs.
    	if (configure && syslogProtocol != null && 
    			!VSphereRequest.LIST_OF_ALLOWED_PROTOCOLS.contains(syslogProtocol.toLowerCase())) {
    		throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR, 
    				"Invalid protocol '" + syslogProtocol + "' specified in the request.",
    				"Some fields have incorrect values");
    	}
	}

    public String getVcHostname() {
        return vcHostname;
    }

    public void setVcHostname(String esxiHostname) {
        this.vcHostname = esxiHostname;
    }

    public String getSyslogProtocol() {
        return syslogProtocol;
    }

    public void setSyslogProtocol(String syslogProtocol) {
        this.syslogProtocol = syslogProtocol;
    }

    public Boolean getConfigure() {
        return configure;
    }

    public void setConfigure(Boolean configure) {
        this.configure = configure;
    }

}

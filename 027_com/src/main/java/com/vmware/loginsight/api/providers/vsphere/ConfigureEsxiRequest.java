/*
 * Describes a request to apply, or not apply, syslog configuration on one ESXi host of a vCenter.
 * It is validated the same way as the all-hosts request, with esxiHost added to the field rules.
 */
package com.vmware.loginsight.api.providers.vsphere;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;

public class ConfigureEsxiRequest {
	private String vcHostname;
	private Boolean configure;
	private String esxiHost;
	private String syslogProtocol;

	/**
	 * Field rules run first, then the protocol lookup, and both throw BAD_REQUEST with
	 * FIELD_ERROR. vcHostname has no rule here.
	 */
	public void validate() throws ApiProvidersException {
        ValidationErrors vErrors = new ValidationErrors()
                .requiredOf("configure", Boolean.class, true)
        		.requiredOf("syslogProtocol", String.class, false)
        		.requiredOf("esxiHost", String.class, true)
                .validate(this);
            
    	// This exit must come before the protocol check, because that check unboxes configure.
    	if (vErrors.getErrors().size() > 0) {
    		throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, 
    				ErrorBody.ErrorCode.FIELD_ERROR, vErrors.getErrors(), "Some fields have incorrect values");
    	}
    	
    	// configure must be non-null here because it is unboxed. The lowercased protocol is looked
    	// up in the shared VSphereRequest list, so both request types accept the same protocols. A
    	// false configure or a null protocol skips the check.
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

    public void setVcHostname(String vcHostname) {
        this.vcHostname = vcHostname;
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

	public String getEsxiHost() {
		return esxiHost;
	}

	public void setEsxiHost(String esxiHost) {
		this.esxiHost = esxiHost;
	}

}

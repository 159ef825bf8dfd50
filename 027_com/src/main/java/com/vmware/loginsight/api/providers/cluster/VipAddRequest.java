/*
 * Carries the fields of a request to add a virtual IP: an address, an FQDN and a tag map. validate
 * checks only the address, as an IPv4 or IPv6 value. Any failure becomes a bad-request exception
 * with field errors.
 */
package com.vmware.loginsight.api.providers.cluster;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class VipAddRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	private String ipAddress;
	private String fqdn;
	private Map<String, String> tags;

	public String getIp() {
		return ipAddress;
	}

	public void setIp(String ip) {
		this.ipAddress = ip;
	}

	public String getFqdn() {
		return fqdn;
	}

	public void setFqdn(String fqdn) {
		this.fqdn = fqdn;
	}

	public Map<String, String> getTags() {
		return tags;
	}

	public void setTags(HashMap<String, String> tags) {
		this.tags = tags;
	}

	/**
	 * Strips the braces from the map's own text form. Tags {env=prod, tier=web} become "env=prod,
	 * tier=web" in the map's iteration order, an empty map gives an empty string, and null tags
	 * give null.
	 */
	public String getTagsAsString() {
		if (this.tags != null) {
			String tagsString = this.tags.toString();
			return tagsString.substring(1,tagsString.length()-1);
		}
		return null;
	}

	public void validate() throws ApiProvidersException {
		// The rule names the field "ipAddress", which matches the private field rather than the
		// getIp accessor.
		ValidationErrors vErrors = new ValidationErrors()
			.ipv4or6("ipAddress", true)
			.validate(this);

		if(vErrors.getErrors().size() > 0) {
			throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR, vErrors.getErrors(),
					"Some fields have incorrect values");
		}
	}

}

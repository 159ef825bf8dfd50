/*
 * Carries the editable fields of a virtual IP, an FQDN and a tag map. It offers a tag formatter
 * and a validate step that reports field errors as a bad request.
 */
package com.vmware.loginsight.api.providers.cluster;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;

import java.io.Serializable;
import java.util.Map;

public class VipEditRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	private String fqdn;
	private Map<String, String> tags;

	public String getFqdn() {
		return fqdn;
	}

	public void setFqdn(String fqdn) {
		this.fqdn = fqdn;
	}

	public Map<String, String> getTags() {
		return tags;
	}

	public void setTags(Map<String, String> tags) {
		this.tags = tags;
	}

	/**
	 * Drops the enclosing braces of the map's text, so {owner=ops} becomes "owner=ops"; null tags
	 * return null.
	 */
	public String getTagsAsString() {
		if (this.tags != null) {
			String tagsString = this.tags.toString();
			return tagsString.substring(1,tagsString.length()-1);
		}
		return null;
	}

	public void validate() throws ApiProvidersException {
		// No field rules are registered, so this passes unless ValidationErrors.validate itself
		// reports errors.
		ValidationErrors vErrors = new ValidationErrors()
			.validate(this);

		if(vErrors.getErrors().size() > 0) {
			throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR, vErrors.getErrors(),
					"Some fields have incorrect values");
		}
	}

}

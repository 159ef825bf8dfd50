/*
 * Holds a support bundle error code plus an optional parameter list, and can be serialized. Both
 * fields are final and set only by the constructor. The parameter list is left out of JSON output
 * when it is null.
 */
package com.vmware.loginsight.api.providers.support;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.vmware.loginsight.api.errors.support.SupportBundleError;
import com.vmware.loginsight.commons.CollectionUtils;

import java.io.Serializable;
import java.util.List;

public class SupportBundleErrorDetail implements Serializable {
	private static final long serialVersionUID = 1L;

	private final SupportBundleError errorCode;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	private final List<String> errorParams;

	public SupportBundleErrorDetail(final SupportBundleError errorCode, final String param) {
		this.errorCode = errorCode;
		// A null param gives a null list, not an empty one, so the NON_NULL rule drops the field
		// from JSON output. Any other param is passed to CollectionUtils.list to build the list.
		this.errorParams = (param == null) ? null : CollectionUtils.list(param);
	}

	public SupportBundleError getErrorCode() {
		return this.errorCode;
	}

	public List<String> getErrorParams() {
		return this.errorParams;
	}
}

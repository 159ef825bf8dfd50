/*
 * Immutable error entry that pairs a VIP error code with an optional single parameter.
 */
package com.vmware.loginsight.api.providers.cluster;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.vmware.loginsight.api.errors.vip.VipError;
import com.vmware.loginsight.commons.CollectionUtils;

import java.io.Serializable;
import java.util.List;

public class VipErrorDetail implements Serializable {

	private static final long serialVersionUID = 1L;

	private final VipError errorCode;

	/**
	 * Left out of the JSON when null, which happens when the constructor receives a null param.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	private final List<String> errorParams;

	public VipErrorDetail(VipError errorCode, String param) {
		this.errorCode = errorCode;
		// A non-null param becomes a one-element list.
		this.errorParams = param == null ? null : CollectionUtils.list(param);
	}

	public VipError getErrorCode() {
		return errorCode;
	}

	public List<String> getErrorParams() {
		return errorParams;
	}

}

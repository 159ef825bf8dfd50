/*
 * Holds a requested action for a cluster node and checks it before use. The action string is
 * validated against the only accepted value, restart. Any validation error becomes a bad-request
 * exception carrying the field errors. SupportedActions maps free-form names to an enum constant.
 */
package com.vmware.loginsight.api.providers.cluster;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;
import com.vmware.loginsight.commons.CollectionUtils;

import java.io.Serializable;

public class ClusterNodeActionRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	public static enum SupportedActions {
		RESTART("restart"),
		UNKNOWN("unknown");

		private final String value;

		private SupportedActions(String s) {
			this.value = s;
		}

		/**
		 * Matching ignores case, so "Restart" yields RESTART; null or any name that matches
		 * nothing yields UNKNOWN rather than null.
		 */
		public static SupportedActions getTypeByName(String name) {
			for (SupportedActions type: SupportedActions.values()) {
				if (type.value.equalsIgnoreCase(name)) {
					return type;
				}
			}
			return SupportedActions.UNKNOWN;
		}

		public String getValue() {
			return this.value;
		}

	}

	public String action;

	public void validate() throws ApiProvidersException {
		// The only value accepted here is the restart string, so the UNKNOWN fallback never passes
		// validation.
		ValidationErrors vErrors = new ValidationErrors()
			.isInSet("action", CollectionUtils.toList(SupportedActions.RESTART.getValue()), true, false)
			.validate(this);

		if(vErrors.getErrors().size() > 0) {
			throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR, vErrors.getErrors(),
					"Some fields have incorrect values");
		}
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}
}

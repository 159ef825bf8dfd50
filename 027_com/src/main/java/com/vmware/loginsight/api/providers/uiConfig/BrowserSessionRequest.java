/*
 * Carries a requested browser session timeout and checks it before it is stored. validate first
 * runs the required-field check and then adds its own range error to the same collection, so both
 * kinds of problem come back together in one BAD_REQUEST exception.
 */
package com.vmware.loginsight.api.providers.uiConfig;

import com.vmware.loginsight.api.errors.CommonErrors;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;

import java.io.Serializable;

public class BrowserSessionRequest implements Serializable {
	private static final long serialVersionUID = 1L;

	private Integer timeout;

	public Integer getTimeout() {
		return timeout;
	}

	public void setTimeout(Integer sessionTimeout) {
		this.timeout = sessionTimeout;
	}
	
	public void validate() throws ApiProvidersException {
		ValidationErrors vErrors = new ValidationErrors().requiredOf("timeout",
				Integer.class, true).validate(this);
		
		// -1 = no timeout and value should be a valid number
		if (this.timeout != null && (this.timeout < -1 ||this.timeout == 0)) {
			vErrors.addError("timeout", CommonErrors.FieldErrors.FIELD_VALUE_IS_OUT_OF_RANGE, "Must be positive number or -1 for no timeout.", null);
		}
		
		if (vErrors.getErrors().size() > 0) {
			throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
					ErrorBody.ErrorCode.FIELD_ERROR, vErrors.getErrors(),
					"Some fields have incorrect values");
		}
	}
}

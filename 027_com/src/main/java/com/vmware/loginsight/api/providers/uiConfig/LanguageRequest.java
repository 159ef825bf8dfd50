/*
 * Carries the request that sets whether the UI always uses English. validate runs a required check
 * on alwaysUseEnglish through ValidationErrors. If any error is collected, it throws one
 * BAD_REQUEST ApiProvidersException with FIELD_ERROR.
 */
package com.vmware.loginsight.api.providers.uiConfig;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;

import java.io.Serializable;

public class LanguageRequest implements Serializable {
	private static final long serialVersionUID = 1L;

	private Boolean alwaysUseEnglish;

	public Boolean getAlwaysUseEnglish() {
		return alwaysUseEnglish;
	}

	public void setAlwaysUseEnglish(Boolean alwaysUseEnglish) {
		this.alwaysUseEnglish = alwaysUseEnglish;
	}

	public void validate() throws ApiProvidersException {
		ValidationErrors vErrors = new ValidationErrors().requiredOf("alwaysUseEnglish",
				Boolean.class, true).validate(this);
		
		if (vErrors.getErrors().size() > 0) {
			throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
					ErrorBody.ErrorCode.FIELD_ERROR, vErrors.getErrors(),
					"Some fields have incorrect values");
		}
	}
}

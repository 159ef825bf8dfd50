/*
 * Returns the stored setting for always using English; the no-argument constructor leaves the
 * value null until it is set.
 */
package com.vmware.loginsight.api.providers.uiConfig;

import java.io.Serializable;

public class LanguageResponse implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private Boolean alwaysUseEnglish;
	
	public LanguageResponse() {
		
	}
	
	public LanguageResponse(Boolean alwaysUseEnglish) {
		this.alwaysUseEnglish = alwaysUseEnglish;
	}

	public Boolean getAlwaysUseEnglish() {
		return alwaysUseEnglish;
	}

	public void setAlwaysUseEnglish(Boolean alwaysUseEnglish) {
		this.alwaysUseEnglish = alwaysUseEnglish;
	}
}

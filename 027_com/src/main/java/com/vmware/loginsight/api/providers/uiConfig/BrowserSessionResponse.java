/*
 * Returns a stored browser session timeout; the no-argument constructor leaves it null until
 * setTimeout is called.
 */
package com.vmware.loginsight.api.providers.uiConfig;

import java.io.Serializable;

public class BrowserSessionResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	private Integer timeout;
	
	public BrowserSessionResponse() {
	}

	public BrowserSessionResponse(Integer sessionTimeout) {
		this.timeout = sessionTimeout;
	}

	public Integer getTimeout() {
		return timeout;
	}

	public void setTimeout(Integer timeout) {
		this.timeout = timeout;
	}
}

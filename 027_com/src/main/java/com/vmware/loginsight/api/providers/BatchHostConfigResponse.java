package com.vmware.loginsight.api.providers;

/**
 * Batch result of configuring ESXi hosts: the per-host entries and info of a batch response,
 * plus a warning about the hosts' syslog settings.
 */
public class BatchHostConfigResponse extends BatchConfigResponse {
	private static final long serialVersionUID = 1L;

	private String warning;

	public String getWarning() {
		return warning;
	}

	public void setWarning(String warning) {
		this.warning = warning;
	}
}

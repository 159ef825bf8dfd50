/*
 * Holds one enabled flag, false until setSysAlertStatus changes it.
 */
package com.vmware.loginsight.notifications;

public class SystemAlertStatusRequest {
	private boolean enabled;

	public boolean getSysAlertStatus() {
		return enabled;
	}

	public void setSysAlertStatus(boolean status) {
		this.enabled = status;
	}
}

/*
 * Checked exception naming a service group that was not found; toString prints it as Service group
 * "name" not found.
 */
package com.vmware.loginsight.daemon.shared;

public final class ServicelistNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public final String servicelistName;

	public ServicelistNotFoundException(final String servicelistName) {
		this.servicelistName = servicelistName;
	}

	@Override
	public String toString() {
		return "Service group \"" + servicelistName + "\" not found";
	}
}

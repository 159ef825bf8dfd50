/*
 * Pairs a service with the argument list used to launch it; both fields are final and the list is
 * stored as passed.
 */
package com.vmware.loginsight.daemon.shared;

import com.vmware.loginsight.services.StrataService;

import java.util.List;

public final class ServiceConfiguration {
	
	public final StrataService service;
	public final List<String> serviceCommandArgs;
	
	public ServiceConfiguration(final StrataService service, final List<String> serviceCommandArgs) {
		this.service = service;
		this.serviceCommandArgs = serviceCommandArgs;
	}

}

package com.vmware.loginsight.notifications;

import com.fasterxml.jackson.databind.JsonNode;
import com.vmware.loginsight.commons.security.UrlConnectionManager;
import com.vmware.loginsight.vropssuite.VropsSuiteApiException;
import com.vmware.loginsight.vropssuite.VropsSuiteApiRequest;
import com.vmware.loginsight.vropssuite.VropsSuiteApiResource;
import com.vmware.ops.api.model.resource.ResourceDto;

import java.util.ArrayList;
import java.util.List;

/**
 * Request stub that never contacts vROps. Events always succeed with code 200, and resource
 * lookups return empty lists.
 */
class MockVropsSuiteApiRequest extends VropsSuiteApiRequest {

	/**
	 * Static so a test can read the last timeout passed to postEvent without holding the instance.
	 * Each call overwrites it, and all instances share it.
	 */
	static int timeout;
	
	/**
	 * Records the auto-clear timeout and returns a successful empty response
	 * instead of posting the event to vRealize Operations.
	 * @param key - identifier of the resource the event is for
	 * @param severity - severity of the event
	 * @param message - the text of the event
	 * @param details - additional event details
	 * @param isTestNotification  - true if it is a test notification
	 * @param autoClearAlertTimeoutSeconds - auto-clear timeout in seconds, stored in {@link #timeout}
	 * @return a response with code 200 and an empty body
	 */
	@Override
	public UrlConnectionManager.HTTPResponse postEvent(String key, VropsSuiteApiRequest.Severity severity, String message, JsonNode details, boolean isTestNotification, int autoClearAlertTimeoutSeconds) throws VropsSuiteApiException {

		timeout = autoClearAlertTimeoutSeconds;
		
		UrlConnectionManager.HTTPResponse response = new UrlConnectionManager.HTTPResponse();
		response.responseCode = 200;
		response.responseString = "";
		return response;
	}

	@Override 
	public List<VropsSuiteApiResource> getAdapterResources(String adapterKind, String resourceKindKey, boolean populateProperties)
			throws VropsSuiteApiException {
		// A new empty list on each call, so callers see no adapter resources.
		return new ArrayList<VropsSuiteApiResource>();
	}

	@Override
	protected List<ResourceDto> getResourceRelations(String uuid) {
		// No relations for any uuid.
		return new ArrayList<ResourceDto>();
	}

}

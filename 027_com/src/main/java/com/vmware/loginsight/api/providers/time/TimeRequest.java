/*
 * Holds a time-settings request as plain strings and lists and checks it before use. Each validate
 * method builds a ValidationErrors chain, runs it against this object and turns any collected
 * error into a single BAD_REQUEST ApiProvidersException with a FIELD_ERROR code. The full check
 * ties the server list to the chosen time reference, while the test check looks only at the server
 * list.
 */
package com.vmware.loginsight.api.providers.time;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;

import java.io.Serializable;
import java.util.List;

public class TimeRequest implements Serializable {
	private static final long serialVersionUID = -168796263035460807L;

	private String timeReference;

	private List<String> ntpServers;

	public String getTimeReference() {
		return timeReference;
	}

	public void setTimeReference(String timeReference) {
		this.timeReference = timeReference;
	}

	public List<String> getNtpServers() {
		return ntpServers;
	}

	public void setNtpServers(List<String> ntpServers) {
		this.ntpServers = ntpServers;
	}
	
	public void validateTimeRequest() throws ApiProvidersException {
		// This is an exact, case-sensitive match: "NTP_SERVER" makes the flag true, while null,
		// "ESX_HOST" or "ntp_server" make it false.
		boolean ntpServersRequired = timeReference != null &&  timeReference.equals(SerializedNTPConfig.TimeReference.NTP_SERVER.toString());
		// The allowed timeReference values come from the enum names, and both ntpServers flags
		// follow ntpServersRequired, so the checks on the list change with the chosen reference.
		ValidationErrors vErrors = new ValidationErrors().isInSet("timeReference", SerializedNTPConfig.TimeReference.TimeReferenceStringValues(), true, true)
															.isListOfHostnames("ntpServers", ntpServersRequired, ntpServersRequired)
														.validate(this);
		if (vErrors.getErrors().size() > 0) {
			throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
					ErrorBody.ErrorCode.FIELD_ERROR, vErrors.getErrors(),
					"Some fields have incorrect values");
		}
		
	}
	
	public void validateTimeRequestForTest() throws ApiProvidersException {
		// Both flags are fixed to true here, whatever timeReference holds.
		ValidationErrors vErrors = new ValidationErrors().isListOfHostnames("ntpServers", true, true)
														.validate(this);
		if (vErrors.getErrors().size() > 0) {
			throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
					ErrorBody.ErrorCode.FIELD_ERROR, vErrors.getErrors(),
					"Some fields have incorrect values");
		}
		
	}
}

/*
 * Turns a stored NtpConfig into a serializable description of the time source. Host mode becomes
 * ESX_HOST with no server list. Any other mode becomes NTP_SERVER with its own copy of the
 * servers. The nested enum also supplies its constant names as strings, which request validation
 * uses as the allowed values.
 */
package com.vmware.loginsight.api.providers.time;

import com.vmware.loginsight.commons.enums.NtpMode;
import com.vmware.loginsight.config.NtpConfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SerializedNTPConfig implements Serializable {
	private static final long serialVersionUID = -2765339372696458862L;
	private TimeReference timeReference;
	private List<String> ntpServers;

	public SerializedNTPConfig(NtpConfig ntpConfig) {
		// In the host branch ntpServers stays null; in the other branch new ArrayList copies the
		// list and throws if getNtpServers returns null.
		if (ntpConfig.getNtpMode() == NtpMode.HOST) {
			this.timeReference = TimeReference.ESX_HOST;
		} else {
			this.timeReference = TimeReference.NTP_SERVER;
			this.ntpServers = new ArrayList<>(ntpConfig.getNtpServers());
		}
	}

	public TimeReference getTimeReference() {
		return timeReference;
	}

	public void setTimeReference(TimeReference timeReference) {
		this.timeReference = timeReference;
	}

	public List<String> getNtpServers() {
		return ntpServers;
	}

	public void setNtpServers(List<String> ntpServers) {
		this.ntpServers = ntpServers;
	}

	public static enum TimeReference {
		NTP_SERVER, ESX_HOST;

		/**
		 * Collects the names in declaration order, giving ["NTP_SERVER", "ESX_HOST"], since
		 * toString is not overridden.
		 */
		static public List<String> TimeReferenceStringValues() {
			List<String> values = new ArrayList<>();
			for (TimeReference timeRef : TimeReference.values()) {
				values.add(timeRef.toString());
			}
			return values;
		}
	}

}

/*
 * Response body for the time endpoints. Each constructor fills one part, either the current time,
 * the NTP configuration or the results of testing servers, and leaves the others null. currentTime
 * and its formatted string are set together, both in the constructor and in setCurrentTime, so the
 * two always describe the same instant.
 */
package com.vmware.loginsight.api.providers.time;

import com.vmware.loginsight.commons.DateTimeUtils;
import com.vmware.loginsight.config.NtpConfig;

import java.io.Serializable;
import java.util.List;

public class TimeResponse implements Serializable {

	private static final long serialVersionUID = 3870522423326129263L;
	private Long currentTime;
	private String currentTimeString;
	private SerializedNTPConfig ntpConfig;
	private List<TestResponse> testedNTPServers;
	
	/**
	 * The long is boxed into currentTime, and the same value is formatted by DateTimeUtils.
	 */
	public TimeResponse(long currentTime) {
		this.currentTime = currentTime;
		this.currentTimeString = DateTimeUtils.convertLongToFormattedDate(currentTime);
	}
	
	/**
	 * The conversion is done by SerializedNTPConfig, so the response holds that converted form
	 * rather than the NtpConfig itself.
	 */
	public TimeResponse(NtpConfig config) {
		this.ntpConfig = new SerializedNTPConfig(config);
	}
	
	/**
	 * The list is stored as passed, not copied.
	 */
	public TimeResponse(List<TestResponse> testedHostnames) {
		this.testedNTPServers = testedHostnames;
	}
	
	public Long getCurrentTime() {
		return currentTime;
	}
	
	/**
	 * Returns the string formatted when currentTime was last set.
	 */
	public String getCurrentTimeDateFormat() {
		return currentTimeString;
	}

	public void setCurrentTime(Long currentTime) {
		this.currentTime = currentTime;
		this.currentTimeString = DateTimeUtils.convertLongToFormattedDate(currentTime);
	}

	public SerializedNTPConfig getNtpConfig() {
		return ntpConfig;
	}

	public void setNtpConfig(SerializedNTPConfig ntpConfig) {
		this.ntpConfig = ntpConfig;
	}

	public List<TestResponse> getTestedNTPServers() {
		return testedNTPServers;
	}

	public void setTestedNTPServers(List<TestResponse> testedNTPServers) {
		this.testedNTPServers = testedNTPServers;
	}
	
	/**
	 * Pairs one tested server with its test state, both as strings.
	 */
	public static class TestResponse implements Serializable {
		private static final long serialVersionUID = 6256889359501925512L;
		private String server;
		private String state;
		
		public TestResponse(String server, String state) {
			this.server = server;
			this.state = state;
		}
		
		
		public String getServer() {
			return server;
		}


		public void setServer(String server) {
			this.server = server;
		}


		public String getState() {
			return state;
		}


		public void setState(String state) {
			this.state = state;
		}
	}
}

/*
 * Serves the server clock and reads, writes and tests the NTP settings for the API layer. Incoming
 * TimeRequest objects are validated first. They are then mapped either to an NtpConfig, which is
 * saved through ApiProvidersHelper, or to an NtpSyncCommand, which is run in test mode. Reading
 * goes through APIConfigManager, and getNtpConfigRequest converts the stored config back into
 * request form; config-loading and command failures are reported as INTERNAL_ERROR with one
 * generic message.
 */
package com.vmware.loginsight.api.providers.time;

import com.vmware.loginsight.api.APIConfigManager;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.api.providers.time.SerializedNTPConfig.TimeReference;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.enums.NtpMode;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.config.NtpConfig;
import com.vmware.loginsight.daemon.protocol.commands.MakeCommand;
import com.vmware.loginsight.daemon.protocol.commands.NtpSyncCommand;
import com.vmware.loginsight.daemon.protocol.commands.RunCommandUtils;
import com.vmware.loginsight.daemon.protocol.commands.RunCommandUtils.CommandExecutionException;

import java.util.ArrayList;

import org.apache.thrift.TException;

/**
 * Implements provider that returns server time. 
 */
public class TimeProvider {

	/**
	 * Default internal error message.
	 */
	private static final String DEFAULT_INTERNAL_ERROR_MESSAGE = "Failed to process request.";

	/**
	 * The only one instance of {@link TimeProvider}.
	 */
	private static TimeProvider instance = null;
	
	/**
	 * Gets instance.
	 */
	public static TimeProvider getInstance() {
		if (instance == null) {
			instance = new TimeProvider();
		}
		
		return instance;
	}

	/**
	 * Gets server time.
	 */
	public TimeResponse getTime() {
		return new TimeResponse(System.currentTimeMillis());
	}

	/**
	 * Gets NTP configuration on server.
	 */
	public TimeResponse getNTPConfiguration() throws ApiProvidersException {
		return new TimeResponse(getNTPConfig());
	}

	/**
	 * Sets NTP configuration on server.
	 */
	public void setNTPConfig(TimeRequest request) throws ApiProvidersException {
		// validate request
		request.validateTimeRequest();
		// create config
		NtpConfig config = new NtpConfig();
		// valueOf requires the time reference to be an exact TimeReference constant name. ESX_HOST
		// selects host mode and leaves the server list unset; any other constant selects NTP mode
		// with the servers joined by commas, so servers a and b become "a,b".
		if (TimeReference.valueOf(request.getTimeReference()) == TimeReference.ESX_HOST) {
			config.setNtpMode(NtpMode.HOST);
		} else {
			config.setNtpMode(NtpMode.NTP);
			config.setNtpServersCsv(StringUtils.join(request.getNtpServers(), ","));
		}
		// save config
		saveNtpConfig(config);
	}

	/**
	 * Tests NTP servers
	 */
	public TimeResponse testNtpServers(TimeRequest request) throws ApiProvidersException {
		// validate request
		request.validateTimeRequestForTest();

		NtpSyncCommand cmd = new NtpSyncCommand().setNtpServers(request.getNtpServers()).setTest(true);

		try {
			// A requested server is marked success only if the command output contains its name
			// followed by a space and "yes"; anything else, including a server missing from the
			// output, is marked fail, and results keep the request order.
			String result = RunCommandUtils.runCommand(MakeCommand.makeCommand(cmd));
			TimeResponse response = new TimeResponse(new ArrayList<TimeResponse.TestResponse>());
			for (String server : request.getNtpServers()) {
				if (result.contains(server + " yes")) {
					response.getTestedNTPServers().add(new TimeResponse.TestResponse(server, "success"));
				} else {
					response.getTestedNTPServers().add(new TimeResponse.TestResponse(server, "fail"));
				}
			}
			return response;
		} catch (TException | CommandExecutionException ex) {
			throw new ApiProvidersException(HttpResponseCode.INTERNAL_ERROR, DEFAULT_INTERNAL_ERROR_MESSAGE);
		}
	}

	/**
	 * Gets NTP configuration and returns it.
	 */
	protected NtpConfig getNTPConfig() throws ApiProvidersException {
		try {
			return APIConfigManager.getInstance().getNTPConfig();
		} catch (MissingConfigurationException ex) {
			throw new ApiProvidersException(HttpResponseCode.INTERNAL_ERROR, DEFAULT_INTERNAL_ERROR_MESSAGE);
		}
	}

	/**
	 * Saves NTP configuration.
	 */
	protected void saveNtpConfig(NtpConfig config) throws ApiProvidersException {
		ApiProvidersHelper.saveConfig(config);
	}
	
	/**
	 * Builds a TimeRequest mirroring the stored config and copies the server list whatever the
	 * mode. NTP maps to NTP_SERVER and every other mode to ESX_HOST, the reverse of setNTPConfig.
	 */
	public TimeRequest getNtpConfigRequest() throws ApiProvidersException {
		TimeRequest request = new TimeRequest();
		NtpConfig ntpConfig = getNTPConfig();
		request.setNtpServers(ntpConfig.getNtpServers());
		NtpMode ntpMode = ntpConfig.getNtpMode();
		switch (ntpMode) {
			case NTP:
				request.setTimeReference(TimeReference.NTP_SERVER.name());
				break;
			default:
				request.setTimeReference(TimeReference.ESX_HOST.name());
				break;
		}
		return request;
	}
	
}

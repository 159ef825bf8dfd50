/*
 * Holds and checks the body of a request that creates, replaces, patches or tests an event
 * forwarder, on top of the fields shared through EventForwarderApiModel. getValidationErrors first
 * runs per-field type and range checks, whose strictness depends on the HTTP method and on whether
 * the request is a test. Only when those pass does it run cross-field checks, which throw
 * ApiProvidersException instead of collecting errors. Last, it checks that the tags can round-trip
 * through their string form. As a Limitable, one request reports a value of 1.
 */
package com.vmware.loginsight.api.providers.forwarding;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.vmware.loginsight.api.errors.CommonErrors;
import com.vmware.loginsight.api.errors.forwarding.EventForwarderError;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;
import com.vmware.loginsight.commons.CollectionUtils;
import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.tagging.TagUtils;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.Limit;
import com.vmware.loginsight.config.LimitCheckResult;
import com.vmware.loginsight.config.Limitable;
import com.vmware.loginsight.config.LimitsConfig;
import com.vmware.loginsight.config.LoadBalancerConfig;
import com.vmware.loginsight.config.VipConfig;
import com.vmware.loginsight.ingestion.forwarding.EventTargetDef;
import com.vmware.loginsight.ingestion.forwarding.EventTargetValidator;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.TreeMap;

public class EventForwarderRequest extends EventForwarderApiModel implements Limitable {
	/**
	 * Both flags default to false, so a body that omits them reads as false rather than null.
	 */
	private Boolean acceptCert = false;
	private Boolean testConnection = false;
	
	/**
	 * Bounds passed to the range checks in getValidationErrors; protected so subclasses can refer
	 * to them.
	 */
	protected static final int MIN_DISK_CACHE_SIZE = 100_000_000;
	protected static final int MAX_DISK_CACHE_SIZE = Integer.MAX_VALUE;
	protected static final int MIN_WORKERS_COUNT = 1;
	protected static final int MAX_WORKERS_COUNT = 512;
	protected static final int MIN_CONNECTION_REFRESH_INTERVAL = 1;
	protected static final int MAX_CONNECTION_REFRESH_INTERVAL = 65535;
	
	public EventForwarderRequest() {
		// do nothing
	}
	
	public EventForwarderRequest(EventTargetDef config) {
		super(config);
	}
	
	public Boolean getTestConnection() {
		return testConnection;
	}

	public void setTestConnection(Boolean testConnection) {
		this.testConnection = testConnection;
	}
	
	public Boolean getAcceptCert() {
		return acceptCert;
	}

	public void setAcceptCert(Boolean acceptCert) {
		this.acceptCert = acceptCert;
	}

	/**
	 * Returns the collected field errors; cross-field failures surface as a thrown
	 * ApiProvidersException instead. Example: a PATCH makes host, port and protocol optional and
	 * skips the cross-field checks, while a test POST needs no name and no sslEnabled.
	 */
	@JsonIgnore
	public ValidationErrors getValidationErrors(String requestType, boolean isTest) throws ApiProvidersException {
		// Name is required only on a POST request that is not a test
		boolean isNameRequired = requestType.equals("POST") && !isTest;
		// Host, port and protocol are required for POST and PUT, but are optional for PATCH.
		boolean isHostRequired = !requestType.equals("PATCH");
		// SSL is required on POST & not test request and on PUT request
		boolean isSslRequired = requestType.equals("POST") && !isTest || requestType.equals("PUT");
		
		ValidationErrors vErrors = new ValidationErrors()
			.requiredOf("name", String.class, isNameRequired)
			.hostname("host", isHostRequired)
			.range("port", 1, 65535, isHostRequired)			
			.isInSet("protocol", 
					CollectionUtils.toList(EventTargetDef.ProtocolType.SYSLOG.toString(),
										   EventTargetDef.ProtocolType.CFAPI.toString(),
										   EventTargetDef.ProtocolType.RAW.toString(),
										   EventTargetDef.ProtocolType.RAWPlus.toString()
					), 
					isHostRequired, false)
			.range("diskCacheSize", MIN_DISK_CACHE_SIZE, MAX_DISK_CACHE_SIZE, false)
			.range("workerCount", MIN_WORKERS_COUNT, MAX_WORKERS_COUNT, false)
			.range("connectionRefreshInterval", MIN_CONNECTION_REFRESH_INTERVAL, MAX_CONNECTION_REFRESH_INTERVAL, false)
			.requiredOf("sslEnabled", Boolean.class, isSslRequired)
			.requiredOf("tags", TreeMap.class, false)
			.requiredOf("filter", String.class, false)
			.isInSet("transportProtocol", 
					 CollectionUtils.toList(EventTargetDef.TransportProtocol.TCP.toString(),
							 				EventTargetDef.TransportProtocol.UDP.toString(),
							 				EventTargetDef.TransportProtocol.TCP_OCTET.toString()), 
					 false, false)
			.requiredOf("forwardComplementaryFields", Boolean.class, false)
			.validate(this);
		
		if (!vErrors.hasErrors()) {
			new ValidationErrors()
				.requiredOf("acceptCert", Boolean.class, false)
				.requiredOf("testConnection", Boolean.class, false)
				.validate(this);
		}
		
		// The cross-field checks assume the fields already passed their basic checks, so they run
		// only on a clean first pass. The complementary-field rule is also skipped for test
		// requests.
		if (!vErrors.hasErrors()) {
			if (!requestType.equals("PATCH")) {
				validateNodeLoopBack();
				validateNoHaveIp(this);
				validateSslSupport();
				if(!isTest) {
					validateForwardComplementaryField();
				}
			}
		}

		// Turning the map into a string and parsing it back reports tags that can't be
		// represented, using the parser's message as the error. This runs even when earlier errors
		// were found.
		if (getTags() != null) {
			try {
				TagUtils.tagsStringToTagsMap(TagUtils.tagsMapToTagsString(getTags()), false);
			} catch (Exception e) {
				vErrors.addError("tags", CommonErrors.FieldErrors.FIELD_VALUE_DOESNT_MATCH_PATTERN, e.getMessage(), null);
			}
		}
		
		return vErrors;
	}
	
	/**
	 * Mutates the request by turning a null flag into false, so the unboxing below can't fail.
	 * Example: protocol CFAPI with the flag omitted becomes false and is rejected as BAD_REQUEST.
	 */
	public void validateForwardComplementaryField() throws ApiProvidersException {
		if(getForwardComplementaryFields() == null) {
			setForwardComplementaryFields(false);
		}
		if (EventTargetDef.ProtocolType.getTypeByName(this.getProtocol()).equals(EventTargetDef.ProtocolType.CFAPI) &&
			!this.getForwardComplementaryFields()) {
			throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
					ErrorBody.ErrorCode.FIELD_ERROR, "Complementary tags must be true if protocol is Ingestion API.");
		}
	}
	
	/**
	 * Any failure, including a failure to load the distributed config, is reported as a
	 * NODE_LOOPBACK error on the host field, carrying the cause's message.
	 */
	public void validateNodeLoopBack() throws ApiProvidersException {
		try {
			DistributedConfig distConfig = ApiProvidersHelper
					.loadConfig(DistributedConfig.class);
			EventTargetValidator.validateNoLoopback(this.getName(), this.getHost(), distConfig);
		} catch (Exception e) {
			HashMap<String, EventForwarderError> errorDetails = new HashMap<>();
			errorDetails.put("host", EventForwarderError.NODE_LOOPBACK);
			throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
					ErrorBody.ErrorCode.FIELD_ERROR, errorDetails, e.getMessage());
		}
	}
	
	/**
	 * Only the combination of SSL and UDP is rejected; TCP and TCP_OCTET pass, and a null
	 * transport protocol skips the check.
	 */
	public void validateSslSupport() throws ApiProvidersException  {
		if (getTransportProtocol() != null) {
			if (Boolean.TRUE.equals(getSslEnabled()) && getTransportProtocol().equals(EventTargetDef.TransportProtocol.UDP.toString())) {
				throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
						ErrorBody.ErrorCode.FIELD_ERROR, "SSL is not supported via UDP");
			}
		}
	}

	/**
	 * Resolves the host to an IP address and compares it with each VIP's high-availability IP, but
	 * only when high availability is enabled. Any exception, such as an unresolvable host, is
	 * swallowed and leaves the flag false, so the check then passes.
	 */
	public void validateNoHaveIp(EventForwarderRequest eventForwardRequest) throws ApiProvidersException {
		boolean coincidesWithHAVIP = false;
		try {
			InetAddress inetAddress = InetAddress.getByName(eventForwardRequest.getHost());
			String hostIPAddress = inetAddress.getHostAddress();
			LoadBalancerConfig lbConfig = ApiProvidersHelper
					.loadConfig(LoadBalancerConfig.class);
			if (!lbConfig.getHighAvailabilityEnabled()) {
				return;
			}
			for (VipConfig vip : lbConfig.getVips()) {
				if (NetUtils.equalIPs(hostIPAddress, vip.getHighAvailabilityIP())) {
					coincidesWithHAVIP = true;
					break;
				}
			}
		} catch (Exception e) {
			//SKIP
		}
		if (coincidesWithHAVIP) {
			HashMap<String, EventForwarderError> errorDetails = new HashMap<>();
			errorDetails.put("host", EventForwarderError.HIGH_VIP_DESTINATION);
			throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
					ErrorBody.ErrorCode.FIELD_ERROR, errorDetails,
					"The High Availability VIP cannot be a forwarding destination.");
		}
	}

	@Override
	public LimitCheckResult checkLimit(LimitsConfig limitsConfig, Limit limit, int newValue) {
		return null;
	}

	/**
	 * A single request counts as one unit, matching the batch, which reports its list size.
	 */
	@Override
	public int getValue() {
		return 1;
	}

	
}

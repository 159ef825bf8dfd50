/*
 * Carries one data partition's settings between the API and the configuration layer. The
 * constructor copies them out of a DataPartitionDef, and convertToConfig builds a new
 * DataPartitionDef from them, parsing the routing filter text into an expression. Callers can
 * first run getValidationErrors. It returns required-field errors but throws ApiProvidersException
 * when a partition rule is broken. Those rule checks run only when the required-field check found
 * nothing.
 */
package com.vmware.loginsight.api.providers.partitioning;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.vmware.loginsight.api.errors.partitioning.LogPartitioningError;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;
import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.expr.DefaultParserContext;
import com.vmware.loginsight.commons.expr.ExprNode;
import com.vmware.loginsight.commons.expr.ParseError;
import com.vmware.loginsight.commons.expr.Parser;
import com.vmware.loginsight.config.DataPartitionDef;
import com.vmware.loginsight.ingestion.forwarding.EmptyFilterExpr;

import java.util.HashMap;

public class LogPartitioningRequestResponse {

	private String id;
	private String name;
	private boolean enabled;
	private String routingFilter;
	private int retentionPeriodSeconds;
	private boolean archiveEnabled;
	private String archiveLocation;

	public LogPartitioningRequestResponse() {
	}

	public LogPartitioningRequestResponse(DataPartitionDef partition) {
		this.id = partition.getId();
		this.name = partition.getName();
		this.enabled = partition.getEnabled();
		// The parsed filter is kept as text so it can be sent back out and parsed again by
		// convertToConfig.
		this.routingFilter = partition.getRoutingFilter().toString();
		this.retentionPeriodSeconds = partition.getRetentionPeriodSeconds();
		this.archiveEnabled = partition.getArchiveEnabled();
		this.archiveLocation = partition.getArchiveLocation();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getRoutingFilter() {
		return routingFilter;
	}

	public void setRoutingFilter(String routingFilter) {
		this.routingFilter = routingFilter;
	}

	public int getRetentionPeriodSeconds() {
		return retentionPeriodSeconds;
	}

	public void setRetentionPeriodSeconds(int retentionPeriodSeconds) {
		this.retentionPeriodSeconds = retentionPeriodSeconds;
	}

	public boolean getArchiveEnabled() {
		return archiveEnabled;
	}

	public void setArchiveEnabled(boolean archiveEnabled) {
		this.archiveEnabled = archiveEnabled;
	}

	public String getArchiveLocation() {
		return archiveLocation;
	}

	public void setArchiveLocation(String archiveLocation) {
		this.archiveLocation = archiveLocation;
	}

	// Validation.

	@JsonIgnore
	public ValidationErrors getValidationErrors() throws ApiProvidersException {

		// Non-test mode, so "enabled" is marked required.
		return getValidationErrors(false);
	}

	@JsonIgnore
	public ValidationErrors getValidationErrors(boolean isTest) throws ApiProvidersException {
		// With isTest true, "enabled" is not required, but the rule checks below still run; field
		// errors are returned here, whereas rule breaks below are thrown.
		ValidationErrors vErrors = new ValidationErrors()
				.requiredOf("enabled", Boolean.class, !isTest)
				.validate(this);

		// The default partition is matched by its alternative id and must be enabled with no
		// filter; the disabled check comes first, so a disabled default partition with a filter
		// reports only the "enabled" error.
		if (!vErrors.hasErrors() && getId() != null && getId().equals(DataPartitionDef.getDefaultPartitionAlternativeId())) {
			if (!getEnabled()) {
				HashMap<String, LogPartitioningError> errorDetails = new HashMap<>();
				errorDetails.put("enabled", LogPartitioningError.DISABLED_DEFAULT_PARTITION);
				throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
						ErrorBody.ErrorCode.FIELD_ERROR,
						errorDetails,
						"The default data partition cannot be disabled.");
			} else if (!StringUtils.empty(getRoutingFilter())) {
				HashMap<String, LogPartitioningError> errorDetails = new HashMap<>();
				errorDetails.put("routingFilter", LogPartitioningError.NON_EMPTY_ROUTING_FILTER);
				throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
						ErrorBody.ErrorCode.FIELD_ERROR,
						errorDetails,
						"Routing filter should be empty for the default data partition.");
			}
		}

		// Any other non-null id needs a non-empty routing filter; a null id skips this check and
		// the default-partition check above.
		if (!vErrors.hasErrors() && getId() != null && !getId().equals(DataPartitionDef.getDefaultPartitionAlternativeId()) && StringUtils.empty(getRoutingFilter())) {
			HashMap<String, LogPartitioningError> errorDetails = new HashMap<>();
			errorDetails.put("routingFilter", LogPartitioningError.EMPTY_ROUTING_FILTER);
			throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
					ErrorBody.ErrorCode.FIELD_ERROR,
					errorDetails,
					"Routing filter cannot be empty for non-default data partition.");
		}

		// The archive location is optional, but when given it must be a path that parseNfsLocation
		// accepts (a non-null result).
		if (!vErrors.hasErrors() && !StringUtils.empty(getArchiveLocation()) && FileUtils.parseNfsLocation(getArchiveLocation()) == null) {
			HashMap<String, LogPartitioningError> errorDetails = new HashMap<>();
			errorDetails.put("archiveLocation", LogPartitioningError.INVALID_ARCHIVE_LOCATION);
			throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
					ErrorBody.ErrorCode.FIELD_ERROR,
					errorDetails,
					"Invalid NFS path was specified as archive location.");
		}

		// Reached only when no rule was broken; may still hold required-field errors from the
		// first check.
		return vErrors;
	}

	public DataPartitionDef convertToConfig() throws ApiProvidersException {
		Parser routingFilterParser = new Parser(new DefaultParserContext());
		// Used as the filter whenever routingFilter is null or empty, so an empty filter needs no
		// parsing.
		ExprNode expr = new EmptyFilterExpr();
		if (StringUtils.notEmpty(getRoutingFilter())) {
			try {
				expr = routingFilterParser.parse(getRoutingFilter());
			} catch (ParseError e) {
				// A malformed filter becomes a 400 field error rather than a ParseError reaching
				// the caller.
				throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
												ErrorBody.ErrorCode.FIELD_ERROR,
												"Incorrect filter expression format.");
			}
		}

		// The other fields are copied unchanged and nothing is validated here, so callers should
		// run getValidationErrors before converting.
		return new DataPartitionDef(getId(),
									getName(),
									getEnabled(),
									expr,
									getRetentionPeriodSeconds(),
									getArchiveEnabled(),
									getArchiveLocation());
	}

}

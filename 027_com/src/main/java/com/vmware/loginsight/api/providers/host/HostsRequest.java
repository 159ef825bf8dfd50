/*
 * Carries the paging, sorting, search, threshold and missing-host options of a hosts query, and
 * checks them through getValidationErrors before HostsProvider uses them. All fields may be null
 * until validation or provider defaults apply. The largest allowed range comes from a static count
 * that is loaded once from the export config and then shared by every instance.
 */
package com.vmware.loginsight.api.providers.host;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.api.providers.ValidationErrors;
import com.vmware.loginsight.config.ExportConfig;

import java.io.Serializable;
import java.util.Arrays;

public class HostsRequest implements Serializable {
	private static final long serialVersionUID = -8821850897388233532L;

	/**
	 * Equals 1,000,000 and is passed to the range check together with the configured count.
	 */
	private static final int MAX_HOST_RESULT = 1000_000;

	private Integer from;
	private Integer to;
	private String sortOrder;
	private String sortField;
	private String searchTerm;
	private Long lastReceivedThreshold;
	private Boolean loadMissingHosts;

	/**
	 * Static and shared by all requests. Zero means the count has not yet been loaded from config.
	 */
	private static Integer maxHostsCount = 0;

	public HostsRequest() {
	}

	public HostsRequest(Integer from, Integer to, String sortOrder, String sortField, String searchTerm, Long lastReceivedThreshold, Boolean loadMissingHosts) {
		this.from = from;
		this.to = to;
		this.sortOrder = sortOrder;
		this.sortField = sortField;
		this.searchTerm = searchTerm;
		this.lastReceivedThreshold = lastReceivedThreshold;
		this.loadMissingHosts = loadMissingHosts;
	}

	/**
	 * Sets from and to to 1, giving a single-row page, such as one used only to read a total.
	 */
	public HostsRequest(Boolean loadMissingHosts) {
		this.from = this.to = 1;
		this.loadMissingHosts = loadMissingHosts;
	}

	public Integer getFrom() {
		return from;
	}

	public void setFrom(Integer from) {
		this.from = from;
	}

	public Integer getTo() {
		return to;
	}

	public void setTo(Integer to) {
		this.to = to;
	}

	public String getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(String sortOrder) {
		this.sortOrder = sortOrder;
	}

	public String getSortField() {
		return sortField;
	}

	public void setSortField(String sortField) {
		this.sortField = sortField;
	}

	public String getSearchTerm() {
		return searchTerm;
	}

	public void setSearchTerm(String searchTerm) {
		this.searchTerm = searchTerm;
	}

	public Boolean getLoadMissingHosts() {
		return loadMissingHosts;
	}

	public void setLoadMissingHosts(Boolean loadMissingHosts) {
		this.loadMissingHosts = loadMissingHosts;
	}

	/**
	 * Although it is an instance method, it changes the shared static count for every request.
	 */
	public void setMaxHostsCount(Integer maxHostsCount) {
		HostsRequest.maxHostsCount = maxHostsCount;
	}

	public Integer getMaxHostsCount() {
		return maxHostsCount;
	}

	public ValidationErrors getValidationErrors() throws ApiProvidersException {
		// Only the first validation that sees zero reads the config. After that the loaded or
		// explicitly set value is reused, unless it is reset to zero.
		if (maxHostsCount == 0) {
			maxHostsCount = loadConfig().getHostsExportCount();
		}
		// Among the checked fields, only loadMissingHosts is passed true in requiredOf. Sort order
		// and sort field are limited to the listed lowercase values.
		ValidationErrors vErrors = new ValidationErrors()
				.rangeBounds("from", "to", 1, maxHostsCount, MAX_HOST_RESULT, false)
				.isInSet("sortOrder", Arrays.asList("asc", "desc"), false, false)
				.isInSet("sortField", Arrays.asList("hostname", "sourcepath", "lastreceived"),
						false, false)
				.requiredOf("searchTerm", String.class, false)
				.requiredOf("lastReceivedThreshold", Long.class, false)
				.requiredOf("loadMissingHosts", Boolean.class, true)
				.validate(this);
		return vErrors;
	}

	public Long getLastReceivedThreshold() {
		return lastReceivedThreshold;
	}

	public void setLastReceivedThreshold(Long lastReceivedThreshold) {
		this.lastReceivedThreshold = lastReceivedThreshold;
	}

	/**
	 * Load the data exporter config file to get export count.
	 * 
	 * @return the configuration pojo instance
	 * @throws ApiProvidersException
	 */
	protected ExportConfig loadConfig() throws ApiProvidersException {
		return ApiProvidersHelper.loadConfig(ExportConfig.class);
	}
}

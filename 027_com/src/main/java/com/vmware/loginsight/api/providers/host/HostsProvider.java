/*
 * Answers host listing and host counting requests by building a PIQL host query and sending it
 * over Thrift to the log search master. loadHosts validates the request, fills in default paging
 * bounds, then passes through loadHostsFromDB, which turns sort, search and threshold options into
 * constraints and a query string, and requestIngestionInfo, which makes the remote call.
 * fillResult then maps the returned host records into a HostsResponse. Any error text in the
 * reply, or any Thrift failure, is logged and rethrown as an internal-error ApiProvidersException.
 */
package com.vmware.loginsight.api.providers.host;

import com.vmware.loginsight.analytics.IngestionHostInfoRequest;
import com.vmware.loginsight.analytics.IngestionHostInfoResponse;
import com.vmware.loginsight.analytics.LogSearchMaster;
import com.vmware.loginsight.analytics.OrderDirection;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;
import com.vmware.loginsight.commons.CollectionUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.contentpack.Constraint;
import com.vmware.loginsight.commons.contentpack.ConstraintOperator;
import com.vmware.loginsight.ingestion.importer.IngestionHostInfo;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.services.ServiceName;
import com.vmware.loginsight.web.piql.PiqlQueryBuilder;
import com.vmware.loginsight.web.thrift.ThriftStubsRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

public class HostsProvider {

	private static final Logger logger = CustomLogger.getLogger(HostsProvider.class);

	private static final String sourcePathField = "sourcePath";

	/**
	 * Lazily created by getInstance and shared by every caller afterwards.
	 */
	private static HostsProvider instance = null;

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized HostsProvider getInstance() {
		if (instance == null) {
			instance = new HostsProvider();
		}
		return instance;
	}

	/**
	 * Sets defaults on the caller's request object itself, so after this call getFrom and getTo
	 * return the values actually used: from defaults to 1, and to defaults to from, giving a
	 * single-host page.
	 */
	public HostsResponse loadHosts(HostsRequest hostsRequest) throws ApiProvidersException {
		validateHostsParam(hostsRequest);

		if (hostsRequest.getFrom() == null) {
			hostsRequest.setFrom(1);
		}

		if (hostsRequest.getTo() == null) {
			hostsRequest.setTo(hostsRequest.getFrom());
		}

		try {
			IngestionHostInfoResponse response = loadHostsFromDB(hostsRequest.getFrom(), hostsRequest.getTo(),
					hostsRequest.getSortOrder(), hostsRequest.getSortField(), hostsRequest.getSearchTerm(), hostsRequest.getLastReceivedThreshold(),
					hostsRequest.getLoadMissingHosts());
			// A reply carrying error text is turned into a TException so that it takes the same
			// logging and INTERNAL_ERROR path as a failed remote call.
			if (StringUtils.notEmpty(response.getError())) {
				throw new TException(response.getError());
			}

			HostsResponse result = new HostsResponse();
			fillResult(result, response, hostsRequest.getFrom(), hostsRequest.getTo(), hostsRequest.getSearchTerm(), hostsRequest.getLoadMissingHosts());
			return result;
		} catch (TException e) {
			logger.error("Failed to load hosts", e);
			throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, "Failed to load hosts");
		}
	}

	/**
	 * Asks for the one-row range 1..1 with no sort, search or threshold and keeps only the reply's
	 * total. Any exception, not only TException, becomes INTERNAL_ERROR.
	 */
	public int getHostsCount(boolean missingHosts) throws ApiProvidersException {
		try {
			IngestionHostInfoResponse response = loadHostsFromDB(1, 1, null, null, null, null, missingHosts);
			if (StringUtils.notEmpty(response.getError())) {
				throw new Exception(response.getError());
			}

			return response.getTotal();
		} catch (Exception e) {
			logger.error("Failed to load hosts count", e);
			throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, "Failed to load hosts count");
		}
	}

	/**
	 * The sort field is normalised first, because the direction flip below depends on the
	 * normalised name. A null order becomes DESC and is then flipped to ASC for lastreceived.
	 */
	protected IngestionHostInfoResponse loadHostsFromDB(int from, int to, String nullableOrder, String nullableSortField, String nullableSearchTerm,
			Long lastReceivedThreshold, boolean loadMissingHosts) throws TException {
		IngestionHostInfoRequest req = new IngestionHostInfoRequest();
		nullableSortField = validSortField(nullableSortField);
		OrderDirection sortOrder = getOrderDirectionFromString(nullableOrder);
		if ("lastreceived".equals(nullableSortField)) {
			// for last received field, the order must be inverted
			sortOrder = (sortOrder == OrderDirection.DESC ? OrderDirection.ASC : OrderDirection.DESC);
		}

		List<List<Constraint>> constraints = null;
		if (nullableSearchTerm != null) {
			// Only one trailing "*" is stripped, so "esx*" searches for "esx" and "esx**" searches
			// for "esx*".
			if (nullableSearchTerm.endsWith("*")) {
				nullableSearchTerm = nullableSearchTerm.substring(0, nullableSearchTerm.length() - 1);
			}

			Constraint c = new Constraint();
			c.setInternalName(loadMissingHosts ? "__li_source_path" : "hostname");
			c.setOperator(ConstraintOperator.MATCH);
			// Pattern.quote makes the term match literally, and the surrounding ".*" makes it a
			// substring match: "esx" becomes ".*\Qesx\E.*".
			c.setValue(".*" + Pattern.quote(nullableSearchTerm) + ".*");
			constraints = new ArrayList<>();
			// Each constraint goes into its own single-element inner list, and this outer list
			// stays null when neither search nor threshold is given.
			constraints.add(CollectionUtils.list(c));
		}

		if (lastReceivedThreshold != null) {
			Constraint c = new Constraint();
			c.setInternalName("lastreceived");
			c.setOperator(ConstraintOperator.LESS_THAN);
			c.setValue(String.valueOf(lastReceivedThreshold));

			if (constraints == null) {
				constraints = new ArrayList<>();
			}
			constraints.add(CollectionUtils.list(c));
		}

		String piqlQuery = new PiqlQueryBuilder().constructHostQuery(constraints, sortOrder, nullableSortField, from, to, loadMissingHosts);
		req.setQuery(piqlQuery);

		return requestIngestionInfo(req);
	}

	/**
	 * Looks up the Thrift client stub for the log search master's getIngestionHostInfo method and
	 * calls it with the built request. Being protected, it can be overridden to supply the reply
	 * some other way.
	 */
	protected IngestionHostInfoResponse requestIngestionInfo(IngestionHostInfoRequest req) throws TException {
		LogSearchMaster.Iface stub = (LogSearchMaster.Iface) ThriftStubsRegistry.getClientStub(ServiceName.LOGSEARCH_MASTER_SERVICE, "getIngestionHostInfo");
		return stub.getIngestionHostInfo(req);
	}

	/**
	 * Compares without regard to case and returns the internal field name. "SourcePath" or
	 * "__LI_SOURCE_PATH" map to "__li_source_path", "HOSTNAME" maps to "hostname", and null or
	 * anything else falls back to "lastreceived".
	 */
	private String validSortField(String nullableSortField) {
		nullableSortField = nullableSortField != null ? nullableSortField.toLowerCase() : "";
		if ("hostname".toLowerCase().equals(nullableSortField)) {
			return "hostname";
		} else if ("__li_source_path".toLowerCase().equals(nullableSortField) || sourcePathField.toLowerCase().equals(nullableSortField)) {
			return "__li_source_path";
		}
		return "lastreceived";
	}

	/**
	 * Each host carries either its source path or its hostname, depending on useSource, and its
	 * zero-based position in the reply as a string sort order.
	 */
	private void fillResult(HostsResponse result, IngestionHostInfoResponse response, int from, int to, String searchTerm, boolean useSource) {
		int i = 0;
		if (response.getHosts() != null) {
			for (IngestionHostInfo host : response.getHosts()) {
				HostsResponse.HostInfo resultHost = new HostsResponse.HostInfo();
				if (useSource) {
					resultHost.setSourcePath(host.getSource());
				} else {
					resultHost.setHostname(host.getHostName());
				}
				resultHost.setLastReceived(host.getLastReceived());
				resultHost.setSortOrder(Integer.toString(i++));
				result.addHost(resultHost);
			}
		}

		result.setTotal(response.getTotal());
		result.setFrom(from);
		int numHosts = response.getHostsSize();
		// Clips the reported end of the range to the hosts actually returned: from 1, to 50 with
		// 20 hosts gives to 20, and zero hosts gives from - 1.
		result.setTo(Math.min(to, from + numHosts - 1));
		result.setSearchTerm(searchTerm);
	}

	/**
	 * Matches enum names without regard to case, so "asc" and "ASC" both match, and null or
	 * unknown text yields DESC.
	 */
	private OrderDirection getOrderDirectionFromString(String sortOrder) {
		for (OrderDirection orderDirection : OrderDirection.values()) {
			if (orderDirection.name().equalsIgnoreCase(sortOrder)) {
				return orderDirection;
			}
		}
		return OrderDirection.DESC;
	}

	private void validateHostsParam(HostsRequest hostsParam) throws ApiProvidersException {
		ValidationErrors vErrors = hostsParam.getValidationErrors();
		if (vErrors.hasErrors()) {
			// Every field error gathered by the request is passed on with a BAD_REQUEST code.
			throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR, vErrors.getErrors(),
					"Some fields have incorrect values");
		}
	}

}

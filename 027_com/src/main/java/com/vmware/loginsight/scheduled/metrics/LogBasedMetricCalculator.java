/*
 * Counts matching log events per resource id over a time window and turns each count into a stat
 * sample for that resource. calculateMetricsForVropsResources drives a fixed pipeline:
 * constructQuery builds a grouped count query from searchText and the window ending at
 * queryEndTimeMillis, runQuery sends it to the log search master and drains every batch,
 * processSearchResult pairs each group value with its count, and constructMetricStats wraps each
 * pair as a one-point stat named metricName. setQueryIntervalInMillis and setNextRun set the
 * window; setNextRun is called before each calculation, and without it the window would still end
 * at construction time.
 */
package com.vmware.loginsight.scheduled.metrics;

import com.vmware.loginsight.analytics.LogSearchMaster;
import com.vmware.loginsight.analytics.MasterMoreResultsRequest;
import com.vmware.loginsight.analytics.MasterSearchRequest;
import com.vmware.loginsight.analytics.SearchResults;
import com.vmware.loginsight.analytics.SelectResult;
import com.vmware.loginsight.commons.Version;
import com.vmware.loginsight.commons.contentpack.Constraint;
import com.vmware.loginsight.commons.contentpack.ConstraintOperator;
import com.vmware.loginsight.commons.contentpack.ConstraintToggleType;
import com.vmware.loginsight.commons.rpc.cancellation.LogSearchMasterTokenGenerator;
import com.vmware.loginsight.commons.thrift.ThriftUtils;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.services.ServiceName;
import com.vmware.loginsight.services.logging.ClientInfo;
import com.vmware.loginsight.services.logging.ClientOrigin;
import com.vmware.loginsight.web.piql.PiqlFunctionGroupList;
import com.vmware.loginsight.web.piql.PiqlQueryBuilder;
import com.vmware.loginsight.web.search.GroupByField;
import com.vmware.loginsight.web.search.NumericGroupByType;
import com.vmware.loginsight.web.thrift.ThriftStubsRegistry;
import com.vmware.ops.api.model.stat.ResourceStatContent;
import com.vmware.ops.api.model.stat.StatContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

/**
 * Each instance holds one metric name and search text plus the current window, which every
 * calculation reads.
 */
public class LogBasedMetricCalculator implements MetricCalculator {
    private static final Logger logger = CustomLogger.getLogger(LogBasedMetricCalculator.class);

    /**
     * Read once per instance and sent as the version on every search request.
     */
    private final String STRATA_VERSION = Version.getDefaultInstance().version();

    private static final int RPC_TIMEOUT_FALLBACK = (int) TimeUnit.MINUTES.toMillis(2);

    private static final long QUERY_INTERVAL_MILLIS_DEFAULT = TimeUnit.MINUTES.toMillis(5);

    /** RPC request timeout in millis */
    private final int RPC_TIMEOUT_FALLBACK_MILLIS = (int) TimeUnit.MINUTES.toMillis(2);

    /** Time to wait for the query to queue / execute before returning to client */
    private final long WAIT_TIMEOUT_MILLIS = (int) TimeUnit.MINUTES.toMillis(1);

    /**
     * Events are both filtered on this field's existence and grouped by its values, and
     * constructMetricStats parses each value as a UUID.
     */
    private static final String VROPS_RESOURCE_ID = "vmw_vr_ops_id";

    /** The text we will search */
    private String searchText;

    /** The metric name we will assign the calculated value to*/
    private String metricName;

    /** Interval of the query */
    private long queryIntervalInMillis = QUERY_INTERVAL_MILLIS_DEFAULT;

    /** End time of the query */
    private long queryEndTimeMillis = System.currentTimeMillis();

    public LogBasedMetricCalculator(String metricName, String searchText) {
        this.metricName = metricName;
        this.searchText = searchText;
    }

    /**
     * The window start is the end minus this value, e.g. an end of 1,000,000 and an interval of
     * 300,000 ms give a start of 700,000.
     */
    public void setQueryIntervalInMillis(long queryIntervalInMillis) {
        this.queryIntervalInMillis = queryIntervalInMillis;
    }

    /**
     * Sets the window end and also the timestamp written on every sample from the next
     * calculation.
     */
    @Override
    public void setNextRun(long queryEndTimeMillis) {
        this.queryEndTimeMillis = queryEndTimeMillis;
    }

    /**
     * Builds a PIQL query counting the events of each vROps resource id
     * within the query interval.
     *
     *  @return    the PIQL query string
     */
    private String constructQuery() {
        // With the defaults, a run ending at 1,000,000 queries from 700,000 to 1,000,000, a five
        // minute window.
        long queryStartTimeMillis = this.queryEndTimeMillis - this.queryIntervalInMillis;

        // Construct a filter only for logs with the vropsId
        String filterField = VROPS_RESOURCE_ID;
        // EXISTS keeps only events that carry the id field, so every group produced below has an
        // id value.
        ConstraintOperator filterOperator = ConstraintOperator.EXISTS;
        List<List<Constraint>> fieldConstraints = new ArrayList<>();
        List<Constraint> fieldConstraint  = new ArrayList<>();
        Constraint field = new Constraint();
        field.setInternalName(filterField);
        field.setOperator(filterOperator);
        fieldConstraint.add(field);
        fieldConstraints.add(fieldConstraint);

        // Construct "group by" field
        List<GroupByField> groupByFields = new ArrayList<>();
        GroupByField groupByField = new GroupByField();
        groupByField.setInternalName(filterField);
        // EACH_VALUE makes one group per distinct id, so each count belongs to exactly one
        // resource.
        groupByField.setNumericGroupByType(NumericGroupByType.EACH_VALUE);
        groupByFields.add(groupByField);

        // Count of events is the only aggregate requested, so each group's first select result is
        // its count, which extractMetricDataFromSearchResult relies on.
        String piqlQuery =
                new PiqlQueryBuilder()
                        .constructGroupByQuery(
                                this.searchText,
                                PiqlFunctionGroupList.countOfEvents(),
                                queryStartTimeMillis,
                                queryEndTimeMillis,
                                ConstraintToggleType.ALL,
                                fieldConstraints,                    // field constraint
                                new ArrayList<>(),
                                new ArrayList<>(),
                                groupByFields,
                                null,
                                null,
                                2000);

        return piqlQuery;
    }

    /**
     * Builds one single-point stat per map entry; a null map, which processSearchResult returns
     * for unusable results, yields an empty list.
     */
    private List<ResourceStatContent> constructMetricStats(Map<String, Double> resourcesMetricValues) {
        List<ResourceStatContent> resourceStatContents = new ArrayList<>();
        if (resourcesMetricValues == null || resourcesMetricValues.isEmpty()) {
            return resourceStatContents;                // empty list
        }

        // Create metric list for each vrops resource
        for (Map.Entry<String, Double> resourceMetric : resourcesMetricValues.entrySet()) {
            String resourceId = resourceMetric.getKey();
            List<StatContent> statContents = new ArrayList<>();
            Double metricValue = resourceMetric.getValue();
            StatContent stat = new StatContent();
            // Data and timestamp arrays both have length one, pairing the count with the window
            // end.
            stat.setData(new double[] {metricValue});
            stat.setTimestamps(new long[] {this.queryEndTimeMillis});
            stat.setStatKey(this.metricName);
            statContents.add(stat);
            ResourceStatContent resourceContent = new ResourceStatContent();
            // UUID.fromString throws IllegalArgumentException for an id that is not a UUID, which
            // aborts the whole batch in calculateMetricsForVropsResources.
            resourceContent.setId(UUID.fromString(resourceId));
            resourceContent.setStatContents(statContents);
            resourceStatContents.add(resourceContent);
        }

        return resourceStatContents;
    }

    /**
     * Never throws: any failure in the pipeline is logged and the method returns an empty list,
     * because resourceStatContents is reassigned only after the last step succeeds.
     */
    @Override
    public List<ResourceStatContent> calculateMetricsForVropsResources() {
        List<ResourceStatContent> resourceStatContents = new ArrayList<>();

        try {
            String query = constructQuery();
            SearchResults searchResults = runQuery(query);
            Map<String, Double> resourceIdToMetricValue = processSearchResult(searchResults);
            resourceStatContents = constructMetricStats(resourceIdToMetricValue);
        } catch (Exception e) {
            logger.error("Failed to calculate metrics: ", e);
        }

        return resourceStatContents;
    }

    /**
     * Blocks until the master sends a reply with moreToFollow false; a TException from either call
     * propagates to the caller.
     */
    protected SearchResults runQuery(String query) throws TException {

        ThriftUtils.deriveClientTimeoutMillis(WAIT_TIMEOUT_MILLIS, RPC_TIMEOUT_FALLBACK_MILLIS);

        // The client stub's timeout is derived from the one-minute wait and the two-minute
        // fallback.
        LogSearchMaster.Iface stub =
                (LogSearchMaster.Iface) ThriftStubsRegistry.getClientStub(
                        ServiceName.LOGSEARCH_MASTER_SERVICE,
                        "search",
                        ThriftUtils.deriveClientTimeoutMillis(WAIT_TIMEOUT_MILLIS, RPC_TIMEOUT_FALLBACK));
        MasterSearchRequest req = new MasterSearchRequest()
                .setVersion(STRATA_VERSION);
        req.setQuery(query);
        // Each search gets a new token from the generator.
        req.setRequestToken(
                LogSearchMasterTokenGenerator.next()
        );

        // Marks the request as coming from the scheduled query service under the admin user name.
        ClientInfo clientInfo = new ClientInfo().setOrigin(ClientOrigin.SCHEDULED_QUERY_SERVICE).
                setUserName("admin");
        req.setClientInfo(clientInfo);

        // Each call waits up to WAIT_TIMEOUT_MILLIS for the master.
        SearchResults searchResults = stub.search(req, WAIT_TIMEOUT_MILLIS);

        // The logsearch master service can return results in batches. Fetch all the data before returning.
        while(searchResults.moreToFollow) {
            // Uses the routing token of the latest reply; each reply replaces the previous one, so
            // the method returns the reply whose moreToFollow is false.
            MasterMoreResultsRequest moreRequest = new MasterMoreResultsRequest(searchResults.routingToken, false);
            searchResults = stub.getMoreResults(moreRequest, WAIT_TIMEOUT_MILLIS);
        }

        return searchResults;
    }

    /**
     * Returns null when the result is unusable, which constructMetricStats turns into an empty
     * list.
     */
    private Map<String, Double> processSearchResult(SearchResults searchResults) {
        if (searchResultValidForMetricCalculation(searchResults)) {
            return extractMetricDataFromSearchResult(searchResults);
        }

        return null;
    }

    /**
     * Requires non-empty id and count lists of equal size; for example three id groups with two
     * count groups returns false.
     */
    private boolean searchResultValidForMetricCalculation(SearchResults searchResults) {
        if (searchResults != null && searchResults.getGroupResults() != null) {
            List<List<String>> vrops_ids = searchResults.getGroupResults().getGroupByValues();
            List<List<SelectResult>> occurrenceCount = searchResults.getGroupResults().groupSelectResults;
            if (vrops_ids != null &&
                    !vrops_ids.isEmpty() &&
                    occurrenceCount != null &&
                    !occurrenceCount.isEmpty()) {
                if (vrops_ids.size() != occurrenceCount.size()){
                    return false;
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Takes the first value and first select result of each group, e.g. ids [["a"],["b"]] with
     * counts [[7],[3]] give {a=7.0, b=3.0}; a repeated id keeps the last count.
     */
    private Map<String, Double> extractMetricDataFromSearchResult(SearchResults searchResults) {
        Map<String,Double> resourceMetrics = new HashMap<>();

        List<List<String>> vrops_ids = searchResults.getGroupResults().getGroupByValues();
        List<List<SelectResult>> occurrenceCount = searchResults.getGroupResults().groupSelectResults;

        for (int i = 0; i < vrops_ids.size(); i++) {
            resourceMetrics.put(vrops_ids.get(i).get(0), (double)occurrenceCount.get(i).get(0).intValue);
        }

        return resourceMetrics;
    }
}

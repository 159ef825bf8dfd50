package com.vmware.loginsight.api.v2.providers.usage_reports;

import com.vmware.loginsight.analytics.LogSearchMaster;
import com.vmware.loginsight.analytics.MasterSearchRequest;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.commons.CollectionUtils;
import com.vmware.loginsight.commons.Version;
import com.vmware.loginsight.commons.contentpack.Constraint;
import com.vmware.loginsight.commons.contentpack.ConstraintOperator;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.rpc.cancellation.LogSearchMasterTokenGenerator;
import com.vmware.loginsight.commons.thrift.ThriftUtils;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.RBACUser;
import com.vmware.loginsight.services.ServiceName;
import com.vmware.loginsight.web.piql.DateFilterPreset;
import com.vmware.loginsight.web.piql.PiqlFunction;
import com.vmware.loginsight.web.piql.PiqlFunctionGroupList;
import com.vmware.loginsight.web.piql.TimeWindowGrouping;
import com.vmware.loginsight.web.search.GroupByField;
import com.vmware.loginsight.web.search.LogSearchParamsHelper;
import com.vmware.loginsight.web.thrift.ThriftStubsRegistry;

import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

/**
 * Singleton: the constructor is protected and instances come from getInstance().
 */
public class UsageReportsProvider
{
    private static UsageReportsProvider _instance = null;

    // Fallback for the RPC client timeout value:
    private static final int RPC_TIMEOUT_FALLBACK = (int) TimeUnit.MINUTES.toMillis(2);

    // Incremental interval passed to the search call:
    private static final int INCREMENTAL_INTERVAL = (int) TimeUnit.MINUTES.toMillis(5);

    /**
     * Sent as the version on every search request.
     */
    public static final String STRATA_VERSION = Version.getDefaultInstance().version();

    static final Logger logger = CustomLogger.getLogger(UsageReportsProvider.class);

    protected UsageReportsProvider() {}

    /**
     * Synchronized so concurrent first calls still create only one instance.
     */
    public static synchronized UsageReportsProvider getInstance()
    {
        if (_instance == null)
        {
            _instance = new UsageReportsProvider();
        }
        return _instance;
    }

    /**
     * Execute the query for the request and return the response.
     *
     * @param user         User who invoked the usage report API and hence the query.
     * @param request      The usage report request: usage types and time window.
     * @return             {@link UsageReportsResponse} containing usage data for the user and time window,
     *                     grouped by time and partition.
     */
    public UsageReportsResponse getUsage(final RBACUser user, final UsageReportsRequest request)
            throws ApiProvidersException
    {
        final UsageReportsResponse response = new UsageReportsResponse();
        // One search per requested type, run in list order. Any failure aborts the whole request,
        // so no partial response is returned.
        for (final UsageType type : request.getUsageTypes())
        {
            final String query = constructQuery(user, type, request.getStartMillis(), request.getEndMillis());

            // Rows 1 to Integer.MAX_VALUE ask for every result row rather than a page.
            MasterSearchRequest queryRequest = new MasterSearchRequest()
                    .setVersion(UsageReportsProvider.STRATA_VERSION)
                    .setRequestToken(LogSearchMasterTokenGenerator.next())
                    .setResultsFrom(1)
                    .setResultsTo(Integer.MAX_VALUE)
                    .setQuery(query);

            try
            {
                // The client timeout is derived from the incremental interval, with
                // RPC_TIMEOUT_FALLBACK (2 minutes) as the fallback.
                LogSearchMaster.Iface stub = (LogSearchMaster.Iface) ThriftStubsRegistry.getClientStub(
                        ServiceName.LOGSEARCH_MASTER_SERVICE, "search",
                        ThriftUtils.deriveClientTimeoutMillis(INCREMENTAL_INTERVAL, RPC_TIMEOUT_FALLBACK));
                // A repeated type runs its query again and replaces the earlier Usage for that
                // type.
                response.setUsage(type, new Usage(stub.search(queryRequest, INCREMENTAL_INTERVAL)));
            }
            catch (TException e)
            {
                logger.error("Query failed" + e);
                // Any Thrift failure is reported to the caller as an internal error carrying the
                // exception message.
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, e.getMessage());
            }
        }
        return response;
    }

    /**
     * Create an aggregation query for usage for the specified user and time window.
     *
     * @param user         User who invoked the usage report API and hence the query.
     * @param usageType    The type of usage report: ingestion, storage, or archive.
     * @param startMillis  Start of the time window.
     * @param endMillis    End of the time window.
     * @return             LI query for aggregation according to the specified parameters.
     */
    private String constructQuery(
        final RBACUser user,
        final UsageType usageType,
        final long startMillis,
        final long endMillis)
    {
        final LogSearchParamsHelper paramsHelper = new LogSearchParamsHelper();
        paramsHelper.setStartTimeMillis(startMillis);
        paramsHelper.setEndTimeMillis(endMillis);

        // Sums the volume field within each bucket.
        paramsHelper.setPiqlFunctionGroups(new PiqlFunctionGroupList(
                PiqlFunction.SUM, "__volume_usage_reports"));

        // Time grouping gives the timestamp as the first group-by value, which Usage reads at
        // index 0.
        paramsHelper.setShouldGroupByTime(true);
        paramsHelper.setDateFilterPreset(DateFilterPreset.CUSTOM);
        // Only STORAGE adds a group-by field below.
        paramsHelper.setGroupByFields(CollectionUtils.<GroupByField>list()); // blank list means group by nothing

        Constraint constraint_type = new Constraint();
        constraint_type.setInternalName("__type_usage_reports");
        constraint_type.setOperator(ConstraintOperator.CONTAINS);
        constraint_type.setValue(usageType.toString());
        // The type label from UsageType.toString() selects the usage records for this type.
        paramsHelper.setFieldConstraints(CollectionUtils.list(constraint_type));

        Constraint constraint_partition = new Constraint();
        constraint_partition.setInternalName("_index");
        constraint_partition.setOperator(ConstraintOperator.IN);
        constraint_partition.setValue("__system_usage_reports");
        // Limits the search to the usage-reports index.
        paramsHelper.setSupplementalConstraints(CollectionUtils.list(constraint_partition));

        // Partition grouping adds a second group-by value. Other types have none, so Usage files
        // them under "__default".
        if (groupByPartition(usageType))
        {
            final GroupByField partition = new GroupByField();
            partition.setInternalName("__index_usage_reports");
            paramsHelper.setGroupByFields(CollectionUtils.list(partition));
        }

        // Buckets are one day wide, so each timestamp key stands for a single day of usage.
        return paramsHelper.toGroupByQuery(User.fromRBACUser(user), null, 0, TimeWindowGrouping.ONE_DAY.getNumMillis()).piql;
    }

    /**
     * Return `true` if query should be grouped by partition.
     *
     * @param usageType  The type of usage.
     *
     * @return           `true` if query should be grouped by partition
     */
    private boolean groupByPartition(final UsageType usageType)
    {
        // Only STORAGE is broken down by partition.
        return usageType == UsageType.STORAGE;
    }
}

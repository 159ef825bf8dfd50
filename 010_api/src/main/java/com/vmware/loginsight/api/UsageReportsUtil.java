/*
 * Builds and runs the search that reports usage volume. constructQuery assembles a PIQL string
 * that sums the usage volume field per day within the system usage reports partition, optionally
 * filtered to one usage type and grouped by type or partition. queryUsage sends such a string to
 * the log search master service over Thrift and returns every result row. The two are called in
 * that order, with the query text as their only link.
 */
package com.vmware.loginsight.api;

import com.vmware.loginsight.analytics.LogSearchMaster;
import com.vmware.loginsight.analytics.MasterSearchRequest;
import com.vmware.loginsight.analytics.SearchResults;
import com.vmware.loginsight.commons.CollectionUtils;
import com.vmware.loginsight.commons.Version;
import com.vmware.loginsight.commons.contentpack.Constraint;
import com.vmware.loginsight.commons.contentpack.ConstraintOperator;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.rpc.cancellation.LogSearchMasterTokenGenerator;
import com.vmware.loginsight.commons.thrift.ThriftUtils;
import com.vmware.loginsight.rbac.RBACUser;
import com.vmware.loginsight.services.ServiceName;
import com.vmware.loginsight.web.piql.DateFilterPreset;
import com.vmware.loginsight.web.piql.PiqlFunction;
import com.vmware.loginsight.web.piql.PiqlFunctionGroupList;
import com.vmware.loginsight.web.piql.TimeWindowGrouping;
import com.vmware.loginsight.web.search.GroupByField;
import com.vmware.loginsight.web.search.LogSearchParamsHelper;
import com.vmware.loginsight.web.thrift.ThriftStubsRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.TException;

public class UsageReportsUtil {
    /**
     * Two minutes in milliseconds (120,000), the fallback used when deriving the client-side RPC
     * timeout.
     */
    private final static int RPC_TIMEOUT_FALLBACK = (int) TimeUnit.MINUTES.toMillis(2);
    /**
     * Five minutes in milliseconds (300,000), passed both to the timeout derivation and to the
     * search call.
     */
    private final static int INCREMENTAL_INTERVAL = (int) TimeUnit.MINUTES.toMillis(5);
    /**
     * Read once when the class loads; every request is stamped with this version.
     */
    public static final String STRATA_VERSION = Version.getDefaultInstance().version();

    public static SearchResults queryUsage(String query) throws TException {
        // Results 1 through Integer.MAX_VALUE ask for every row, and each call gets a fresh
        // request token.
        MasterSearchRequest queryRequest = new MasterSearchRequest().
            setVersion(STRATA_VERSION).
            setRequestToken(LogSearchMasterTokenGenerator.next()).
            setResultsFrom(1).
            setResultsTo(Integer.MAX_VALUE).
            setQuery(query);
        // The client timeout and the interval given to search come from the same two constants, so
        // changing one of them affects both sides.
        LogSearchMaster.Iface stub = (LogSearchMaster.Iface)ThriftStubsRegistry.getClientStub(
            ServiceName.LOGSEARCH_MASTER_SERVICE, "search",
            ThriftUtils.deriveClientTimeoutMillis(INCREMENTAL_INTERVAL, RPC_TIMEOUT_FALLBACK));
        return stub.search(queryRequest, INCREMENTAL_INTERVAL);
    }

    public static String constructQuery(RBACUser user, UsageType usageType, long startMillis, long endMillis, boolean groupByType, boolean groupByPartition) {
        LogSearchParamsHelper paramsHelper = new LogSearchParamsHelper();
        paramsHelper.setStartTimeMillis(startMillis);
        paramsHelper.setEndTimeMillis(endMillis);
        // The aggregate is SUM over the usage volume field, so each row holds total volume, not a
        // count of events.
        paramsHelper.setPiqlFunctionGroups(new PiqlFunctionGroupList(PiqlFunction.SUM, "__volume_usage_reports"));
        paramsHelper.setShouldGroupByTime(true);
        paramsHelper.setDateFilterPreset(DateFilterPreset.CUSTOM);
        // Starts with no grouping; this is replaced below only when a group-by flag is set.
        paramsHelper.setGroupByFields(CollectionUtils.<GroupByField> list());

        // A null usageType adds no type filter, so all usage types are summed together.
        if (usageType != null) {
            Constraint constraint_type = new Constraint();
            constraint_type.setInternalName("__type_usage_reports");
            constraint_type.setOperator(ConstraintOperator.CONTAINS);
            // The matched value is the enum's label, for example "storage" for STORAGE.
            constraint_type.setValue(usageType.toString());
            paramsHelper.setFieldConstraints(CollectionUtils.list(constraint_type));
        }

        // Restrict the query to the usage reports partition.
        Constraint constraint_partition = new Constraint();
        constraint_partition.setInternalName("_index");
        constraint_partition.setOperator(ConstraintOperator.IN);
        constraint_partition.setValue("__system_usage_reports");
        // Applied whether or not a type filter was set, so every query stays within this
        // partition.
        paramsHelper.setSupplementalConstraints(CollectionUtils.list(constraint_partition));

        List<GroupByField> groupByFields = new ArrayList<>();
        if (groupByType) {
            GroupByField reportType = new GroupByField();
            reportType.setInternalName("__type_usage_reports");
            groupByFields.add(reportType);
        }
        if (groupByPartition) {
            GroupByField partition = new GroupByField();
            partition.setInternalName("__index_usage_reports");
            groupByFields.add(partition);
        }
        // With both flags set, rows are grouped by type first and then by partition; with neither,
        // the empty list set above stays.
        if (!groupByFields.isEmpty()) {
            paramsHelper.setGroupByFields(groupByFields);
        }

        // Time buckets are one day wide, the user is converted to the form the query builder
        // takes, and only the PIQL text of the result is returned.
        return paramsHelper.toGroupByQuery(User.fromRBACUser(user), null, 0, TimeWindowGrouping.ONE_DAY.getNumMillis()).piql;
    }
}

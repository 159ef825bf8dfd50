/*
 * Lazily created singleton that answers a usage report request by running one query per requested
 * usage type. For each type it builds the query text from the user, the type and the request's
 * time range, runs it through UsageReportsUtil, wraps the results in a Usage and stores that in
 * the response slot for the type.
 */
package com.vmware.loginsight.api.v2.providers.usagereports;

import com.vmware.loginsight.api.UsageReportsUtil;
import com.vmware.loginsight.api.UsageType;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.RBACUser;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

/**
 * Handles all HTTP REST operations for usage reporting for all usage types.
 */
public class UsageReportsProvider {
  private static UsageReportsProvider _instance = null;
  static final Logger logger = CustomLogger.getLogger(UsageReportsProvider.class);

  protected UsageReportsProvider() {}
  /**
   * Synchronized, so concurrent first calls still create only one instance.
   */
  public static synchronized UsageReportsProvider getInstance() {
    if (_instance == null) {
      _instance = new UsageReportsProvider();
    }
    return _instance;
  }

  /**
   * Collects aggregate usage of all usage types within the criteria specified
   * by {@code request}.
   * Note: Not all usage types have partitions, only storage supports partitions.
   * @param request Specifies the criteria for the query.
   * @return Returns the usage details as it is represented by the internal
   * usage rollup tables.
   */
  public UsageReportsResponse getUsage(RBACUser u, UsageReportsRequest request) throws ApiProvidersException {
    UsageReportsResponse response = new UsageReportsResponse();

    // An empty type list returns a response whose three slots are all null.
    for (UsageType type : request.getUsageTypes()) {
      // The final flag is true only for STORAGE.
      String q = UsageReportsUtil.constructQuery(u, type, request.getStartMillis(),
          request.getEndMillis(), false, type == UsageType.STORAGE);

      try {
        response.setUsage(type, new Usage(UsageReportsUtil.queryUsage(q)));
      } catch (TException e) {
        logger.error("Query failed" + e);
        throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, e.getMessage());
      }
    }

    return response;
  }
}

/*
 * Parses query text into a PIQLQuery, with or without a checked Exception.
 */
package com.vmware.loginsight.analytics;

import com.vmware.loginsight.piql.PIQLQuery;

public interface IPIQLParser {
    PIQLQuery parse(String query) throws Exception;
    PIQLQuery mustParse(String query);
}

/*
 * Treats a query as JSON when it is non-empty and starts with '{'.
 */
package com.vmware.loginsight.web.search;

import com.vmware.loginsight.commons.StringUtils;

public class QueryUtil {
    public static boolean queryIsJson(String query) {
        return StringUtils.notEmpty(query) && query.charAt(0) == '{';
    }


}

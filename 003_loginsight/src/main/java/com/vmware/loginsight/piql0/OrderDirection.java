/*
 * Sort direction used by the query parser, mapped one to one onto the analytics OrderDirection
 * enum.
 */
package com.vmware.loginsight.piql0;

public enum OrderDirection
{
    ASC, DESC;

    public com.vmware.loginsight.analytics.OrderDirection toPiqlOrderDirection() {
        return this == ASC ? com.vmware.loginsight.analytics.OrderDirection.ASC : com.vmware.loginsight.analytics.OrderDirection.DESC;
    }
}

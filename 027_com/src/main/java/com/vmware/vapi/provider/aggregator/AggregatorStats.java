/*
 * Read-only statistics for an aggregator: start time and provider count.
 */
package com.vmware.vapi.provider.aggregator;

import java.util.Date;

public interface AggregatorStats {
    Date getInitTime();
    int getNumProviders();
}

/*
 * Fixed values passed in by ApiAggregator.getStats; a built instance keeps its provider count even
 * if providers register or unregister later.
 */
package com.vmware.vapi.provider.aggregator;

import java.util.Date;

class AggregatorStatsImpl implements AggregatorStats {

    private final Date initTime;
    private final int numProviders;

    AggregatorStatsImpl(Date initTime, int numProviders) {
        this.initTime = initTime;
        this.numProviders = numProviders;
    }

    @Override
    public Date getInitTime() {
        return this.initTime;
    }

    @Override
    public int getNumProviders() {
        return this.numProviders;
    }
}

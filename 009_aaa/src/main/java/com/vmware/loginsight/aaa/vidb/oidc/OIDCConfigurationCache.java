/*
 * Configures the shared look-aside cache for OIDC discovery documents: entries live one day after
 * being written, and at most five are kept.
 */
package com.vmware.loginsight.aaa.vidb.oidc;

import com.vmware.loginsight.aaa.vidb.cache.VIDBCache;
import com.vmware.loginsight.aaa.vidb.dto.OIDCConfiguration;

import java.util.concurrent.TimeUnit;

/** Cache for storing OIDC configuration data across vIDB instances for the specified hostname */
public class OIDCConfigurationCache extends VIDBCache<String, OIDCConfiguration> {

    /**
     * Combined with the DAYS unit below, this keeps each entry for 24 hours after it is written.
     */
    private static final long CACHE_EXPIRY_DAYS = 1L;
    private static final long CACHE_MAX_SIZE = 5L;

    @Override
    protected long cacheExpiryDuration() {
        return CACHE_EXPIRY_DAYS;
    }

    @Override
    protected TimeUnit cacheExpiryDurationUnit() {
        return TimeUnit.DAYS;
    }

    @Override
    protected long cacheMaxSize() {
        return CACHE_MAX_SIZE;
    }

}

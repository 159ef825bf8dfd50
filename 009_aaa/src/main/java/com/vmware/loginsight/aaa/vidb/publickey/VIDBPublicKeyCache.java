/*
 * Configures the shared cache for JWT verification keys: each entry lasts one day after being
 * written, and no more than five are kept.
 */
package com.vmware.loginsight.aaa.vidb.publickey;

import com.vmware.loginsight.aaa.vidb.cache.VIDBCache;

import java.security.PublicKey;
import java.util.concurrent.TimeUnit;

/**
 * Caches public key against algorithm to validate signature of JWT
 * 
 */

class VIDBPublicKeyCache extends VIDBCache<String, PublicKey> {

    private static final long CACHE_EXPIRY_DAYS = 1L;
    /**
     * The same five-entry bound as the OIDC cache. Only five host, port, tenant and algorithm
     * combinations stay cached at once.
     */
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

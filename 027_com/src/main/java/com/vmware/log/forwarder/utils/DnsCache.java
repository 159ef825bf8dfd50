/*
 * Resolves IP addresses to host names, optionally through a bounded, time-expiring in-memory cache
 * keyed by the address string. Both getHostName overloads check the useDnsCache flag on every
 * call; when it is on, a miss runs a loader that first pushes cache statistics to three meters and
 * then does the uncached lookup. reportCacheStats keeps the previous snapshot, so each report
 * marks only the growth since the last miss.
 */
package com.vmware.log.forwarder.utils;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheStats;
import com.vmware.ingestion.metrics.MetricsService;
import com.vmware.log.forwarder.host.LogForwarderConfigProperties;

import java.lang.invoke.MethodHandles;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DnsCache {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private static final Integer DEFAULT_DNS_CACHE_EXPIRY_TIME_SECS = 600; // 10min
    private static final String PROPERTY_NAME_DNS_CACHE_EXPIRY_TIME_SECS = "dnsCacheExpiryTimeSecs";
    /**
     * Integer.getInteger falls back to the default when the system property is absent or not an
     * integer; field initializers run before the constructor body, so the builder sees these
     * values.
     */
    private int dnsExpiryTimeSecs = Integer.getInteger(PROPERTY_NAME_DNS_CACHE_EXPIRY_TIME_SECS,
            DEFAULT_DNS_CACHE_EXPIRY_TIME_SECS);

    private static final Integer DEFAULT_DNS_CACHE_MAX_SIZE = 1000;
    private static final String PROPERTY_NAME_DNS_CACHE_MAX_SIZE = "dnsCacheMaxSize";
    private int dnsCacheMaxSize = Integer.getInteger(PROPERTY_NAME_DNS_CACHE_MAX_SIZE, DEFAULT_DNS_CACHE_MAX_SIZE);

    private Cache<String, String> dnsCache;

    private CacheStats lastReportedStats;

    private Meter hitCountMeter = MetricsService.getInstance()
            .getMeter(MetricRegistry.name(getClass().getSimpleName(), "hitCount"));
    private Meter loadCountMeter = MetricsService.getInstance()
            .getMeter(MetricRegistry.name(getClass().getSimpleName(), "loadCount"));
    private Meter evictCountMeter = MetricsService.getInstance()
            .getMeter(MetricRegistry.name(getClass().getSimpleName(), "evictCount"));

    public DnsCache() {
        // Entries expire a fixed time after being written, regardless of reads. recordStats is
        // required, or stats() would report only zeros.
        this.dnsCache = CacheBuilder.newBuilder()
                .maximumSize(this.dnsCacheMaxSize)
                .expireAfterWrite(this.dnsExpiryTimeSecs, TimeUnit.SECONDS)
                .recordStats()
                .build();
    }

    public String getHostName(InetAddress inetAddress) {
        if (Boolean.TRUE.equals(LogForwarderConfigProperties.logForwarderArgs.useDnsCache)) {
            try {
                // Keyed by the numeric address text, so separate InetAddress objects for one IP
                // share an entry; the loader runs only on a miss.
                return dnsCache.get(inetAddress.getHostAddress(), () -> {
                    reportCacheStats();
                    return inetAddress.getHostName();
                });
            } catch (ExecutionException e) {
                // A failed load is logged and the name is resolved again without the cache.
                logger.error("ExecutionException while fetching hostName from DNS cache {}", e);
                return inetAddress.getHostName();
            }
        } else {
            return inetAddress.getHostName();
        }
    }

    public String getHostName(InetSocketAddress socketAddress) {
        if (Boolean.TRUE.equals(LogForwarderConfigProperties.logForwarderArgs.useDnsCache)) {
            try {
                return dnsCache.get(socketAddress.getHostString(), () -> {
                    reportCacheStats();
                    return socketAddress.getHostName();
                });
            } catch (ExecutionException e) {
                logger.error("ExecutionException while fetching hostName from DNS cache {}", e);
                return socketAddress.getHostName();
            }
        } else {
            return socketAddress.getHostName();
        }
    }

    /**
     * Synchronized because loaders for different keys can run concurrently and both read and
     * replace lastReportedStats. The first call reports the whole snapshot; later calls report the
     * difference, e.g. hits 10 then 25 marks the hit meter by 15.
     */
    private synchronized void reportCacheStats() {
        CacheStats current = dnsCache.stats();
        CacheStats delta = lastReportedStats == null ? current : current.minus(lastReportedStats);
        lastReportedStats = current;
        hitCountMeter.mark(delta.hitCount());
        loadCountMeter.mark(delta.loadCount());
        evictCountMeter.mark(delta.evictionCount());
    }

    /**
     * Returns the live cache, so invalidations by callers affect later lookups.
     */
    public Cache<String, String> getDNSCache() {
        return this.dnsCache;
    }
}

/*
 * Caches address lookups in one size-bounded Caffeine cache whose entries expire a fixed number of
 * seconds after being written. It publishes the number of lookups that had to go to the resolver
 * as a metrics gauge.
 */
package com.vmware.loginsight.commons.cache;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.yammer.metrics.core.Gauge;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class DnsCache {
  protected final Cache<String,String> dnsEntryCache;
  /**
   * Counts loader invocations only; both getHostname overloads share it, and the gauge reads it.
   */
  protected final AtomicLong missCount = new AtomicLong(0);

  public DnsCache(int maxSize, int expire) {
    dnsEntryCache = Caffeine.newBuilder()
        .maximumSize(maxSize)
        .expireAfterWrite(expire, TimeUnit.SECONDS)
        .build();

    LogInsightMetrics.getInstance().createGauge(DnsCache.class, "dns-cache-misses", new Gauge<Long>() {
      @Override
      public Long value() {
        return missCount.get();
      }
    });
  }

  public long getMisses() {
    return missCount.get();
  }

  public String getHostname(String address) throws ExecutionException {
    // Caches the resolved address text, not a name; when resolution fails the loader returns null,
    // Caffeine stores nothing, and each later call retries and counts another miss.
    String rv = dnsEntryCache.get(address, (key) -> loadreFunc(address) );
    if (rv == null) {
      throw new ExecutionException("Unknown host", new UnknownHostException());
    }
    return rv;
  }

  public String getHostname(InetSocketAddress socketAddress) {
    // The socket: prefix keeps these keys apart from the plain-string keys that share the same
    // cache.
    return dnsEntryCache.get("socket:" + socketAddress.getHostString(), (key) -> {
      missCount.incrementAndGet();
      return socketAddress.getHostName();
    });
  }

  private String loadreFunc(String address) {
    missCount.incrementAndGet();
    try {
      return InetAddress.getByName(address).getHostAddress();
    } catch (UnknownHostException e) {
      return null;
    }
  }
}

/*
 * Expands a host name or address into the related names and addresses reached through forward,
 * reverse and canonical lookups, and uses that to decide whether two strings refer to the same
 * host. enumerateAddress drives the walk: it resolves the input, then for each address adds its
 * host name, canonical name and address text, and those steps resolve the new values again to a
 * fixed depth. Each single lookup and each whole enumeration is cached for CACHE_MINUTES minutes,
 * and getInstance hands out one shared instance.
 */
package com.vmware.loginsight.commons.cache;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.CacheLoader;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.vmware.loginsight.lib.CustomLogger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.apache.logging.log4j.Logger;

public class InetAddressCache {
  /**
   * Lifetime of every cache entry in this class, counted from when it was written.
   */
  public static final int CACHE_MINUTES = 15;
  private static final Logger logger = CustomLogger.getLogger(InetAddressCache.class);
  /**
   * Whole enumerations keyed by the input string; doesMatch reads through this, so repeated
   * comparisons of the same string reuse one walk.
   */
  LoadingCache<String, List<String>> addressCache = Caffeine.newBuilder()
                                                        .expireAfterWrite(CACHE_MINUTES, TimeUnit.MINUTES)
                                                        .build(
                                                            new CacheLoader<String, List<String>>() {
                                                              @Override
                                                              public List<String> load(String hostnameOrAddress) {
                                                                return enumerateAddress(hostnameOrAddress);
                                                              }
                                                            });

  Cache<String, InetAddress[]> inetAddressCache;
  /**
   * These single-lookup caches are keyed by InetAddress.toString(), which combines the host name
   * and the address text, so one address reached under different names gets separate entries.
   */
  Cache<String, String> hostNameCache = Caffeine.newBuilder()
                                            .expireAfterWrite(CACHE_MINUTES, TimeUnit.MINUTES)
                                            .build();
  Cache<String, String> canonicalHostNameCache = Caffeine.newBuilder()
                                                     .expireAfterWrite(CACHE_MINUTES, TimeUnit.MINUTES)
                                                     .build();
  Cache<String, String> hostAddressCache = Caffeine.newBuilder()
                                               .expireAfterWrite(CACHE_MINUTES, TimeUnit.MINUTES)
                                               .build();

  private static InetAddressCache instance;
  /**
   * Created lazily on the first call; synchronized so that concurrent first calls share one
   * instance.
   */
  public static synchronized InetAddressCache getInstance() {
    if (instance == null) {
      instance = new InetAddressCache();
    }

    return instance;
  }

  InetAddressCache() {
    inetAddressCache = Caffeine.newBuilder()
                           .expireAfterWrite(CACHE_MINUTES, TimeUnit.MINUTES)
                           .build();
  }

  public void addNsLookupToList(List<String> list, final InetAddress inetAddr,
      boolean doPtrLookupOnResults) {
    // Thread.interrupted both checks and clears the thread's interrupt flag; on interrupt nothing
    // is added.
    if (Thread.interrupted()) {
      return;
    }

    String hostname = hostNameCache.get(inetAddr.toString(), new Function<String, String>() {
      @Override
      public String apply(String key) {
        return inetAddr.getHostName();
      }
    });

    logger.debug("add hostname to address match list : " + hostname);
    // The contains check keeps the list free of duplicates and stops a name already seen from
    // being expanded again.
    if (!list.contains(hostname)) {
      list.add(hostname);

      if (doPtrLookupOnResults) {
        // Resolves the new name forward and adds each resulting address through
        // addPtrLookupToList.
        InetAddress[] addresses = getAllInetAddresses(hostname);
        for (InetAddress addr : addresses) {
          addPtrLookupToList(list, addr);
        }
      }
    }
  }

  public void addFqdnLookupToList(List<String> list, final InetAddress inetAddr, boolean doPtrLookupOnResults) {
    if (Thread.interrupted()) {
      return;
    }

    // fqdn
    String canonicalHostName = canonicalHostNameCache.get(inetAddr.toString(), new Function<String, String>() {
      @Override
      public String apply(String key) {
        return inetAddr.getCanonicalHostName();
      }
    });

    logger.debug("add canonical hostname to address match list : " + canonicalHostName);

    if (!list.contains(canonicalHostName)) {
      list.add(canonicalHostName);

      // Same forward-then-PTR expansion as addNsLookupToList, applied to the canonical name.
      if (doPtrLookupOnResults) {
        // again we want to do ptr lookup on the 'newer' results and
        // then 'nsLookup' on the ptr lookup for all valid addresses
        InetAddress[] addresses = getAllInetAddresses(canonicalHostName);
        for (InetAddress addr : addresses) {
          addPtrLookupToList(list, addr);
        }
      }
    }
  }

  public void addPtrLookupToList(List<String> list, final InetAddress inetAddr) {
    if (Thread.interrupted()) {
      return;
    }

    // add ip address
    String hostAddress = hostAddressCache.get(inetAddr.toString(), new Function<String, String>() {
      @Override
      public String apply(String key) {
        return inetAddr.getHostAddress();
      }
    });

    logger.debug("add host address to address match list :  " + hostAddress.toString());

    if (!list.contains(hostAddress)) {
      list.add(hostAddress);

      // now lookup the hostname(s) for the resulting ip address
      InetAddress[] addresses = getAllInetAddresses(hostAddress);
      for (InetAddress addr : addresses) {
        // we only want to go one level deeper. we don't want to perform yet another PTR lookup on results of first PTR
        // lookup
        addNsLookupToList(list, addr, false);
        addFqdnLookupToList(list, addr, false);
      }
    }
  }

  public List<String> enumerateAddress(String hostnameOrAddress) {
    List<String> results = new ArrayList<String>();
    // The input itself comes first, so even an unresolvable string matches an equal string in
    // doesMatch, ignoring case.
    results.add(hostnameOrAddress);

    InetAddress[] addresses = getAllInetAddresses(hostnameOrAddress);
    for (InetAddress address : addresses) {
      logger.debug("enumerating " + hostnameOrAddress + " hostname and addresses for " + address.toString());
      // Passing true lets the names found here be resolved and reverse-looked-up once more; the
      // nested addPtrLookupToList calls then pass false, so the recursion stops after that level.
      addNsLookupToList(results, address, true);
      addFqdnLookupToList(results, address, true);
      addPtrLookupToList(results, address);
    }

    return results;
  }

  public InetAddress[] getAllInetAddresses(final String hostnameOrAddress) {
    if (Thread.interrupted()) {
      return new InetAddress[0];
    }

    logger.debug("lookup all hostnames and addresses for " + hostnameOrAddress);

    // A failed resolution makes the loader return null, which Caffeine does not store, so unknown
    // names are retried on every call rather than cached.
    InetAddress[] rv = inetAddressCache.get(hostnameOrAddress, new Function<String, InetAddress[]>() {
      @Override
      public InetAddress[] apply(String key) {
        try {
          return InetAddress.getAllByName(hostnameOrAddress);
        } catch (UnknownHostException ex) {
          return null;
        }
      }
    });

    // Callers get an empty array instead of null, so their loops add nothing.
    if (rv == null) {
      return new InetAddress[0];
    }

    return rv;
  }

  public Boolean doesMatch(String left, String right) {
    // ignore empty values
    if (left.isEmpty() || right.isEmpty()) {
      // Empty input never matches, even when both strings are empty.
      return false;
    }

    // get any and all hostnames and ip addresses of both Strings
    List<String> leftList = addressCache.get(left);
    List<String> rightList = addressCache.get(right);
    if (leftList != null && rightList != null) {
      for (String leftString : leftList) {
        for (String rightString : rightList) {
          // Compares every pair ignoring case and returns on the first equal pair, which is logged
          // at info level.
          if (leftString.toLowerCase().equals(rightString.toLowerCase())) {
            logger.info(String.format("Address match found for %s = %s (%s)", left, right, leftString));
            return true;
          }
        }
      }
    }

    return false;
  }
}

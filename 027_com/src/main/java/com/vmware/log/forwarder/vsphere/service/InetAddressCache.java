/*
 * Decides whether two host names or addresses refer to the same machine. It expands each into the
 * set of every name and address text reachable through DNS lookups, then tests the two sets for
 * any shared entry. One lazily created shared instance holds five Guava caches that expire 15
 * minutes after writing: a loading cache of expanded sets, filled by enumerateAddress, and four
 * that memoise resolution, reverse lookup, canonical name and address text. The add methods call
 * each other recursively and use the set itself to stop repeats.
 */
package com.vmware.log.forwarder.vsphere.service;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.lang.invoke.MethodHandles;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InetAddressCache {
   public static final int CACHE_MINUTES = 15;
   private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
   LoadingCache<String, Set<String>> addressCache;
   Cache<String, InetAddress[]> inetAddressCache;
   Cache<String, String> hostNameCache;
   Cache<String, String> canonicalHostNameCache;
   Cache<String, String> hostAddressCache;
   private static InetAddressCache instance;

   /**
    * Synchronized so that concurrent first callers share a single instance.
    */
   public static synchronized InetAddressCache getInstance() {
      if (instance == null) {
         instance = new InetAddressCache();
      }

      return instance;
   }

   InetAddressCache() {
      this.addressCache = CacheBuilder.newBuilder().expireAfterWrite(CACHE_MINUTES, TimeUnit.MINUTES).build(new CacheLoader<String, Set<String>>() {
         public Set<String> load(String hostnameOrAddress) throws Exception {
            return InetAddressCache.this.enumerateAddress(hostnameOrAddress);
         }
      });
      this.hostNameCache = CacheBuilder.newBuilder().expireAfterWrite(CACHE_MINUTES, TimeUnit.MINUTES).build();
      this.canonicalHostNameCache = CacheBuilder.newBuilder().expireAfterWrite(CACHE_MINUTES, TimeUnit.MINUTES).build();
      this.hostAddressCache = CacheBuilder.newBuilder().expireAfterWrite(CACHE_MINUTES, TimeUnit.MINUTES).build();
      this.inetAddressCache = CacheBuilder.newBuilder().expireAfterWrite(CACHE_MINUTES, TimeUnit.MINUTES).build();
   }

   public void addNsLookupToSet(Set<String> set, InetAddress inetAddr, boolean doPtrLookupOnResults) throws Exception {
      // Keyed by the address's toString() form. getHostName may do a reverse lookup when the
      // address was built from a literal.
      String hostname = this.hostNameCache.get(inetAddr.toString(), () -> {
         return inetAddr.getHostName();
      });
      logger.debug("add hostname to address match list : " + hostname);
      if (!set.contains(hostname)) {
         set.add(hostname);
         // With doPtrLookupOnResults true, the new name is resolved again and each resulting
         // address is expanded by addPtrLookupToSet. The contains check means a name already seen
         // triggers no further lookups.
         if (doPtrLookupOnResults) {
            InetAddress[] addresses;
            int count = (addresses = this.getAllInetAddresses(hostname)).length;

            for(int i = 0; i < count; ++i) {
               InetAddress addr = addresses[i];
               this.addPtrLookupToSet(set, addr);
            }
         }
      }

   }

   public void addFqdnLookupToSet(Set<String> set, InetAddress inetAddr, boolean doPtrLookupOnResults) throws Exception {
      String canonicalHostName = this.canonicalHostNameCache.get(inetAddr.toString(), () -> {
         return inetAddr.getCanonicalHostName();
      });
      logger.debug("add canonical hostname to address match list : " + canonicalHostName);
      if (!set.contains(canonicalHostName)) {
         set.add(canonicalHostName);
         if (doPtrLookupOnResults) {
            InetAddress[] addresses;
            int count = (addresses = this.getAllInetAddresses(canonicalHostName)).length;

            for(int i = 0; i < count; ++i) {
               InetAddress addr = addresses[i];
               this.addPtrLookupToSet(set, addr);
            }
         }
      }

   }

   public void addPtrLookupToSet(Set<String> set, InetAddress inetAddr) throws Exception {
      String hostAddress = this.hostAddressCache.get(inetAddr.toString(), () -> {
         return inetAddr.getHostAddress();
      });
      logger.debug("add host address to address match list :  " + hostAddress);
      // Adds the address text. Then, for each address that text resolves to, it adds the host name
      // and canonical name with further lookups turned off, which ends the recursion at this
      // depth.
      if (!set.contains(hostAddress)) {
         set.add(hostAddress);
         InetAddress[] addresses;
         int count = (addresses = this.getAllInetAddresses(hostAddress)).length;

         for(int i = 0; i < count; ++i) {
            InetAddress addr = addresses[i];
            this.addNsLookupToSet(set, addr, false);
            this.addFqdnLookupToSet(set, addr, false);
         }
      }

   }

   /**
    * The result always contains the input itself, so an unresolvable name gives a one-entry set.
    * For each resolved address it adds the host name, canonical name and address text, expanding
    * the first two once more.
    */
   public Set<String> enumerateAddress(String hostnameOrAddress) throws Exception {
      Set<String> results = new HashSet();
      results.add(hostnameOrAddress);
      InetAddress[] addresses;
      int count = (addresses = this.getAllInetAddresses(hostnameOrAddress)).length;

      for(int i = 0; i < count; ++i) {
         InetAddress address = addresses[i];
         logger.debug("enumerating " + hostnameOrAddress + " hostname and addresses for " + address.toString());
         this.addNsLookupToSet(results, address, true);
         this.addFqdnLookupToSet(results, address, true);
         this.addPtrLookupToSet(results, address);
      }

      return results;
   }

   public InetAddress[] getAllInetAddresses(String hostnameOrAddress) throws Exception {
      logger.debug("lookup all hostnames and addresses for " + hostnameOrAddress);
      // An unknown host is cached as an empty array, so repeated misses skip DNS until the entry
      // expires.
      InetAddress[] rv = this.inetAddressCache.get(hostnameOrAddress, () -> {
         try {
            return InetAddress.getAllByName(hostnameOrAddress);
         } catch (UnknownHostException ex) {
            return new InetAddress[0];
         }
      });
      return rv == null ? new InetAddress[0] : rv;
   }

   public Boolean doesMatch(String left, String right) throws Exception {
      // An empty string on either side never matches.
      if (left.isEmpty()) {
         return false;
      } else if (right.isEmpty()) {
         return false;
      } else {
         // Loads or reuses both expanded sets. Any loading failure reaches the caller as an
         // exception.
         Set<String> leftList = this.addressCache.get(left);
         Set<String> rightList = this.addressCache.get(right);
         if (leftList != null && rightList != null) {
            Iterator leftIterator = leftList.iterator();

            while(leftIterator.hasNext()) {
               String leftString = (String)leftIterator.next();
               Iterator rightIterator = rightList.iterator();

               while(rightIterator.hasNext()) {
                  String rightString = (String)rightIterator.next();
                  // Compares every pair case-insensitively and returns on the first equal entry. A
                  // name compared with the text of an address it resolves to matches, because the
                  // name's set includes that address text.
                  if (leftString.toLowerCase().equals(rightString.toLowerCase())) {
                     logger.debug(String.format("Address match found for %s = %s (%s)", left, right, leftString));
                     return true;
                  }
               }
            }

            return false;
         } else {
            return false;
         }
      }
   }
}

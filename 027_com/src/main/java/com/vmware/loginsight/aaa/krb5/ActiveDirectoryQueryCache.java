/*
 * Keeps one process-wide cache of Active Directory domain attributes (NetBIOS name plus alternate
 * UPN suffixes) keyed by AD domain, and a second map of directory query results keyed by
 * lowercased login. Callers get the shared instance from getInstance, add or merge domain entries
 * with updateCache, and use getCandidateDomains to map a parsed domain string to every cached AD
 * domain it could name. Merges are serialized by the synchronized updateCache, while reads go
 * straight to the concurrent maps.
 */
package com.vmware.loginsight.aaa.krb5;

import com.vmware.loginsight.aaa.DirectoryQueryResult;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.Logger;

public class ActiveDirectoryQueryCache {
    
    private static final Logger logger = CustomLogger.getLogger(ActiveDirectoryQueryCache.class);
    
    protected static ActiveDirectoryQueryCache _instance = null;
    
    /**
     * Lazily creates the single instance; the method is synchronized so two threads making the
     * first call cannot each build their own cache.
     */
    public synchronized static ActiveDirectoryQueryCache getInstance() {
        if (_instance == null) {
            _instance = new ActiveDirectoryQueryCache();
        }
        return _instance;
    }
    
    /**
     * Pairs a NetBIOS domain with its set of alternate UPN suffixes; the set is held by reference,
     * so later changes to it by the caller show up here.
     */
    public static class DomainAttributes {
        
        /**
         * Set of all known alternate domains found for an ad domain
         */
        private Set<String> alternateUpnSuffixes;
        
        /**
         * Netbios domain for an ad domain
         */
        private String netBiosDomain;

        public DomainAttributes(String netBiosDomain, Set<String> alternateUpnSuffixes) {
            this.alternateUpnSuffixes = alternateUpnSuffixes;
            this.netBiosDomain = netBiosDomain;
        }
        
        public Set<String> getAlternateUpns() {
            return alternateUpnSuffixes;
        }
        
        public String getNetBiosDomain() {
            return netBiosDomain;
        }
        
        protected boolean containsAlternateUpn(Object o) {
            return alternateUpnSuffixes.contains(o);
        }
        
        /**
         * A candidate matches if the suffix set contains it, using the set's own equality, or if
         * it equals the NetBIOS name ignoring case. For example, with NetBIOS "CORP", "corp"
         * matches, while a suffix matches only in whatever case the set accepts.
         */
        public boolean query(String candidateDomain) {
            return containsAlternateUpn(candidateDomain) 
                    || netBiosDomain.equalsIgnoreCase(candidateDomain);
        }
        
    }
    
    private final ConcurrentHashMap<String, DomainAttributes> cache = new ConcurrentHashMap<String, DomainAttributes>();
    
    private final ConcurrentHashMap<String, DirectoryQueryResult> userCache = new ConcurrentHashMap<>();
    
    public DomainAttributes get(Object key) {
        return cache.get(key);
    }
    
    /**
     * Merge rule: a new domain is stored as given. For a known domain, a differing NetBIOS name is
     * replaced by the stored one. If the stored suffixes already cover every new suffix, nothing
     * changes; otherwise the stored suffixes are added into the caller's set, and that set is
     * stored. For example, stored {a} with new {b} gives {a,b}; new {a} changes nothing.
     */
    public synchronized void updateCache(String activeDirectoryDomain, String netBiosDomain, Set<String> upnSuffixes) {
        DomainAttributes existing = cache.get(activeDirectoryDomain);

        if (existing == null) {
            logger.info(String.format("New Active Directory Domain [ %s ]", activeDirectoryDomain));
        } else  {

            // In case of conflicting netbios domains, keep the original value and log the conflict.
            if (!netBiosDomain.equals(existing.getNetBiosDomain())) {
                logger.debug(String.format("Cannot updated Active Directory domain [ %s ] with netbios domain [ %s ] because it already" +
                                "has a conflicting netbios domain [ %s ]", activeDirectoryDomain, netBiosDomain,
                        existing.getNetBiosDomain()));

                // Overwrite netbios domain from existing
                netBiosDomain = existing.getNetBiosDomain();
            }

            Set<String> existingSuffixes = existing.getAlternateUpns();
            if (existingSuffixes.containsAll(upnSuffixes)){
                return;
            }

            // Adds into the caller-supplied set, so callers must pass a modifiable set they do not
            // need to keep unchanged.
            upnSuffixes.addAll(existingSuffixes);
        }

        DomainAttributes domainAttributes = new DomainAttributes(netBiosDomain, upnSuffixes);

        logger.info(String.format("Active Directory Domain [ %s ] has netbios domain [ %s ] and alternate upn suffixes [ %s ]",
                activeDirectoryDomain, domainAttributes.getNetBiosDomain(),
                Arrays.toString(domainAttributes.getAlternateUpns().toArray())));
        cache.put(activeDirectoryDomain, domainAttributes);
    }
    
    /**
     * Each entry is merged through the synchronized overload on its own, so other threads can see
     * the batch partly applied.
     */
    public void updateCache(HashMap<String, DomainAttributes> attributesHashMap) {
        for (Map.Entry<String, DomainAttributes> entry : attributesHashMap.entrySet()) {
            String domain = entry.getKey();
            DomainAttributes domainAttributes = entry.getValue();
            updateCache(domain, domainAttributes.getNetBiosDomain(), domainAttributes.getAlternateUpns());
        }
    }
    
    /**
     * Collects each cached AD domain whose key equals the parsed domain ignoring case, or whose
     * attributes match it by NetBIOS name or suffix. Returns an empty list when nothing matches;
     * the order follows the map's iteration order.
     */
    public List<String> getCandidateDomains(String parsedDomain) {
        List<String> candidateDomains = new ArrayList<String>();
        
        for (Map.Entry<String, DomainAttributes> entry : cache.entrySet()) {
            if (parsedDomain.equalsIgnoreCase(entry.getKey())
                    || entry.getValue().query(parsedDomain)) {
                candidateDomains.add(entry.getKey());
            }
        }
        
        return candidateDomains;
    }

    public int size(){
        return this.cache.size();
    }

    /**
     * Empties only the domain map; cached user results stay until clearUsers is called.
     */
    public void clear(){
        this.cache.clear();
    }

    /**
     * Logins are lowercased on both put and get, so lookups ignore case; ConcurrentHashMap rejects
     * nulls, so neither the login nor the result may be null.
     */
    public void putReq(String login, DirectoryQueryResult u){
        this.userCache.put(login.toLowerCase(), u);
    }

    public DirectoryQueryResult getReq(String login){
        return this.userCache.get(login.toLowerCase());
    }

    public void clearUsers(){ this.userCache.clear(); }
}

/*
 * Keeps, per domain name, a set of servers last marked working and a set last marked failing, each
 * guarded by its own lock object. setLive and setDead move an entry between the two sets.
 * getLiveAdServers and getDeadAdServers return a sorted copy of one set. Entries are equal by
 * host, port and protocol, while their timestamp only decides sort order.
 */
package com.vmware.loginsight.aaa.krb5;

import com.vmware.loginsight.config.AuthenticationConfig;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Logger;

public class DomainServerResolverCache {
    private static final Logger logger = CustomLogger.getLogger(DomainServerResolverCache.class);

    protected static DomainServerResolverCache _instance = null;

    /**
     * Maps a domain to its live entries. It is touched only while holding liveAdServerSync, just
     * as deadAdServers is touched only under deadAdServerSync.
     */
    private HashMap<String, HashSet<HostEntry>> liveAdServers = new HashMap<String, HashSet<DomainServerResolverCache.HostEntry>>();
    private Object liveAdServerSync = new Object();
    private HashMap<String, HashSet<HostEntry>> deadAdServers = new HashMap<String, HashSet<DomainServerResolverCache.HostEntry>>();
    private Object deadAdServerSync = new Object();

    enum Status {
        LIVE, DEAD
    }

    /**
     * Cached server entry. equals and hashCode ignore lastTime, while compareTo sorts by lastTime
     * ascending, then host, then protocol, and never compares port.
     */
    public static class HostEntry implements Comparable<HostEntry> {
        public final String host;
        public final int port;
        public final AuthenticationConfig.LdapProtocol protocol;
        public final long lastTime;

        public HostEntry(String host, int port, AuthenticationConfig.LdapProtocol protocol, long lastTime) {
            this.host = host;
            this.protocol = protocol;
            this.port = port;
            this.lastTime = lastTime;
        }

        @Override
        public String toString() {
            return host + ":" + port + ":" + protocol + ":" + lastTime;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof HostEntry)) {
                return false;
            }
            HostEntry that = (HostEntry) obj;
            return StringUtils.equals(this.host, that.host)
                    && this.port == that.port
                    && this.protocol == that.protocol;
        }

        @Override
        public int compareTo(HostEntry o) {
            // Every dead entry carries Long.MAX_VALUE, so among dead entries the order falls to
            // host and then protocol.
            if (this.lastTime != o.lastTime) {
                return Long.compare(this.lastTime, o.lastTime);
            }

            if (!this.host.equals(o.host)) {
                return this.host.compareTo(o.host);
            }

            return this.protocol.compareTo(o.protocol);
        }

        @Override
        public int hashCode() {
            int result = this.host.hashCode();
            result = 31 * result + this.port;
            result = 31 * result + this.protocol.hashCode();
            return result;
        }
    }

    private HashMap<String, HashSet<HostEntry>> getServers(Status status) {
        if (status == Status.LIVE) {
            return liveAdServers;
        } else {
            return deadAdServers;
        }
    }

    private Object getLockObject(Status status) {
        if (status == Status.LIVE) {
            return liveAdServerSync;
        } else {
            return deadAdServerSync;
        }
    }

    public List<HostEntry> getAdServers(String domain, Status status) {
        Object lock = getLockObject(status);
        HashMap<String, HashSet<HostEntry>> map = getServers(status);

        // The copy is built and sorted under the lock, so callers can keep or change the list
        // without touching the cache. An unknown domain gives an empty list, not null.
        synchronized (lock) {
            Set<HostEntry> servers = map.get(domain);
            List<HostEntry> returnServers = new ArrayList<HostEntry>();
            if (servers == null) {
                return returnServers;
            }
            returnServers.addAll(servers);
            Collections.sort(returnServers);
            return returnServers;
        }
    }

    public List<HostEntry> getLiveAdServers(String domain) {
        return getAdServers(domain, Status.LIVE);
    }

    public List<HostEntry> getDeadAdServers(String domain) {
        return getAdServers(domain, Status.DEAD);
    }

    public void setLive(String domain, String host, int port, AuthenticationConfig.LdapProtocol ldapProtocol, long time) {
        // Adds to the live set before removing from the dead set, and each step takes its own
        // lock, so a reader in between can see the entry in both lists. Because add keeps an
        // existing equal entry, re-marking a server that is already live leaves its earlier
        // lastTime in place.
        HostEntry hostEntry = new HostEntry(host, port, ldapProtocol, time);
        addLiveAdServer(domain, hostEntry);
        removeDeadAdServer(domain, hostEntry);
    }

    public void setDead(String domain, String host, int port, AuthenticationConfig.LdapProtocol ldapProtocol) {
        // Removal matches on host, port and protocol only, so the live entry goes whatever its
        // timestamp. The entry leaves the live set before it joins the dead set.
        HostEntry hostEntry = new HostEntry(host, port, ldapProtocol, Long.MAX_VALUE);
        removeLiveAdServer(domain, hostEntry);
        addDeadAdServer(domain, hostEntry);
    }

    private void addLiveAdServer(String domain, HostEntry hostPort) {
        addAdServer(domain, hostPort, liveAdServers, liveAdServerSync);
    }

    private void addDeadAdServer(String domain, HostEntry hostPort) {
        addAdServer(domain, hostPort, deadAdServers, deadAdServerSync);
    }

    private void removeLiveAdServer(String domain, HostEntry hostPort) {
        removeAdServer(domain, hostPort, liveAdServers, liveAdServerSync);
    }

    private void removeDeadAdServer(String domain, HostEntry hostPort) {
        removeAdServer(domain, hostPort, deadAdServers, deadAdServerSync);
    }

    private void addAdServer(String domain, HostEntry hostPort,
            HashMap<String, HashSet<HostEntry>> serverMap, Object lock) {
        synchronized (lock) {
            // Creates the domain's set on first use.
            HashSet<HostEntry> servers = serverMap.get(domain);
            if (servers == null) {
                servers = new HashSet<DomainServerResolverCache.HostEntry>();
                serverMap.put(domain, servers);
            }

            servers.add(hostPort);
        }
    }

    private void removeAdServer(String domain, HostEntry hostPort,
            HashMap<String, HashSet<HostEntry>> serverMap, Object lock) {
        synchronized (lock) {
            Set<HostEntry> servers = serverMap.get(domain);
            // Removing from a domain never seen does nothing, and an emptied set stays in the map.
            if (servers != null) {
                servers.remove(hostPort);
            }
        }
    }
}

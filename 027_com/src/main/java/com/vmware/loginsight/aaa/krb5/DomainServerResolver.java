/*
 * Finds the servers for a domain from DNS SRV records via JNDI and returns them as host and port
 * pairs in the order a client should try them. getAdServers and getKdcServers differ only in the
 * service prefix they pass to getServersInOrder. That method calls getServers to run the lookup
 * and parse the records, sorts them by priority, and drains each priority group by weighted random
 * picks. The static Random used for those picks is the only shared state.
 */
package com.vmware.loginsight.aaa.krb5;

import com.vmware.loginsight.i18n.I18nUtil;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Logger;

/**
 * Resolves the domain servers from DNS SRV records for a domain name.
 */
public class DomainServerResolver {
    private static final Logger logger = CustomLogger.getLogger(DomainServerResolver.class);
    private static final Random RND = new Random();

    /**
     * Immutable pair returned to callers; equality compares the host text (null-aware via
     * StringUtils) and the port.
     */
    public static class HostPort {
        public final String host;
        public final int port;

        public HostPort(String host, int port) {
            this.host = host;
            this.port = port;
        }

        @Override
        public String toString() {
            return host + ":" + port;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof HostPort)) {
                return false;
            }
            HostPort that = (HostPort) obj;
            return StringUtils.equals(this.host, that.host) && this.port == that.port;
        }
    }

    /**
     * One parsed SRV record; compareTo looks at priority alone, so records of equal priority
     * compare as equal whatever their weight.
     */
    protected static class SrvRecord implements Comparable<SrvRecord> {
        final int priority;
        final int weight;
        final String name;
        final int port;

        SrvRecord(int priority, int weight, String name, int port) {
            this.priority = priority;
            this.weight = weight;
            this.name = name;
            this.port = port;
        }

        /**
         * Expects four space-separated fields: priority, weight, port and target. For example "0
         * 100 389 dc1.example.com." gives priority 0, weight 100 and port 389. A different field
         * count or a non-numeric field yields null, which getServers skips.
         */
        static SrvRecord fromRecordString(String recordStr) {
            String[] record = recordStr.split(" ");
            if (record.length != 4) {
                return null;
            }

            try {
                int priority = Integer.parseInt(record[0]);
                int weight = Integer.parseInt(record[1]);
                int port = Integer.parseInt(record[2]);
                return new SrvRecord(priority, weight, record[3], port);
            } catch (NumberFormatException e) {
                return null;
            }
        }

        @Override
        public int compareTo(SrvRecord o) {
            if (this.priority < o.priority) {
                return -1;
            }
            if (this.priority > o.priority) {
                return 1;
            }
            return 0;
        }

    }

    /**
     * Get the list of domain servers for a domain.
     */
    public List<HostPort> getAdServers(String domain) throws NamingException {
        return getServersInOrder(domain, "_ldap._tcp.");
    }

    /**
     * Get the list of KDC servers for a domain.
     */
    public List<HostPort> getKdcServers(String domain) throws NamingException {
        return getServersInOrder(domain, "_kerberos._tcp.");
    }

    /**
     * Getting the servers in order, regarding the priority of records.
     * Records of equal priority are picked at random, weighted by their weight.
     */
    protected List<HostPort> getServersInOrder(String domain, String serviceProtocol)
            throws NamingException {
        List<SrvRecord> records = getServers(domain, serviceProtocol);
        List<HostPort> servers = new ArrayList<HostPort>(records.size());

        // Ascending order puts the lowest priority value first; Collections.sort is stable, so
        // equal-priority records keep their DNS order going into the weighted draw.
        Collections.sort(records);

        // Each pass collects the run of records sharing the current priority and moves i past it;
        // the inner loop advances i, so the outer header has no increment.
        for (int i = 0; i < records.size(); ) {
            List<SrvRecord> subList = new LinkedList<SrvRecord>();
            subList.add(records.get(i));
            int priority = records.get(i).priority;
            i++;
            for (; i < records.size() && records.get(i).priority == priority; i++) {
                subList.add(records.get(i));
            }

            // The picker removes the record it returns, so this loop ends once the group is
            // drained, and each record appears exactly once in the result.
            while (!subList.isEmpty()) {
                SrvRecord r = pickOneRecordRegardingWeight(subList);
                servers.add(new HostPort(canonizeHostName(r.name), r.port));
            }
        }

        return servers;
    }

    protected List<SrvRecord> getServers(String domain, String serviceProtocol)
            throws NamingException {
        Hashtable<String, String> env = new Hashtable<String, String>();
        // The provider URL names no DNS server; it is read back from the context only so the error
        // log can show which servers were asked.
        env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
        env.put("java.naming.provider.url", "dns:");

        Attributes attributes = null;
        String dnsServers = null;
        DirContext ctx = null;
        try {
            ctx = new InitialDirContext(env);
            dnsServers = (String) ctx.getEnvironment().get("java.naming.provider.url");

            // For domain example.com and the LDAP prefix, this asks only for the SRV attribute of
            // _ldap._tcp.example.com.
            attributes = ctx.getAttributes(serviceProtocol + domain, new String[]{"SRV"});
        } catch (NamingException e) {
            logger.error("Error while querying DNS servers [ " + dnsServers + " ] for domain [ " + domain + " ] ", e);
            throw e;
        } finally {
            // The context is closed whether or not the query succeeded; a failure to close is
            // logged at debug level and does not replace the query's result or exception.
            if (ctx != null) {
                try {
                    ctx.close();
                } catch (NamingException e) {
                    logger.debug("Error while closing DNS context", e);
                }
            }
        }

        // attributes is non-null here because any query failure was rethrown above. A missing SRV
        // attribute, an empty one, or one whose values all fail to parse each raises a
        // NamingException with its own message.
        Attribute value = attributes.get("SRV");
        if (value == null) {
            throw new NamingException(
                    "Could not lookup domain server for " + domain + ": SRV DNS record does not exist");
        }

        if (value.size() == 0) {
            throw new NamingException(I18nUtil
                    .getMessage("com.vmware.loginsight.aaa.krb5.DomainServerResolver.couldNotLookupDomainEmpty",
                            new Object[]{domain}));
        }

        List<SrvRecord> records = new ArrayList<DomainServerResolver.SrvRecord>(value.size());

        for (int i = 0; i < value.size(); i++) {
            SrvRecord r = SrvRecord.fromRecordString((String) value.get(i));
            if (r == null) {
                continue;
            }
            records.add(r);
        }

        if (records.isEmpty()) {
            throw new NamingException(I18nUtil
                    .getMessage("com.vmware.loginsight.aaa.krb5.DomainServerResolver.couldNotLookupDomainMalform",
                            new Object[]{domain}));
        }

        return records;
    }

    private SrvRecord pickOneRecordRegardingWeight(List<SrvRecord> records) {
        if (records.size() == 1) {
            return records.remove(0);
        }

        int totalWeight = 0;
        for (SrvRecord r : records) {
            totalWeight += r.weight;
        }

        // All-zero weights would make nextInt(0) throw, so the first record in list order is taken
        // instead.
        if (totalWeight == 0) {
            return records.remove(0);
        }

        // Draws p in [0, totalWeight) and returns the first record whose running weight sum
        // exceeds p. With weights 10, 30 and 60 the total is 100; p = 25 passes 10 and stops at
        // 40, so the second record is chosen 30 times in 100.
        int p = RND.nextInt(totalWeight);
        int accumlated = 0;
        for (Iterator<SrvRecord> iter = records.iterator(); iter.hasNext(); ) {
            SrvRecord r = iter.next();
            accumlated += r.weight;
            if (p < accumlated) {
                iter.remove();
                return r;
            }
        }

        return records.remove(0);
    }

    /**
     * Canonize a host name extracted from DNS SRV record.
     */
    private static String canonizeHostName(String host) {
        // Strips one trailing dot, so dc1.example.com. becomes dc1.example.com.
        if (host.endsWith(".")) {
            return host.substring(0, host.length() - 1);
        } else {
            return host;
        }

    }
}

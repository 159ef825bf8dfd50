/*
 * Checks whether Active Directory servers accept TCP connections when AD authentication is
 * enabled. Explicitly configured servers are each tried on the configured AD port. With none
 * configured, AD servers for the domain are resolved through DomainServerResolver and each
 * returned host and port is tried. Every attempt resolves the host, gets a tester from the
 * injectable supplier and asks it to connect within REACH_SEC. Any reachable server, or AD being
 * disabled, gives GREEN. Otherwise the result is RED with a firewall suggestion. Repeated warnings
 * go through a LogWarningSuppressor so they stay quiet.
 */
package com.vmware.loginsight.prodcheck.lib;

import com.vmware.loginsight.aaa.krb5.DomainServerResolver;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.logging.LogWarningSuppressor;
import com.vmware.loginsight.config.ADAuthenticationConfig;
import com.vmware.loginsight.config.AuthenticationConfig;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.lib.CustomLogger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.naming.NamingException;

import org.apache.logging.log4j.Logger;

/**
 * Is Loginsight capable of connecting to AD servers through Ethernet.
 * 
 * <p>
 * This check is a really "low level" version of {@link ActiveDirectoryCheck}
 * because the previous one is testing for ICMP reachability and actually
 * performing an AD authentication round trip.
 */
public class ActiveDirectoryTCPCheck extends AbstractCheck {
    private final static Logger logger = CustomLogger.getLogger(ActiveDirectoryTCPCheck.class);

    /**
     * Connect timeout in seconds passed to TCPPortReachabilityTester.canConnect.
     */
    private final static int REACH_SEC = 1;
    private final static int DEFAULT_AD_PORT = 389;
    private final static int DEFAULT_KRB_PORT = 88;

    // Messages
    protected final static String NOT_USING_AD_MSG = "Not using active directory for authentication.";
    protected final static String UNREACHABLE_AD_MSG = "Cannot reach active directory servers through TCP.";
    protected final static String UNREACHABLE_KRB_MSG = "Cannot reach kerberos servers through TCP.";
    protected final static String REACHABLE_MSG = "Can reach active directory and kerberos servers through TCP.";

    // Suggestions
    protected final static String UNREACHABLE_SUGGESTION = "Please verify that your firewall settings allow TCP ports "
            + "for active directory and kerberos.";

    private final TCPPortReachabilityTesterSupplier tcpPortReachabilityTesterSupplier;
    /**
     * Each check instance has its own suppressor, configured with a five-minute window, which
     * limits how often these warnings reach the log.
     */
    private final LogWarningSuppressor suppressedWarning = new LogWarningSuppressor(logger,
            TimeUnit.MINUTES.toMillis(5));

    private int krbPort;

    /**
     * Lets tests supply their own tester factory and so avoid real sockets.
     */
    protected ActiveDirectoryTCPCheck(TCPPortReachabilityTesterSupplier supplier) {
        this.tcpPortReachabilityTesterSupplier = supplier;
        this.krbPort = DEFAULT_KRB_PORT;
    }

    public ActiveDirectoryTCPCheck() {
        // The default supplier builds a new tester for every host and port pair.
        this.tcpPortReachabilityTesterSupplier = (h, p) -> new TCPPortReachabilityTester(h, p);
        this.krbPort = DEFAULT_KRB_PORT;
    }

    @Override
    public CheckResult perform() throws CheckFailedToExecuteException {

        String resultMessage = "";
        String suggestion = "";
        CheckResult.Status s = CheckResult.Status.RED;

        List<IConfigSectionHandler> configs = null;
        try {
            configs = CheckUtils.loadSections(Arrays.asList(AuthenticationConfig.class));
        } catch (Exception e) {
            throw new CheckFailedToExecuteException(e);
        }

        AuthenticationConfig authConf = (AuthenticationConfig) configs.get(0);

        // -------------------------
        // Are we using active directory?
        if (authConf.getADAuthConfig().isEnabled()) {
            ADAuthenticationConfig adAuthConfig = authConf.getADAuthConfig();

            boolean anyAdReachable = false;
            // An empty server array, not null, selects the DNS branch.
            if (adAuthConfig.getAdDomainServers().length > 0) {

                // AD servers are configured explicitly; test each on the AD port
                final int adPort = adAuthConfig.getAuthAdPort();
                // anyMatch short-circuits: the first server that accepts a connection ends the
                // loop.
                anyAdReachable = Arrays.stream(adAuthConfig.getAdDomainServers())
                        .anyMatch(server -> testTCPReachable(server, adPort));

            } else {
                // AD servers have not been configured explicitly; so they must
                // have been resolved using domain name resolution.
                String domain = adAuthConfig.getAuthAdDomain();

                // If resolution fails, anyAdReachable stays false, which leads to a RED result
                // below.
                try {
                    anyAdReachable = anyDNSProvidedADReachable(domain);
                } catch (NamingException e) {
                    // Do not maintain the exception here. It can be a noisy
                    // message if we cannot reach the AD Server.
                    suppressedWarning
                            .warn(String.format("Cannot resolve AD servers from domain %s. Reason: %s", domain,
                                    e.getMessage()));
                }
            }

            // Status starts as RED, so only this branch and the AD-disabled branch change it.
            if (anyAdReachable) {
                resultMessage = REACHABLE_MSG;
                s = CheckResult.Status.GREEN;
            } else {
                suggestion = UNREACHABLE_SUGGESTION;
                suppressedWarning.warn("Cannot currently reach any AD servers trough TCP");
                // resultMessage is still empty here, so the += simply assigns UNREACHABLE_AD_MSG.
                resultMessage += UNREACHABLE_AD_MSG;
            }
        } else {
            resultMessage = NOT_USING_AD_MSG;
            s = CheckResult.Status.GREEN;
        }

        return new CheckResult(this.getName(), CheckUtils.simpleJsonResult(resultMessage), s, suggestion);
    }

    @Override
    public String getName() {
        return "active-directory-tcp-check";
    }

    @Override
    public boolean isLeaderOnly() {
        return false;
    }

    protected void setKrbPort(int krbPort) {
        this.krbPort = krbPort;
    }

    /**
     * Makes a new resolver on each call and tests each resolved host on the port that came with
     * it, not on the configured AD port.
     */
    protected boolean anyDNSProvidedADReachable(String domain) throws NamingException {
        DomainServerResolver resolver = new DomainServerResolver();
        return resolver.getAdServers(domain).stream().anyMatch(hp -> testTCPReachable(hp.host, hp.port));
    }

    /**
     * Same approach as the AD lookup, but it queries Kerberos KDC servers for the domain.
     */
    protected boolean anyDNSProvidedKDCReachable(String domain) throws NamingException {
        DomainServerResolver resolver = new DomainServerResolver();
        return resolver.getKdcServers(domain).stream().anyMatch(hp -> testTCPReachable(hp.host, hp.port));
    }

    /**
     * Returns false without any connection attempt when the host name cannot be resolved.
     */
    private boolean testTCPReachable(final String host, final int port) {
        // Use the internal method to obtain a tester instance.
        TCPPortReachabilityTester tcpTester = null;

        try {
            // InetAddress.getByName may do a DNS lookup, so a bad name fails here rather than in
            // the tester.
            tcpTester = this.tcpPortReachabilityTesterSupplier.get(InetAddress.getByName(host), port);
        } catch (UnknownHostException e) {
            suppressedWarning.warn("Could not find IP for host " + host);
            return false;
        }

        // The second element, the reason for a failed connection, is discarded; only the boolean
        // decides reachability.
        Pair<Boolean, Optional<TCPPortReachabilityTester.CannotConnectReason>> res = tcpTester.canConnect(REACH_SEC);

        return res.getFirst();
    }

    /**
     * Lets a lambda or a test double build testers from an address and a port.
     */
    @FunctionalInterface
    protected interface TCPPortReachabilityTesterSupplier {
        TCPPortReachabilityTester get(InetAddress host, int port);
    }
}

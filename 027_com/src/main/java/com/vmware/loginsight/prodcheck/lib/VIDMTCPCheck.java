/*
 * Checks whether the configured Workspace ONE Access domain and port accept a TCP connection.
 * perform loads the authentication config and, if vIDM is enabled, calls testTCPReachable. That
 * method resolves the host, builds a TCPPortReachabilityTester and calls canConnect with REACH_MS.
 * A reachable server gives GREEN. An unreachable or unresolvable one gives RED, a firewall
 * suggestion and a warning through the shared suppressor. A disabled vIDM gives GREEN.
 */
package com.vmware.loginsight.prodcheck.lib;

import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.logging.LogWarningSuppressor;
import com.vmware.loginsight.config.ApiServerConfig;
import com.vmware.loginsight.config.AuthenticationConfig;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.VIDMAuthenticationConfig;
import com.vmware.loginsight.lib.CustomLogger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

public class VIDMTCPCheck extends AbstractCheck {

    protected static final String NOT_USING_VIDM_MSG = "Not using Workspace ONE Access for authentication.";
    protected static final String UNREACHABLE_MSG =  "Cannot reach Workspace ONE Access server through TCP.";
    protected static final String REACHABLE_MSG =  "Can reach Workspace ONE Access server through TCP.";
    protected static final String SUGGESTION_FOR_UNREACHABLE =
            "Please verify that your firewall settings allow TCP ports for Workspace ONE Access.";

    private static final Logger logger = CustomLogger.getLogger(VIDMTCPCheck.class);
    /**
     * Timeout value handed to canConnect for each probe.
     */
    private static final int REACH_MS = 5000;

    /**
     * Instance-level, so every perform call on this check object shares it; built with a
     * five-minute window, which is 300000 ms.
     */
    private final LogWarningSuppressor suppressedWarning = new LogWarningSuppressor(logger, TimeUnit.MINUTES.toMillis(5));


    @Override
    public CheckResult perform() throws CheckFailedToExecuteException  {
        String resultMsg = "";
        String suggestionMsg = "";
        CheckResult.Status s = CheckResult.Status.RED;

        List<IConfigSectionHandler> configs = null;

        try {
            // Load failures become CheckFailedToExecuteException, so the check is reported as not
            // run rather than RED.
            configs = CheckUtils.loadSections(Arrays.asList(AuthenticationConfig.class,ApiServerConfig.class));
        } catch (Exception e) {
            throw new CheckFailedToExecuteException(e);
        }

        // Index 0 matches AuthenticationConfig being first in the requested list.
        AuthenticationConfig authConf = (AuthenticationConfig) configs.get(0);

        if(authConf.getVIDMAuthConfig().isEnabled() ) {
            VIDMAuthenticationConfig vidmConfig =  authConf.getVIDMAuthConfig();
            // Name resolution and the connect attempt both happen inside testTCPReachable; a
            // lookup failure comes back as false, not as an exception.
            boolean reachable = testTCPReachable(vidmConfig.getAuthVIDMDomain(), vidmConfig.getVidmPort());

            if(reachable) {
                resultMsg = REACHABLE_MSG;
                s = CheckResult.Status.GREEN;

            } else {
                // Both messages start empty, so appending leaves exactly the constant text.
                resultMsg += UNREACHABLE_MSG;
                suggestionMsg += SUGGESTION_FOR_UNREACHABLE;
                s = CheckResult.Status.RED;

                // Goes through the shared suppressor rather than the logger directly, as does the
                // lookup failure in testTCPReachable.
                suppressedWarning.warn("Cannot currently reach Workspace ONE Access server trough TCP");
            }

        } else {
            resultMsg = NOT_USING_VIDM_MSG;
            s = CheckResult.Status.GREEN;
        }

        return new CheckResult(getName(),
                CheckUtils.simpleJsonResult(resultMsg),
                s,
                suggestionMsg
        );
    }

    private boolean testTCPReachable(String host, int port) {
        // Tests whether a TCP connection to the given host and port can be opened
        TCPPortReachabilityTester tcpTester = null;
        try {
            tcpTester = new TCPPortReachabilityTester(
                    InetAddress.getByName(host),
                    port);
        }
        catch (UnknownHostException e) {
            // An unresolvable host counts as unreachable, so perform yields RED instead of a
            // failure to execute.
            suppressedWarning.warn("Could not find IP for host " + host);
            return false;
        }

        // The first element says whether the connection succeeded; the second optionally carries
        // the reason it failed, which is used only for logging.
        Pair<Boolean, Optional<TCPPortReachabilityTester.CannotConnectReason>> res =
                tcpTester.canConnect(REACH_MS);

        // Both outcomes are logged at info level on every run, in addition to the suppressed
        // warning on failure.
        if(!res.getFirst())
            logger.info(String.format("TCP Connection to Workspace ONE Access server %s, port %d failed due to %s", host, port, res.getSecond()));
        else
            logger.info(String.format("TCP Connection to Workspace ONE Access server %s, port %d was successful", host, port));

        return res.getFirst();
    }
    @Override
    public String getName() {
        return "vidm-tcp-check";
    }

    @Override
    public boolean isLeaderOnly() {
        return false;
    }
}

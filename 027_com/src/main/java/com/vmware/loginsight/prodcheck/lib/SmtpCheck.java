/*
 * Checks the configured SMTP server by resolving its host name and opening a TCP connection to its
 * port with a one-second limit. A successful connection gives GREEN, a failed lookup or connection
 * gives RED with a firewall suggestion, and an empty server setting gives GREEN with a
 * not-configured message. Only a failure to load the configuration becomes
 * CheckFailedToExecuteException.
 */
package com.vmware.loginsight.prodcheck.lib;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.logging.LogWarningSuppressor;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.SmtpConfig;
import com.vmware.loginsight.lib.CustomLogger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

public class SmtpCheck extends AbstractCheck {
    private static final Logger logger = CustomLogger.getLogger(SmtpCheck.class);
    /**
     * Passed as an int, so canConnect takes its seconds overload and waits 1000 ms.
     */
    private static final int REACH_SEC = 1;
    /**
     * Host lookup failures are reported through this suppressor, which is built with a five-minute
     * interval of 300000 ms.
     */
    private final LogWarningSuppressor suppressedWarning = new LogWarningSuppressor(logger, TimeUnit.MINUTES.toMillis(5));

    protected static final String NOT_CONFIGURED_MSG = "SMTP is not configured.";
    protected static final String UNREACHABLE_TCP_MSG = "The SMTP %s server could not be connected via TCP";
    protected static final String REACHABLE_TCP_MSG = "SMTP is configured. The SMTP server %s was reachable and TCP connection was successful";
    protected static final String SUGGESTION_FOR_UNREACHABLE_TCP = "Please verify that your firewall settings allow TCP ports for SMTP.";


    @Override
    public CheckResult perform() throws CheckFailedToExecuteException {

        String resultMessage = "";
        String suggestion = "";
        CheckResult.Status s = CheckResult.Status.RED;

        SmtpConfig smtpConfig = null;
        try {
            smtpConfig = getConfig();
        } catch (Exception e) {
            throw new CheckFailedToExecuteException(e);
        }

        String server = smtpConfig.getServer();
        int port = smtpConfig.getPort();
        // The port is not checked here; an empty server alone decides the not-configured path.
        if (StringUtils.notEmpty(server)) {
            boolean res = testTCPReachable(server, port);
            if (res) {
                // Host and port are joined into one placeholder value, so server smtp-host with
                // port 25 reads smtp-host:25.
                resultMessage = String.format(REACHABLE_TCP_MSG, server  + ":" + port);
                s = CheckResult.Status.GREEN;
            } else {
                resultMessage = String.format(UNREACHABLE_TCP_MSG, server  + ":" + port);
                s = CheckResult.Status.RED;
                suggestion = SUGGESTION_FOR_UNREACHABLE_TCP;
            }
        } else {
            resultMessage = NOT_CONFIGURED_MSG;
            s = CheckResult.Status.GREEN;
        }
        return new CheckResult(getName(), CheckUtils.simpleJsonResult(resultMessage), s, suggestion);
    }

    protected SmtpConfig getConfig() throws Exception {
        List<IConfigSectionHandler> configs = null;
        configs = CheckUtils.loadSections(Arrays.asList(SmtpConfig.class));
        return (SmtpConfig) configs.get(0);
    }

    @Override
    public String getName() {
        return "smtp-config-check";
    }

    @Override
    public boolean isLeaderOnly() {
        return false;
    }

    /**
     * An unresolvable host returns false before any connection attempt; otherwise the tester's
     * outcome is logged at info level with its reason and then returned.
     */
    private boolean testTCPReachable(String host, int port) {
        TCPPortReachabilityTester tcpTester = null;
        try {
            tcpTester = new TCPPortReachabilityTester(InetAddress.getByName(host), port);
        } catch (UnknownHostException e) {
            suppressedWarning.warn("Could not find IP for host " + host);
            return false;
        }
        Pair<Boolean, Optional<TCPPortReachabilityTester.CannotConnectReason>> res = tcpTester.canConnect(REACH_SEC);
        if (!res.getFirst()) {
            logger.info(String.format("TCP Connection to SMTP server %s, port %d failed due to %s", host, port, res.getSecond()));
        } else {
            logger.info(String.format("TCP Connection to SMTP server %s, port %d was successful", host, port));
        }
        return res.getFirst();
    }
}

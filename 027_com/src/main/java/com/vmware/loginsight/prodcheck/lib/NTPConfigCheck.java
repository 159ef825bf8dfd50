/*
 * Judges whether time sync is adequate. A standalone node is always GREEN. A distributed node is
 * GREEN only when NTP mode is selected and at least one configured server is reachable; otherwise
 * it is RED with a message, and a suggestion is given only for unreachable servers.
 */
package com.vmware.loginsight.prodcheck.lib;

import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.Logger;

public class NTPConfigCheck extends AbstractCheck {

    private static final Logger logger = CustomLogger.getLogger(NTPConfigCheck.class);

    protected static final String STANDALONE_RESULT_MSG = "NTP is not required in a single node system.";
    protected static final String UNREACHABLE_MSG = "NTP is configured. However, your NTP servers appear to be unreachable.";
    protected static final String GOOD_RESULT_MSG = "NTP is configured.";
    protected static final String SUGGESTION_FOR_UNREACHABLE = "Please make sure that the provided NTP addresses are correct.";
    protected static final String NOT_CONFIGURED_MSG = "NTP is not configured.";

    @Override
    public CheckResult perform() throws CheckFailedToExecuteException {
        String resultMessage = "";
        String suggestion = "";
        // Defaults to RED, but every branch below assigns it explicitly.
        CheckResult.Status s = CheckResult.Status.RED;
        List<IConfigSectionHandler> configs = null;
        try {
            configs = CheckUtils.loadSections(Arrays.asList(
                    com.vmware.loginsight.config.DistributedConfig.class,
                    com.vmware.loginsight.config.NtpConfig.class
            ));
        }
        catch (Exception e) {
            throw new CheckFailedToExecuteException(e);
        }
        // These casts rely on loadSections returning sections in the same order as the requested
        // classes.
        com.vmware.loginsight.config.DistributedConfig dConfig = (com.vmware.loginsight.config.DistributedConfig)configs.get(0);
        com.vmware.loginsight.config.NtpConfig ntpConfig = (com.vmware.loginsight.config.NtpConfig)configs.get(1);
        if (dConfig.getIsDistributedMode()) {
            if (ntpConfig.getNtpMode().equals(com.vmware.loginsight.commons.enums.NtpMode.NTP)) {
                // anyMatch stops at the first reachable server, so later servers are neither
                // tested nor logged. Each unreachable server before it costs up to the 5000
                // timeout. An empty server list gives false and so the unreachable message.
                boolean anyReachable = ntpConfig.getNtpServers().stream().anyMatch(ntpHost -> {
                    boolean reachable = CheckUtils.testReachability(ntpHost, 5000);
                    if (!reachable) {
                        logger.warn("NTP server appears to be unreachable: " + ntpHost);
                    }
                    return reachable;
                });
                if (anyReachable) {
                    resultMessage = GOOD_RESULT_MSG;
                    s = CheckResult.Status.GREEN;
                }
                else {
                    resultMessage = UNREACHABLE_MSG;
                    suggestion = SUGGESTION_FOR_UNREACHABLE;
                    s = CheckResult.Status.RED;
                }
            } else {
                // Any mode other than NTP is RED with no suggestion.
                resultMessage = NOT_CONFIGURED_MSG;
                s = CheckResult.Status.RED;
            }
        } else {
            resultMessage = STANDALONE_RESULT_MSG;
            s = CheckResult.Status.GREEN;
        }
        return new CheckResult(getName(), CheckUtils.simpleJsonResult(resultMessage), s, suggestion);
    }

    @Override
    public String getName() {
        return "ntp-config-check";
    }

    @Override
    public boolean isLeaderOnly() {
        return false;
    }
}

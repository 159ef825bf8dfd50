/*
 * Reports whether Active Directory authentication works. It loads the authentication and API
 * server config sections, and if AD is enabled it pings each configured domain server and then
 * runs a full validation round trip through the ActiveDirectoryValidator. The result is GREEN when
 * AD is disabled or validation succeeds. Otherwise it is RED with an authentication-failed
 * message, plus unreachable text when no configured server answered the ping. The validator lives
 * in a field and is given the current AD configuration on every perform call before it validates.
 */
package com.vmware.loginsight.prodcheck.lib;

import com.vmware.loginsight.aaa.ad.ActiveDirectoryValidator;
import com.vmware.loginsight.commons.exceptions.AuthenticationException;
import com.vmware.loginsight.config.ADAuthenticationConfig;
import com.vmware.loginsight.config.ApiServerConfig;
import com.vmware.loginsight.config.AuthenticationConfig;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.Arrays;
import java.util.List;

import javax.security.auth.login.LoginException;

import org.apache.logging.log4j.Logger;

/**
 * Does Loginsight connects to its Active directory correctly?
 */
public class ActiveDirectoryCheck extends AbstractCheck {
    private final static Logger logger = CustomLogger.getLogger(ActiveDirectoryCheck.class);

    /**
     * Per-server timeout in milliseconds handed to CheckUtils.testReachability and echoed in the
     * log lines.
     */
    private final static int REACH_MS = 5000;
    // Messages
    protected final static String NOT_USING_AD_MSG = "Not using active directory for authentication.";
    protected final static String UNREACHABLE_MSG = "The configured authentication method is Active Directory; but, "
            + "none of the configured servers are currently reachable.";
    protected final static String GOOD_RESULT_MSG = "Active Directory authentication method is OK.";
    protected final static String AUTH_FAILED_MSG = "Active directory authentication test failed.";

    // Suggestions
    protected final static String SUGGESTION_FOR_UNREACHABLE = "Please make sure that the provided Active Directory "
            + "addresses are correct.";
    protected final static String SUGGESTION_FOR_AUTH_FAILED = "Please make sure that your active directory "
            + "configuration is correct.";

    /**
     * Used to inject custom validator for unit testing
     */
    private final ActiveDirectoryValidator activeDirectoryValidator;

    /**
     * Lets tests inject a validator in place of the default one built by the public constructor.
     */
    protected ActiveDirectoryCheck(ActiveDirectoryValidator customValidator) {
        this.activeDirectoryValidator = customValidator;
    };

    public ActiveDirectoryCheck() {
        this.activeDirectoryValidator = new ActiveDirectoryValidator();
    };

    @Override
    public CheckResult perform() throws CheckFailedToExecuteException {

        String resultMessage = "";
        String suggestion = "";
        CheckResult.Status s = CheckResult.Status.RED;

        List<IConfigSectionHandler> configs = null;
        try {
            // A config load failure of any kind becomes CheckFailedToExecuteException, so the
            // caller gets no RED result in that case.
            configs = CheckUtils.loadSections(Arrays.asList(AuthenticationConfig.class, ApiServerConfig.class));
        } catch (Exception e) {
            throw new CheckFailedToExecuteException(e);
        }

        // These casts rely on loadSections returning sections in the same order as the requested
        // class list: authentication first, API server second.
        AuthenticationConfig authConf = (AuthenticationConfig) configs.get(0);
        ApiServerConfig apiConf = (ApiServerConfig) configs.get(1);

        // -------------------------
        // Are we using active directory?
        if (authConf.getADAuthConfig().isEnabled()) {
            ADAuthenticationConfig adAuthConfig = authConf.getADAuthConfig();

            // -------------------------
            // Does the active directory servers respond to a simple ping?
            boolean anyAdReachable = false;
            // With no explicit servers the ping step is skipped and the servers count as
            // reachable, so the unreachable text is never appended in that case.
            if (adAuthConfig.getAdDomainServers().length > 0) {
                // anyMatch stops at the first server that answers, so servers after it are neither
                // pinged nor logged.
                anyAdReachable = Arrays.stream(adAuthConfig.getAdDomainServers()).anyMatch(server -> {
                    boolean reachable = CheckUtils.testReachability(server, REACH_MS);
                    if (!reachable) {
                        logger.warn(String.format("AD server %s unreachable by PING within %d ms", server, REACH_MS));
                    } else {
                        logger.info(String.format("AD server %s replied to PING within %d ms", server, REACH_MS));
                    }
                    return reachable;
                });
            } else {
                // AD servers have not been configured explicitly; so KDC has
                // been resolved using domain name resolution.
                anyAdReachable = true;
            }

            // -------------------------
            // Does our AD configuration work?
            boolean adValidatorOK = false;
            try {
                // The configuration must be set before validating, because the same validator
                // instance is reused across calls.
                this.activeDirectoryValidator.setConfiguration(adAuthConfig);
                this.activeDirectoryValidator.validateActiveDirectoryConnection();
                adValidatorOK = true;
                resultMessage = GOOD_RESULT_MSG;
                s = CheckResult.Status.GREEN;
            } catch (AuthenticationException | LoginException e) {
                // Only these two exception types are turned into a failed validation; any other
                // unchecked exception propagates out of perform.
                logger.warn("Wasn't able to authenticate to active directory", e);
            }

            // -------------------------
            // If validation of AD fails; is it because of the servers not being
            // reachable?
            if (!adValidatorOK) {
                // Overwrites any earlier message. On failure the status is RED no matter what the
                // ping step found.
                resultMessage = AUTH_FAILED_MSG;
                suggestion = SUGGESTION_FOR_AUTH_FAILED;
                s = CheckResult.Status.RED;
                if (!anyAdReachable) {
                    // The strings are joined with no separator, for example "Active directory
                    // authentication test failed.The configured authentication method is...".
                    resultMessage += UNREACHABLE_MSG;
                    suggestion += SUGGESTION_FOR_UNREACHABLE;
                }
            }
        } else {
            resultMessage = NOT_USING_AD_MSG;
            s = CheckResult.Status.GREEN;
        }
        return new CheckResult(this.getName(), CheckUtils.simpleJsonResult(resultMessage), s, suggestion);
    }

    @Override
    public String getName() {
        // Must stay unique, because AbstractCheck.hashCode and lookups by name both use it.
        return "active-directory-check";
    }

    @Override
    public boolean isLeaderOnly() {
        // Runs on every node, not only the leader.
        return false;
    }

}

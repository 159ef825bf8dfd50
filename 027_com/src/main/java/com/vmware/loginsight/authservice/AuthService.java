/*
 * Embedded, leader-based singleton service that owns the timer driving AuthCheckScheduler. Each
 * configuration load, reconfiguration or leadership change first stops any running check. It then
 * restarts the check only when this node is leader and the DoD password policy is enabled. On
 * restart a fresh scheduler is built, given the shared notification sender and scheduled daily,
 * starting immediately.
 */
package com.vmware.loginsight.authservice;

import com.vmware.loginsight.cluster.services.LeaderBasedEmbeddedService;
import com.vmware.loginsight.config.AuthenticationConfig;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.services.registry.ServiceRegistryClient;

import java.util.Collection;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

public class AuthService extends LeaderBasedEmbeddedService {

    private static final Logger logger = CustomLogger.getLogger(AuthService.class);
    private static AuthService instance = null;
    private static final long CHECK_PERIOD = TimeUnit.DAYS.toMillis(1);

    private Timer timer = null;
    private AuthenticationConfig config = null;
    private AuthCheckScheduler authCheckScheduler = null;

    private AuthNotificationSender authNotificationSender = new AuthNotificationSender();

    /**
     * Registers the notification sender with the configuration holder next to the
     * AuthenticationConfig section.
     */
    protected AuthService() {
        super(AuthService.class.getName());
        configurationHolder.addSectionInterestedByItself(AuthenticationConfig.class)
                .register(authNotificationSender);
    }

    @Override
    protected void configureItself() throws ConfigurationException {
        config = configurationHolder.getConfiguration(AuthenticationConfig.class);
        onConfig();
    }

    @Override
    public boolean reconfigureItself(Collection<IConfigSectionHandler> configs, boolean dryRun) throws ConfigurationException {
        // A dry run applies nothing and reports no change.
        if (dryRun) {
            return false;
        }

        // Returns true only when the incoming sections include an AuthenticationConfig; that
        // config replaces the stored one and the timer is reset.
        if (ConfigurationHolder.getConfiguration(configs, AuthenticationConfig.class) != null) {
            config = ConfigurationHolder.getConfiguration(configs, AuthenticationConfig.class);
            onConfig();
            return true;
        } else {
            return false;
        }
    }

    public void onConfig() {
        onStop();
        if (isLeader() && config.getDodPasswordPolicyEnabled()) {
            onStart();
        }
    }

    public static synchronized AuthService getServiceInstance() {
        if (instance == null) {
            logger.info("Initializing Authentication service...");
            instance = new AuthService();
        }

        return instance;
    }

    protected void start(ServiceRegistryClient registry) throws Exception {
    }

    protected void stop(ServiceRegistryClient registry) throws Exception {
        onStop();
    }

    @Override
    protected void leadershipStatusUpdated(boolean isLeader) {
        logger.info("Leadership status changed to " + isLeader);
        if (!isLeader()) {
            onStop();
        } else if (config.getDodPasswordPolicyEnabled()) {
            onStart();
        }
    }

    /**
     * A cancelled Timer cannot be scheduled again, which is why onStart always creates a new one.
     */
    public synchronized void onStop() {
        logger.info("Stopping Authentication service");
        if (timer != null) {
            timer.cancel();
            timer.purge();
            authCheckScheduler = null;
        }
    }

    public synchronized void onStart() {
        logger.info("Starting Authentication service");
        authCheckScheduler = new AuthCheckScheduler();
        authCheckScheduler.setNotificationSender(authNotificationSender);
        timer = new Timer();
        // Delay 0 runs the first check at once, then every CHECK_PERIOD, one day.
        timer.scheduleAtFixedRate(authCheckScheduler, 0, CHECK_PERIOD);
    }
}

/*
 * Exposes reading, replacing and resetting of the salt-minion configuration through a lazily
 * created single instance. configure runs validation, then a reachability check of every master,
 * and only then maps and saves; reading and resetting skip both checks. Every path builds its
 * result by passing the config through SaltMinionConfigMapper.configToResponse, so callers always
 * get the same shape that getSaltConfig reports.
 */
package com.vmware.loginsight.api.providers.salt;

import com.vmware.loginsight.agents.BadRequestException;
import com.vmware.loginsight.api.APIConfigManager;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.commons.security.UrlConnectionManager;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.config.salt.SaltMinionConfig;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.IOException;
import java.util.List;

import org.apache.logging.log4j.Logger;

/**
 * Provides methods for configuring salt-minion functionality on the server.
 * Uses SaltMinionConfigRequest/SaltMinionConfigResponse objects and SaltMinionConfig in configuration.
 */
public class SaltMinionProvider {
    /**
     * Every master is probed on this one port, and the request gives no way to name another.
     */
    private static final int DEFAULT_SALT_PORT = 4506;
    private static final Logger logger = CustomLogger.getLogger(SaltMinionProvider.class);
    private static SaltMinionProvider instance = null;

    private SaltMinionProvider() {
    }

    public static SaltMinionProvider getInstance() {
        if (instance == null) {
            instance = new SaltMinionProvider();
        }
        return instance;
    }

    /**
     * Obtains the configuration of salt-minion (salt master hosts, master type and DNS retry settings).
     *
     * @return the configurations.
     */
    public SaltMinionConfigResponse getSaltConfig() throws MissingConfigurationException {
        SaltMinionConfig config = APIConfigManager.getInstance().getSaltMinionConfig();
        return SaltMinionConfigMapper.configToResponse(config);
    }

    /**
     * Validates the request, checks the connectivity to the provided salt-master servers and saves the configuration.
     *
     * @param request with configuration
     * @return the saved configuration
     * @throws MissingConfigurationException if the salt minion config cannot be loaded
     */
    public SaltMinionConfigResponse configure(SaltMinionConfigRequest request) throws MissingConfigurationException, ApiProvidersException, BadRequestException {
        // A validation or connectivity failure throws here, before mapRequestToConfig writes into
        // the fetched config and before saveConfig runs. A rejected request therefore never
        // reaches the save.
        request.validateRequest();
        checkAvailabilityOfMasters(request.getMaster());
        SaltMinionConfig config = SaltMinionConfigMapper.mapRequestToConfig(request);
        ApiProvidersHelper.saveConfig(config);
        // The whole config object is logged through its string form, and only once saveConfig has
        // returned without an exception.
        logger.info("Salt minion config is updated to " + config);
        return SaltMinionConfigMapper.configToResponse(config);
    }

    /**
     * Deletes the configuration of salt-minion by resetting it to the defaults.
     *
     * @return the default configuration.
     */
    public SaltMinionConfigResponse deleteSaltConfig() throws MissingConfigurationException, ApiProvidersException {
        SaltMinionConfig config = getDefaultSaltMinionConfig();
        ApiProvidersHelper.saveConfig(config);
        logger.info("Salt master config has been deleted (set to default).");
        return SaltMinionConfigMapper.configToResponse(config);
    }

    /**
     * Checks that every salt master is reachable on the salt port.
     *
     * @param masters salt masters
     * @throws BadRequestException if a master cannot be reached
     */
    private static void checkAvailabilityOfMasters(List<String> masters) throws BadRequestException {
        // Stops at the first unreachable host, so later masters are not probed. An empty list
        // passes, and the IOException detail is replaced by a message naming the host and port.
        for (String master : masters) {
            try {
                UrlConnectionManager.checkHostReachable(master, DEFAULT_SALT_PORT);
            } catch (IOException e) {
                throw new BadRequestException("Cannot connect to " + master + " on port " + DEFAULT_SALT_PORT);
            }
        }
    }

    private static SaltMinionConfig getDefaultSaltMinionConfig() throws MissingConfigurationException {
        SaltMinionConfig config = APIConfigManager.getInstance().getSaltMinionConfig();
        // Blanking every field means configToResponse reports null values and a master list
        // holding one empty string.
        config.setMaster("");
        config.setMasterType("");
        config.setRetryDns("");
        config.setRetryDnsCount("");
        return config;
    }
}

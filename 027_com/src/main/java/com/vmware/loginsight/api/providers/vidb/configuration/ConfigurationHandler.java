/*
 * Base for the handlers that apply a VIDBConfigRequest to a VIDBAuthenticationConfig: subclasses
 * implement configure and share deleteOldClientFromVIDB, which removes the OAuth client recorded
 * in the config from the vIDB server.
 */
package com.vmware.loginsight.api.providers.vidb.configuration;

import com.vmware.loginsight.aaa.vidb.VIDBConnector;
import com.vmware.loginsight.aaa.vidb.VIDBOAuthClient;
import com.vmware.loginsight.aaa.vidb.common.VIDBUrlHelper;
import com.vmware.loginsight.aaa.vidb.exception.VIDBCustomException;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.vidb.request.VIDBConfigRequest;
import com.vmware.loginsight.commons.exceptions.CustomCertificateException;
import com.vmware.loginsight.config.VIDBAuthenticationConfig;
import com.vmware.loginsight.lib.CustomLogger;

import org.apache.logging.log4j.Logger;

public abstract class ConfigurationHandler {

    protected static final Logger logger = CustomLogger.getLogger(ConfigurationHandler.class);

    abstract public void configure(VIDBConfigRequest request, VIDBAuthenticationConfig authConfig)
            throws CustomCertificateException, VIDBCustomException, ApiProvidersException;

    /**
     * Best effort: any exception, including token refresh or certificate failures, is logged and
     * swallowed, so callers go on and the old client may stay on the server. Call it before the
     * config's client id and secret are overwritten or reset, because it reads them.
     */
    protected void deleteOldClientFromVIDB(VIDBAuthenticationConfig authConfig) {
        logger.info("Deleting old client with client id {}", authConfig.getClientId());
        try {
            String accessToken = getClientAccessToken(authConfig);

           VIDBConnector.getInstance().deleteOAuthClient(authConfig.getHostname(),
                    authConfig.getPort(),
                    authConfig.getTenant(),
                    accessToken,
                    authConfig.getClientId());

            logger.info("Client {} is deleted successfully", authConfig.getClientId());
        } catch (Exception e) {
            logger.error("Exception when interacting with {}", authConfig.getHostname(), e);
        }
    }

    /**
     * Authenticates as the stored client itself, with its id, secret and full redirect URL, lets
     * the connector refresh the token if needed, and returns that token for the delete call.
     */
    private String getClientAccessToken(VIDBAuthenticationConfig authConfig)
            throws CustomCertificateException, VIDBCustomException {
        VIDBOAuthClient client = VIDBOAuthClient.getInstance(authConfig.getClientId(),
                authConfig.clientSecret(),
                VIDBUrlHelper.getFullRedirectUrl(authConfig.getClientRedirectUrl()));
        VIDBConnector.getInstance().refreshAccessTokenIfNeeded(authConfig, client);
        return client.getAccessToken();
    }

}

/*
 * Applies an enable or edit request. It validates the request, logs in with the admin credentials
 * in the request to get a session token and creates a new OAuth client on the server. Only after
 * that does it delete any previous client, then it maps the request and the new client into the
 * config. Any exception before the mapping leaves the config unchanged.
 */
package com.vmware.loginsight.api.providers.vidb.configuration;

import com.vmware.loginsight.aaa.vidb.VIDBConnector;
import com.vmware.loginsight.aaa.vidb.VIDBOAuthClient;
import com.vmware.loginsight.aaa.vidb.common.VIDBUrlHelper;
import com.vmware.loginsight.aaa.vidb.exception.VIDBCustomException;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.vidb.mapper.VIDBMapper;
import com.vmware.loginsight.api.providers.vidb.request.VIDBConfigRequest;
import com.vmware.loginsight.commons.exceptions.CustomCertificateException;
import com.vmware.loginsight.config.VIDBAuthenticationConfig;

public class EnabledConfigurationHandler extends ConfigurationHandler{

    @Override
    public void configure(VIDBConfigRequest request, VIDBAuthenticationConfig authConfig)
            throws CustomCertificateException, VIDBCustomException, ApiProvidersException {

        request.validateRequest();

        // Created before the old client is deleted, so if creation fails the existing client and
        // config stay in place.
        VIDBOAuthClient oAuthClient = createNewClientInVIDB(request);

        // Checked before the config is overwritten, because the delete needs the old client id
        // still stored there.
        if (isEditMode(authConfig)) {
            deleteOldClientFromVIDB(authConfig);
        }

        VIDBMapper.mapRequestAndClientToConfig(request, authConfig, oAuthClient);
    }

    private static VIDBOAuthClient createNewClientInVIDB(VIDBConfigRequest request)
            throws CustomCertificateException, VIDBCustomException {
        logger.info("Creating new vIDB client, hostname: {}", request.getHostname());

        String sessionToken = getAdminSessionToken(request);
        return VIDBConnector.getInstance().createOAuthClient(request.getHostname(),
                request.getPort(),
                request.getTenant(),
                sessionToken,
                VIDBUrlHelper.getFullRedirectUrl(request.getRedirectUrl()));
    }

    private static boolean isEditMode(VIDBAuthenticationConfig authConfig) {
        return authConfig.isEnabled() && !authConfig.getClientId().isEmpty();
    }

    /**
     * The session token comes from the username and password in the request, not from the stored
     * client credentials.
     */
    private static String getAdminSessionToken(VIDBConfigRequest request)
            throws CustomCertificateException, VIDBCustomException {
        return VIDBConnector.getInstance().login(request.getUsername(),
                request.getPassword(),
                request.getHostname(),
                request.getPort(),
                request.getTenant());
    }

}

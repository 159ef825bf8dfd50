/*
 * Copies a vIDB configuration request into two targets: a response that echoes the submitted
 * settings, and the stored authentication config, which also receives the OAuth client's id and
 * secret. Both methods are static and keep no state; the caller supplies the config and client
 * objects to fill.
 */
package com.vmware.loginsight.api.providers.vidb.mapper;

import com.vmware.loginsight.aaa.vidb.VIDBOAuthClient;
import com.vmware.loginsight.api.providers.vidb.VIDBResponse;
import com.vmware.loginsight.api.providers.vidb.request.VIDBConfigRequest;
import com.vmware.loginsight.config.VIDBAuthenticationConfig;

public final class VIDBMapper {
    public static VIDBResponse mapRequestToResponse(VIDBConfigRequest request) {
        VIDBResponse response = new VIDBResponse();
        response.setEnabled(request.isEnabled());
        // Connection fields are echoed only when enabled, so a disabled request yields a response
        // that carries just the flag.
        if (request.isEnabled()) {
            response.setRedirectUrl(request.getRedirectUrl());
            response.setHostname(request.getHostname());
            response.setPort(request.getPort());
            response.setTenant(request.getTenant());
        }
        return response;
    }

    public static void mapRequestAndClientToConfig(
            VIDBConfigRequest request,
            VIDBAuthenticationConfig vIDBAuthConfig,
            VIDBOAuthClient oAuthClient
    ) {
        vIDBAuthConfig.setEnabled(request.isEnabled());
        // Unlike the response mapping, every field is copied whatever the enabled flag says. Port
        // comes through getPort, so a null or 0 port is stored as 443.
        vIDBAuthConfig.setHostname(request.getHostname());
        vIDBAuthConfig.setPort(request.getPort());
        vIDBAuthConfig.setTenant(request.getTenant());
        vIDBAuthConfig.setClientRedirectUrl(request.getRedirectUrl());
        vIDBAuthConfig.setClientId(oAuthClient.getClientId());
        vIDBAuthConfig.setClientSecret(oAuthClient.getSecret());
    }

}

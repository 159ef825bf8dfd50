/*
 * Exposes vIDB as an SSO directory to the RBAC layer by turning VIDBConnector results into Group
 * objects and a DirectoryQueryResult. Each method builds the OAuth client from the stored
 * configuration and uses the one shared connector. Certificate and vIDB failures are rewrapped as
 * RBACException for group queries, but browser-code login lets them propagate unchanged.
 */
package com.vmware.loginsight.aaa.vidb;

import com.vmware.loginsight.aaa.DirectoryQueryResult;
import com.vmware.loginsight.aaa.SSODirectoryProvider;
import com.vmware.loginsight.aaa.vidb.common.VIDBUrlHelper;
import com.vmware.loginsight.aaa.vidb.dto.UserListResponse;
import com.vmware.loginsight.aaa.vidb.dto.VIDBAccessToken;
import com.vmware.loginsight.aaa.vidb.exception.VIDBCustomException;
import com.vmware.loginsight.commons.db.data.Group;
import com.vmware.loginsight.commons.db.data.UserRole;
import com.vmware.loginsight.commons.enums.AuthenticationMethod;
import com.vmware.loginsight.commons.enums.DirectoryType;
import com.vmware.loginsight.commons.exceptions.CustomCertificateException;
import com.vmware.loginsight.config.VIDBAuthenticationConfig;
import com.vmware.loginsight.rbac.RBACException;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class VIDBDirectoryProvider implements SSODirectoryProvider {
    private final VIDBAuthenticationConfig authenticationConfig;
    /**
     * Shared across all providers; the connector itself holds no per-configuration state.
     */
    private static final VIDBConnector connector = VIDBConnector.getInstance();

    public VIDBDirectoryProvider(VIDBAuthenticationConfig authenticationConfig) {
        this.authenticationConfig = authenticationConfig;
    }

    public Collection<Group> queryUserGroups(String username, String domain)
            throws RBACException {
        try {
            // Requires exactly one matching user; zero or several matches reach the caller as
            // RBACException.
            UserListResponse.UserInfo response = connector.getUserInfoByUsername(
                    username, domain, authenticationConfig, getVIDBOauthClient());

            // Each group is tagged with the domain the caller queried, not a domain parsed from
            // the group, and gets the NON_USER role.
            return response.getGroups().stream()
                    .map(group -> new Group(DirectoryType.VIDB,
                            domain, group.getDisplay(), UserRole.NON_USER))
                    .collect(Collectors.toList());
        } catch (CustomCertificateException | VIDBCustomException e) {
            throw new RBACException(e.getMessage(), e);
        }
    }

    public Collection<Group> queryGroups(String prefix, String domain)
            throws RBACException {
        try {
            List<String> groupNames = connector.getGroupNamesByPrefix(
                    prefix, domain, authenticationConfig, getVIDBOauthClient()
            );
            // Prefix matches keep the queried domain and the NON_USER role; the connector has
            // already removed empty names and turned no matches into an exception.
            return groupNames.stream()
                    .map(group -> new Group(DirectoryType.VIDM,
                            domain, group, UserRole.NON_USER))
            .collect(Collectors.toList());

        } catch ( CustomCertificateException | VIDBCustomException e) {
            throw new RBACException(e.getMessage(), e);
        }
    }

    public String getDefaultDomain() {
        // The vIDB hostname serves as the default domain.
        return authenticationConfig.getHostname();
    }

    public boolean isDirectoryAvailable() {
        // Available only while the configured authentication method is VIDB.
        return authenticationConfig.getAuthMethod() == AuthenticationMethod.VIDB;
    }

    public AuthenticationMethod getAuthenticationMethod() {
        return AuthenticationMethod.VIDB;
    }

    @Override
    public DirectoryQueryResult queryUserInfoByBrowserCode(String code)
            throws CustomCertificateException, VIDBCustomException {
        // Two steps in order: the browser's authorization code is exchanged for a user access
        // token, and that token then fetches the userinfo used to build the result.
        VIDBAccessToken tokenResponse = connector.getAccessTokenUsingAuthorizationCode(
                authenticationConfig.getHostname(), authenticationConfig.getPort(),
                authenticationConfig.getTenant(), code, getVIDBOauthClient());
        VidbDirectoryQueryResultProvider queryResultProvider = new VidbDirectoryQueryResultProvider(connector);
        return queryResultProvider.getDirectoryQueryResult(authenticationConfig.getHostname(),
                authenticationConfig.getPort(), authenticationConfig.getTenant(), tokenResponse.getAccessToken());
    }

    private VIDBOAuthClient getVIDBOauthClient() {
        // Built from the current configuration on every call, so changes to the client id, secret
        // or redirect URL apply to the next request.
        return VIDBOAuthClient.getInstance(
                authenticationConfig.getClientId(), authenticationConfig.clientSecret(),
                VIDBUrlHelper.getFullRedirectUrl(authenticationConfig.getClientRedirectUrl()));
    }
}

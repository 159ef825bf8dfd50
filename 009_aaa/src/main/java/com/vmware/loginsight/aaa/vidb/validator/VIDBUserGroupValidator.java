/*
 * Checks that a user or group exists in vIDB and turns the lookup result into the application's
 * User or Group record. The constructor pairs the configuration with the shared connector and with
 * an OAuth client built from the configured id, secret and full redirect URL. Both lookups then
 * pass that pair to the connector. Every record created here gets the NON_USER role.
 */
package com.vmware.loginsight.aaa.vidb.validator;

import com.vmware.loginsight.aaa.vidb.VIDBConnector;
import com.vmware.loginsight.aaa.vidb.VIDBOAuthClient;
import com.vmware.loginsight.aaa.vidb.common.VIDBUrlHelper;
import com.vmware.loginsight.aaa.vidb.dto.ErrorCode;
import com.vmware.loginsight.aaa.vidb.dto.UserListResponse;
import com.vmware.loginsight.aaa.vidb.exception.VIDBCustomException;
import com.vmware.loginsight.commons.db.data.Group;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.db.data.UserRole;
import com.vmware.loginsight.commons.enums.AuthenticationMethod;
import com.vmware.loginsight.commons.enums.DirectoryType;
import com.vmware.loginsight.commons.enums.UserAuthStatus;
import com.vmware.loginsight.commons.exceptions.CustomCertificateException;
import com.vmware.loginsight.config.VIDBAuthenticationConfig;

public class VIDBUserGroupValidator {
    private final VIDBAuthenticationConfig authConfig;
    private final VIDBOAuthClient oAuthClient;
    private final VIDBConnector connector;

    public VIDBUserGroupValidator(VIDBAuthenticationConfig authConfig) {
        this.authConfig = authConfig;
        this.connector = VIDBConnector.getInstance();
        this.oAuthClient = VIDBOAuthClient.getInstance(
                authConfig.getClientId(),
                authConfig.clientSecret(),
                VIDBUrlHelper.getFullRedirectUrl(authConfig.getClientRedirectUrl())
        );
    }

    /**
     * Any failure inside the lookup, including connector errors, is reported as BAD_REQUEST with a
     * message saying multiple or no users were found.
     */
    public User validateUser(String username, String domain) throws VIDBCustomException {
        try {
            UserListResponse.UserInfo userInfo =
                    connector.getUserInfoByUsername(username, domain, authConfig, oAuthClient);
            // Only the first listed email is kept; a null or empty list leaves the email as an
            // empty string.
            String email = "";
            if (userInfo.getEmails() != null && !userInfo.getEmails().isEmpty()) {
                email = userInfo.getEmails().get(0).getValue();
            }
            // The user name comes from vIDB, while the domain is the one the caller passed; the
            // new user starts ACTIVE.
            return new User(AuthenticationMethod.VIDB, userInfo.getUserName(), null, email, domain, null, UserRole.NON_USER, UserAuthStatus.ACTIVE);
        } catch (Exception e) {
            throw new VIDBCustomException(ErrorCode.BAD_REQUEST, "Multiple or no user found with name " + username);
        }
    }

    public Group validateGroup(Group group) throws CustomCertificateException, VIDBCustomException {
        String groupName = connector.getGroupInfo(group.getName(), group.getDomain(), authConfig, oAuthClient);

        // The stored group name is the one vIDB returned rather than the caller's, and the domain
        // is copied from the input group.
        return new Group(DirectoryType.VIDB, group.getDomain(), groupName, UserRole.NON_USER);
    }
}

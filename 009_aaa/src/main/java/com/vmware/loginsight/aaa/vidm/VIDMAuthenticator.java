/*
 * Turns a VIDM login into a local User. The credential path checks the password with
 * VIDMValidator, fetches the user's directory record through the VIDM provider, and passes it to
 * the record-based path. That path looks up the matching RBAC user in the database. If none
 * exists, it creates one when the user's groups contain a local SSO group; otherwise, when
 * imitate-AD login is configured, it retries the lookup as an AD user across all configured
 * directory providers. Both paths end in a user marked with the VIDM method, or in
 * UserNotFoundException.
 */
package com.vmware.loginsight.aaa.vidm;

import com.vmware.loginsight.aaa.AuthenticationFailedException;
import com.vmware.loginsight.aaa.AuthenticationRequest;
import com.vmware.loginsight.aaa.DirectoryQueryResult;
import com.vmware.loginsight.aaa.IAuthenticator;
import com.vmware.loginsight.aaa.sso.SSOAuthenticator;
import com.vmware.loginsight.aaa.vidm.exception.ResourceException;
import com.vmware.loginsight.aaa.vidm.exception.UserNotFoundException;
import com.vmware.loginsight.aaa.vidm.exception.ValidationException;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.enums.AuthenticationMethod;
import com.vmware.loginsight.commons.enums.DirectoryType;
import com.vmware.loginsight.commons.exceptions.AuthenticationException;
import com.vmware.loginsight.config.AuthenticationConfig;
import com.vmware.loginsight.database.dao.DirectoryManager;
import com.vmware.loginsight.database.dao.DirectoryProvider;
import com.vmware.loginsight.database.dao.RBACUserDAO;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.RBACException;
import com.vmware.loginsight.rbac.RBACUser;

import org.apache.logging.log4j.Logger;

public class VIDMAuthenticator extends SSOAuthenticator implements IAuthenticator {
    private static final Logger logger = CustomLogger.getLogger(VIDMAuthenticator.class);
    private final AuthenticationConfig authConfig;

    public VIDMAuthenticator(AuthenticationConfig authConfig) {
        this.authConfig = authConfig;
    }

    @Override
    public User authenticate(DirectoryQueryResult userInfo) throws CassandraException, RBACException, UserNotFoundException {
        VIDMDirectoryProvider vIDMAuth = makeVidmProvider();
        User userInDirectory = userInfo.user;
        RBACUserDAO userDAO = new RBACUserDAO(vIDMAuth);
        RBACUser userInDb = lookupUserInDb(userInDirectory, userDAO);
        if(userInDb == null){
            if(containsLocalSSOGroup(userInfo.groups)){
                userInDb = createUserInDb(userInDirectory, userDAO);
            } else if(authConfig.getVIDMAuthConfig().getVidmImitateAdLogin()) {
                try {
                    // The DAO is rebuilt over every configured directory provider, so the AD-style
                    // lookup by domain, user name and UPN can match a user imported from another
                    // directory.
                    userDAO = new RBACUserDAO((DirectoryManager.getInstance().makeDirectoryProviders(authConfig)));
                    userInDb = userDAO.lookupAdUser(userInDirectory.getDomain(), userInDirectory.getUserName(), userInDirectory.getUpn());
                } catch (Exception e){
                    logger.error("Cannot create dashboard for Workspace ONE Access Directory user " + userInDirectory.getUserName(), e);
                }
            }
        }

        User user = User.fromRBACUser(userInDb);
        // Every branch above that found or created no user arrives here and is reported as not
        // imported.
        if(null == user) {
            throw new UserNotFoundException("User is not imported or doesn't belong to any imported group");
        }
        user.setAuthMethod(AuthenticationMethod.VIDM);
        return user;
    }

    @Override
    public User authenticate(AuthenticationRequest req) throws AuthenticationException, UserNotFoundException {

        VIDMValidator vidmValidator = new VIDMValidator(authConfig.getVIDMAuthConfig());
        // The domain stays empty when the login has no "@", and the validator and directory query
        // receive it as is.
        String username = "";
        String domain = "";

        if (req.login.contains("@")) {
            String[] usernameAndDomain = req.login.split("@", -1);
            username = usernameAndDomain[0];
            domain = usernameAndDomain[1];
        } else {
            // if username does not contain @ yet, the username supplied may have no domain
            username = req.login;
        }

        com.vmware.loginsight.commons.db.data.User validatedUser = null;

        try {
            Boolean isValidUser = vidmValidator.validateCredentials(username, domain, req.password);
            // Rejected credentials do not throw: the method then returns null.
            if (isValidUser) {
                VIDMDirectoryProvider auth = makeVidmProvider();
                DirectoryQueryResult queryResult = auth.queryUserInfo(username,domain);
                validatedUser = authenticate(queryResult);
            }
        } catch (UserNotFoundException e) {
            throw e;
        } catch (ResourceException e) {
            throw new AuthenticationFailedException(e);
        } catch (ValidationException | RBACException | CassandraException e) {
            throw new AuthenticationException(e);
        }

        return validatedUser;
    }

    @Override
    protected DirectoryType directoryType() {
        return DirectoryType.VIDM;
    }

    @Override
    protected DirectoryProvider directoryProvider() {
        return new VIDMDirectoryProvider(authConfig.getVIDMAuthConfig());
    }

    private VIDMDirectoryProvider makeVidmProvider(){
        // The cast assumes DirectoryManager returns a VIDMDirectoryProvider for a VIDM config;
        // anything else throws ClassCastException.
        return (VIDMDirectoryProvider)DirectoryManager.getInstance().makeVidmProvider(authConfig.getVIDMAuthConfig());
    }

}

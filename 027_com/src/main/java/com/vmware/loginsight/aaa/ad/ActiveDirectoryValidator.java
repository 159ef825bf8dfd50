package com.vmware.loginsight.aaa.ad;

import com.vmware.loginsight.aaa.krb5.ActiveDirectoryQueryCache;
import com.vmware.loginsight.aaa.krb5.ActiveDirectoryQueryHelper;
import com.vmware.loginsight.commons.ExceptionUtils;
import com.vmware.loginsight.commons.db.data.Group;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.db.data.UserRole;
import com.vmware.loginsight.commons.enums.AuthenticationMethod;
import com.vmware.loginsight.commons.enums.UserAuthStatus;
import com.vmware.loginsight.commons.exceptions.AuthenticationException;
import com.vmware.loginsight.config.ADAuthenticationConfig;
import com.vmware.loginsight.database.dao.DirectoryManager;
import com.vmware.loginsight.i18n.I18nUtil;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.Locale;

import javax.security.auth.login.LoginException;

import org.apache.logging.log4j.Logger;

/**
 *  Class that is responsible for validating objects on active directory.
 *  <p>
 *  Should be constructed with an instance of the authentication configuration {@link ADAuthenticationConfig} of
 *  the system. These credentials are used to connect and query AD.
 * */
public class ActiveDirectoryValidator {
    private static final Logger logger = CustomLogger.getLogger(ActiveDirectoryValidator.class);

    private ADAuthenticationConfig authConfig;

    /**
     * Constructs {@link ActiveDirectoryValidator} with the given authentication configuration.
     * @param authConfig authentication configuration for validating AD server.
     *        If null, then the configuration must be set via call to {@link #setConfiguration(ADAuthenticationConfig)}.
     * */
    public ActiveDirectoryValidator(ADAuthenticationConfig authConfig) {
        this.authConfig = authConfig;
    }

    /**
     * Constructs {@link ActiveDirectoryValidator} with the no authentication configuration.
     * Must call to {@link #setConfiguration(ADAuthenticationConfig)} before using intance of this class.
     * */
    public ActiveDirectoryValidator() {
        this(null);
    }

    public void setConfiguration(ADAuthenticationConfig authConfig) {
        this.authConfig = authConfig;
    }

    /**
     * Performs AD query and resolves the local session for a user.
     * @param domain AD domain to search in.
     * @param username AD Username to resolve.
     * @throws AuthenticationException thrown if AD query or search failed.
     * */
    public User validateUser(String domain, String username) throws AuthenticationException {
        ActiveDirectoryQueryHelper adQueryHelper = makeQueryHelper();
         try {
             User u = adQueryHelper.getUser(username, domain).user;
             User validatedUser = new User(AuthenticationMethod.ACTIVE_DIRECTORY, u.getUserName(), null,
                       u.getEmail(), u.getDomain(), u.getUpn(), UserRole.NON_USER, UserAuthStatus.ACTIVE
             );
             updateDomainCache(domain, adQueryHelper);
             return validatedUser;
         } catch (AuthenticationException e) {
             logGenericError(I18nUtil.getMessage(Locale.US, "com.vmware.loginsight.aaa.ad.ActiveDirectoryValidator.validateActiveDirectoryUser", new Object[0]), ExceptionUtils.getRootCauseMessage(e));
             throw new AuthenticationException(
                     genericError(I18nUtil.getMessage("com.vmware.loginsight.aaa.ad.ActiveDirectoryValidator.validateActiveDirectoryUser", new Object[0])),
                     ExceptionUtils.getFirstErrorMessage(e),
                     e
             );
         }
    }

    /**
     * Performs AD query and resolves the local session for a group.
     * @param group a db data {@link Group} containing information about the group name and its domain.
     * @throws AuthenticationException thrown if AD query or search failed.
     * */
    public Group validateGroup(Group group) throws AuthenticationException {
        ActiveDirectoryQueryHelper adQueryHelper = makeQueryHelper();
        try {
             Group validatedGroup = adQueryHelper.getGroup(group.getName(), group.getDomain());
            updateDomainCache(group.getDomain(), adQueryHelper);
            return validatedGroup;

        } catch (AuthenticationException e) {
             logGenericError(I18nUtil.getMessage(Locale.US, "com.vmware.loginsight.aaa.ad.ActiveDirectoryValidator.validateActiveDirectoryGroup", new Object[0]), ExceptionUtils.getRootCauseMessage(e));
             throw new AuthenticationException(
                     genericError(I18nUtil.getMessage("com.vmware.loginsight.aaa.ad.ActiveDirectoryValidator.validateActiveDirectoryGroup", new Object[0])),
                     ExceptionUtils.getFirstErrorMessage(e),
                     e
             );
        }
    }

    /**
     * Check whether the Auth Configuration is valid, user credential of default domain in {@link ADAuthenticationConfig}
     * exists, has proper password, and query the AD defaults.
     */
    public void validateActiveDirectoryConnection() throws AuthenticationException, LoginException {
        if (authConfig == null) {
            throw new IllegalStateException("AuthenticationConfig is not set");
        }
        ActiveDirectoryQueryHelper adQueryHelper = makeQueryHelper();
        try {
            adQueryHelper.getActiveDirectoryConfigurationAttributes(authConfig.getAuthAdDomain());
        } catch (AuthenticationException e) {
            logGenericError(I18nUtil.getMessage(Locale.US, "com.vmware.loginsight.aaa.ad.ActiveDirectoryValidator.validateActiveDirectoryCredentials", new Object[0]), ExceptionUtils.getRootCauseMessage(e));
            throw new AuthenticationException(
                    genericError(I18nUtil.getMessage("com.vmware.loginsight.aaa.ad.ActiveDirectoryValidator.validateActiveDirectoryCredentials", new Object[0])),
                    ExceptionUtils.getFirstErrorMessage(e),
                    e
            );
        }
    }

    /**
     * Builds the localized "unable to" message for the given action.
     * @param action localized description of the failed action
     * */
    protected String genericError(String action) {
        return I18nUtil.getMessage("com.vmware.loginsight.aaa.ad.ActiveDirectoryValidator.unableTo", new Object[]{action});
    }

    /**
     * Logs the "unable to" message for the given action and the ROOT cause exception message.
     * <br>Error message is logged using English locale.
     * @param action description of the failed action
     * @param details exception message if any.
     * */
    protected void logGenericError(String action, String details) {
        String warningMessage = I18nUtil.getMessage(Locale.US, "com.vmware.loginsight.aaa.ad.ActiveDirectoryValidator.unableTo", new Object[]{action});
        if (details != null) {
            warningMessage += "; " + details;
        }
        logger.warn(warningMessage);
    }


    /**
     * Updates the domain cache if the provided domain does not exists.
     *
     * @param domain AD domain to query.
     * @param adQueryHelper active directory query helper instance.
     */
    protected void updateDomainCache(String domain, ActiveDirectoryQueryHelper adQueryHelper) throws AuthenticationException {
        ActiveDirectoryQueryCache cache = ActiveDirectoryQueryCache.getInstance();
        if (cache.get(domain) == null) {
            logger.info(String.format("New domain [ %s  ], getting string netbios and alternate domains", domain));
            ActiveDirectoryQueryCache.DomainAttributes domainAttributes = adQueryHelper.getActiveDirectoryConfigurationAttributes(domain);
            cache.updateCache(domain, domainAttributes.getNetBiosDomain(), domainAttributes.getAlternateUpns());
        }

    }

    protected ADAuthenticationConfig getAuthConfig() {
        if (authConfig == null) {
            throw new IllegalStateException("AuthenticationConfig is not set");
        }
        return authConfig;
    }

    protected ActiveDirectoryQueryHelper makeQueryHelper() {
        return (ActiveDirectoryQueryHelper) DirectoryManager.getInstance().makeAdProvider(authConfig);
    }
}

/*
 * Checks a typed login and password against Active Directory and maps the directory user to a
 * local database user. A request first tries the login cache, which is keyed by the raw login. On
 * a miss or a failure, the login is parsed into (login, domain) candidates and grouped by domain
 * through the domain cache, and each domain is then tried. Lookups go through a helper configured
 * with the service account, while the password is checked by a second helper configured as the
 * user. Failed checks may raise a directory alert, and first-time users in a permitted group get a
 * database record and dashboards.
 */
package com.vmware.loginsight.aaa.ad;

import com.vmware.loginsight.aaa.AuthenticationFailedException;
import com.vmware.loginsight.aaa.AuthenticationRequest;
import com.vmware.loginsight.aaa.DirectoryQueryResult;
import com.vmware.loginsight.aaa.IAuthenticator;
import com.vmware.loginsight.aaa.krb5.ActiveDirectoryQueryCache;
import com.vmware.loginsight.aaa.krb5.ActiveDirectoryQueryCacheHelper;
import com.vmware.loginsight.aaa.krb5.ActiveDirectoryQueryHelper;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.commons.contentpack.ContentPackUtil;
import com.vmware.loginsight.commons.db.data.Group;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.enums.DirectoryType;
import com.vmware.loginsight.commons.exceptions.AuthenticationException;
import com.vmware.loginsight.config.ADAuthenticationConfig;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.SystemAlertsEnum;
import com.vmware.loginsight.database.dao.DashboardGroupDAO;
import com.vmware.loginsight.database.dao.DirectoryManager;
import com.vmware.loginsight.database.dao.RBACADGroupDAO;
import com.vmware.loginsight.database.dao.RBACUserDAO;
import com.vmware.loginsight.i18n.I18nUtil;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.notifications.AlertNotifier;
import com.vmware.loginsight.notifications.SystemAlert;
import com.vmware.loginsight.rbac.AuthProviderUserGroup;
import com.vmware.loginsight.rbac.RBACException;
import com.vmware.loginsight.rbac.RBACUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Logger;

/**
 * Authenticator for Active Directory
 */
public class ActiveDirectoryAuthenticator implements IAuthenticator {

    private static final Logger logger = CustomLogger.getLogger(ActiveDirectoryAuthenticator.class);

    /**
     * Comes from getInstance rather than being built here. It holds the login-to-result entries
     * used by authenticate and the candidate domain lists used by mapDomainsFromCache.
     */
    private final ActiveDirectoryQueryCache     domainCache = ActiveDirectoryQueryCache.getInstance();
    private final DirectoryManager              directoryManager = DirectoryManager.getInstance();
    private final ADAuthenticationConfig        authConfig;
    private final ActiveDirectoryUserLoginParser activeDirectoryUserLoginParser;
    private final ActiveDirectoryQueryCacheHelper activeDirectoryQueryCacheHelper;

    public ActiveDirectoryAuthenticator(ADAuthenticationConfig authConfig) {
        this.authConfig = authConfig;
        activeDirectoryUserLoginParser = new ActiveDirectoryUserLoginParser(authConfig);
        activeDirectoryQueryCacheHelper = new ActiveDirectoryQueryCacheHelper(directoryManager, authConfig);
    }

    @Override
    public User authenticate(AuthenticationRequest req) throws AuthenticationException {
        long start = System.currentTimeMillis();
        // Fast path: an earlier successful full lookup for exactly this login string supplies the
        // account name and domain, so parsing and the domain search are skipped.
        DirectoryQueryResult result = domainCache.getReq(req.login);
        ActiveDirectoryQueryHelper queryHelper = makeQueryHelper();
        if (result != null) {
            try {
                // A failure here is only logged, so a stale cache entry falls through to the full
                // search below instead of rejecting the login.
                User user = authenticateUser(req, result, queryHelper);
                logger.info("Logged in user [ {} ] : [ sam: {}, domain {} ] in {}ms", req.login, result
                    .user.getUserName(), result.user.getDomain(), System.currentTimeMillis() - start);
                return user;
            } catch (AuthenticationException e) {
                logger.info("Found user {} in login cache [ sam: {}, domain {} ] but failed to authenticate", req.login, result
                    .user.getUserName(), result.user.getDomain(), e);
            }
        }

        Set<Pair<String, String>> candidateLogins = activeDirectoryUserLoginParser.parseUserLogin(req.login);
        Map<String, Set<Pair<String, String>>> potentialDomains = mapDomainsFromCache(candidateLogins);

        // No cached domain matched. The domain cache is refreshed once and the mapping retried; if
        // it is still empty, each candidate's parsed domain is used as is.
        if (potentialDomains.isEmpty()) {
            activeDirectoryQueryCacheHelper.updateDomainCache();
            potentialDomains = mapDomainsFromCache(candidateLogins);
            if (potentialDomains.isEmpty()){
                potentialDomains = createPotentialDomains(candidateLogins);
            }
        }
        return authenticateForPotentialDomains(req, queryHelper, potentialDomains);
    }

    private Map<String, Set<Pair<String, String>>> createPotentialDomains(Set<Pair<String,String>> candidateLogins){
        Map<String, Set<Pair<String, String>>> potentialDomains = new HashMap<>();
        for (Pair<String, String> entry : candidateLogins){
            addToDomainMap(potentialDomains, entry, entry.second);
        }
        return potentialDomains;
    }

    /**
     * Domains are tried in HashMap iteration order, which is unspecified. Each attempt sends every
     * login string grouped under that domain in one lookup. An AuthenticationFailedException ends
     * the search and is rethrown, while any other AuthenticationException is logged and the next
     * domain is tried. An empty map, or no success, ends in a generic AuthenticationException.
     */
    private User authenticateForPotentialDomains(AuthenticationRequest req, ActiveDirectoryQueryHelper queryHelper, Map<String, Set<Pair<String, String>>> potentialDomains) throws AuthenticationException {
        for (Map.Entry<String, Set<Pair<String, String>>> entry : potentialDomains.entrySet()) {
            List<String> logins = entry.getValue().stream().map(loginAndDomainCandidate -> loginAndDomainCandidate.first).collect(Collectors.toList());
            try {
                DirectoryQueryResult result = queryUserAndLogDetails(queryHelper, logins, entry.getKey());
                return authenticateUser(req, result);
            } catch (AuthenticationFailedException e) {
                // If authentication fails but we were able to verify credentials, then there is no
                // point in trying other domains.
                logger.error("Credentials are invalid or the user does not have access, won't try on other domains");
                throw e;
            } catch (AuthenticationException e) {
                logger.info("Failed authentication attempt for parsed users [ {} ] in domain [ {} ]", Arrays
                        .toString(logins.toArray()), entry.getKey(), e);
            }
        }
        throw new AuthenticationException("All authentication attempts failed");
    }

    /**
     * Times the service-account lookup. If the lookup fails with AuthenticationFailedException, it
     * first checks whether the service account itself still works, which may raise an alert, and
     * then rethrows the original exception.
     */
    private DirectoryQueryResult queryUserAndLogDetails(ActiveDirectoryQueryHelper queryHelper, List<String> logins, String domain) throws AuthenticationException {
        long startQueryUserInfo = System.currentTimeMillis();
        logger.info(String.format("For domain: [ %s ], potential logins: [ %s ]", domain, logins));
        try {
            DirectoryQueryResult result = queryHelper.getUser(logins, domain);
            logger.debug("Queried user info in {}ms, result [ {} ]", System.currentTimeMillis() -
                    startQueryUserInfo, result);
            return result;
        } catch (AuthenticationFailedException e) {
            checkActiveDirectoryIssueAlert(e);
            throw e;
        }
    }

    /**
     * Used after a full domain search. The bind uses the account name and domain the directory
     * returned, not the typed login. The result is cached under the typed login only after
     * authenticate returns, so a failed bind never fills the cache.
     */
    private User authenticateUser(AuthenticationRequest req, DirectoryQueryResult result) throws AuthenticationException {
        User user = authenticate(new Pair<>(result.user.getUserName(), result.user
                .getDomain()), req.password, result);
        // Insert found username and domain entry to the authentication cache.
        domainCache.putReq(req.login, result); // Cache results only on successful auth
        logger.info("Logged in user [ {} ] : [ sam: {}, domain {} ]", req.login, result.user.getUserName(), result
                .user.getDomain());
        return user;
    }

    /**
     * Used on a cache hit. The cached entry only supplies the name and domain; the user is looked
     * up again, so fresh groups are used. This path does not rewrite the cache.
     */
    private User authenticateUser(AuthenticationRequest req, DirectoryQueryResult result, ActiveDirectoryQueryHelper queryHelper) throws AuthenticationException {
        result = queryHelper.getUser(result.user.getUserName(), result.user.getDomain());
        return authenticate(new Pair<>(result.user.getUserName(), result.user
                .getDomain()), req.password, result);
    }

    /**
     * Checks the password by calling authenticate on a helper configured with the user's own
     * domain, name and password. Only after that succeeds is a database user matched. A null match
     * becomes AuthenticationFailedException.
     */
    private User authenticate(Pair<String, String> login, String password, DirectoryQueryResult userInfo)
        throws AuthenticationException {
        ActiveDirectoryQueryHelper queryHelper =
            makeQueryHelper(login.getSecond(), login.first, password);
        try {
            queryHelper.authenticate(login.getSecond());
        }
        catch(AuthenticationException e) {
            // On a failed bind, the service account is probed to decide whether to alert, and the
            // user's own failure is then rethrown unchanged.
            checkActiveDirectoryIssueAlert(e);
            throw e;
        }

        final User userInAd = userInfo.user;
        final RBACUserDAO userDAO = new RBACUserDAO(queryHelper);
        final User user = findOrCreateUserInDatabase(userInAd, userInfo.groups, userDAO);
        if(user == null) {
            throw new AuthenticationFailedException(
                "The user does not belong to any permitted groups");
        }
        return user;
    }

    /**
     * Returns null when the directory gave no user. An existing database user, found by domain,
     * name and UPN, is returned without any group check. A missing user is created only if one of
     * their directory groups is configured locally. Database errors become
     * AuthenticationException.
     */
    private User findOrCreateUserInDatabase(final User userInAd, Collection<Group> userGroups,
                                            RBACUserDAO userDAO) throws AuthenticationException {
        if(userInAd == null) {
            // Not found in AD
            return null;
        }
        RBACUser userInDb;
        try {
            // Lookup user by domain and username.
            userInDb = userDAO.lookupAdUser(userInAd.getDomain(), userInAd.getUserName(), userInAd.getUpn());
        } catch (CassandraException e) {
            throw new AuthenticationException(e);
        }
        if (userInDb == null && containsLocalAdGroup(userGroups)) {
            // Found in AD. Let's add to the database, since this is his first login
            // only if user belongs to a local AD group.
            try {
                userInDb = createUserInDatabase(userInAd, userDAO);
                // The user is created before the dashboards, and createDashboardForUser only logs
                // its errors, so a dashboard failure does not block the first login.
                createDashboardForUser(userInDb);
            } catch (CassandraException | RBACException e) {
                throw new AuthenticationException(e);
            }
        }
        return User.fromRBACUser(userInDb);
    }

    private RBACUser createUserInDatabase(User userInAd, RBACUserDAO userDAO) throws RBACException, CassandraException {
        return userDAO.createAdUser(userInAd.getUserName(), userInAd.getDomain(), userInAd.getUpn(),
                userInAd.getEmail());
    }

    private void createDashboardForUser(RBACUser userInDb) {
        try {
            // We also create default dashboards for him
            new DashboardGroupDAO().saveDashboardGroup(ContentPackUtil
                    .defaultDashboardGroup(User.fromRBACUser(userInDb)));
        } catch (Exception e) {
            logger.error("Cannot create dashboard for Active Directory user " + userInDb, e);
        }
    }

    /**
     * Built by the directory manager from the service-account config and used for user and group
     * lookups, not for password checks. It is protected, so subclasses can supply another helper.
     */
    protected ActiveDirectoryQueryHelper makeQueryHelper() {
        return (ActiveDirectoryQueryHelper)directoryManager.makeAdProvider(authConfig);
    }

    protected ActiveDirectoryQueryHelper makeQueryHelper(String domain, String username, String password) {
        // The user's credentials are set on a copy, so authConfig itself is left unchanged for
        // other requests.
        ADAuthenticationConfig userConfig = authConfig.clone();
        userConfig.setAuthAdDomain(domain);
        userConfig.setAuthAdUsername(username);
        userConfig.setAuthAdPassword(password);
        return new ActiveDirectoryQueryHelper(userConfig);
    }

    /**
     * Adds each candidate under every domain the cache lists for its parsed domain. Example: if
     * the cache returns [a.example, b.example] for a.example, then (joe, a.example) goes under
     * both keys.
     */
    private Map<String, Set<Pair<String, String>>> mapDomainsFromCache(Set<Pair<String, String>>
            candidates) {
        Map<String, Set<Pair<String, String>>> domainMap = new HashMap<>();

        for (Pair<String, String> loginAndDomain : candidates) {
            List<String> domains = domainCache.getCandidateDomains(loginAndDomain.getSecond());
            for (String domain : domains) {
                addToDomainMap(domainMap, loginAndDomain, domain);
            }
        }

        return domainMap;
    }

    private void addToDomainMap(Map<String, Set<Pair<String, String>>> domainMap, Pair<String,
            String> candidate, String domain) {
        // The set is created the first time a domain is seen. Because it is a Set, a repeated pair
        // is stored once.
        domainMap.computeIfAbsent(domain, k -> new TinySet()).add(candidate);
    }

    /**
     * Returns true when any of the user's (domain, name) group pairs exists locally as an AD
     * group. A database error is logged and treated as false, so a first-time user is then not
     * created.
     */
    private boolean containsLocalAdGroup(Collection<Group> groups) {
        boolean hasAdGroup = false;
        List<Pair<String, String>> groupIds = new ArrayList<>(groups.size());
        for (Group queryGroup : groups) {
            groupIds.add(new Pair<>(queryGroup.getDomain(), queryGroup.getName()));
        }
        try {
            List<AuthProviderUserGroup> localGroups =
                    new RBACADGroupDAO(directoryManager.makeAdProvider(authConfig)).getGroups(DirectoryType.AD, groupIds);
            if (!localGroups.isEmpty()){
                hasAdGroup = true;
            }
        } catch (CassandraException e) {
            logger.error("Error retrieving local AD group.", e);
        }
        return hasAdGroup;
    }

    /**
     * Builds a localized message from the exception's text and sends it as the Active Directory
     * failure alert. If the shared AlertNotifier is missing, the alert is only logged.
     */
    protected void raiseActiveDirectoryIssueAlert(Exception e) {
        String msg = I18nUtil.getMessage(
                "com.vmware.loginsight.aaa.ad.ActiveDirectoryAuthenticator" +
                        ".activeDirectoryFailure", new Object[]{"VMware Aria Operations for Logs", e.getLocalizedMessage()});

        AlertNotifier sharedInstance = AlertNotifier.getSharedInstance();

        if (sharedInstance == null) {
            logger.error("Cannot raise alerts, potentially initialization not completed. Missed " +
                    "alert '" + msg + "'");
        } else {
            List<IConfigSectionHandler> currentConfigurations = sharedInstance.currentConfigurations();
            sharedInstance.sendAlertNotification(
                    SystemAlert.createFromConfiguration(
                            currentConfigurations,
                            SystemAlertsEnum.ACTIVE_DIRECTORY_FAILURE_ALERT.getSystemAlertName(),
                            msg)
            );
        }
    }

    /**
     * Repeats a lookup of the configured service account. Only if that lookup throws does it raise
     * an alert carrying the original exception e and return true; otherwise it returns false.
     */
    private boolean checkActiveDirectoryIssueAlert(Exception e) {
        try {
            ActiveDirectoryQueryHelper queryHelper = makeQueryHelper();
            queryHelper.getUser(authConfig.getAuthAdUsername(), authConfig.getAuthAdDomain());
        } catch (AuthenticationException e1) {
            raiseActiveDirectoryIssueAlert(e);
            return true;
        }
        return false;
    }

}

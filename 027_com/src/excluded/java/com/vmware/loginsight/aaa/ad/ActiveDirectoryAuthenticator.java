/*
 * Authenticates a login against Active Directory and maps the directory user to a local RBAC user.
 * The request-level authenticate first tries the shared login cache; on a miss or failure it
 * splits the login into candidate (login, domain) pairs, groups them by domain through the domain
 * cache, refreshing that cache once if nothing matches, and queries each domain until one
 * succeeds. The winning directory result is cached under the raw login. The three-argument
 * authenticate binds with the user's own credentials, then looks up or creates the RBAC user.
 * Authentication failures from directory calls go through checkActiveDirectoryIssueAlert, which
 * may raise a system alert before the error is rethrown.
 */
package com.vmware.loginsight.aaa.ad;

import com.vmware.loginsight.aaa.AuthenticationFailedException;
import com.vmware.loginsight.aaa.AuthenticationRequest;
import com.vmware.loginsight.aaa.DirectoryQueryResult;
import com.vmware.loginsight.aaa.IAuthenticator;
import com.vmware.loginsight.aaa.krb5.ActiveDirectoryQueryCache;
import com.vmware.loginsight.aaa.krb5.ActiveDirectoryQueryHelper;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.commons.contentpack.ContentPackUtil;
import com.vmware.loginsight.commons.db.data.Group;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.enums.AuthenticationMethod;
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

import org.apache.logging.log4j.Logger;

public class ActiveDirectoryAuthenticator implements IAuthenticator {
  private static final Logger logger = CustomLogger.getLogger(ActiveDirectoryAuthenticator.class);
  /**
   * Shared singleton holding both the login-to-result cache and the mapping from domain parts to
   * real domains.
   */
  private final ActiveDirectoryQueryCache domainCache = ActiveDirectoryQueryCache.getInstance();
  private final DirectoryManager directoryManager = DirectoryManager.getInstance();
  /**
   * Binding configuration; the per-user query helper works on a clone so this object is never
   * modified.
   */
  private final ADAuthenticationConfig authConfig;

  public ActiveDirectoryAuthenticator(ADAuthenticationConfig authConfig) {
    this.authConfig = authConfig;
  }
  /**
   * Returns the first successful login; otherwise throws the first failure seen, or
   * AuthenticationFailedException when no domain could be tried at all.
   */
  @Override
  public User authenticate(AuthenticationRequest req) throws AuthenticationException {
    long start = System.currentTimeMillis();
    ActiveDirectoryQueryHelper queryHelper = makeQueryHelper();
    // A cache hit only supplies the previously resolved name and domain; user info is queried
    // again so the group list used for provisioning is current.
    DirectoryQueryResult result = domainCache.getReq(req.login);
    try {
      if (result != null) {
        long startQueryUserInfo = System.currentTimeMillis();
        result =
            queryHelper.getUser(
                result.user.getUserName(),
                result.user.getDomain());
        logger.debug(
            String.format(
                "Queried cached user info in %dms, result [ %s ]",
                System.currentTimeMillis() - startQueryUserInfo, result));
        User user =
            authenticate(
                new Pair<>(result.user.getUserName(), result.user.getDomain()),
                req.password,
                result);
        logger.info(
            String.format(
                "Logged in user [ %s ] : [ sam: %s, domain %s ] in %dms",
                req.login,
                result.user.getUserName(),
                result.user.getDomain(),
                System.currentTimeMillis() - start));
        return user;
      }
    } catch (AuthenticationException e) {
      // A cached entry that no longer works does not end the attempt: the code falls through to
      // full candidate resolution, which stores a new cache entry on success.
      logger.info(
          String.format(
              "Found user [ %s ] in login cache [ sam: %s, domain %s ] but failed to authenticate",
              req.login,
              result.user != null ? result.user.getUserName() : null,
              result.user != null ? result.user.getDomain() : null),
          e);
    }
    // For example "alice" with binding domain D gives (alice, D) and (alice@D, D), while
    // "CORP\alice" gives only (alice, CORP).
    Set<Pair<String, String>> candidateLogins = getCandidateLoginAndDomains(req.login);
    Map<String, Set<Pair<String, String>>> potentialDomains = mapDomains(candidateLogins);
    // When no candidate maps to a known domain, the cache is refreshed and mapping is retried; if
    // it is still empty, each candidate's own domain part is used unchanged.
    if (potentialDomains.isEmpty()) {
      updateDomainCache();
      potentialDomains = mapDomains(candidateLogins);
      if (potentialDomains.size() == 0) {
        for (Pair<String, String> entry : candidateLogins) {
          addToDomainMap(potentialDomains, entry, entry.second);
        }
      }
    }
    // Domains are iterated in HashMap order, so which domain's error becomes firstException is not
    // defined.
    AuthenticationException firstException = null;
    for (Map.Entry<String, Set<Pair<String, String>>> entry : potentialDomains.entrySet()) {
      Set<Pair<String, String>> loginAndDomains = entry.getValue();
      List<String> logins = new ArrayList<>();
      for (Pair<String, String> loginAndDomainCandidate : loginAndDomains) {
        logins.add(loginAndDomainCandidate.first);
      }
      try {
        try {
          long startQueryUserInfo = System.currentTimeMillis();
          logger.info(
              String.format("For domain: [ %s ], potential logins: [ %s ]", entry.getKey(), logins));
          // All candidate logins for one domain go into a single query.
          result = queryHelper.getUser(logins, entry.getKey());
          logger.debug(
              String.format(
                  "Queried user info in %dms, result [ %s ]",
                  System.currentTimeMillis() - startQueryUserInfo, result));
        } catch (AuthenticationFailedException e) {
          // The alert check runs before the error propagates to the per-domain catch below.
          checkActiveDirectoryIssueAlert(e);
          throw e;
        }

        User user =
            authenticate(
                new Pair<>(result.user.getUserName(), result.user.getDomain()),
                req.password,
                result);
        // Keyed by the raw login so the next attempt with the same text skips candidate parsing.
        domainCache.putReq(req.login, result);
        logger.info(
            String.format(
                "Logged in user [ %s ] : [ sam: %s, domain %s ] in %dms",
                req.login,
                result.user.getUserName(),
                result.user.getDomain(),
                System.currentTimeMillis() - start));
        return user;
      } catch (AuthenticationException e) {
        logger.info(
            String.format(
                "Failed authentication attempt for parsed users [ %s ] in domain [ %s ]",
                Arrays.toString(logins.toArray()), entry.getKey()),
            e);
        if (firstException == null) {
          firstException = e;
        }
      }
    }
    // firstException can be null here only when potentialDomains was empty and the loop never ran.
    if (firstException == null) {
      throw new AuthenticationFailedException("No login and domain could be derived from the login");
    }
    throw firstException;
  }
  /**
   * login is (sam name, domain) and userInfo is the directory result for that account. The
   * password is checked by binding a query helper built with the user's own credentials; only then
   * is the RBAC user looked up by domain, name and UPN.
   */
  public User authenticate(Pair<String, String> login, String password, DirectoryQueryResult userInfo) throws AuthenticationException {
    ActiveDirectoryQueryHelper queryHelper = makeQueryHelper(login.getSecond(), login.first, password);
    try {
      // A failed bind counts as a wrong password or an unusable account; the alert check decides
      // whether it points to a wider directory problem.
      queryHelper.authenticate(login.getSecond());
    } catch (AuthenticationException e) {
      checkActiveDirectoryIssueAlert(e);
      throw e;
    }
    User userInAd = userInfo.user;
    RBACUserDAO userDAO = new RBACUserDAO(queryHelper);

    User user = null;
    if (userInAd != null) {

        RBACUser userInDb;
        try {
          userInDb =
              userDAO.lookupAdUser(
                  userInAd.getDomain(),
                  userInAd.getUserName(),
                  userInAd.getUpn());
        } catch (CassandraException e) {
          throw new AuthenticationException(e);
        }
        // An unknown user is provisioned only if at least one of its directory groups is
        // registered locally.
        if (userInDb == null && containsLocalAdGroup(userInfo.groups)) {
          try {
            userInDb =
                userDAO.createAdUser(
                    userInAd.getUserName(),
                    userInAd.getDomain(),
                    userInAd.getUpn(),
                    userInAd.getEmail());
          } catch (CassandraException | RBACException e) {
            throw new AuthenticationException(e);
          }
          // A failure to create the default dashboard group is logged and does not fail the login.
          try {
            DashboardGroupDAO saveDao = new DashboardGroupDAO();
            saveDao.saveDashboardGroup(ContentPackUtil.defaultDashboardGroup(User.fromRBACUser(userInDb)));
          } catch (Exception e) {
            logger.error("Cannot create dashboard for Active Directory user " + userInDb, e);
          }
        }
        user = User.fromRBACUser(userInDb);
    }
    // Reached for example when the directory result carries no user.
    if (null == user) {
      throw new AuthenticationFailedException("The user does not belong to any permitted groups");
    }
    return user;
  }
  /**
   * Helper bound with the configured account, used for lookups rather than for checking the user's
   * password.
   */
  protected ActiveDirectoryQueryHelper makeQueryHelper() {
    return (ActiveDirectoryQueryHelper) directoryManager.makeAdProvider(authConfig);
  }

  /**
   * Clones authConfig and swaps in the user's domain, name and password, so each call gets its own
   * binding.
   */
  protected ActiveDirectoryQueryHelper makeQueryHelper(String domain, String username, String password) {
    ADAuthenticationConfig userConfig = authConfig.clone();
    userConfig.setAuthAdDomain(domain);
    userConfig.setAuthAdUsername(username);
    userConfig.setAuthAdPassword(password);
    return new ActiveDirectoryQueryHelper(userConfig);
  }
  /**
   * Each candidate's domain part may map to zero or more domains; a candidate that maps to none is
   * dropped. Example: if the cache maps CORP to corp.example, the pair (alice, CORP) ends up under
   * key corp.example.
   */
  public Map<String, Set<Pair<String, String>>> mapDomains(Set<Pair<String, String>> candidates) {
    Map<String, Set<Pair<String, String>>> domainMap = new HashMap<>();
    for (Pair<String, String> loginAndDomain : candidates) {
      List<String> domains = domainCache.getCandidateDomains(loginAndDomain.getSecond());
      for (String domain : domains) {
        addToDomainMap(domainMap, loginAndDomain, domain);
      }
    }
    return domainMap;
  }
  /**
   * Creates the per-domain set on first use, then adds the candidate.
   */
  public void addToDomainMap(
      Map<String, Set<Pair<String, String>>> domainMap,
      Pair<String, String> candidate,
      String domain) {
    if (!domainMap.containsKey(domain)) {
      domainMap.put(domain, new TinySet<Pair<String, String>>());
    }
    domainMap.get(domain).add(candidate);
  }
  /**
   * Each '@' yields a candidate whose login is the whole text and whose domain is the text after
   * that '@'. Example: "a@b@c" gives (a@b@c, b@c) and (a@b@c, c). A '@' at position 0 stops the
   * scan at once.
   */
  public Set<Pair<String, String>> getCandidateLoginAndDomains(String userLogin) {
    Set<Pair<String, String>> candidates = new TinySet<>();
    int p = -1;
    do {
      p = userLogin.indexOf('@', p + 1);
      if (p > 0) {
        String candidateDomain = userLogin.substring(p + 1);
        String candidateUsername = userLogin.substring(0, p);
        if (candidateDomain.length() > 0 && candidateUsername.length() > 0) {
          candidates.add(new Pair<>(userLogin, candidateDomain));
        }
      }
    } while (p > 0);
    // Only the first backslash is used: text before it is the domain, text after it the login.
    p = userLogin.indexOf('\\');
    if (p > 0) {
      String login = userLogin.substring(p + 1);
      String domain = userLogin.substring(0, p);
      if (login.length() > 0 && domain.length() > 0) {
        candidates.add(new Pair(login, domain));
      }
    } else {
      // With no backslash, the binding domain is tried only when the login has no '@' past its
      // first character. Example: "@x" yields just ("@x@D", D).
      if (userLogin.indexOf('@') <= 0) {
        String bindingDomain = authConfig.getAuthAdDomain();
        if (!userLogin.contains("@") && !userLogin.contains("\\")) {
          candidates.add(new Pair<>(userLogin, bindingDomain));
        }
        candidates.add(new Pair<>(userLogin + '@' + bindingDomain, bindingDomain));
      }
    }
    return candidates;
  }
  /**
   * True when any of the user's (domain, name) groups matches a group stored locally for AD. A
   * Cassandra error is logged and counts as no match.
   */
  private boolean containsLocalAdGroup(Collection<Group> groups) {
    boolean hasAdGroup = false;
    List<Pair<String, String>> groupIds = new ArrayList<>(groups.size());
    for (Group queryGroup : groups) {
      groupIds.add(new Pair(queryGroup.getDomain(), queryGroup.getName()));
    }
    try {
      List<AuthProviderUserGroup> localGroups = new RBACADGroupDAO(directoryManager.makeAdProvider(authConfig)).getGroups(DirectoryType.AD, groupIds);
      if (!localGroups.isEmpty()) {
        hasAdGroup = true;
      }
    } catch (CassandraException e) {
      logger.error("Error retrieving local AD group.", e);
    }
    return hasAdGroup;
  }

  /**
   * Collects domains from stored AD users and from locally registered AD groups, then asks the
   * directory for each one's NetBIOS name and alternate UPN suffixes. A storage error aborts the
   * whole refresh; a directory error skips only that domain.
   */
  protected void updateDomainCache() {
    logger.info("updating domain cache");
    ActiveDirectoryQueryCache cache = ActiveDirectoryQueryCache.getInstance();
    RBACUserDAO userDAO = new RBACUserDAO(directoryManager.makeAdProvider(authConfig));


    RBACADGroupDAO rbacAdGroupDAO = new RBACADGroupDAO(userDAO);
    Set<String> allDomains;
    try {
      allDomains = userDAO.getAllDomains(AuthenticationMethod.ACTIVE_DIRECTORY);
      allDomains.addAll(rbacAdGroupDAO.getAllLocalDomains(DirectoryType.AD));
    } catch (CassandraException e) {
      logger.error("Error retrieving local AD domains.", e);
      return;
    }

    for (String adDomain : allDomains) {
      try {
        ActiveDirectoryQueryHelper queryHelper = makeQueryHelper();
        ActiveDirectoryQueryCache.DomainAttributes domainAttributes =
            queryHelper.getActiveDirectoryConfigurationAttributes(adDomain);
        cache.updateCache(
            adDomain, domainAttributes.getNetBiosDomain(), domainAttributes.getAlternateUpns());
      } catch (AuthenticationException e) {
        logger.warn(
            "Cannot query for alternate upn suffixes or netbios name for domain " + adDomain, e);
      }
    }
  }

  /**
   * Builds the localized message from the product name and the error text. If the notifier is not
   * yet available, the alert is only logged and is lost.
   */
  public void raiseActiveDirectoryIssueAlert(final Exception e) {
    String msg =
        I18nUtil.getMessage(
            "com.vmware.loginsight.aaa.ad.ActiveDirectoryAuthenticator.activeDirectoryFailure",
            new Object[] {"Log Insight", e.getLocalizedMessage()});

    AlertNotifier sharedInstance = AlertNotifier.getSharedInstance();
    if (sharedInstance == null) {
      logger.error(
          "Cannot raise alerts, potentially initialization not completed. Missed alert '"
              + msg
              + "'");
      return;
    }
    List<IConfigSectionHandler> currentConfigurations = sharedInstance.currentConfigurations();

    sharedInstance.sendAlertNotification(
        SystemAlert.createFromConfiguration(
            currentConfigurations,
            SystemAlertsEnum.ACTIVE_DIRECTORY_FAILURE_ALERT.getSystemAlertName(),
            msg));
  }

  /**
   * Returns true after raising an alert; false means the configured account still resolves, so the
   * original error is treated as specific to the user.
   */
  public boolean checkActiveDirectoryIssueAlert(Exception e) {
    try {
      // Query helper bound with the configured AD account
      ActiveDirectoryQueryHelper queryHelper = makeQueryHelper();
      // Try looking up the configured binding account itself
      queryHelper.getUser(authConfig.getAuthAdUsername(), authConfig.getAuthAdDomain());
      return false;

    } catch (AuthenticationException e1) {
      // The configured account cannot be queried either, so report the original failure as an AD issue
      raiseActiveDirectoryIssueAlert(e);
    }
    return true;
  }
}

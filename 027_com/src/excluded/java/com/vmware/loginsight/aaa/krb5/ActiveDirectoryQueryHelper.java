/*
 * Finds Active Directory users and groups over LDAP for login and role mapping, binding as the
 * configured service account. Every query opens a new LdapContext through getLdapContext(domain),
 * which tries user-configured servers if any are set, then servers the shared static
 * domainServerResolverCache reports live, then resolver-discovered servers with known-dead ones
 * moved last; each connection attempt records success or failure back into that cache. getUser
 * reads one entry matched by UPN or sAMAccountName, builds a User, and collects the memberOf
 * groups and the default primary group. It then expands nested membership with the in-chain
 * matching rule, with the time-bounded breadth-first walk in getNestedGroups, or with both.
 * numFailedServers is per-instance mutable state that each connection attempt resets and counts
 * into, so concurrent connections on one instance would share that counter.
 */
package com.vmware.loginsight.aaa.krb5;

import com.vmware.loginsight.aaa.AuthenticationFailedException;
import com.vmware.loginsight.aaa.AuthenticationStats;
import com.vmware.loginsight.aaa.DirectoryQueryResult;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.commons.db.data.Group;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.db.data.UserRole;
import com.vmware.loginsight.commons.enums.AuthenticationMethod;
import com.vmware.loginsight.commons.enums.DirectoryType;
import com.vmware.loginsight.commons.enums.UserAuthStatus;
import com.vmware.loginsight.commons.exceptions.AuthenticationException;
import com.vmware.loginsight.config.ADAuthenticationConfig;
import com.vmware.loginsight.config.AuthenticationAdPortType;
import com.vmware.loginsight.config.AuthenticationConfig;
import com.vmware.loginsight.database.dao.DirectoryProvider;
import com.vmware.loginsight.i18n.I18nUtil;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.RBACException;
import com.vmware.vipclient.i18n.util.LocaleUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.Rdn;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

/**
 * Query helper class which wraps around an LDAP context and has some helper
 * methods to get attributes of interest. Important methods being:
 *
 * getLdapContext() - get the ldap context via one of the preferred servers or
 * via failover if one of the servers are not available getUserBasicAttributes()
 * - obtain the user basic attributes which include sAMAccountName, upn,
 * distinguishedName and memberof getUserAttribs() - given a prefix for a
 * typical auto-complete feature - return a list of user display names &
 * sAMAccountNames getGroupAttribs() - given a prefix for a typical
 * auto-complete feature - return a list of group names
 *
 */
public class ActiveDirectoryQueryHelper implements DirectoryProvider {
    private static final Logger logger = CustomLogger.getLogger(ActiveDirectoryQueryHelper.class);
    public static final String SAM_AD_ATTRIB_STRING = "sAMAccountName";
    public static final String DISPLAY_NAME_AD_ATTRIB_STRING = "displayName";
    public static final String UPN_AD_ATTRIB_STRING = "userPrincipalName";
    public static final String DISTINGUISHED_NAME = "distinguishedName";
    public static final String EMAIL_AD_ATTRIB_STRING = "mail";
    public static final String MEMBEROF_AD_ATTRIB_STRING = "memberOf";
    public static final String PRIMARY_GROUP_ID_ATTRIB_STRING = "primaryGroupID";
    public static final String COMMON_NAME = "CN";
    public static final String UPN_SUFFIXES_ATTRIB_STRING = "upnsuffixes";
    public static final String NETBIOS_NAME_ATTRIB_STRING = "netbiosname";
    /**
     * Extensible-match rule ID placed in filters of the form (member:<rule>:=<dn>), so the server
     * returns every group containing that DN directly or through any depth of nesting.
     */
    public static final String LDAP_MATCHING_CHAIN_RULE = "member:1.2.840.113556.1.4.1941";
    public static final String DNS_ROOT_ATTRIB_STRING = "dnsroot";
    /**
     * Name of the group that getPrimaryGroups adds when primaryGroupID equals
     * AD_DEFAULT_PRIMARY_GROUP_SID, because Active Directory does not list the primary group in
     * memberOf.
     */
    public static final String AD_DEFAULT_PRIMARY_GROUP = "domain users";
    public static final String AD_DEFAULT_PRIMARY_GROUP_SID = "513";
    public static final String CONFIGURATION_NAMING_CONTEXT_ATTRIB_STRING = "configurationNamingContext";
    /**
     * Container placed before the domain's DC components to build the matching-rule subject DN
     * when no group search base is configured, e.g. corp.example.com gives
     * CN=Users,DC=corp,DC=example,DC=com.
     */
    public static final String DEFAULT_AD_MATCHING_CHAIN_RULE_GROUP_SEARCH_BASE_ORG = "CN=Users";

    // Shared by all ActiveDirectoryQueryHelper instances.
    protected static DomainServerResolverCache domainServerResolverCache = new DomainServerResolverCache();

    /**
     * Supplies servers, port type, protocol, service-account credentials, search bases,
     * nested-group switches and timeouts; it is read on every call and never modified here.
     */
    private final ADAuthenticationConfig authConfig;

    /**
     * Count of failed connection attempts since the last reset at the start of a getLdapContext
     * pass, incremented only by logGetLdapContextError and used only for the summary log line
     * after a success.
     */
    private int numFailedServers = 0;

    /**
     * Keeps the given config reference; no connection is made until a query runs.
     */
    public ActiveDirectoryQueryHelper(ADAuthenticationConfig config) {
        authConfig = config;
    }

    /**
     * Single-name form that wraps the name in a list, so the lookup matches it as either a UPN or
     * a sAMAccountName.
     */
    public DirectoryQueryResult getUser(String userName, String domain) throws AuthenticationException {
        ArrayList<String> usernames = new ArrayList<>();
        usernames.add(userName);
        return getUser(usernames, domain);
    }

    /*
     * Optimize AD user+groups retrieval. This function first looks-up a user's
     * attributes using an LDAP request. The attributes contain the list of
     * groups that the user belongs to there could be multiple groups. However,
     * the groups is an array of distinguished names. We parse the distinguished
     * names to get the common name and domain of the groups. We then return the
     * user and his groups or raise an exception if they are not found.
     */
    public DirectoryQueryResult getUser(List<String> userNames, String domain) throws AuthenticationException {
        // A null result means no entry matched any of the names; more than one match makes
        // getUserBasicAttributes throw rather than return.
        Attributes attributes = getUserBasicAttributes(userNames, domain);
        if (attributes == null) {
            throw new AuthenticationFailedException(I18nUtil.getMessage(
                    "com.vmware.loginsight.aaa.krb5.ActiveDirectoryQueryHelper.userNotFoundInDomain", new Object[] {userNames, domain}));
        }
        // sAMAccountName, mail and UPN come from the entry and may be null when it lacks them,
        // while the domain is the caller's argument and is not taken from the entry.
        User user = new User(AuthenticationMethod.ACTIVE_DIRECTORY, parseAttribute(attributes, SAM_AD_ATTRIB_STRING),
                null, parseAttribute(attributes, EMAIL_AD_ATTRIB_STRING), domain,
                parseAttribute(attributes, UPN_AD_ATTRIB_STRING), null, UserAuthStatus.ACTIVE);

        String distinguishedName = parseAttribute(attributes, DISTINGUISHED_NAME);

        try {
            // parseGroups returns a modifiable ArrayList, which the addAll calls below depend on.
            Collection<Group> groups = parseGroups(attributes);
            groups.addAll(getPrimaryGroups(domain, attributes));
            // Stays true unless the chain-rule query returns at least one group, so the iterative
            // walk below acts as the fallback.
            boolean needIterativeNestedGroups = true;

            // The chain rule asks the server for the whole nested membership in one search, as
            // opposed to one search per group per level in getNestedGroups.
            if (this.authConfig.isAuthAdNestedGroupsMatchingChainRule()) {
                try {
                    Collection<Group> nestedGroups = getNestedGroupsChainRule(user.getUserName(), user.getDomain(),
                            distinguishedName);
                    groups.addAll(nestedGroups);

                    // An empty chain-rule result is treated as inconclusive rather than as "no
                    // nested groups", so the iterative walk still runs when it is enabled.
                    if (nestedGroups.size() > 0) {
                        needIterativeNestedGroups = false;
                    }
                } catch (AuthenticationException e) {
                    logger.error(String.format(
                            "Cannot get nested groups for user [ %s ], falling back to recursive group search. Exception: %s",
                            user.getLoginName(), e.getMessage()), e);

                    // A chain-rule failure propagates only when iterative nested lookup is
                    // disabled; otherwise it is logged and the walk below recovers the groups.
                    if (!this.authConfig.isAuthAdNestedGroups()) {
                        throw e;
                    }
                }
            }

            // Loading the groups into a set drops duplicates between memberOf, the primary group
            // and the chain-rule results before walking. The walk's return value replaces groups
            // and still contains every starting group.
            if (this.authConfig.isAuthAdNestedGroups() && needIterativeNestedGroups) {
                Set<Group> nestedGroups = new TinySet<>();
                nestedGroups.addAll(groups);
                groups = getNestedGroups(nestedGroups, this.authConfig.getAuthAdNestedGroupsTimeout());
            }

            return new DirectoryQueryResult(user, groups);
        } catch (NamingException e) {
            throw new AuthenticationException(I18nUtil.getMessage(
                    "com.vmware.loginsight.aaa.krb5.ActiveDirectoryQueryHelper.cannotParseGroups", new Object[] {}), e);
        }
    }

    /**
     * A successful bind with the configured service account on any candidate server for the domain
     * is the whole check; the context itself is not used.
     */
    public void authenticate(String domain) throws AuthenticationException {
        try {
            getLdapContext(domain);
        } catch (NamingException e) {
            logger.error(String.format("User %s failed to authenticate using AD domain %s",
                    this.authConfig.getAuthAdUsername(), domain));
            throw new AuthenticationFailedException(I18nUtil
                    .getMessage("com.vmware.loginsight.aaa.krb5.ActiveDirectoryQueryHelper.invalidCredentials", new Object[] {domain}),
                    e);
        }
    }

    /**
     * Breadth-first walk up the memberOf chain: each round queries the current frontier, and the
     * groups found there that were not seen before become the next frontier. A timeout of 0 means
     * no overall limit. Otherwise the time still remaining becomes the LDAP time limit of each
     * following query; e.g. with 5000 ms, if the first query takes 1200 ms, the next one runs with
     * a 3800 ms limit.
     */
    public Set<Group> getNestedGroups(Set<Group> groupsToQuery, Long timeoutMillis) {
        boolean isSetTimeout = (timeoutMillis != 0);
        // Computed once, so remaining time shrinks across all rounds rather than restarting per
        // round.
        Long endTime = System.currentTimeMillis() + timeoutMillis;
        Set<Group> nestedGroups = new TinySet<>();
        Set<Group> newGroups;

        // The result includes the starting groups, not just the ones discovered.
        nestedGroups.addAll(groupsToQuery);

        /*
         * Conditions to run nested group query: (1) Number of groups to query
         * is not zero - if this is zero, indicates that no new groups were
         * found (2) There is some remaining time or it's a infinite loop - Note
         * that the remaining time is used as the time limit of each group
         * query. If the time is not set, run forever.
         */
        while (groupsToQuery.size() > 0 && (timeoutMillis > 0 || !isSetTimeout)) {
            // Collects the parents of every group in the current frontier during this round.
            newGroups = new TinySet<>();
            for (Group group : groupsToQuery) {
                Attributes attributes;
                SearchControls searchControls = new SearchControls();
                // A time limit of 0 tells JNDI to wait indefinitely, which matches the unlimited
                // case when no timeout is set.
                searchControls.setTimeLimit(timeoutMillis.intValue());

                ArrayList<Attributes> groupAttributes = null;
                try {
                    // The lookup is by group name within the group search base, so several entries
                    // with the same name can match; memberOf values from all of them are gathered.
                    groupAttributes = getGroupAttribs(group.getName(), group.getDomain(), searchControls);
                    for (Attributes attributesIter : groupAttributes) {
                        attributes = attributesIter;
                        newGroups.addAll(parseGroups(attributes));
                    }
                } catch (AuthenticationException | NamingException e) {
                    logger.error(String.format(
                            "Failed to get group attributes for group [ %s ] in domain [ %s ] with timeout [ %s ]",
                            group.getName(), group.getDomain(), timeoutMillis));
                }

                /* Set new timeout if we need to. */
                if (isSetTimeout) {
                    // Recomputed after every group, not every round, so a slow query shortens the
                    // limit for the very next one.
                    timeoutMillis = endTime - System.currentTimeMillis();
                    if (timeoutMillis <= 0) {
                        // Leaves the inner loop only; the while condition then ends the walk
                        // because timeoutMillis is no longer positive.
                        break;
                    }
                }
            }

            // remove already known groups
            newGroups.removeAll(nestedGroups);
            nestedGroups.addAll(newGroups);

            // The while loop ends when a round finds nothing new.
            groupsToQuery = newGroups;
        }

        // If we timed-out, log a message indicating the failed group.
        if (isSetTimeout && timeoutMillis <= 0 && !groupsToQuery.isEmpty()) {
            logger.warn(String.format("Nested groups query timed out, remaining groups [ %s ]",
                    Arrays.toString(groupsToQuery.toArray(new Group[0]))));
        }

        logger.info("Nested groups: " + nestedGroups);
        return nestedGroups;
    }

    /**
     * Uses the first match's name attribute for the returned group. The domain is the argument,
     * and no matches raises groupNotFoundInDomain.
     */
    public Group getGroup(String name, String domain) throws AuthenticationException {
        ArrayList<Attributes> attributes = getGroupAttribs(name, domain);

        if (attributes.size() >= 1) {
            String g = parseAttribute(attributes.get(0), "name");
            return new Group(DirectoryType.AD, domain, g, UserRole.NON_USER);
        } else {
            throw new AuthenticationException(I18nUtil.getMessage(
                    "com.vmware.loginsight.aaa.krb5.ActiveDirectoryQueryHelper.groupNotFoundInDomain", new Object[] {name, domain}));
        }
    }

    public List<Group> getGroups(String prefix, String domain) throws AuthenticationException {
        // getGroupAttribs escapes with Rdn.escapeValue, which leaves '*' alone, so the appended
        // '*' works as a wildcard and this becomes a prefix search.
        ArrayList<Attributes> attributes = getGroupAttribs(prefix + '*', domain);
        ArrayList<Group> groups = new ArrayList<>();
        String name;
        Group group;

        for (Attributes attributesIter : attributes) {
            name = parseAttribute(attributesIter, "name");
            // Every group is built with the caller's domain and UserRole.NON_USER, whatever DN the
            // entry has.
            group = new Group(DirectoryType.AD, domain, name, UserRole.NON_USER);
            groups.add(group);
        }

        return groups;
    }

    /**
     * Prefix search over displayName or sAMAccountName for auto-complete. An entry with
     * displayName "Build Admin" and sAMAccountName "svc_build" yields "Build Admin (svc_build)",
     * and one with no displayName yields "svc_build".
     */
    public List<String> queryUsers(String prefix, String domain) throws AuthenticationException {
        ArrayList<Attributes> attributes = getUserAttribs(prefix + '*', domain);
        ArrayList<String> usernames = new ArrayList<>();

        for (Attributes attributesIter : attributes) {
            String name = parseAttribute(attributesIter, DISPLAY_NAME_AD_ATTRIB_STRING);
            String sam = parseAttribute(attributesIter, SAM_AD_ATTRIB_STRING);

            // Entries without a sAMAccountName are skipped, since that value is what a caller can
            // log in with.
            if (sam == null || sam.isEmpty()) {
                continue;
            }

            if (name != null && !name.isEmpty()) {
                usernames.add(name + " (" + sam + ')');
            } else {
                usernames.add(sam);
            }
        }

        return usernames;
    }

    /*
     * Retrieves a specific key from attributes and returns it as a String If
     * the key is unavailable, the function returns null
     */
    private static String parseAttribute(Attributes attributes, String attributeName) throws AuthenticationException {
        try {
            Attribute attribute = attributes.get(attributeName);
            if (attribute == null) {
                return null;
            }
            return (String) attribute.get(0);
        } catch (NamingException e) {
            logger.warn(I18nUtil.getMessage(LocaleUtility.defaultLocale,
                    "com.vmware.loginsight.aaa.krb5.ActiveDirectoryQueryHelper.cannotParseAttributeFromLDAP", new Object[] {attributes}),
                    e);
            throw new AuthenticationException(I18nUtil.getMessage(
                    "com.vmware.loginsight.aaa.krb5.ActiveDirectoryQueryHelper.cannotParseAttributeFromLDAP", new Object[] {attributes}),
                    e);
        }
    }

    /*
     * Retrieves the user search base attrib from auth config. Uses this value
     * to send an LDAP request for a user (username, sa or upn) The value
     * returned by an LDAP server is an array of attributes, send these
     * attributes to parseGroups() to parse it.
     */
    protected Attributes getUserBasicAttributes(String username, String domain) throws AuthenticationException {
        // Single-name convenience form of the list lookup below.
        List<String> usernames = new ArrayList<>();
        usernames.add(username);
        return getUserBasicAttributes(usernames, domain);
    }

    /*
     * Retrieves the user search base attrib from auth config. Uses this value
     * to send an LDAP request for a list of user (usernames, sam name, or upn)
     * The value returned by an LDAP server is an array of attributes, send
     * these attributes to parseGroups() to parse it.
     */
    protected Attributes getUserBasicAttributes(List<String> usernames, String domain) throws AuthenticationException {
        // Escaping comes before filter assembly so a name containing '*', '(' or ')' matches
        // literally instead of widening or breaking the filter.
        usernames = escapeStrings(usernames);
        StringBuilder filterStringBuilder = new StringBuilder();
        filterStringBuilder.append("(|");
        for (String username : usernames) {
            filterStringBuilder.append(
                    String.format("(%s=%s)(%s=%s)", UPN_AD_ATTRIB_STRING, username, SAM_AD_ATTRIB_STRING, username));
        }
        filterStringBuilder.append(")");

        LdapContext ctx = null;
        try {
            ctx = getLdapContext(domain);
            SearchControls constraints = new SearchControls();
            constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);

            // Only the attributes that getUser, parseGroups and getPrimaryGroups read are
            // requested.
            String[] attrIDs = { SAM_AD_ATTRIB_STRING, UPN_AD_ATTRIB_STRING, EMAIL_AD_ATTRIB_STRING,
                    MEMBEROF_AD_ATTRIB_STRING, PRIMARY_GROUP_ID_ATTRIB_STRING, DISTINGUISHED_NAME };
            constraints.setReturningAttributes(attrIDs);

            String searchDc = getUserSearchBase(domain);
            String filter = filterStringBuilder.toString();
            NamingEnumeration<SearchResult> answer = performSearch(ctx, searchDc, filter, constraints);

            // At most one entry may match; a second result is an error, because several names
            // could otherwise resolve to different accounts.
            if (answer.hasMoreElements()) {
                Attributes attrs = answer.next().getAttributes();
                if (answer.hasMoreElements()) {
                    // The enumeration is closed before throwing, since the context is closed in
                    // finally and the rest of the results are never read.
                    answer.close();
                    throw new AuthenticationException(I18nUtil.getMessage(
                            "com.vmware.loginsight.aaa.krb5.ActiveDirectoryQueryHelper.nonUniqueUser", new Object[] {filter}));
                }
                logger.info("User attribs: " + attrs);
                return attrs;
            } else {
                logger.info(String.format("No user from filter [ %s ] in domain [ %s ]", filter, domain));
                return null;
            }
        } catch (NamingException e) {
            logger.error("Error while getting user attributes", e);
            throw new AuthenticationException(I18nUtil.getMessage(
                    "com.vmware.loginsight.aaa.krb5.ActiveDirectoryQueryHelper.invalidOrUntrustedDomain", new Object[] {domain}), e);
        } finally {
            // The context is closed on every path; a close failure is only logged so it does not
            // hide the result or the original exception.
            try {
                if (null != ctx) {
                    ctx.close();
                }
            } catch (NamingException e) {
                logger.error("Error while closing ldap ctx", e);
            }
        }
    }

    /* Escape each user and return the escaped list of all usernames. */
    protected List<String> escapeStrings(List<String> usernames) {
        List<String> escaped = new LinkedList<>();
        for (String unescaped : usernames) {
            // also escape the LDAP filter special characters
            escaped.add(Rdn.escapeValue(unescaped).replace("*", "\\2a").replace("(", "\\28").replace(")", "\\29"));
        }
        return escaped;
    }

    /*
     * Retrieves the group search base attrib from auth config. Uses this value
     * to send an LDAP request for groups that begin with a given prefix The
     * value returned by an LDAP server is an array of attributes, send these
     * attributes to the caller to parse the groups given this prefix
     *
     * This function calls getAttribs()
     */
    protected ArrayList<Attributes> getGroupAttribs(String namePattern, String domain) throws AuthenticationException {
        // A fresh SearchControls is passed because the three-argument form overwrites scope and
        // returned attributes on the object it receives.
        return getGroupAttribs(namePattern, domain, new SearchControls());
    }

    /*
     * Retrieves the user search base attrib from auth config. Uses this value
     * to send an LDAP request for users that begin with a given prefix The
     * value returned by an LDAP server is an array of attributes, send these
     * attributes to the caller to parse the users given this prefix
     *
     * This function calls getAttribs()
     */
    protected ArrayList<Attributes> getUserAttribs(String namePattern, String domain) throws AuthenticationException {
        // A fresh SearchControls is passed for the same reason as the group form: the
        // three-argument version mutates it.
        return getUserAttribs(namePattern, domain, new SearchControls());
    }

    /*
     * Performs an LDAP search and records the timing of the LDAP call.
     */
    private NamingEnumeration<SearchResult> performSearch(LdapContext ldapContext, String searchDc, String query,
            SearchControls searchControls) throws NamingException {
        logger.info(String.format("Performing search: [ search base [ %s ], query [ %s ], search controls [ %s ]",
                searchDc, query, searchControlToString(searchControls)));

        // The timing covers only the search() call itself, not the later iteration over the
        // returned enumeration.
        long start = System.currentTimeMillis();
        NamingEnumeration<SearchResult> answer = ldapContext.search(searchDc, query, searchControls);
        long end = System.currentTimeMillis();
        AuthenticationStats.addLdapSearchTiming(end - start);

        return answer;
    }

    /**
     * Returns one Group per entry the chain-rule search yields, with the domain taken from each
     * group's own DN. Any NamingException, including a result missing cn or distinguishedName,
     * becomes an AuthenticationException.
     */
    protected ArrayList<Group> getNestedGroupsChainRule(String sam, String domain, String distinguishedName)
            throws AuthenticationException {
        SearchControls searchControls = new SearchControls();
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);

        String[] attrIDs = { "cn", DISTINGUISHED_NAME, "dc" };
        searchControls.setReturningAttributes(attrIDs);

        LdapContext ctx = null;
        try {
            ctx = getLdapContext(domain);
            String base = getGroupSearchBase(domain);
            String q;

            // DN form: the user's full DN is used after escaping backslash first, then '*', '('
            // and ')'. Backslash goes first so the escapes added afterwards are not doubled. E.g.
            // CN=a(b),DC=x becomes (member:<rule>:=CN=a\28b\29,DC=x).
            if (this.authConfig.isAuthAdNestedGroupsMatchingChainRuleUseDn()) {
                q = String.format("(%s:=%s)", LDAP_MATCHING_CHAIN_RULE, distinguishedName.replace("\\", "\\5c")
                        .replace("*", "\\2a").replace("(", "\\28").replace(")", "\\29"));
            } else {
                // Name form: builds CN=<sam>,<matchingBase>, which matches only when the user's
                // entry has a CN equal to its sAMAccountName and sits directly in that container.
                String matchingBase = getMatchingChainRuleGroupSearchBase(domain);
                q = String.format("(%s:=CN=%s,%s)", LDAP_MATCHING_CHAIN_RULE, sam, matchingBase);
            }

            NamingEnumeration<SearchResult> answer = performSearch(ctx, base, q, searchControls);
            ArrayList<Attributes> attributesArrayList = new ArrayList<>();
            ArrayList<Group> groupsArrayList = new ArrayList<>();

            // Every result is a group containing the user at some depth; parseGroupsChainRule
            // turns each into exactly one Group.
            while (answer.hasMoreElements()) {
                Attributes attrs = answer.next().getAttributes();
                attributesArrayList.add(attrs);
                groupsArrayList.addAll(parseGroupsChainRule(attrs));
            }

            logger.info("Groups attribs: " + attributesArrayList);
            return groupsArrayList;
        } catch (NamingException e) {
            logger.error("Error while getting group attributes", e);
            throw new AuthenticationException(I18nUtil.getMessage(
                    "com.vmware.loginsight.aaa.krb5.ActiveDirectoryQueryHelper.invalidOrUntrustedDomain", new Object[] {domain}), e);
        } finally {
            try {
                if (null != ctx) {
                    ctx.close();
                }
            } catch (NamingException e) {
                logger.error("Error while closing ldap ctx", e);
            }
        }

    }

    /**
     * Subject container for the name-form chain rule. It reuses the configured group search base
     * when one is set, otherwise CN=Users under the domain's DC components.
     */
    String getMatchingChainRuleGroupSearchBase(String domain) {
        String configGroupSearchBase = this.authConfig.getAuthAdGroupSearchBase();

        if (!configGroupSearchBase.equals("")) {
            return configGroupSearchBase;
        }

        return DEFAULT_AD_MATCHING_CHAIN_RULE_GROUP_SEARCH_BASE_ORG + ',' + getSearchBase(domain);
    }

    /*
     * Retrieves the groups search base attrib from auth config. Uses this value
     * to send an LDAP request for groups in which the groups attribut is
     * specified - namePattern should exist as a name of a group in the domain
     * controller The value returned by an LDAP server is an array of
     * attributes, these attributes are sent back to the caller of this function
     * to help it parse the values returned by the LDAP server
     *
     * This function calls getAttribs()
     */
    protected ArrayList<Attributes> getGroupAttribs(String namePattern, String domain, SearchControls searchControls)
            throws AuthenticationException {

        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        String[] attrIDs = { "name", "memberof", DISTINGUISHED_NAME };
        searchControls.setReturningAttributes(attrIDs);
        String query = String.format("(&(objectCategory=group)(name=%s))",
                Rdn.escapeValue(namePattern).replace("(", "\\28").replace(")", "\\29"));
        return getAttribs(getGroupSearchBase(domain), domain, query, searchControls);
    }

    /*
     * Retrieves the user search base attrib from auth config. Uses this value
     * to send an LDAP request for users in which the specified name is can be
     * either displayname or samname The request is only allowed to return
     * displayname and samname The value returned by an LDAP server is an array
     * of attributes, these attributes are sent back to the caller of this
     * function to help it parse the values returned by the LDAP server
     *
     * This function calls getAttribs()
     */
    protected ArrayList<Attributes> getUserAttribs(String namePattern, String domain, SearchControls searchControls)
            throws AuthenticationException {
        // Same pattern is tested against both displayName and sAMAccountName through the repeated
        // %2$s, e.g. "jo*" gives
        // (&(objectCategory=person)(|(displayName=jo*)(sAMAccountName=jo*))).
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        String[] attrIDs = { SAM_AD_ATTRIB_STRING, DISPLAY_NAME_AD_ATTRIB_STRING };
        searchControls.setReturningAttributes(attrIDs);

        String query = String.format("(&(objectCategory=person)(|(%1$s=%2$s)(%3$s=%2$s)))",
                DISPLAY_NAME_AD_ATTRIB_STRING, Rdn.escapeValue(namePattern).replace("(", "\\28").replace(")", "\\29"),
                SAM_AD_ATTRIB_STRING);

        return getAttribs(getUserSearchBase(domain), domain, query, searchControls);
    }

    /*
     * Uses the users or groups search base given by the caller to send an
     * LDAP request for users or groups in which the
     * specified filter matches The request is only allowed to return what's on
     * the filter. The value returned by an LDAP server is an array of
     * attributes, these attributes are sent back to the caller of this function
     * to help it parse the values returned by the LDAP server
     */

    protected ArrayList<Attributes> getAttribs(String searchDc, String domain, String query,
            SearchControls searchControls) throws AuthenticationException {
        LdapContext ctx = null;
        try {
            ctx = getLdapContext(domain);
            NamingEnumeration<SearchResult> answer = performSearch(ctx, searchDc, query, searchControls);

            ArrayList<Attributes> attributesArrayList = new ArrayList<>();

            while (answer.hasMoreElements()) {
                SearchResult searchResult = answer.next();
                Attributes attrs = searchResult.getAttributes();
                attributesArrayList.add(attrs);
            }

            logger.info("Retrieved attribs: " + attributesArrayList);
            return attributesArrayList;

        } catch (NamingException e) {
            logger.error("Error while getting attributes", e);
            throw new AuthenticationException(I18nUtil.getMessage(
                    "com.vmware.loginsight.aaa.krb5.ActiveDirectoryQueryHelper.invalidOrUntrustedDomain", new Object[] {domain}), e);
        } finally {
            try {
                if (null != ctx) {
                    ctx.close();
                }
            } catch (NamingException e) {
                logger.error("Error while closing ldap ctx", e);
            }
        }
    }

    /**
     * Picks a server in three tiers: explicitly configured servers only, when any are set;
     * otherwise the cache's live servers; otherwise a fresh resolver lookup. Each tier stops at
     * the first successful bind.
     */
    protected LdapContext getLdapContext(String domain) throws NamingException {
        // When any servers are configured, only they are tried, and the cache's live list and the
        // resolver are bypassed entirely.
        if (this.authConfig.getAdDomainServers().length > 0) {
            List<DomainServerResolver.HostPort> userConfiguredAdServers = new ArrayList<>();
            for (String host : this.authConfig.getAdDomainServers()) {
                userConfiguredAdServers.add(new DomainServerResolver.HostPort(host, this.authConfig.getAuthAdPort()));
            }

            if (userConfiguredAdServers.isEmpty()) {
                throw new NamingException(
                        I18nUtil.getMessage("com.vmware.loginsight.aaa.krb5.ActiveDirectoryQueryHelper.cannotFindLDAPServers",
                                new Object[] {domain}));
            } else {
                return getLdapContext(domain, userConfiguredAdServers);
            }
        }

        List<DomainServerResolverCache.HostEntry> cachedServers = domainServerResolverCache.getLiveAdServers(domain);
        LdapContext ldapContext = null;
        this.numFailedServers = 0;

        for (DomainServerResolverCache.HostEntry hpp : cachedServers) {
            // For the global-catalog port type the cached entry's own port is used; for the other
            // types the configured port overrides it.
            int port = this.authConfig.getAdPortType() == AuthenticationAdPortType.GLOBAL_CAT ? hpp.port
                    : this.authConfig.getAuthAdPort();
            AuthenticationConfig.LdapProtocol protocol = this.authConfig.getLdapProtocol();

            // Stops walking the cached list at the first entry whose lastTime exceeds the
            // configured threshold; the remaining entries are left for the resolver fallback.
            if (this.authConfig.getAdDomainServerCacheThreshold() < hpp.lastTime) {
                break;
            }

            try {
                long start = System.currentTimeMillis();
                ldapContext = getLdapContext(hpp.host, port, protocol);
                long finish = System.currentTimeMillis();
                long totalTime = finish - start;
                AuthenticationStats.addLdapContextTiming(totalTime);
                logGetLdapContextSuccess(domain, hpp.host, port, protocol, Level.INFO, true, totalTime);
                // First successful bind wins; no other cached server is tried.
                break;
            } catch (NamingException e) {
                // Failures are logged at TRACE and marked dead in the shared cache, then the next
                // cached server is tried.
                logGetLdapContextError(domain, hpp.host, port, protocol, e, Level.TRACE, true);
            }
        }

        if (ldapContext != null) {

            if (numFailedServers != 0) {
                String message = "Failed to connect to " + numFailedServers + " AD servers from cache";
                logger.info(message);
            }
            return ldapContext;
        }

        // Reached when the cache had no usable live server, so discovery runs and
        // getLdapContext(domain, list) resets numFailedServers again.
        List<DomainServerResolver.HostPort> adServers = getAdServers(domain);
        if (adServers.isEmpty()) {
            throw new NamingException(I18nUtil.getMessage("com.vmware.loginsight.aaa.krb5.ActiveDirectoryQueryHelper.cannotFindLDAPServers",
                    new Object[] {domain}));
        } else {
            return getLdapContext(domain, adServers);
        }
    }

    /**
     * Creates a new resolver on every call; because the method is protected, a subclass can return
     * a different resolver.
     */
    protected DomainServerResolver getDomainServerResolver() {
        return new DomainServerResolver();
    }

    /**
     * Each server the shared cache marks dead is removed and re-appended, so dead servers are
     * tried last. A dead entry the resolver did not return is still appended. Removal depends on
     * HostPort equality.
     */
    protected List<DomainServerResolver.HostPort> getAdServers(String domain) throws NamingException {
        List<DomainServerResolver.HostPort> adServers = getDomainServerResolver().getAdServers(domain);

        List<DomainServerResolverCache.HostEntry> dead = domainServerResolverCache.getDeadAdServers(domain);
        for (DomainServerResolverCache.HostEntry hostEntry : dead) {
            DomainServerResolver.HostPort hostPort = new DomainServerResolver.HostPort(hostEntry.host, hostEntry.port);
            adServers.remove(hostPort);
            adServers.add(hostPort);
        }

        return adServers;
    }

    /*
     * Create a new LDAP context for a user as given in the Auth config. We use
     * the user with a known password to authenticate with the AD server The
     * user also serves as a read only user who can perform searches in the AD
     * server for other users and their groups
     */
    LdapContext getLdapContext(String domain, List<DomainServerResolver.HostPort> adServers) throws NamingException {
        NamingException firstException = null;
        this.numFailedServers = 0;
        LdapContext ldapContext = null;
        AuthenticationConfig.LdapProtocol protocol = this.authConfig.getLdapProtocol();

        for (DomainServerResolver.HostPort server : adServers) {
            // Same port rule as the cache loop, written with the condition reversed: configured
            // port unless the type is global catalog.
            int port = this.authConfig.getAdPortType() != AuthenticationAdPortType.GLOBAL_CAT ? this.authConfig.getAuthAdPort()
                    : server.port;

            try {
                long start = System.currentTimeMillis();
                ldapContext = getLdapContext(server.host, port, protocol);
                long totalTime = System.currentTimeMillis() - start;
                AuthenticationStats.addLdapContextTiming(totalTime);
                logGetLdapContextSuccess(domain, server.host, port, protocol, Level.INFO, false, totalTime);
                break;
            } catch (NamingException e) {
                logGetLdapContextError(domain, server.host, port, protocol, e, Level.TRACE, false);
                if (firstException == null) {
                    firstException = e;
                }
            }
        }

        if (ldapContext != null) {
            if (numFailedServers != 0) {
                String message = "Failed to connect to " + numFailedServers + " AD servers";
                logger.info(message);
            }
            return ldapContext;
        }

        if (firstException == null) {
            throw new NamingException("Failed to get AD servers");
        }

        throw firstException;
    }

    /**
     * Beyond logging, this records the server as live with its connect time in the shared cache,
     * which later getLdapContext calls on every instance consult.
     */
    private void logGetLdapContextSuccess(String domain, String server, int port,
            AuthenticationConfig.LdapProtocol protocol, Level level, boolean fromCache, long totalTime) {
        domainServerResolverCache.setLive(domain, server, port, protocol, totalTime);

        String logMessage = "Succeeded in connecting to LDAP server " + server + ':' + port + " for domain '" + domain
                + "' via protocol " + protocol;
        if (fromCache) {
            logMessage += " from cache";
        }
        logMessage += " in " + totalTime + "ms";

        logger.log(level, logMessage);
    }

    /**
     * Beyond logging, this marks the server dead in the shared cache and increments
     * numFailedServers, so callers need not count failures themselves.
     */
    private void logGetLdapContextError(String domain, String server, int port,
            AuthenticationConfig.LdapProtocol protocol, Exception e, Level level, boolean fromCache) {
        domainServerResolverCache.setDead(domain, server, port, protocol);

        String logMessage = "Failed to connect to LDAP server " + server + ':' + port + " for domain '" + domain
                + "' via protocol " + protocol;
        if (fromCache) {
            logMessage += " from cache";
        }

        logger.log(level, logMessage, e);

        this.numFailedServers++;
    }

    /**
     * Picks the socket factory class name by whether certificate verification is configured, then
     * connects with the configured connect and read timeouts.
     */
    LdapContext getLdapContext(String adServer, int port, AuthenticationConfig.LdapProtocol protocol)
            throws NamingException {
        String socketFactory = null;
        if (!this.authConfig.shouldVerifySslCertificate()) {
            socketFactory = "com.vmware.loginsight.aaa.krb5.BypassSSLSecurityCheckSocketFactory";
        } else {
            socketFactory = "com.vmware.loginsight.aaa.krb5.TruststoreSSLSecurityCheckSocketFactory";
        }

        return getLdapContext(adServer, port, protocol, this.authConfig.getAuthAdLdapConnectionTimeoutMillis(),
                this.authConfig.getAuthAdLdapReadTimeoutMillis(), socketFactory);
    }

    LdapContext getLdapContext(String adServer, int port, AuthenticationConfig.LdapProtocol protocol,
            long connectTimeout, long readTimeout, String socketFactory) throws NamingException {
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.PROVIDER_URL, "ldap://" + adServer + ':' + port);
        // Binds as the service account in user@domain form; a username that already contains '@'
        // is used unchanged.
        env.put(Context.SECURITY_PRINCIPAL, constructUpnFromUsername(this.authConfig.getAuthAdUsername()));

        String unencryptedPassword = this.authConfig.authAdUnencryptedPassword();
        // Checked before any network contact, so an empty password fails immediately as a
        // NamingException, which the caller logs and marks against that server like any other
        // failure.
        if (StringUtils.empty(unencryptedPassword)) {
            throw new NamingException(
                    I18nUtil.getMessage("com.vmware.loginsight.aaa.krb5.ActiveDirectoryQueryHelper.invalidCredentials", new Object[] {}));
        }

        env.put(Context.SECURITY_CREDENTIALS, unencryptedPassword);

        if (AuthenticationConfig.LdapProtocol.LDAPS.equals(protocol)) {
            env.put(Context.SECURITY_PROTOCOL, "ssl");
            if (null != socketFactory) {
                env.put("java.naming.ldap.factory.socket", socketFactory);
            }
        } else if (AuthenticationConfig.LdapProtocol.LDAP.equals(protocol)) {
            env.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(connectTimeout));
        } else {
            // Any protocol other than LDAP or LDAPS is rejected before a connection is attempted.
            throw new NamingException(I18nUtil.getMessage(
                    "com.vmware.loginsight.aaa.krb5.ActiveDirectoryQueryHelper.illegalADProtocol", new Object[] {protocol}));
        }
        env.put("com.sun.jndi.ldap.read.timeout", String.valueOf(readTimeout));

        return new InitialLdapContext(env, null);
    }

    /*
     * Construct a search base for the domain in AD. Construct it so that it
     * works with DC=example,DC=net (Searchbase construction)
     */
    protected String getSearchBase(String domain) {
        String[] dcs = domain.split("\\.");
        String searchDc = "";
        for (String dc : dcs) {
            searchDc += "DC=" + dc + ',';
        }

        // remove the trailing comma
        searchDc = searchDc.substring(0, searchDc.length() - 1);
        return searchDc;
    }

    /**
     * Joins the values of the DC components in order, lowercased, e.g.
     * CN=Admins,OU=Groups,DC=Corp,DC=Example,DC=com gives corp.example.com. Components without
     * exactly one '=' are ignored, and a DN with no DC part falls back to the configured default
     * domain.
     */
    protected String getDomainFromDistinguishedName(String dn) {
        String domainName = "";
        String[] names = dn.split(",");

        for (String name : names) {
            String[] kvp = name.split("=");
            if (kvp.length == 2 && kvp[0].equalsIgnoreCase("dc")) {
                if (domainName.length() > 0) {
                    domainName += '.';
                }

                domainName += kvp[1].toLowerCase();
            }
        }

        if (domainName.length() > 0) {
            return domainName;
        }

        String domain = this.authConfig.getAuthAdDomain();
        logger.warn(String.format("Cannot parse domain, using default domain [ %s],", domain));

        return domain;
    }

    /*
     * Format is user@domain
     */
    String constructUpnFromUsername(String username) {
        if (username.contains("@")) {
            // if the ad username has the domain
            // return as is
            return username;
        } else {
            return username + '@' + this.authConfig.getAuthAdDomain();
        }

    }

    /**
     * An empty configured user search base means the base is derived from the domain's DC
     * components.
     */
    String getUserSearchBase(String domain) {
        String configUserSearchBase = this.authConfig.getAuthAdUserSearchBase();

        if (!configUserSearchBase.equals("")) {
            return configUserSearchBase;
        }

        return getSearchBase(domain);
    }

    /**
     * An empty configured group search base means the base is derived from the domain's DC
     * components.
     */
    String getGroupSearchBase(String domain) {
        String configGroupSearchBase = this.authConfig.getAuthAdGroupSearchBase();

        if (!configGroupSearchBase.equals("")) {
            return configGroupSearchBase;
        }

        return getSearchBase(domain);
    }

    /*
     * Returns the groups listed in the memberOf attribute.
     */
    private List<Group> parseGroups(Attributes attributes) throws NamingException {
        List<Group> groups = new ArrayList<>();
        Attribute memberOf = attributes.get(MEMBEROF_AD_ATTRIB_STRING);

        if (memberOf != null) {
            for (int i = 0; i < memberOf.size(); i++) {
                List<Group> parsedGroups = this.parseGroup((String) memberOf.get(i));
                groups.addAll(parsedGroups);
            }
        }

        return groups;
    }

    /**
     * Only the default primary group ID is mapped, to the "domain users" name in the caller's
     * domain; any other primaryGroupID adds no group.
     */
    private List<Group> getPrimaryGroups(String domain, Attributes attributes) throws NamingException,
            AuthenticationException {
        List<Group> groups = new ArrayList<>();
        Attribute primaryGroups = attributes.get(PRIMARY_GROUP_ID_ATTRIB_STRING);

        if (primaryGroups != null) {
            for (int i = 0; i < primaryGroups.size(); i++) {

                String sid = this.parseGroupSid((String) primaryGroups.get(i));

                if (sid.equals(AD_DEFAULT_PRIMARY_GROUP_SID)) {
                    groups.add(new Group(DirectoryType.AD, domain, AD_DEFAULT_PRIMARY_GROUP, UserRole.NON_USER));
                }

            }
        }

        return groups;
    }

    /**
     * Exactly one group per entry: the name comes from cn and the domain from the
     * distinguishedName's DC parts, and a missing value in either throws.
     */
    private List<Group> parseGroupsChainRule(Attributes attributes) throws NamingException {
        List<Group> groups = new ArrayList<>();
        Attribute cn = attributes.get("cn");
        String commonName = "";

        if (cn != null && cn.size() > 0) {
            commonName = (String) cn.get(0);
        } else {
            throw new NamingException(String.format("Cannot read cn [ %s ] ", cn));
        }

        String distName = "";
        String domainName = "";

        Attribute dn = attributes.get(DISTINGUISHED_NAME);

        if (dn != null && dn.size() > 0) {
            distName = (String) dn.get(0);
            domainName = getDomainFromDistinguishedName(distName);
        } else {
            throw new NamingException(String.format("Cannot read distinquishedName", dn));
        }

        groups.add(new Group(DirectoryType.AD, domainName, commonName, UserRole.NON_USER));
        return groups;

    }

    /**
     * Splits the DN on commas and returns at the first component keyed CN, e.g.
     * CN=Admins,OU=Groups,DC=corp,DC=com gives Admins in corp.com. Each component before that one
     * logs a parse warning, and a DN with no CN component yields an empty list.
     */
    private List<Group> parseGroup(String groupsString) {
        List<Group> groups = new ArrayList<>();

        String[] rawGroups = groupsString.split(",");
        for (String rawGroup : rawGroups) {
            String[] group = rawGroup.split("=");

            if (group.length == 2 && group[0].equalsIgnoreCase(COMMON_NAME)) {
                String groupName = group[1];
                String domain = getDomainFromDistinguishedName(groupsString);
                groups.add(new Group(DirectoryType.AD, domain, groupName, UserRole.NON_USER));
                return groups;
            } else {
                logger.warn("cannot parse group [ " + groupsString + " ]");
            }
        }
        return groups;
    }

    /**
     * Returns the input unchanged when it parses as an integer; otherwise, or for null or empty
     * input, returns null.
     */
    private String parseGroupSid(String groupsString) {
        String sid = null;
        if (groupsString != null && !groupsString.isEmpty()) {
            try {
                Integer.parseInt(groupsString);
                sid = groupsString;
            } catch (NumberFormatException e) {
                logger.trace("Unable to parse group SID from response: " + groupsString);
            }
        }
        return sid;
    }

    /**
     * Searches the configuration naming context for partition entries that carry netbiosname and
     * dnsroot, or that carry upnsuffixes. It returns the NetBIOS name whose dnsroot equals the
     * domain, or the domain itself if none does. Any dnsroot that is a substring of the domain,
     * together with every upnsuffixes value, goes into the suffix set. E.g. for
     * eu.corp.example.com with partitions (EU, eu.corp.example.com) and (CORP, corp.example.com),
     * the result is EU plus suffix corp.example.com.
     */
    public ActiveDirectoryQueryCache.DomainAttributes getActiveDirectoryConfigurationAttributes(String domain)
            throws AuthenticationException {

        try {
            List<Attributes> attributesList = new ArrayList<>();
            LdapContext ctx = null;
            try {
                ctx = getLdapContext(domain);
                SearchControls constraints = new SearchControls();
                constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
                String[] upnSuffixesSearchScope = { UPN_SUFFIXES_ATTRIB_STRING, NETBIOS_NAME_ATTRIB_STRING,
                        DNS_ROOT_ATTRIB_STRING };
                constraints.setReturningAttributes(upnSuffixesSearchScope);

                String filter = String.format("(|(&(%s=*)(%s=*))(%s=*))", NETBIOS_NAME_ATTRIB_STRING,
                        DNS_ROOT_ATTRIB_STRING, UPN_SUFFIXES_ATTRIB_STRING);

                String searchDc = getActiveDirectoryConfigurationSearchBase(ctx);
                NamingEnumeration<SearchResult> answer = performSearch(ctx, searchDc, filter, constraints);

                while (answer.hasMoreElements()) {
                    Attributes attrs = answer.next().getAttributes();

                    // Keeps only entries with a netbiosname or a upnsuffixes value; entries with
                    // just dnsroot contribute nothing below.
                    if (attrs.get(NETBIOS_NAME_ATTRIB_STRING) != null || attrs.get(UPN_SUFFIXES_ATTRIB_STRING) != null) {
                        attributesList.add(attrs);
                    }
                }

            } catch (javax.naming.AuthenticationException e) {
                logger.error("Error while logging into active directory", e);
                throw new AuthenticationException(
                        I18nUtil.getMessage("com.vmware.loginsight.aaa.krb5.ActiveDirectoryQueryHelper.invalidCredentials", new Object[] {}),
                        e);
            } catch (NamingException e) {
                logger.error("Error while getting user attributes", e);
                throw new AuthenticationException(
                        I18nUtil.getMessage("com.vmware.loginsight.aaa.krb5.ActiveDirectoryQueryHelper.invalidOrUntrustedDomain", new Object[] {domain}),
                        e);
            } finally {
                try {
                    if (null != ctx) {
                        ctx.close();
                    }
                } catch (NamingException e) {
                    logger.error("Error while closing ldap ctx", e);
                }
            }

            TinySet<String> upnSuffixes = new TinySet<>();
            String netbiosForDomain = domain;

            for (Attributes attributes : attributesList) {
                Attribute netbiosnameAttribute = attributes.get(NETBIOS_NAME_ATTRIB_STRING);
                Attribute dnsRootAttribute = attributes.get(DNS_ROOT_ATTRIB_STRING);

                if (netbiosnameAttribute != null && dnsRootAttribute != null) {
                    String netbios = netbiosnameAttribute.get(0).toString();
                    String dnsroot = dnsRootAttribute.get(0).toString();

                    // The exact match wins the NetBIOS name; the else-branch test is a plain
                    // substring check, not a suffix or label comparison.
                    if (dnsroot.equals(domain)) {
                        netbiosForDomain = netbios;
                    } else if (domain.contains(dnsroot)) {
                        upnSuffixes.add(dnsroot);
                    }
                }

                Attribute upnSuffixesAttribute = attributes.get(UPN_SUFFIXES_ATTRIB_STRING);

                if (upnSuffixesAttribute != null) {
                    try {
                        // upnsuffixes is multi-valued, so every value is read. A failure here
                        // loses only the alternate suffixes and still returns the result.
                        NamingEnumeration<?> enumeration = upnSuffixesAttribute.getAll();
                        while (enumeration.hasMoreElements()) {
                            String upnSuffix = (String) enumeration.nextElement();
                            upnSuffixes.add(upnSuffix);
                        }
                    } catch (NamingException e) {
                        logger.warn("Naming exception while getting alternate upn suffixes", e);
                    }
                }
            }

            return new ActiveDirectoryQueryCache.DomainAttributes(netbiosForDomain, upnSuffixes);

        } catch (NamingException e) {
            logger.error("Error while getting user attributes", e);
            throw new AuthenticationException(I18nUtil.getMessage(
                    "com.vmware.loginsight.aaa.krb5.ActiveDirectoryQueryHelper.unableToGetAttributes", new Object[] {domain}), e);
        }
    }

    /**
     * Runs the full getUser lookup, including nested-group expansion, and keeps only the groups.
     */
    @Override
    public Collection<Group> queryUserGroups(String userName, String domain) throws RBACException {
        try {
            return getUser(userName, domain).groups;
        } catch (AuthenticationException e) {
            throw new RBACException(e.getMessage(), e);
        }
    }

    /**
     * Prefix search, so results are every group whose name starts with prefix.
     */
    @Override
    public Collection<Group> queryGroups(String prefix, String domain) throws RBACException {
        try {
            return getGroups(prefix, domain);
        } catch (AuthenticationException e) {
            throw new RBACException(e.getMessage(), e);
        }
    }

    @Override
    public String getDefaultDomain() {
        return this.authConfig.getAuthAdDomain();
    }

    /**
     * Reflects only the config's enabled flag; no server is contacted.
     */
    @Override
    public boolean isDirectoryAvailable() {
        return this.authConfig.isEnabled();
    }

    @Override
    public AuthenticationMethod getAuthenticationMethod() {
        return AuthenticationMethod.ACTIVE_DIRECTORY;
    }

    /**
     * A configured search base is used as is. Otherwise the entry named by the context's provider
     * URL, which carries no DN, is read for configurationNamingContext, so this needs a context
     * that is already bound.
     */
    protected String getActiveDirectoryConfigurationSearchBase(LdapContext ctx) throws NamingException {
        String configSearchBase = this.authConfig.getAuthAdSearchBase();
        String providerUrl;
        Attributes attrs;

        if (configSearchBase.equalsIgnoreCase("")) {
            providerUrl = (String) ctx.getEnvironment().get(Context.PROVIDER_URL);
            attrs = ctx.getAttributes(providerUrl, new String[] { "*" });

            Attribute attribute = attrs.get(CONFIGURATION_NAMING_CONTEXT_ATTRIB_STRING);
            configSearchBase = attribute.get().toString();
        }

        return configSearchBase;
    }

    /**
     * Replaces the shared cache for every instance, dropping all live and dead server history.
     */
    public static void resetDomainServerResolverCache() {
        domainServerResolverCache = new DomainServerResolverCache();
    }

    /**
     * Formats controls for the search log line in performSearch and prints "null" for a missing
     * object.
     */
    public static String searchControlToString(SearchControls searchControls) {
        if (searchControls == null) {
            return "null";
        }

        return String.format(
                "Search controls [ search scope [ %s ], time limie [ %s ], count [ %s ], deref [ %s ], return obj [ %s ], attributes %s ]",
                searchControls.getSearchScope(), searchControls.getTimeLimit(), searchControls.getCountLimit(),
                searchControls.getDerefLinkFlag(), searchControls.getReturningObjFlag(),
                Arrays.toString(searchControls.getReturningAttributes()));
    }

}

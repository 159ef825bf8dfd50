/*
 * Looks up users, groups and domain settings in Active Directory over LDAP, for login checks and
 * role lookup. Each query opens a fresh LdapContext through getLdapContext, runs its filter
 * through performSearch, and closes the context in a finally block. getLdapContext tries
 * configured servers first, then cached live servers, then resolved servers with known dead ones
 * moved last, and records every attempt in the static server cache. getUser merges the user's
 * memberOf groups, the default primary group and, when configured, nested groups found by the
 * in-chain matching rule or by a time-limited breadth-first walk. Values from callers are escaped
 * before they go into a filter.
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
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

/**
 * Serves as a DirectoryProvider, where queryUserGroups and queryGroups rethrow
 * AuthenticationException as RBACException. Instances keep numFailedServers between calls, while
 * the server cache is shared by all of them.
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
    /**
     * Compared case-insensitively in parseGroup against the key of each comma-separated DN
     * component.
     */
    public static final String COMMON_NAME = "CN";

    public static final String UPN_SUFFIXES_ATTRIB_STRING = "upnsuffixes";
    public static final String NETBIOS_NAME_ATTRIB_STRING = "netbiosname";
    /**
     * OID of the Active Directory in-chain matching rule. A filter (member:<oid>:=<dn>) returns
     * every group whose membership chain reaches that DN, nested groups included, in one search.
     */
    public static final String LDAP_MATCHING_CHAIN_RULE = "member:1.2.840.113556.1.4.1941";

    public static final String DNS_ROOT_ATTRIB_STRING = "dnsroot";
    /**
     * The primaryGroupID value "513" is the only one mapped to a group, named by this constant.
     * Active Directory does not list the primary group in memberOf, so getPrimaryGroups adds it
     * separately.
     */
    public static final String AD_DEFAULT_PRIMARY_GROUP = "domain users";
    public static final String AD_DEFAULT_PRIMARY_GROUP_SID = "513";
    public static final String CONFIGURATION_NAMING_CONTEXT_ATTRIB_STRING = "configurationNamingContext";
    /**
     * Used when no group search base is configured, joined with the domain's DC components, e.g.
     * CN=Users,DC=corp,DC=example for corp.example. It only builds the user DN guessed in the
     * chain-rule filter.
     */
    public static final String DEFAULT_AD_MATCHING_CHAIN_RULE_GROUP_SEARCH_BASE_ORG = "CN=Users";

    /**
     * Static, so all instances and threads record live and dead servers per domain in the same
     * cache. resetDomainServerResolverCache replaces the whole cache, which drops all of that
     * state.
     */
    protected static DomainServerResolverCache domainServerResolverCache = new DomainServerResolverCache();

    private final ADAuthenticationConfig authConfig;
    /**
     * Counts failed connection attempts in the most recent server loop. Each loop resets it,
     * logGetLdapContextError increments it, and it only feeds an info log line.
     */
    private int numFailedServers = 0;

    public ActiveDirectoryQueryHelper(ADAuthenticationConfig config) {
        this.authConfig = config;
    }

    public DirectoryQueryResult getUser(String username, String domain) throws AuthenticationException {
        List<String> usernames = Collections.singletonList(username);
        return getUser(usernames, domain);
    }

    /**
     * Each name in the list is an alternative spelling of one user and is matched as either UPN or
     * sAMAccountName; exactly one entry must match. Groups are collected from direct memberOf
     * values, then the primary group, then nested groups according to configuration.
     */
    public DirectoryQueryResult getUser(List<String> usernames, String domain) throws AuthenticationException {
        Attributes attributes = getUserBasicAttributes(usernames, domain);
        // Null means no entry matched. Several matches never reach here, because
        // getUserBasicAttributes throws nonUniqueUser for them.
        if (attributes == null) {
            String messageCode = "com.vmware.loginsight.aaa.krb5.ActiveDirectoryQueryHelper.userNotFoundInDomain";
            throw new AuthenticationFailedException(I18nUtil.getMessage(messageCode, usernames, domain));
        }
        User user = new User(
                AuthenticationMethod.ACTIVE_DIRECTORY,
                parseAttribute(attributes, SAM_AD_ATTRIB_STRING),
                null,
                parseAttribute(attributes, EMAIL_AD_ATTRIB_STRING),
                domain,
                parseAttribute(attributes, UPN_AD_ATTRIB_STRING),
                null,
                UserAuthStatus.ACTIVE);
        // Read before group resolution because the chain-rule search uses it as the membership
        // anchor when configured to use the DN.
        String distinguishedName = parseAttribute(attributes, DISTINGUISHED_NAME);
        try {
            Collection<Group> groups = this.parseGroups(attributes);
            groups.addAll(this.getPrimaryGroups(domain, attributes));
            // Stays true when the chain rule is disabled, fails with fallback allowed, or returns
            // no groups. In each of those cases the iterative walk below runs instead.
            boolean needIterativeNestedGroups = true;
            if (authConfig.isAuthAdNestedGroupsMatchingChainRule()) {
                try {
                    Collection<Group> nestedGroups = getNestedGroupsChainRule(user.getUserName(), user.getDomain(), distinguishedName);
                    groups.addAll(nestedGroups);
                    if (!nestedGroups.isEmpty()) {
                        needIterativeNestedGroups = false;
                    }
                } catch (AuthenticationException e) {
                    logger.error("Cannot get nested groups for user [ {} ], falling back to recursive group search. Exception: {}", user.getLoginName(), e);
                    // With only the chain rule enabled there is no fallback, so its failure aborts
                    // getUser.
                    if (!authConfig.isAuthAdNestedGroups()) {
                        throw e;
                    }
                }
            }

            if (authConfig.isAuthAdNestedGroups() && needIterativeNestedGroups) {
                // The walk is seeded with every group found so far and returns a set that includes
                // its seed. Replacing groups with that set therefore loses nothing and removes
                // duplicates.
                Set<Group> nestedGroups = new TinySet();
                nestedGroups.addAll(groups);
                groups = getNestedGroups(nestedGroups, authConfig.getAuthAdNestedGroupsTimeout());
            }
            return new DirectoryQueryResult(user, groups);
        } catch (NamingException e) {
            throw new AuthenticationException(I18nUtil.getMessage("com.vmware.loginsight.aaa.krb5.ActiveDirectoryQueryHelper.cannotParseGroups"), e);
        }
    }

    /**
     * Only checks that the configured service account can bind to some server for the domain; the
     * context is opened and closed without any search.
     */
    public void authenticate(String domain) throws AuthenticationException {
        LdapContext ctx = null;
        try {
            ctx = getLdapContext(domain);
        } catch (NamingException e) {
            logger.error("User {} failed to authenticate using AD domain {}", authConfig.getAuthAdUsername(), domain);
            throw new AuthenticationFailedException(I18nUtil.getMessage("com.vmware.loginsight.aaa.krb5.ActiveDirectoryQueryHelper.invalidCredentials",
                    domain), e);
        } finally {
            // Free the connection.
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
     * Breadth-first walk over memberOf. Each round looks up every group in the frontier by name
     * and domain, collects the groups its memberOf values name, drops groups already seen, and
     * makes the rest the next frontier. Example: seed {A}, A in B, B in C; round one yields {B},
     * round two {C}, round three nothing, so the result is {A,B,C}.
     */
    private Set<Group> getNestedGroups(Set<Group> groupsToQuery, Long timeoutMillis) {
        // A timeout of 0 means no deadline; endTime is then never consulted.
        boolean isSetTimeout = timeoutMillis != 0;
        long endTime = System.currentTimeMillis() + timeoutMillis;
        Set<Group> nestedGroups = new TinySet();
        nestedGroups.addAll(groupsToQuery);
        Set<Group> newGroups;
        // With a deadline set, the loop runs only while budget remains. Without one, it ends only
        // when a round discovers no new groups.
        while (groupsToQuery.size() > 0 && (timeoutMillis > 0 || !isSetTimeout)) {
            newGroups = new TinySet();
            for (Group group : groupsToQuery) {
                SearchControls searchControls = new SearchControls();
                // Each lookup gets the remaining budget as its LDAP time limit in milliseconds.
                // With no deadline this is 0, which SearchControls treats as no limit.
                searchControls.setTimeLimit(timeoutMillis.intValue());
                try {
                    List<Attributes> groupAttributes = this.getGroupAttribs(group.getName(), group.getDomain(), searchControls);
                    for (Attributes attributes : groupAttributes) {
                        newGroups.addAll(this.parseGroups(attributes));
                    }
                } catch (AuthenticationException | NamingException e) {
                    // A failed lookup is logged and skipped and the walk carries on, so the result
                    // can lack that group's parents.
                    logger.error("Failed to get group attributes for group [ {} ] in domain [ {} ] with timeout [ {} ]",
                            group.getName(), group.getDomain(), timeoutMillis);
                }
                // The remaining budget is recomputed after every lookup. Breaking out of the inner
                // loop leaves timeoutMillis at 0 or below, which also ends the outer loop.
                if (isSetTimeout) {
                    timeoutMillis = endTime - System.currentTimeMillis();
                    if (timeoutMillis <= 0) {
                        break;
                    }
                }
            }
            // Removing groups already seen before merging is what ends the walk on membership
            // cycles and prevents querying a group twice.
            newGroups.removeAll(nestedGroups);
            nestedGroups.addAll(newGroups);
            groupsToQuery = newGroups;
        }
        // Warns only when the deadline stopped the walk with work left. The listed groups were
        // discovered but their own memberOf was never queried.
        if (isSetTimeout && timeoutMillis <= 0 && !groupsToQuery.isEmpty()) {
            logger.warn("Nested groups query timed out, remaining groups [ {} ]", Arrays.toString(groupsToQuery.toArray(new Group[]{})));
        }
        logger.info("Nested groups: {}", nestedGroups);
        return nestedGroups;
    }

    /**
     * The first match wins, and the group name comes from the returned "name" attribute, not from
     * the argument. A '*' in name still acts as a wildcard, because getGroupAttribs escapes with
     * escapeFilterPattern.
     */
    public Group getGroup(String name, String domain) throws AuthenticationException {
        List<Attributes> attributes = this.getGroupAttribs(name, domain);
        if (attributes.size() >= 1) {
            String g = parseAttribute(attributes.get(0), "name");
            return new Group(DirectoryType.AD, domain, g, UserRole.NON_USER);
        }
        throw new AuthenticationException(I18nUtil.getMessage("com.vmware.loginsight.aaa.krb5.ActiveDirectoryQueryHelper.groupNotFoundInDomain",
                name, domain));
    }

    /**
     * The appended '*' makes this a prefix search, e.g. prefix "adm" becomes (name=adm*). A '*'
     * inside the prefix is also kept as a wildcard.
     */
    public List<Group> getGroups(String prefix, String domain) throws AuthenticationException {
        List<Attributes> attributes = this.getGroupAttribs(prefix + "*", domain);
        List<Group> groups = new ArrayList<Group>();
        for (Attributes attributesIter : attributes) {
            String name = parseAttribute(attributesIter, "name");
            Group group = new Group(DirectoryType.AD, domain, name, UserRole.NON_USER);
            groups.add(group);
        }

        return groups;
    }

    /**
     * Each hit is formatted for display. Example: displayName "Ops Team" with sAMAccountName
     * "ops1" gives "Ops Team (ops1)"; with no displayName it gives just "ops1".
     */
    public List<String> queryUsers(String prefix, String domain) throws AuthenticationException {
        List<Attributes> attributes = this.getUserAttribs(prefix + "*", domain);
        List<String> usernames = new ArrayList<String>();
        for (Attributes attributesIter : attributes) {
            String name = parseAttribute(attributesIter, DISPLAY_NAME_AD_ATTRIB_STRING);
            String sam = parseAttribute(attributesIter, SAM_AD_ATTRIB_STRING);
            // Entries without sAMAccountName are left out, because that value appears in every
            // returned string.
            if (sam == null || sam.isEmpty()) {
                // no sam attribute, skip the entry
                continue;
            }

            if (name == null || name.isEmpty()) {
                // no full name, use the sam as return value
                usernames.add(sam);
            } else {
                // both the full name and sam name is present, compose the name format
                usernames.add(name + " (" + sam + ")");
            }
        }

        return usernames;
    }

    /**
     * Returns the first value cast to String, or null when the attribute is missing, so extra
     * values of multi-valued attributes are ignored. A failure to read the value is logged with
     * the default locale and rethrown as AuthenticationException.
     */
    private static String parseAttribute(Attributes attributes, String attributeName) throws AuthenticationException {
        try {
            Attribute attribute = attributes.get(attributeName);
            if (attribute == null) {
                return null;
            }
            return (String) attribute.get(0);

        } catch (NamingException e) {
            logger.warn(I18nUtil.getMessage(LocaleUtility.getDefaultLocale(),
                    "com.vmware.loginsight.aaa.krb5.ActiveDirectoryQueryHelper.cannotParseAttributeFromLDAP", attributes), e);
            throw new AuthenticationException(I18nUtil.getMessage("com.vmware.loginsight.aaa.krb5.ActiveDirectoryQueryHelper.cannotParseAttributeFromLDAP",
                    attributes), e);
        }
    }

    /**
     * Wraps a single name in a mutable list and delegates to the list overload.
     */
    protected Attributes getUserBasicAttributes(String username, String domain) throws AuthenticationException {
        List<String> usernames = new ArrayList<String>();
        usernames.add(username);
        return getUserBasicAttributes(usernames, domain);
    }

    protected Attributes getUserBasicAttributes(List<String> usernames, String domain) throws AuthenticationException {
        // Every name is escaped before it goes into the filter, so characters such as ')' cannot
        // change the filter's structure. '*' is escaped too, so login names never match as
        // wildcards.
        usernames = escapeStrings(usernames);
        StringBuilder filterStringBuilder = new StringBuilder();
        filterStringBuilder.append("(|");
        for (String username : usernames) {
            // query for both sam and upn names
            filterStringBuilder.append(String.format("(%s=%s)(%s=%s)", UPN_AD_ATTRIB_STRING, username, SAM_AD_ATTRIB_STRING, username));
        }
        filterStringBuilder.append(")");
        LdapContext ctx = null;
        try {
            ctx = getLdapContext(domain);
            SearchControls constraints = new SearchControls();
            constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
            // Only these attributes are returned, and getUser reads all of them. Reading another
            // user attribute there requires adding it here as well.
            String[] attrIDs = {SAM_AD_ATTRIB_STRING, UPN_AD_ATTRIB_STRING, EMAIL_AD_ATTRIB_STRING,
                    MEMBEROF_AD_ATTRIB_STRING, PRIMARY_GROUP_ID_ATTRIB_STRING, DISTINGUISHED_NAME};
            constraints.setReturningAttributes(attrIDs);
            String searchDc = getUserSearchBase(domain);
            String filter = filterStringBuilder.toString();
            NamingEnumeration<SearchResult> answer = performSearch(ctx, searchDc, filter, constraints);
            // Exactly one entry is accepted. A second one fails the lookup, since one user's UPN
            // and another's sAMAccountName could both match the names given.
            if (answer.hasMoreElements()) {
                Attributes attrs = answer.next().getAttributes();
                if (answer.hasMoreElements()) {
                    answer.close();
                    throw new AuthenticationException(I18nUtil.getMessage("com.vmware.loginsight.aaa.krb5.ActiveDirectoryQueryHelper.nonUniqueUser", filter));
                }
                logger.info("User attribs: " + attrs);
                return attrs;
            } else {
                logger.info("No user from filter [ {} ] in domain [ {} ]", filter, domain);
                return null;
            }
        } catch (NamingException e) {
            logger.error("Error while getting user attributes", e);
            throw new AuthenticationException(I18nUtil.getMessage(
                    "com.vmware.loginsight.aaa.krb5.ActiveDirectoryQueryHelper.invalidOrUntrustedDomain", domain), e);
        } finally {
            // Free the connection.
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
     * Returns a new list of escaped names and leaves the input list unchanged.
     */
    protected List<String> escapeStrings(List<String> usernames) {
        List<String> escaped = new LinkedList<>();
        for (String unescaped : usernames) {
            escaped.add(escapeFilterValue(unescaped));
        }
        return escaped;
    }

    // Escapes the characters that are special inside an LDAP search filter value (RFC 4515)
    private static String escapeFilterValue(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Each special character becomes a backslash and its two-digit hex code. Example:
            // "a*(b)" becomes "a\2a\28b\29"; other characters pass through unchanged.
            switch (c) {
                case '\\':
                    sb.append("\\5c");
                    break;
                case '*':
                    sb.append("\\2a");
                    break;
                case '(':
                    sb.append("\\28");
                    break;
                case ')':
                    sb.append("\\29");
                    break;
                case '\0':
                    sb.append("\\00");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    // Escapes a filter value pattern, keeping '*' as the substring wildcard
    private static String escapeFilterPattern(String pattern) {
        // Splitting on '*' with limit -1 keeps trailing empty parts, so a trailing wildcard
        // survives. Example: "adm*" splits into ["adm",""] and rejoins as "adm*"; "a(b*" becomes
        // "a\28b*". Only the text between wildcards is escaped.
        String[] parts = pattern.split("\\*", -1);
        StringBuilder sb = new StringBuilder(pattern.length());
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append('*');
            }
            sb.append(escapeFilterValue(parts[i]));
        }
        return sb.toString();
    }

    /**
     * A fresh SearchControls is created per call because the three-argument overload overwrites
     * its scope and returned attributes.
     */
    protected List<Attributes> getGroupAttribs(String namePattern, String domain)
            throws AuthenticationException {
        return getGroupAttribs(namePattern, domain, new SearchControls());
    }

    protected List<Attributes> getUserAttribs(String namePattern, String domain)
            throws AuthenticationException {
        return getUserAttribs(namePattern, domain, new SearchControls());
    }

    /**
     * Logs the search and records its duration in AuthenticationStats. Only the search call itself
     * is timed; the caller iterates the returned enumeration afterwards.
     */
    private NamingEnumeration<SearchResult> performSearch(LdapContext ldapContext, String searchDc, String query, SearchControls searchControls) throws NamingException {
        logger.info("Performing search: [ search base [ {} ], query [ {} ], search controls [ {} ]",
                searchDc, query, searchControlToString(searchControls));
        long start = System.currentTimeMillis();
        NamingEnumeration<SearchResult> answer = ldapContext.search(searchDc, query, searchControls);
        long end = System.currentTimeMillis();
        AuthenticationStats.addLdapSearchTiming(end - start);
        return answer;
    }

    /**
     * Runs a single in-chain search for all groups the user belongs to, directly or through
     * nesting, under the group search base. Each hit returns cn, distinguishedName and dc;
     * parseGroupsChainRule needs the first two.
     */
    protected List<Group> getNestedGroupsChainRule(String sam, String domain, String distinguishedName)
            throws AuthenticationException {
            SearchControls searchControls = new SearchControls();
            searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            String[] attrIDs = {"cn", DISTINGUISHED_NAME, "dc"};
            searchControls.setReturningAttributes(attrIDs);

        LdapContext ctx = null;
        try {
            ctx = getLdapContext(domain);
            String base = getGroupSearchBase(domain);
            String q;
            // The anchor is either the user's real DN or a guessed DN CN=<sam>,<base>. The guess
            // only matches when the user entry sits in that container with a CN equal to the
            // sAMAccountName. Example: sam "svc1", domain corp.example, no configured base gives
            // (member:<oid>:=CN=svc1,CN=Users,DC=corp,DC=example).
            if (authConfig.isAuthAdNestedGroupsMatchingChainRuleUseDn()) {
                q = String.format("(%s:=%s)", LDAP_MATCHING_CHAIN_RULE, escapeFilterValue(distinguishedName));
            } else {
                String matchingBase = getMatchingChainRuleGroupSearchBase(domain);
                q = String.format("(%s:=CN=%s,%s)", LDAP_MATCHING_CHAIN_RULE, escapeFilterValue(sam), escapeFilterValue(matchingBase));
            }

            NamingEnumeration<SearchResult> answer = performSearch(ctx, base, q, searchControls);
            List<Attributes> attributesArrayList = new ArrayList<>();
            List<Group> groupsArrayList = new ArrayList<>();
            // Each hit becomes one group. A hit lacking cn or distinguishedName throws
            // NamingException, which fails the whole search with the invalid-domain message.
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
                    "com.vmware.loginsight.aaa.krb5.ActiveDirectoryQueryHelper.invalidOrUntrustedDomain", domain), e);
        } finally {
                // Free the connection.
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
     * A configured group search base is used directly as the container of the user's CN; otherwise
     * CN=Users under the domain's DC components is used.
     */
    String getMatchingChainRuleGroupSearchBase(String domain) {
        String configGroupSearchBase = authConfig.getAuthAdGroupSearchBase();
        if (!configGroupSearchBase.equals("")) {
            return configGroupSearchBase;
        } else {
            return DEFAULT_AD_MATCHING_CHAIN_RULE_GROUP_SEARCH_BASE_ORG + "," + getSearchBase(domain);
        }
    }

    /**
     * Searches groups by name pattern, with '*' kept as a wildcard. The caller's controls get
     * their scope and returned attributes overwritten, but keep their time limit, which
     * getNestedGroups relies on.
     */
    protected List<Attributes> getGroupAttribs(
            String namePattern, String domain,
            SearchControls searchControls) throws AuthenticationException {
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        String[] attrIDs = {"name", "memberof", DISTINGUISHED_NAME};
        searchControls.setReturningAttributes(attrIDs);
        String query = String.
                format("(&(objectCategory=group)(name=%s))", escapeFilterPattern(namePattern));
        return getAttribs(domain, getGroupSearchBase(domain), query, searchControls);
    }

    /**
     * The same escaped pattern is matched against both displayName and sAMAccountName, through the
     * %1$s reuse.
     */
    protected List<Attributes> getUserAttribs(String namePattern, String domain, SearchControls searchControls)
            throws AuthenticationException {
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        String[] attrIDs = {SAM_AD_ATTRIB_STRING, DISPLAY_NAME_AD_ATTRIB_STRING};
        searchControls.setReturningAttributes(attrIDs);
        String query = String.
                format("(&(objectCategory=person)(|(displayName=%1$s)(sAMAccountName=%1$s)))", escapeFilterPattern(namePattern));
        return getAttribs(domain, getUserSearchBase(domain), query, searchControls);
    }

    /**
     * Runs any filter under the given search base. Every result is collected before the finally
     * block closes the context, so callers receive a plain list that no longer depends on the
     * connection.
     */
    protected List<Attributes> getAttribs(String domain, String searchDc, String query, SearchControls searchControls) throws AuthenticationException {
        LdapContext ctx = null;
        try {
            ctx = getLdapContext(domain);
            NamingEnumeration<SearchResult> answer = performSearch(ctx, searchDc, query, searchControls);
            List<Attributes> attributesArrayList = new ArrayList<>();
            while (answer.hasMoreElements()) {
                Attributes attrs = answer.next().getAttributes();
                attributesArrayList.add(attrs);
            }
            logger.info("Retrieved attribs: " + attributesArrayList);
            return attributesArrayList;
        } catch (NamingException e) {
            logger.error("Error while getting attributes", e);
            throw new AuthenticationException(I18nUtil.getMessage(
                    "com.vmware.loginsight.aaa.krb5.ActiveDirectoryQueryHelper.invalidOrUntrustedDomain", domain), e);
        } finally {
            //Free the connection.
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
     * Picks servers in three tiers. Configured servers are used exclusively if present; otherwise
     * cached live servers are tried; otherwise servers are freshly resolved for the domain. Each
     * tier records outcomes in the shared cache, and the later tiers reset numFailedServers.
     */
    protected LdapContext getLdapContext(String domain) throws NamingException {
        // Configured servers bypass the cache and resolution entirely, and each is paired with the
        // configured AD port.
        if (authConfig.getAdDomainServers().length > 0) {
            List<DomainServerResolver.HostPort> userConfiguredAdServers =
                    Arrays.stream(authConfig.getAdDomainServers())
                    .map(h -> new DomainServerResolver.HostPort(h, authConfig.getAuthAdPort()))
                    .collect(Collectors.toList());
            if (userConfiguredAdServers.isEmpty()) {
                throw new NamingException(I18nUtil.getMessage("com.vmware.loginsight.aaa.krb5.ActiveDirectoryQueryHelper.cannotFindLDAPServers",
                        domain));
            }

            return getLdapContext(domain, userConfiguredAdServers);
        }

        List<DomainServerResolverCache.HostEntry> cachedServers = domainServerResolverCache.getLiveAdServers(domain);

        LdapContext ldapContext = null;
        numFailedServers = 0;
        for (DomainServerResolverCache.HostEntry hpp : cachedServers) {
            // In global catalog mode the port stored with the cached entry is used; otherwise the
            // configured AD port applies.
            int port = authConfig.getAdPortType() == AuthenticationAdPortType.GLOBAL_CAT ? hpp.port : authConfig.getAuthAdPort();
            AuthenticationConfig.LdapProtocol protocol = authConfig.getLdapProtocol();
            // An entry whose recorded lastTime exceeds the configured threshold ends the cache
            // pass, even if later entries remain. The code then falls through to fresh resolution.
            if (authConfig.getAdDomainServerCacheThreshold() < hpp.lastTime) {
                break;
            }
            try {
                long start = System.currentTimeMillis();

                // Success marks the server live and stops the loop. Failure marks it dead, counts
                // it, and moves on to the next cached entry.
                ldapContext = getLdapContext(hpp.host, port, protocol);

                long finish = System.currentTimeMillis();
                long totalTime = finish - start;
                AuthenticationStats.addLdapContextTiming(totalTime);

                logGetLdapContextSuccess(domain, hpp.host, port, protocol, Level.INFO, true, totalTime);
                break;
            } catch (NamingException e) {
                logGetLdapContextError(domain, hpp.host, port, protocol, e, Level.TRACE, true);
            }
        }

        // When no cached server connects, fresh resolution below is tried.
        if (ldapContext != null) {
            if (numFailedServers != 0) {
                String message = "Failed to connect to " + numFailedServers + " AD servers from cache";
                logger.info(message);
            }

            return ldapContext;
        }

        List<DomainServerResolver.HostPort> adServers = getAdServers(domain);
        if (adServers.isEmpty()) {
            throw new NamingException(I18nUtil.getMessage("com.vmware.loginsight.aaa.krb5.ActiveDirectoryQueryHelper.cannotFindLDAPServers",
                    domain));
        }

        return getLdapContext(domain, adServers);
    }

    /**
     * A new resolver is created per call; the method is protected, so subclasses can supply a
     * different resolver.
     */
    protected DomainServerResolver getDomainServerResolver() {
        return new DomainServerResolver();
    }

    /**
     * Resolved servers keep their order, except that entries the cache marks dead are moved to the
     * end in the cache's order. A dead entry absent from the resolved list is still appended, so
     * it is tried last.
     */
    protected List<DomainServerResolver.HostPort> getAdServers(String domain) throws NamingException {
        List<DomainServerResolver.HostPort> adServers = getDomainServerResolver().getAdServers(domain);

        // Move servers with last failure to the end of the list
        List<DomainServerResolverCache.HostEntry> dead = domainServerResolverCache.getDeadAdServers(domain);
        for (DomainServerResolverCache.HostEntry hostEntry : dead) {
            DomainServerResolver.HostPort hostPort = new DomainServerResolver.HostPort(hostEntry.host, hostEntry.port);
            adServers.remove(hostPort);
            adServers.add(hostPort);
        }

        return adServers;
    }

    /**
     * Tries servers in list order until one binds. Any other NamingException moves on to the next
     * server, and if all fail the first exception is rethrown, so the error reflects the most
     * preferred server.
     */
    LdapContext getLdapContext(String domain, List<DomainServerResolver.HostPort> adServers) throws NamingException {
        NamingException firstException = null;

        numFailedServers = 0;
        LdapContext ldapContext = null;
        AuthenticationConfig.LdapProtocol protocol = authConfig.getLdapProtocol();

        for (DomainServerResolver.HostPort server : adServers) {
            // Same port rule as the cache pass: the server's own port only in global catalog mode.
            int port = authConfig.getAdPortType() != AuthenticationAdPortType.GLOBAL_CAT ? authConfig.getAuthAdPort() : server.port;
            try {
                long start = System.currentTimeMillis();
                ldapContext = getLdapContext(server.host, port, protocol);
                long totalTime = System.currentTimeMillis() - start;
                AuthenticationStats.addLdapContextTiming(totalTime);

                logGetLdapContextSuccess(domain, server.host, port, protocol, Level.INFO, false, totalTime);
                break;
            } catch (javax.naming.AuthenticationException e) {
                logger.error("Invalid username or password for host {}, won't try again on other servers", server.host);
                throw e;
            } catch (NamingException e) {
                logGetLdapContextError(domain, server.host, port, protocol, e, Level.TRACE, false);

                if (firstException == null) {
                    firstException = e; // Remember first exception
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

        // Reached only when the list is empty, because any attempted server either succeeds or
        // sets firstException.
        if (firstException == null) {
            throw new NamingException("Failed to get AD servers");
        } else {
            throw firstException;
        }
    }

    /**
     * Records the server as live in the shared cache together with the connect duration, which
     * later cache passes consult. It then logs at the given level.
     */
    private void logGetLdapContextSuccess(String domain, String server, int port, AuthenticationConfig.LdapProtocol protocol, Level level,
                                          boolean fromCache, long totalTime) {
        domainServerResolverCache.setLive(domain, server, port, protocol, totalTime);

        String logMessage = "Succeeded in connecting to LDAP server " + server + ":" + port +
                " for domain '" + domain + "' via protocol " + protocol;
        if (fromCache) {
            logMessage += " from cache";
        }
        logMessage += " in " + totalTime + "ms";

        logger.log(level, logMessage);
    }

    /**
     * Marks the server dead in the shared cache, which pushes it to the end of later resolved
     * lists. It also logs at the given level and increments numFailedServers.
     */
    private void logGetLdapContextError(String domain, String server, int port, AuthenticationConfig.LdapProtocol protocol, Exception e,
                                        Level level, boolean fromCache) {
        domainServerResolverCache.setDead(domain, server, port, protocol);

        String logMessage = "Failed to connect to LDAP server " + server + ":" + port +
                " for domain '" + domain + "' via protocol " + protocol;
        if (fromCache) {
            logMessage += " from cache";
        }

        logger.log(level, logMessage, e);

        ++numFailedServers;
    }

    /**
     * Picks the SSL socket factory according to the certificate verification setting and
     * opens the LDAP context with the configured timeouts.
     */
    LdapContext getLdapContext(String adServer, int port, AuthenticationConfig.LdapProtocol protocol) throws NamingException {
        String socketFactory;
        // The class is named as a string and loaded by the JNDI LDAP provider. The six-argument
        // overload uses it only for LDAPS; whether certificates are checked depends on
        // shouldVerifySslCertificate.
        if (!authConfig.shouldVerifySslCertificate()) {
            socketFactory = "com.vmware.loginsight.aaa.krb5.BypassSSLSecurityCheckSocketFactory";
        } else {
            socketFactory = "com.vmware.loginsight.aaa.krb5.TruststoreSSLSecurityCheckSocketFactory";
        }

        return getLdapContext(adServer, port, protocol,
                authConfig.getAuthAdLdapConnectionTimeoutMillis(),
                authConfig.getAuthAdLdapReadTimeoutMillis(),
                socketFactory);
    }

    LdapContext getLdapContext(
            String adServer, int port,
            AuthenticationConfig.LdapProtocol protocol,
            long connectTimeout, long readTimeout,
            String socketFactory) throws NamingException {
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.PROVIDER_URL, "ldap://" + adServer + ":" + port);
        // A bare account name gets the configured default domain appended by
        // constructUpnFromUsername.
        env.put(Context.SECURITY_PRINCIPAL, constructUpnFromUsername(authConfig.getAuthAdUsername()));
        final String unencryptedPassword = authConfig.authAdUnencryptedPassword();
        // An empty password is rejected before connecting. Under LDAP simple bind an empty
        // password is an unauthenticated bind that a server may accept without checking any
        // credentials.
        if (StringUtils.empty(unencryptedPassword)) {
            throw new NamingException(I18nUtil.getMessage("com.vmware.loginsight.aaa.krb5.ActiveDirectoryQueryHelper.invalidCredentials"));
        }
        env.put(Context.SECURITY_CREDENTIALS, unencryptedPassword);
        // For LDAPS, the provider wraps the connection in SSL and uses the named socket factory
        // when one is given. The LDAP branch instead sets the connect timeout property.
        if (AuthenticationConfig.LdapProtocol.LDAPS.equals(protocol)) {
            env.put(Context.SECURITY_PROTOCOL, "ssl");
            if (null != socketFactory) {
                env.put("java.naming.ldap.factory.socket", socketFactory);
            }
        } else if (AuthenticationConfig.LdapProtocol.LDAP.equals(protocol)) {
            env.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(connectTimeout));
        } else {
            throw new NamingException(I18nUtil.getMessage("com.vmware.loginsight.aaa.krb5.ActiveDirectoryQueryHelper" +
                            ".illegalADProtocol", protocol));
        }
        // Add a read timeout
        env.put("com.sun.jndi.ldap.read.timeout", String.valueOf(readTimeout));
        // Creating the context performs the connect and bind. Unreachable servers and bad
        // credentials therefore surface here as NamingException, the latter as
        // javax.naming.AuthenticationException.
        return new InitialLdapContext(env, null);
    }

    /**
     * Turns a dotted domain into DC components. Example: "corp.example" gives "DC=corp,DC=",
     * "DC=example," and, after the trailing comma is cut, "DC=corp,DC=example".
     */
    protected String getSearchBase(String domain) {
        String[] dcs = domain.split("\\.");
        String searchDc = "";
        for (String dc : dcs)
            searchDc += "DC=" + dc + ",";
        searchDc = searchDc.substring(0, searchDc.length() - 1);

        return searchDc;
    }

    /**
     * Joins every dc= component of the DN, lowercased, with dots. Example:
     * "CN=Admins,OU=Groups,DC=Corp,DC=Example" gives "corp.example". A DN with no dc component
     * falls back to the configured default domain, with a warning.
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
        String domain = authConfig.getAuthAdDomain();
        logger.warn("Cannot parse domain, using default domain [ {}],", domain);
        return domain;
    }

    String constructUpnFromUsername(String username) {
        if (username.contains("@")) {
            // already UPN?
            return username;
        } else {
            return username + '@' + authConfig.getAuthAdDomain();
        }
    }

    /**
     * An empty configured value means the base is derived from the domain's DC components.
     */
    String getUserSearchBase(String domain) {
        String configUserSearchBase = authConfig.getAuthAdUserSearchBase();
        if (!configUserSearchBase.equals("")) {
            return configUserSearchBase;
        } else {
            return this.getSearchBase(domain);
        }
    }

    /**
     * Same rule as the user search base, but read from the group search base setting.
     */
    String getGroupSearchBase(String domain) {
        String configGroupSearchBase = authConfig.getAuthAdGroupSearchBase();
        if (!configGroupSearchBase.equals("")) {
            return configGroupSearchBase;
        } else {
            return this.getSearchBase(domain);
        }
    }

    /**
     * Each memberOf value is a group DN, and parseGroup yields at most one group for it. A missing
     * memberOf attribute gives an empty, still mutable list, which getUser then extends.
     */
    private List<Group> parseGroups(Attributes attributes) throws NamingException {
        List<Group> groups = new ArrayList<>();
        Attribute memberOf = attributes.get(MEMBEROF_AD_ATTRIB_STRING);
        if (memberOf != null) {
            for (int i = 0; i < memberOf.size(); i++) {
                List<Group> parsedGroups = parseGroup((String) memberOf.get(i));
                groups.addAll(parsedGroups);
            }
        }
        return groups;
    }

    /**
     * Only primaryGroupID "513" produces a group, named "domain users" in the user's domain; other
     * values are ignored.
     */
    private List<Group> getPrimaryGroups(String domain, Attributes attributes) throws NamingException {
        List<Group> groups = new ArrayList<>();
        Attribute primaryGroups = attributes.get(PRIMARY_GROUP_ID_ATTRIB_STRING);
        if (primaryGroups != null) {
            for (int i = 0; i < primaryGroups.size(); i++) {
                String sid = parseGroupSid((String) primaryGroups.get(i));

                if (sid.equals(AD_DEFAULT_PRIMARY_GROUP_SID)) {
                    groups.add(new Group(DirectoryType.AD, domain, AD_DEFAULT_PRIMARY_GROUP, UserRole.NON_USER));
                }

                // TODO: only the default 'domain users' primary group is supported, add support for other groups
            }
        }
        return groups;
    }

    /**
     * Builds one group from the first cn value and the domain found in the entry's
     * distinguishedName. A missing attribute throws NamingException instead of skipping the entry.
     */
    private List<Group> parseGroupsChainRule(Attributes attributes) throws NamingException {
        List<Group> groups = new ArrayList<>();
        Attribute cn = attributes.get("cn");
        if (cn != null && cn.size() > 0) {
            String commonName = (String) cn.get(0);
            Attribute dn = attributes.get(DISTINGUISHED_NAME);
            if (dn != null && dn.size() > 0) {
                String distName = (String) dn.get(0);
                String domainName = getDomainFromDistinguishedName(distName);
                groups.add(new Group(DirectoryType.AD, domainName, commonName, UserRole.NON_USER));
            } else {
                throw new NamingException(String.format("Cannot read distinquishedName", dn));
            }
        } else {
            throw new NamingException(String.format("Cannot read cn [ %s ] ", cn));
        }
        return groups;
    }
    /**
     * Scans the DN's components left to right. The first CN= component gives the group name, with
     * the domain taken from the whole DN, and the method returns at once. Each non-CN component
     * scanned before it logs a warning. Example: "CN=Admins,OU=Groups,DC=corp,DC=example" gives
     * group "Admins" in corp.example.
     */
    private List<Group> parseGroup(String groupsString) {
        List<Group> groups = new ArrayList<>();
        String rawGroups[] = groupsString.split(",");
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
     * Returns the value unchanged if it parses as an int, otherwise null. Example: "513" gives
     * "513"; "abc" gives null.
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
     * Reads naming data for a domain from the configuration partition: entries with both
     * netbiosname and dnsroot, or with upnsuffixes. The connection is closed before the results
     * are processed. The outer catch covers NamingException from reading attribute values in that
     * second phase.
     */
    public ActiveDirectoryQueryCache.DomainAttributes getActiveDirectoryConfigurationAttributes(String domain) throws AuthenticationException {
        List<Attributes> attributesList = new ArrayList<>();
        LdapContext ctx = null;
        try {
            try {
                ctx = getLdapContext(domain);
                SearchControls constraints = new SearchControls();
                constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
                String[] upnSuffixesSearchScope = {UPN_SUFFIXES_ATTRIB_STRING, NETBIOS_NAME_ATTRIB_STRING, DNS_ROOT_ATTRIB_STRING};
                constraints.setReturningAttributes(upnSuffixesSearchScope);
                String filter = String
                        .format("(|(&(%s=*)(%s=*))(%s=*))", NETBIOS_NAME_ATTRIB_STRING, DNS_ROOT_ATTRIB_STRING, UPN_SUFFIXES_ATTRIB_STRING);
                String searchDc = getActiveDirectoryConfigurationSearchBase(ctx);

                NamingEnumeration<SearchResult> answer = performSearch(ctx, searchDc, filter, constraints);
                while (answer.hasMoreElements()) {
                    Attributes attrs = answer.next().getAttributes();
                    if (attrs.get(NETBIOS_NAME_ATTRIB_STRING) != null || attrs.get(UPN_SUFFIXES_ATTRIB_STRING) != null) {
                        attributesList.add(attrs);
                    }
                }
            } catch (javax.naming.AuthenticationException e) {
                // Did not authenticate
                logger.error("Error while logging into active directory", e);
                throw new AuthenticationException(I18nUtil.getMessage("com.vmware.loginsight.aaa.krb5.ActiveDirectoryQueryHelper.invalidCredentials"), e);
            } catch (NamingException e) {
                logger.error("Error while getting user attributes", e);
                throw new AuthenticationException(I18nUtil.getMessage(
                        "com.vmware.loginsight.aaa.krb5.ActiveDirectoryQueryHelper.invalidOrUntrustedDomain", domain), e);
            } finally {
                // Free the connection.
                try {
                    if (null != ctx) {
                        ctx.close();
                    }
                } catch (NamingException e) {
                    logger.error("Error while closing ldap ctx", e);
                }
            }
            TinySet<String> upnSuffixes = new TinySet<>();
            // Defaults to the domain name itself when no entry's dnsroot equals it.
            String netbiosForDomain = domain;
            for (Attributes attributes : attributesList) {
                Attribute netbiosnameAttribute = attributes.get(NETBIOS_NAME_ATTRIB_STRING);
                Attribute dnsRootAttribute = attributes.get(DNS_ROOT_ATTRIB_STRING);
                if (netbiosnameAttribute != null && dnsRootAttribute != null) {
                    String netbios = netbiosnameAttribute.get(0).toString();
                    String dnsroot = dnsRootAttribute.get(0).toString();
                    // An exact dnsroot match supplies the NetBIOS name. A dnsroot that merely
                    // occurs inside the domain string, such as corp.example for eu.corp.example,
                    // is collected as a UPN suffix instead.
                    if (dnsroot.equals(domain)) {
                        netbiosForDomain = netbios;
                    } else if (domain.contains(dnsroot)) {
                        upnSuffixes.add(dnsroot);
                    }
                }
                Attribute upnSuffixesAttribute = attributes.get(UPN_SUFFIXES_ATTRIB_STRING);
                if (upnSuffixesAttribute != null) {
                    // A failure reading one entry's suffixes is only logged; suffixes from other
                    // entries are still collected.
                    try {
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
                    "com.vmware.loginsight.aaa.krb5.ActiveDirectoryQueryHelper.unableToGetAttributes", domain), e);
        }
    }

    /**
     * Resolves groups through the full getUser path, so nested-group settings apply. Failures are
     * rethrown as RBACException with the same message.
     */
    public Collection<Group> queryUserGroups(String userName, String domain) throws RBACException {
        try {
            return getUser(userName, domain).groups;
        } catch (AuthenticationException e) {
            throw new RBACException(e.getMessage(), e);
        }
    }

    public Collection<Group> queryGroups(String prefix, String domain) throws RBACException {
        try {
            return getGroups(prefix, domain);
        } catch (AuthenticationException e) {
            throw new RBACException(e.getMessage(), e);
        }
    }

    @Override
    public String getDefaultDomain() {
        return authConfig.getAuthAdDomain();
    }

    @Override
    public boolean isDirectoryAvailable() {
        return authConfig.isEnabled();
    }

    @Override
    public AuthenticationMethod getAuthenticationMethod() {
        return AuthenticationMethod.ACTIVE_DIRECTORY;
    }

    /**
     * A configured search base is used as is. Otherwise the code reads the attributes of the entry
     * named by the context's provider URL, which carries no DN, and takes
     * configurationNamingContext from it.
     */
    protected String getActiveDirectoryConfigurationSearchBase(LdapContext ctx) throws NamingException {
        String configSearchBase = authConfig.getAuthAdSearchBase();
        if (configSearchBase.equalsIgnoreCase("")) {
            String providerUrl = (String) ctx.getEnvironment().get("java.naming.provider.url");
            Attributes attrs = ctx.getAttributes(providerUrl, new String[]{"*"});
            Attribute attribute = attrs.get(CONFIGURATION_NAMING_CONTEXT_ATTRIB_STRING);
            configSearchBase = attribute.get().toString();
        }
        return configSearchBase;
    }

    /**
     * Swaps in an empty cache, so every instance forgets which servers were live or dead.
     */
    public static void resetDomainServerResolverCache() {
        domainServerResolverCache = new DomainServerResolverCache();
    }

    /**
     * Renders search controls for log lines, returning "null" for a null argument.
     */
    public static String searchControlToString(SearchControls searchControls) {
        if (searchControls == null) {
            return "null";
        }

        return String.format("Search controls [ search scope [ %s ], time limie [ %s ], count [ %s ], deref "
                        + "[ %s ], return obj [ %s ], attributes %s ]",
                searchControls.getSearchScope(),
                searchControls.getTimeLimit(),
                searchControls.getCountLimit(),
                searchControls.getDerefLinkFlag(),
                searchControls.getReturningObjFlag(),
                Arrays.toString(searchControls.getReturningAttributes()));
    }
}

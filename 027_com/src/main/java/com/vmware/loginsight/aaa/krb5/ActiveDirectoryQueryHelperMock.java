/*
 * Answers Active Directory queries from in-memory lists instead of a directory server. Users,
 * groups, user-to-group links and per-domain attributes are registered through chainable
 * add/put/remove methods. The overridden lookups build JNDI attribute sets, glob-matched group
 * lists and RBAC group collections from those lists. The badPassword flag makes authenticate fail,
 * and isDirectoryAvailable always reports true.
 */
package com.vmware.loginsight.aaa.krb5;

import com.vmware.loginsight.aaa.AuthenticationFailedException;
import com.vmware.log.forwarder.li.agents.utils.RegexUtils;
import com.vmware.loginsight.commons.collections.TinyMap;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.commons.db.data.Group;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.exceptions.AuthenticationException;
import com.vmware.loginsight.config.ADAuthenticationConfig;
import com.vmware.loginsight.database.dao.DirectoryProvider;
import com.vmware.loginsight.rbac.RBACException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

import org.apache.commons.lang3.StringUtils;

/**
 * Mock version of {@link ActiveDirectoryQueryHelper}
 */
public class ActiveDirectoryQueryHelperMock extends ActiveDirectoryQueryHelper implements DirectoryProvider {
    
    /**
     * Contains all users to be provided by this mock provider.
     * These users will be returned on demand by any name/upn in lower/upper case combination.
     */
    protected final List<User> users;
    
    /**
     * Contains all groups to be provided by this mock provider.
     * These groups will be returned on demand by search by groupname pattern.
     */
    protected final List<AdGroup> groups;
    
    /**
     * Mapping between user to its groups
     */
    protected final Map<User, List<AdGroup>> userGroups;
    
    /**
     * When true, authenticate throws for every domain; when false, it accepts all domains.
     */
    protected final boolean badPassword;
    
    /**
     * Wraps a Group together with a list of member account names. Equality and hash use only the
     * wrapped group, so removeGroup matches entries no matter what their member lists hold.
     */
    public static class AdGroup {
        final Group group;
        
        final List<String> users;

        public AdGroup(Group group) {
            this.group = group;
            this.users = new ArrayList<>();
        }
        
        /**
         * Appends without checking for duplicates and returns this so calls can be chained.
         */
        public AdGroup addUser (String sam) {
            users.add (sam);
      
            return this;
        }
        
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;

            if (!(o instanceof AdGroup))
                return false;
            
            AdGroup adGroup = (AdGroup) o;

            if (group == null)
                return adGroup.group == null;

            return group.equals(adGroup.group);
        }

        @Override
        public int hashCode() {
            return group.hashCode();
        }
    }
    
    /**
     * Attributes that getActiveDirectoryConfigurationAttributes returns for a domain; keys are
     * matched exactly, including case.
     */
    final HashMap<String, ActiveDirectoryQueryCache.DomainAttributes> domains = new HashMap<>();
    
    public ActiveDirectoryQueryHelperMock putDomain (String domain, ActiveDirectoryQueryCache.DomainAttributes domainAttributes) {
        domains.put (domain, domainAttributes);
        
        return this;
    }
    
    private final String defaultDomain;
    
    public boolean isBadPassword() {
        return badPassword;
    }
    
    /**
     * Construct mock query helper
     * @param authConfig a config to get default domain from
     * @param badPassword whether authentication should fail
     */
    public ActiveDirectoryQueryHelperMock (ADAuthenticationConfig authConfig, boolean badPassword) {
        // authConfig must be non-null, because the default domain is read from it here. userGroups
        // is keyed by User objects, so lookups depend on how User defines equality.
        super (authConfig);
        users = new ArrayList<User>();
        groups = new ArrayList<>();
        defaultDomain = authConfig.getAuthAdDomain();
        userGroups = new TinyMap<>();
        this.badPassword = badPassword;
    }
    
    /**
     * Stores the caller's group list by reference and does not add those groups to the searchable
     * group list. Adding the same user again adds a second entry to users and replaces its group
     * mapping.
     */
    public ActiveDirectoryQueryHelperMock addUser (User user, List<AdGroup> groups) {
        users.add(user);
        userGroups.put (user, groups);
        
        return this;
    }
    
    public ActiveDirectoryQueryHelperMock addGroup (AdGroup group) {
        groups.add(group);
        
        return this;
    }
    
    /**
     * Removes the first equal entry from the group list, then gives every user a new list without
     * any equal group.
     */
    public ActiveDirectoryQueryHelperMock removeGroup (AdGroup group) {
        groups.remove (group);
        
        for (Map.Entry<User, List<AdGroup>> e : userGroups.entrySet ()) {
            List<AdGroup> newGroups = new ArrayList<>();
            for (AdGroup g : e.getValue ()) {
                if (!g.equals (group)) {
                    newGroups.add (g);
                }
            }
            e.setValue (newGroups);
        }
        
        return this;
    }
    
    protected User getMockUser (String user, String domain) {
        if (StringUtils.isEmpty(domain)) {
            int idx = user.indexOf ('@');
            if (idx > 0) {
                domain = user.substring (idx+1);
                user = user.substring(0, idx);
            }
            else {
                domain = defaultDomain;
            }
        }
        for (User u : users) {
            if ((user.equalsIgnoreCase (u.getUserName ()) || user.equalsIgnoreCase (u.getUpn()))
                    && domain.equalsIgnoreCase (u.getDomain ())) 
            {
                return u;
            }
        }
        
        return null;
    }
    
    /**
     * Randomly chooses one of two memberOf shapes on each call. The first adds one
     * "CN=<group>,<search base>" value per group in the user's domain. The second adds a single
     * value that joins every group's CN, whatever its domain, before the search base. For example,
     * groups g1 and g2 give "CN=g1,CN=g2,<search base>". If the user has no mapping, nothing is
     * added.
     */
    private void fillMockGroups (BasicAttribute groupsAttr, User user) {
        List<AdGroup> groups = userGroups.get(user);
        
        if (groups == null) {
            return;
        }

        String domain = user.getDomain();
        
        if (new Random ().nextBoolean ()) {
            for (AdGroup adGroup : groups) {
                if (domain.equals (adGroup.group.getDomain ()))
                    groupsAttr.add ("CN=" + adGroup.group.getName () + "," + getSearchBase(domain));
            }
        }
        else {
            StringBuilder sb = new StringBuilder();
            for (AdGroup adGroup : groups) {
                sb.append ("CN=" + adGroup.group.getName () + ",");
            }
            
            if (sb.length () > 0) {
                groupsAttr.add (sb.toString () + getSearchBase(domain));
            }
        }
    }

    /**
     * Tries each name in order and skips names that throw; returns null instead of throwing when
     * none of them matches.
     */
    @Override
    protected Attributes getUserBasicAttributes(List<String> usernames, String domain) throws AuthenticationException {
        for (String username : usernames) {
            try {
                Attributes attrs = getUserBasicAttributes (username, domain);
                if (attrs != null) {
                    return attrs;
                }
            }
            catch (AuthenticationException e) {
                continue;
            }
        }
        
        return null;
    }
    
    @Override
    public void authenticate (String domain) throws AuthenticationException {
        if (badPassword) {
            throw new AuthenticationException ("");
        }
    }

    /**
     * Throws AuthenticationFailedException when no user matches; the attribute values are copied
     * from the stored User.
     */
    @Override
    protected Attributes getUserBasicAttributes(String username, String domain) throws AuthenticationException {
        
        User user = getMockUser (username, domain);
        
        if (user == null) {
            throw new AuthenticationFailedException ("");
        }

        BasicAttributes attributes = new BasicAttributes();
        
        BasicAttribute usernameAttribute = new BasicAttribute("sAMAccountName");
        usernameAttribute.add(user.getUserName());
        attributes.put(usernameAttribute);
        
        BasicAttribute mailAttribute = new BasicAttribute("mail");
        mailAttribute.add(user.getEmail());
        attributes.put(mailAttribute);
        
        BasicAttribute upnAttribute = new BasicAttribute("userPrincipalName");
        upnAttribute.add(user.getUpn());
        attributes.put(upnAttribute);
        
        BasicAttribute groupsAttribute = new BasicAttribute("memberOf");
        fillMockGroups (groupsAttribute, user);
        attributes.put(groupsAttribute);

        return attributes;
    }
    
    /**
     * The glob becomes a case-insensitive regex that must match the whole group name, and the
     * domain is compared ignoring case. Each result holds only a "name" attribute.
     */
    @Override
    protected ArrayList<Attributes> getGroupAttribs (String namePattern, String domain) throws AuthenticationException {
        ArrayList<Attributes> atttribs = new ArrayList<>();

        Pattern patt = Pattern.compile(RegexUtils.globToRegex(namePattern), Pattern.CASE_INSENSITIVE);
        for (AdGroup adGroup : groups) {
            if (adGroup.group.getDomain ().equalsIgnoreCase (domain) && patt.matcher(adGroup.group.getName()).matches()) {
                BasicAttributes attributes = new BasicAttributes();
                BasicAttribute groupAttribute = new BasicAttribute("name");
                groupAttribute.add(adGroup.group.getName());
                attributes.put(groupAttribute);
                atttribs.add (attributes);
            }
        }
        
        return atttribs;
    }
    
    /**
     * Ignores the distinguished name and returns the user's direct groups from queryUserGroups,
     * turning an unknown user into an AuthenticationException with an empty message.
     */
    @Override
    protected ArrayList<Group> getNestedGroupsChainRule (String sam, String domain, String distringuishedName) throws AuthenticationException {
        try {
            return new ArrayList<>(queryUserGroups (sam, domain));
        }
        catch (RBACException e) {
            throw new AuthenticationException(""); 
        }
    }

    /**
     * Domains that were never registered get a new attributes object on each call, with the domain
     * itself as the NetBIOS name and no suffixes; this object is not stored.
     */
    @Override
    public ActiveDirectoryQueryCache.DomainAttributes getActiveDirectoryConfigurationAttributes(String domain)
            throws AuthenticationException {
        
        ActiveDirectoryQueryCache.DomainAttributes domainAttributes = domains.get(domain);
        
        if (domainAttributes == null) {
            TinySet<String> alternateUpns = new TinySet<String>();
            domainAttributes = new ActiveDirectoryQueryCache.DomainAttributes(domain, alternateUpns);
        }
        
        return domainAttributes;
    }
    
    @Override
    public boolean isDirectoryAvailable() {
        return true;
    }
    
    // RBAC query methods ---
    
    @Override
    public Collection<Group> queryUserGroups(String userName, String domain) throws RBACException {

        // Unlike getMockUser, the name and domain must match exactly, including case. The first
        // matching entry wins, and an unknown user raises RBACException.
        List<AdGroup> adGroups = null;
        for (Map.Entry<User, List<AdGroup>> entry : userGroups.entrySet ()) {
            if (entry.getKey ().getUserName ().equals(userName) && entry.getKey ().getDomain ().equals (domain)) {
                adGroups = entry.getValue ();
                break;
            }
        }
        
        if (adGroups == null) {
            throw new RBACException ("User not found");
        }
        
        List<Group> groups = new ArrayList<>(adGroups.size ());
        for (AdGroup group : adGroups) {
            groups.add (group.group);
        }
        
        return groups;
    }

    @Override
    public Collection<Group> queryGroups(String prefix, String domain) throws RBACException {
        // Domain and prefix are compared with case, and an empty prefix returns every group in the
        // domain.
        List<Group> groups = new ArrayList<>();
        
        for (AdGroup group : this.groups) {
            if (group.group.getDomain ().equals (domain) && group.group.getName ().startsWith(prefix)) {
                groups.add (group.group);
            }
        }
        
        return groups;
    }

    @Override
    public String getDefaultDomain() {
        return this.defaultDomain;
    }

}

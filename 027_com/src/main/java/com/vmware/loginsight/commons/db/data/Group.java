/*
 * Describes a directory group by type, domain, name and role, with an optional directory id and a
 * link to the auth provider's group record. Each constructor lowercases the name and domain of AD
 * groups, but the setters store values as given. Equality compares the type exactly and the domain
 * and name ignoring case, and hashCode folds case so that equal groups hash alike.
 */
package com.vmware.loginsight.commons.db.data;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.enums.DirectoryType;
import com.vmware.loginsight.rbac.AuthProviderUserGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.builder.HashCodeBuilder;

public class Group {
    private int id;
    private DirectoryType directoryType;
    private String directoryId;
    private String domain;
    private String name;
    private UserRole role;
    private AuthProviderUserGroup authProviderUserGroup;

    public Group(
            DirectoryType type,
            String domain,
            String groupName,
            UserRole role) {

        // Only this constructor validates its input. It sets id to -1, while the auth-provider
        // constructor leaves id at 0 and role null.
        if (type == null || StringUtils.empty(domain) || StringUtils.empty(groupName)) {
            throw new IllegalArgumentException("Empty type, domain or group name");
        }
        this.id = -1;
        this.directoryType = type;
        this.domain = domain;
        this.name = groupName;
        if (directoryType.equals(DirectoryType.AD)) {
            this.name = getAdName(name);
            this.domain = getAdName(this.domain);
        }
        this.role = role;
    }

    /**
     * Copies everything except authProviderUserGroup. Throws NullPointerException when the
     * source's directoryType is null, because equals is called on it.
     */
    public Group(Group group) {
        this.id = group.id;
        this.directoryType = group.directoryType;
        this.domain = group.domain;
        this.name = group.name;
        if (directoryType.equals(DirectoryType.AD)) {
            this.name = getAdName(name);
            this.domain = getAdName(this.domain);
        }
        this.role = group.role;
        this.setDirectoryId(group.getDirectoryId());
    }

    public Group(AuthProviderUserGroup authProviderUserGroup) {
        this.directoryType = authProviderUserGroup.getType();
        this.domain = authProviderUserGroup.getDomain();
        this.name = authProviderUserGroup.getName();
        if (directoryType.equals(DirectoryType.AD)) {
            this.name = getAdName(name);
            this.domain = getAdName(this.domain);
        }
        this.authProviderUserGroup = authProviderUserGroup;
        this.setDirectoryId(authProviderUserGroup.getId());
    }

    private static String getAdName(String name) {
        return name.toLowerCase();
    }

    /**
     * Maps each character through upper and then lower case, the same per-character test
     * equalsIgnoreCase uses, so strings it treats as equal fold to one value; "Ops" and "OPS" both
     * become "ops".
     */
    private static String foldCase(String s) {
        if (s == null) return null;
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = Character.toLowerCase(Character.toUpperCase(chars[i]));
        }
        return new String(chars);
    }

    /**
     * Builds one Group per element, in iteration order, with no deduplication.
     */
    public static List<Group> fromDirectoryGroups(Collection<AuthProviderUserGroup> authProviderUserGroups) {
        List<Group> groups = new ArrayList<Group>(authProviderUserGroups.size());
        for (AuthProviderUserGroup authProviderUserGroup : authProviderUserGroups) {
            groups.add(new Group(authProviderUserGroup));
        }
        return groups;
    }

    public Group() {
    }

    @Deprecated
    public int getId() {
        return id;
    }

    @Deprecated
    public void setId(int id) {
        this.id = id;
    }

    public String getDirectoryId() {
        return directoryId;
    }

    public DirectoryType getDirectoryType() {
        return directoryType;
    }

    public void setDirectoryType(DirectoryType type) {
        this.directoryType = type;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getName() {
        return name;
    }

    public void setName(String groupName) {
        this.name = groupName;
    }

    public UserRole getRole() {
        return role;
    }

    public void setRole(UserRole role) {
        this.role = role;
    }

    public AuthProviderUserGroup getAuthProviderUserGroup() {
        return authProviderUserGroup;
    }

    public void setAuthProviderUserGroup(AuthProviderUserGroup authProviderUserGroup) {
        this.authProviderUserGroup = authProviderUserGroup;
    }

    public boolean getIsAdGroup() {
        return directoryType == DirectoryType.AD;
    }

    public boolean getIsVidmGroup() {
        return directoryType == DirectoryType.VIDM;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Group group = (Group) o;

        // Enum values are compared by reference; a null type matches only another null type.
        if (directoryType != null ? directoryType != group.directoryType : group.directoryType != null)
            return false;
        if (domain != null ? !domain.equalsIgnoreCase(group.domain) : group.domain != null)
            return false;
        if (name != null ? !name.equalsIgnoreCase(group.name) : group.name != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Must agree with equals, so it hashes the same three fields, with name and domain
        // case-folded; role, id and directoryId take part in neither.
        return new HashCodeBuilder(25, 31)
                .append(directoryType)
                .append(foldCase(name))
                .append(foldCase(domain))
                .toHashCode();
    }

    @Override
    public String toString() {
        return "(directoryType= " + this.directoryType + ", domain=" + this.domain + ", group=" + this.name + ")";
    }

    public void setDirectoryId(String directoryId) {
        this.directoryId = directoryId;
    }
}

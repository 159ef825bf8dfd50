/*
 * Describes a group by name, domain and role, with setters that return this for chaining. Name and
 * domain pass DataChecker.checkString with a limit of 255 and a label before they are stored,
 * while id and role are stored unchecked. Equality and hashing cover name, role and domain but not
 * the id.
 */
package com.vmware.loginsight.database.dao;

import com.vmware.loginsight.database.commons.DataChecker;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class GroupDO {
    
    private int id;
    private String name;
    private String domain;
    private UserRoleDO role;
    
    public GroupDO setId(int id) {
        this.id = id;
        return this;
    }
    
    public int getId() {
        return id;
    }
    
    public GroupDO setName(String name) {
        // Validation runs before assignment, so if DataChecker rejects a value by throwing, it
        // never reaches the field.
        DataChecker.checkString(name, 255, "group name");
        this.name = name;
        return this;
    }
    
    public String getName() {
        return name;
    }
    
    public GroupDO setRole(UserRoleDO role) {
        this.role = role;
        return this;
    }
    
    public UserRoleDO getRole() {
        return role;
    }
    
    public GroupDO setDomain(String domain) {
        DataChecker.checkString(domain, 255, "domain");
        this.domain = domain;
        return this;
    }
    
    public String getDomain() {
        return domain;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof GroupDO) {
            if (obj == this) {
                return true;
            }
            GroupDO another = (GroupDO) obj;
            // Groups with the same name, role and domain are equal whatever their ids; the role
            // comparison relies on UserRoleDO's equals.
            return new EqualsBuilder()
                    .append(getName(), another.getName())
                    .append(getRole(), another.getRole())
                    .append(getDomain(), another.getDomain())
                    .isEquals();
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        // Hashes the same three values that equals compares.
        return new HashCodeBuilder(11, 31)
                .append(getName())
                .append(getRole())
                .append(getDomain())
                .toHashCode();
    }
}

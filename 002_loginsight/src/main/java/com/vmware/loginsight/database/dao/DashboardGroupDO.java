/*
 * Data object for a dashboard group: a content string plus the owner and id held by UserContentDO,
 * with setters that return this for chaining. Equality and hash use only content and owner, so two
 * objects that differ only in id are equal.
 */
package com.vmware.loginsight.database.dao;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class DashboardGroupDO extends UserContentDO {
    private String content;

    /**
     * Overridden only to narrow the return type, so chained calls keep the DashboardGroupDO type.
     */
    @Override
    public DashboardGroupDO setId(int id) {
        super.setId(id);
        return this;
    }

    public String getContent() {
        return content;
    }

    public DashboardGroupDO setContent(String content) {
        this.content = content;
        return this;
    }

    @Override
    public DashboardGroupDO setOwner(UserDO owner) {
        super.setOwner(owner);
        return this;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null && obj instanceof DashboardGroupDO) {
            if (obj == this) {
                return true;
            }

            DashboardGroupDO another = (DashboardGroupDO) obj;
            return new EqualsBuilder().append(getContent(), another.getContent())
                    .append(getOwner(), another.getOwner())
                    .isEquals();
        }
        return false;
    }

    /**
     * Built from the same two fields as equals, keeping the equals and hashCode contract.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(11, 31).append(getContent())
                .append(getOwner())
                .toHashCode();
    }
}

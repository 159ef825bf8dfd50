/*
 * Holds the nine values that describe a shared dashboard link as a mutable bean: short name,
 * dashboard name, content pack and dashboard ids, query constraints as JSON text, query start and
 * end, expiry, and owner. It can be built three ways: empty, from all nine values, or as a copy of
 * another instance. Equality and hashing both cover all nine fields through the Apache Commons
 * builders. Two instances are equal exactly when every field matches, nulls included, and equal
 * instances hash alike.
 */
package com.vmware.loginsight.database.dao;

import java.util.UUID;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class SharedDashboardUrlDO {
    private String shortName;
    private String dashboardName;
    private String contentpackId;
    private String dashboardId;
    private String queryConstraintsJson;
    private Long queryStartTimeMillis;
    private Long queryEndTimeMillis;
    private Long expires;
    private UUID ownerId;

    /**
     * Leaves every field null; callers fill it through the setters.
     */
    public SharedDashboardUrlDO() {

    }

    /**
     * Stores each argument as given, with no checks, so any of them may be null.
     */
    public SharedDashboardUrlDO(String shortName, String dashboardName, String contentpackId, String dashboardId, String queryConstraintsJson, Long queryStartTimeMillis, Long queryEndTimeMillis, Long expires, UUID ownerId) {
        this.shortName = shortName;
        this.dashboardName = dashboardName;
        this.contentpackId = contentpackId;
        this.dashboardId = dashboardId;
        this.queryConstraintsJson = queryConstraintsJson;
        this.queryStartTimeMillis = queryStartTimeMillis;
        this.queryEndTimeMillis = queryEndTimeMillis;
        this.expires = expires;
        this.ownerId = ownerId;
    }

    /**
     * Copies field by field through the getters; every field is a String, Long or UUID, all
     * immutable, so the copy shares nothing that can change under it. A null item throws
     * NullPointerException at the first getter.
     */
    public SharedDashboardUrlDO(SharedDashboardUrlDO item) {
        shortName = item.getShortName();
        dashboardName = item.getDashboardName();
        contentpackId = item.getContentpackId();
        dashboardId = item.getDashboardId();
        queryConstraintsJson = item.getQueryConstraintsJson();
        queryStartTimeMillis = item.getQueryStartTimeMillis();
        queryEndTimeMillis = item.getQueryEndTimeMillis();
        expires = item.getExpires();
        ownerId = item.getOwnerId();
    }

    @Override
    public boolean equals(Object obj) {
        // The instanceof test on its own already fails for null and for other types; a subclass
        // instance passes it and is compared on the same nine fields.
        if (obj == null || !(obj instanceof SharedDashboardUrlDO)) {
            return false;
        } else if (obj == this) {
            return true;
        }

        SharedDashboardUrlDO another = (SharedDashboardUrlDO)obj;
        EqualsBuilder builder = new EqualsBuilder();
        // EqualsBuilder compares each pair with equals and treats two nulls as equal, so two
        // instances with all fields null are equal; this field list must match the one in
        // hashCode.
        return builder.append(this.getShortName(), another.getShortName())
                .append(this.getQueryConstraintsJson(), another.getQueryConstraintsJson())
                .append(this.getQueryStartTimeMillis(), another.getQueryStartTimeMillis())
                .append(this.getQueryEndTimeMillis(), another.getQueryEndTimeMillis())
                .append(this.getDashboardName(), another.getDashboardName())
                .append(this.getContentpackId(), another.getContentpackId())
                .append(this.getDashboardId(), another.getDashboardId())
                .append(this.getExpires(), another.getExpires())
                .append(this.getOwnerId(), another.getOwnerId())
                .isEquals();
    }

    @Override
    public int hashCode() {
        // 11 is the starting value and 31 the multiplier, and HashCodeBuilder requires both to be
        // odd and nonzero; each appended field, null included, is folded into the total in this
        // order.
        HashCodeBuilder hc = new HashCodeBuilder(11, 31);
        // Every field has a setter, so changing one after the object is put into a hash-based set
        // or map changes this value, and the entry can no longer be found.
        return hc
                .append(this.getShortName())
                .append(this.getQueryConstraintsJson())
                .append(this.getQueryStartTimeMillis())
                .append(this.getQueryEndTimeMillis())
                .append(this.getDashboardName())
                .append(this.getContentpackId())
                .append(this.getDashboardId())
                .append(this.getExpires())
                .append(this.getOwnerId())
                .toHashCode();
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getDashboardName() {
        return dashboardName;
    }

    public void setDashboardName(String dashboardName) {
        this.dashboardName = dashboardName;
    }

    public Long getExpires() {
        return expires;
    }

    public void setExpires(Long expires) {
        this.expires = expires;
    }

    public void setOwnerId(UUID ownerId) {
        this.ownerId = ownerId;
    }

    public UUID getOwnerId() {
        return ownerId;
    }

    public String getContentpackId() {
        return contentpackId;
    }

    public void setContentpackId(String contentpackId) {
        this.contentpackId = contentpackId;
    }

    public String getDashboardId() {
        return dashboardId;
    }

    public void setDashboardId(String dashboardId) {
        this.dashboardId = dashboardId;
    }

    public String getQueryConstraintsJson() {
        return queryConstraintsJson;
    }

    public void setQueryConstraintsJson(String queryConstraintsJson) {
        this.queryConstraintsJson = queryConstraintsJson;
    }

    public Long getQueryStartTimeMillis() {
        return queryStartTimeMillis;
    }

    public void setQueryStartTimeMillis(Long queryStartTimeMillis) {
        this.queryStartTimeMillis = queryStartTimeMillis;
    }

    public Long getQueryEndTimeMillis() {
        return queryEndTimeMillis;
    }

    public void setQueryEndTimeMillis(Long queryEndTimeMillis) {
        this.queryEndTimeMillis = queryEndTimeMillis;
    }


}

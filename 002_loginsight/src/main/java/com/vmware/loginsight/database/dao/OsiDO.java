/*
 * Mutable record of one osi row, with chained setters that each return the object itself.
 * setIpAddress is the only setter that checks its input, through DataChecker, before assigning it.
 * Equality and hashing use IP address, ingest source, ingest count and last time, and leave id
 * out.
 */
package com.vmware.loginsight.database.dao;

import com.vmware.loginsight.database.commons.DataChecker;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Domain Object class for osi table
 */
public class OsiDO {
    private int id;
    private String ipAddress;
    private Integer ingestSource;
    private Long lastTime;
    private Long ingestCount;

    public OsiDO setId(int id) {
        this.id = id;
        return this;
    }

    public int getId() {
        return id;
    }

    public OsiDO setIpAddress(String ipAddress) {
        // Validation comes before the assignment, so the field is set only after both DataChecker
        // calls return.
        DataChecker.checkString(ipAddress, 0xFF, "ip address");
        DataChecker.checkStringNotEmpty(ipAddress, "ip address");
        this.ipAddress = ipAddress;
        return this;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public Integer getIngestSource() {
        return ingestSource;
    }

    public OsiDO setIngestSource(Integer ingestSource) {
        this.ingestSource = ingestSource;
        return this;
    }

    public Long getLastTime() {
        return lastTime;
    }

    public OsiDO setLastTime(Long lastTime) {
        this.lastTime = lastTime;
        return this;
    }

    public Long getIngestCount() {
        return ingestCount;
    }

    public OsiDO setIngestCount(Long ingestCount) {
        this.ingestCount = ingestCount;
        return this;
    }

    /**
     * Two objects that differ only in id are equal, and null fields compare equal to null through
     * EqualsBuilder.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof OsiDO)) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        OsiDO another = (OsiDO) obj;
        return new EqualsBuilder()
                .append(getIpAddress(), another.getIpAddress())
                .append(this.getIngestSource(), another.ingestSource)
                .append(getIngestCount(), another.getIngestCount())
                .append(getLastTime(), another.getLastTime())
                .isEquals();
    }

    /**
     * Hashes the same four fields that equals compares, so equal objects share a hash;
     * HashCodeBuilder needs an odd seed and multiplier, here 11 and 31.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(0xB, 0x1F)
                .append(getIpAddress())
                .append(getIngestSource())
                .append(getIngestCount())
                .append(getLastTime())
                .toHashCode();
    }

}

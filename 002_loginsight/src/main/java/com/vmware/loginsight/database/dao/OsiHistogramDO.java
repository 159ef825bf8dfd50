/*
 * Mutable record of one histogram row holding year, month and unique count, with setters that
 * return the object for chaining. equals and hashCode both use those three fields and ignore id.
 */
package com.vmware.loginsight.database.dao;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Domain Object class for osi histogram table
 */
public class OsiHistogramDO {
    private int id;
    private Integer yearPeriod;
    private Integer monthPeriod;
    private Long uniqueCount;

    public OsiHistogramDO setId(int id) {
        this.id = id;
        return this;
    }

    public int getId() {
        return id;
    }

    public Integer getYearPeriod() {
        return yearPeriod;
    }

    public OsiHistogramDO setYearPeriod(Integer yearPeriod) {
        this.yearPeriod = yearPeriod;
        return this;
    }

    public Integer getMonthPeriod() {
        return monthPeriod;
    }

    public OsiHistogramDO setMonthPeriod(Integer monthPeriod) {
        this.monthPeriod = monthPeriod;
        return this;
    }

    public Long getUniqueCount() {
        return uniqueCount;
    }

    public OsiHistogramDO setUniqueCount(Long uniqueCount) {
        this.uniqueCount = uniqueCount;
        return this;
    }
    /**
     * Two instances with the same year, month and unique count are equal even when their ids
     * differ, e.g. ids 1 and 2 for the same month and count.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof OsiHistogramDO)) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        OsiHistogramDO another = (OsiHistogramDO) obj;
        return new EqualsBuilder()
                .append(yearPeriod, another.yearPeriod)
                .append(monthPeriod, another.monthPeriod)
                .append(getUniqueCount(), another.getUniqueCount())
                .isEquals();
    }

    /**
     * Uses the same three fields as equals, with the odd seed 11 and multiplier 31 that
     * HashCodeBuilder requires.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(0xB, 0x1F)
                .append(getYearPeriod())
                .append(getMonthPeriod())
                .append(getUniqueCount())
                .toHashCode();
    }

}

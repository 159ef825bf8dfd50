/*
 * Holds one host name with a last time and an ingest count as a mutable value object. Equality,
 * hashing and the text form all read the three fields, so changing a field while an instance sits
 * in a hash-based collection can leave it unfindable.
 */
package com.vmware.loginsight.commons.db.data;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.i18n.I18nUtil;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class Osi
{
    private String hostName;
    private Long lastTime;
    private Long ingestCount;

    public Osi()
    {
        // Uses an empty host name and -1 for both numbers, so any two default instances are equal.
        this("", -1L, -1L);
    }

    public Osi(String hostName, Long lastTime, Long count)
    {
        this.hostName = hostName;
        this.lastTime = lastTime;
        this.ingestCount = count;
    }

    public String getHostName()
    {
        return hostName;
    }

    public void setHostName(String hostName)
    {
        this.hostName = hostName;
    }

    public Long getLastTime()
    {
        return lastTime;
    }
    
    public void setLastTime(Long lastTime)
    {
        this.lastTime = lastTime;
    }
    
    public Long getIngestCount()
    {
        return ingestCount;
    }

    public void setIngestCount(Long ingestCount)
    {
        this.ingestCount = ingestCount;
    }

    @Override
    public String toString()
    {
        // Looks up the format pattern on every call; it must take three arguments in the order
        // host name, last time, ingest count.
        return String.format(I18nUtil.getMessage("com.vmware.loginsight.commons.db.data.Osi.formatToString"), 
                StringUtils.safeString(hostName), lastTime, ingestCount);
    }
    
    @Override
    public int hashCode()
    {
        // Hashes the same three fields that equals compares, so equal instances get equal hash
        // codes.
        return new HashCodeBuilder(11, 31).
                append(hostName).
                append(lastTime).
                append(ingestCount).
                toHashCode();
    }
    
    @Override
    public boolean equals(Object obj)
    {
        // Subclass instances pass this check and are compared on the three fields alone.
        if(null == obj || !(obj instanceof Osi))
            return false;
        
        Osi that = (Osi)obj;
        return new EqualsBuilder().
                append(this.hostName, that.hostName).
                append(this.lastTime, that.lastTime).
                append(this.ingestCount, that.ingestCount).
                isEquals();
    }
}

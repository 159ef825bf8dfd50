/*
 * Describes a group of web service resources that share a thread limit. resources defaults to an
 * insertion-ordered set. equals and hashCode compare its contents as arrays, so order counts: two
 * pools holding the same resources, added in a different order, are unequal.
 */
package com.vmware.loginsight.config;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.enums.WebServiceResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class WebServicePool {
    public Collection<WebServiceResource> resources = new LinkedHashSet<WebServiceResource>();
    public int maxThreads = 0;

    public Collection<WebServiceResource> getResources() {
        return resources;
    }

    /**
     * A null argument becomes an empty insertion-ordered set. Any other collection is stored as
     * given, not copied, so its ordering and duplicates carry into equals and getResourcesCsv.
     */
    public void setResources(Collection<WebServiceResource> resources) {
        if (resources == null)
            resources = new LinkedHashSet<WebServiceResource>();
        this.resources = resources;
    }

    public int getMaxThreads() {
        return maxThreads;
    }

    public void setMaxThreads(int maxThreads) {
        this.maxThreads = maxThreads;
    }

    public boolean getContainsCatchAll() {
        return resources.contains(WebServiceResource.CATCH_ALL);
    }

    /**
     * Prefixes each resource URL with a slash and joins the results with a comma and a space, in
     * iteration order. For URLs a and b the result is "/a, /b".
     */
    public String getResourcesCsv() {
        List<String> strs = new ArrayList<String>();
        for (WebServiceResource r : this.resources)
            strs.add( "/" + r.getResourceUrl());
        return StringUtils.join(strs, ", ");
    }

    /**
     * Compares maxThreads and the resources element by element in iteration order.
     */
    @Override
    public boolean equals(Object obj) {
        if ((!(obj instanceof WebServicePool)) || (obj == null))
            return false;

        if (obj == this)
            return true;

        WebServicePool another = (WebServicePool)obj;
        return new EqualsBuilder()
                   .append(this.resources.toArray(), another.resources.toArray())
                   .append(this.maxThreads, another.maxThreads)
                   .isEquals();
    }

    @Override
    public int hashCode() {
        return
            new HashCodeBuilder(13, 31)
                .append(this.resources.toArray())
                .append(this.maxThreads)
                .toHashCode();
    }

}

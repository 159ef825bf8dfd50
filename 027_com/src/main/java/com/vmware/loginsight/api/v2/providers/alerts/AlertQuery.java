/*
 * Holds an alert's two query strings in a mutable bean whose equality and hash code are computed
 * by reflection over its fields.
 */
package com.vmware.loginsight.api.v2.providers.alerts;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * The query of an alert: its chart query (JSON or PIQL) and its message query.
 */
public class AlertQuery {

    private String chartQuery;
    private String messageQuery;

    public AlertQuery() {
    }

    public AlertQuery(String chartQuery, String messageQuery) {
        this.chartQuery = chartQuery;
        this.messageQuery = messageQuery;
    }

    public String getChartQuery() {
        return chartQuery;
    }

    public void setChartQuery(String chartQuery) {
        this.chartQuery = chartQuery;
    }

    public String getMessageQuery() {
        return messageQuery;
    }

    public void setMessageQuery(String messageQuery) {
        this.messageQuery = messageQuery;
    }

    @Override
    public int hashCode() {
        // reflectionHashCode reads every non-transient field, so a field added later joins the
        // hash on its own; changing a field after storing the object in a hash set moves its hash.
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public boolean equals(Object obj) {
        // Compares field by field, with two null fields counting as equal; a null obj gives false.
        return EqualsBuilder.reflectionEquals(this, obj);
    }
}

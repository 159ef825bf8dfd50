/*
 * Carries a query as plain strings for its constraints, aggregations, groups and order, plus a
 * result range and a timeout, through getters and setters that do no checks. It is Serializable so
 * it can be stored or sent whole. The no-argument constructor keeps the defaults below, while the
 * full constructor overrides every field.
 */
package com.vmware.loginsight.web.piql;

import java.io.Serializable;

public class SimplifiedQuery implements Serializable {
    /**
     * The four text parts stay null until they are set.
     */
    private String constraints;
    private String aggregations;
    private String groups;
    private String order;
    /**
     * By default the query asks for results 1 to 50, with a timeout of 30000 ms, that is 30
     * seconds.
     */
    private int resultsFrom = 1;
    private int resultsTo = 50;
    private int timeout = 30000;  // in millis


    public SimplifiedQuery() {
    }

    public SimplifiedQuery(String constraints, String aggregations, String groups, String order, int resultsFrom, int resultsTo, int timeout) {
        this.constraints = constraints;
        this.aggregations = aggregations;
        this.groups = groups;
        this.order = order;
        this.resultsFrom = resultsFrom;
        this.resultsTo = resultsTo;
        this.timeout = timeout;
    }

    public String getConstraints() {
        return constraints;
    }

    public void setConstraints(String constraints) {
        this.constraints = constraints;
    }

    public String getAggregations() {
        return aggregations;
    }

    public void setAggregations(String aggregations) {
        this.aggregations = aggregations;
    }

    public String getGroups() {
        return groups;
    }

    public void setGroups(String groups) {
        this.groups = groups;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public int getResultsFrom() {
        return resultsFrom;
    }

    public void setResultsFrom(int resultsFrom) {
        this.resultsFrom = resultsFrom;
    }

    public int getResultsTo() {
        return resultsTo;
    }

    public void setResultsTo(int resultsTo) {
        this.resultsTo = resultsTo;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

}

/*
 * Carries one query as pulled from a remote cluster: its PIQL text, the client that sent it, the
 * remote query token and a from/to pair, all held in final fields set once by the constructor.
 * Equality and hashing use all five fields, so two records with the same text, client, token and
 * bounds collapse into one entry in hash-based collections. The string form re-parses the PIQL
 * text on every call to add the query's time range, its duration and a short type tag.
 */
package com.vmware.loginsight.query.forwarding;

import com.vmware.loginsight.commons.TimeRange;
import com.vmware.loginsight.piql.PIQLQuery;
import com.vmware.loginsight.piql.PIQLQueryHelper;
import com.vmware.loginsight.piql.parser.PIQLParser;
import com.vmware.loginsight.services.logging.ClientInfo;

public class QueryDetails {

    private final String piql;
    private final ClientInfo clientInfo;
    private final String token;
    private final int from;
    private final int to;

    public QueryDetails(String piql, ClientInfo clientInfo, String token,
            int from, int to) {
        this.piql = piql;
        this.clientInfo = clientInfo;
        this.token = token;
        this.from = from;
        this.to = to;
    }

    public String getPiql() {
        return piql;
    }

    public ClientInfo getClientInfo() {
        return clientInfo;
    }

    public String getToken() {
        return token;
    }

    public int getFrom() {
        return from;
    }

    public int getTo() {
        return to;
    }

    @Override
    public String toString() {
        // Parsing happens on each toString call, so logging a record costs a full PIQL parse. The
        // time range comes from the parsed query, not from the from/to fields.
        PIQLQuery query = PIQLParser.mustParse(getPiql());
        TimeRange timeRange = PIQLQueryHelper.extractTimeRange(query);
        String queryType = queryType(query);
        // Duration is the time range's end minus its start, so a range from 1000 to 61000 prints a
        // duration of 60000.
        return String.format("QueryDetails [piql=%s, clientInfo=%s, token=%s, "
                + "from=%d, to=%d, timeRange=%s, duration=%d, type=%s]",
                getPiql(), getClientInfo(), getToken(),
                getFrom(), getTo(), timeRange,
                timeRange.to - timeRange.from, queryType);
    }

    /**
     * Picks one of four tags from two facts. A missing group-by clause gives the M tags and a
     * present one gives the A tags, and a regex item in the query appends R, so a grouped query
     * with a regex yields AQR.
     */
    private static String queryType(PIQLQuery piql) {
        boolean regex = piql.containsRegexItem();
        if (piql.groupByClause == null) {
            return regex ? "MQR" : "MQ";
        } else {
            return regex ? "AQR" : "AQ";
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((getClientInfo() == null) ? 0 : getClientInfo().hashCode());
        result = prime * result + getFrom();
        result = prime * result + ((getPiql() == null) ? 0 : getPiql().hashCode());
        result = prime * result + getTo();
        result = prime * result + ((getToken() == null) ? 0 : getToken().hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        QueryDetails other = (QueryDetails) obj;
        if (getClientInfo() == null) {
            if (other.getClientInfo() != null) {
                return false;
            }
        } else if (!getClientInfo().equals(other.getClientInfo())) {
            return false;
        }
        if (getFrom() != other.getFrom()) {
            return false;
        }
        if (getPiql() == null) {
            if (other.getPiql() != null) {
                return false;
            }
        } else if (!getPiql().equals(other.getPiql())) {
            return false;
        }
        if (getTo() != other.getTo()) {
            return false;
        }
        if (getToken() == null) {
            if (other.getToken() != null) {
                return false;
            }
        } else if (!getToken().equals(other.getToken())) {
            return false;
        }
        return true;
    }

}

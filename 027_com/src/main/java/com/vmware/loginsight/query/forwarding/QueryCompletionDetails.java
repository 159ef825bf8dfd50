/*
 * Immutable record of one query completion, holding its token, last response time, origin, type
 * and cluster GUID. Equality and hashing cover all five fields, and every string field may be
 * null.
 */
package com.vmware.loginsight.query.forwarding;

/**
 * Contains details about a query completion. Used to formulate query responses.
 *
 */
public class QueryCompletionDetails {
  private final String queryToken;
  private final long lastResponseTime;
  private final String queryOrigin;
  private final String queryType;
  private final String clusterGuid;

  public QueryCompletionDetails(String queryToken, long lastResponseTime, String queryOrigin, String queryType, String clusterGuid) {
    this.queryToken = queryToken;
    this.lastResponseTime = lastResponseTime;
    this.queryOrigin = queryOrigin;
    this.queryType = queryType;
    this.clusterGuid = clusterGuid;
  }

  public String getQueryToken() {
    return queryToken;
  }

  public long getLastResponseTime() {
    return lastResponseTime;
  }

  public String getQueryOrigin() {
    return queryOrigin;
  }

  public String getQueryType() {
    return queryType;
  }

  public String getClusterGuid() {
    return clusterGuid;
  }

  @Override
  public String toString() {
    // The response time is printed with %d as a raw number, and null strings print as "null".
    return String.format("QueryCompletionDetails [queryToken=%s][lastResponseTime=%d][queryOrigin=%s][queryType=%s][Cluster-Guid=%s]", getQueryToken(), getLastResponseTime(), getQueryOrigin(), getQueryType(), getClusterGuid());
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Each null string field adds 0, and each step multiplies the running result by 31 before
    // adding the next field's hash.
    result = prime * result + (getClusterGuid() == null ? 0 : getClusterGuid().hashCode());
    // Folds the long into an int by XORing its high and low 32 bits. For example, a value of 5
    // contributes 5.
    result = prime * result + (int) (getLastResponseTime() ^ (getLastResponseTime() >>> 32));
    result = prime * result + (getQueryOrigin() == null ? 0 : getQueryOrigin().hashCode());
    result = prime * result + (getQueryToken() == null ? 0 : getQueryToken().hashCode());
    result = prime * result + (getQueryType() == null ? 0 : getQueryType().hashCode());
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
    // Comparing exact classes means an instance of a subclass never equals an instance of this
    // class.
    if (getClass() != obj.getClass()) {
      return false;
    }
    QueryCompletionDetails other = (QueryCompletionDetails) obj;
    // Null-safe check: two null GUIDs match, but a null against a non-null value does not. The
    // same pattern is used for origin, token and type.
    if (getClusterGuid() == null) {
      if (other.getClusterGuid() != null) {
        return false;
      }
    } else if (!getClusterGuid().equals(other.getClusterGuid())) {
      return false;
    }
    // The response time is compared as a primitive, so only identical values match.
    if (getLastResponseTime() != other.getLastResponseTime()) {
      return false;
    }
    if (getQueryOrigin() == null) {
      if (other.getQueryOrigin() != null) {
        return false;
      }
    } else if (!getQueryOrigin().equals(other.getQueryOrigin())) {
      return false;
    }
    if (getQueryToken() == null) {
      if (other.getQueryToken() != null) {
        return false;
      }
    } else if (!getQueryToken().equals(other.getQueryToken())) {
      return false;
    }
    if (getQueryType() == null) {
      if (other.getQueryType() != null) {
        return false;
      }
    } else if (!getQueryType().equals(other.getQueryType())) {
      return false;
    }
    return true;
  }

}

/*
 * Enumerates ascending and descending as the two possible sort directions.
 */
package com.vmware.loginsight.analytics;

public enum OrderDirection {
  ASC, DESC
}

/*
 * Names the two kinds of log input source: a single file or a file series.
 */
package com.vmware.loginsight.repository;

public enum LogInputSourceType {
  FILE_INPUT,
  FILE_SERIES_INPUT
}

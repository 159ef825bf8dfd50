/*
 * Builds usage report criteria from a query-string map of parameter names to value arrays.
 * fromQueryString reads every "usageType" value plus the first "start" and "end" values. A missing
 * or unparsable time falls back to a window of the last 30 days ending now.
 */
package com.vmware.loginsight.api.v2.providers.usagereports;

import com.vmware.loginsight.api.UsageType;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Encapsulates the criteria for a valid usage report request.
 */
public class UsageReportsRequest {
  private long startMillis;
  private long endMillis;
  private List<UsageType> usageTypes;

  /**
   * 30 days is 2,592,000,000 ms.
   */
  private static final long DEFAULT_INTERVAL = TimeUnit.DAYS.toMillis(30);

  public void setStartMillis(long startMillis) {
    this.startMillis = startMillis;
  }

  public long getStartMillis() {
    return this.startMillis;
  }

  public void setEndMillis(long endMillis) {
    this.endMillis = endMillis;
  }

  public long getEndMillis() {
    return this.endMillis;
  }

  public void setUsageTypes(List<UsageType> usageTypes) {
    this.usageTypes = usageTypes;
  }

  public List<UsageType> getUsageTypes() {
    return this.usageTypes;
  }

  public static UsageReportsRequest fromQueryString(Map<String, String[]> qs) {
    UsageReportsRequest usageReportsRequest = new UsageReportsRequest();

    usageReportsRequest.setUsageTypes(UsageType.fromList(
        Optional.ofNullable(qs.get("usageType"))
            .map(Arrays::stream).orElseGet(Stream::empty)
            .collect(Collectors.toList()))
    );

    usageReportsRequest.setStartMillis(extractStartMillis(qs));
    usageReportsRequest.setEndMillis(extractEndMillis(qs));

    return usageReportsRequest;
  }

  private static long extractStartMillis(Map<String, String[]> qs) {
    long start;

    try {
      // Only the first value is used. A missing key makes the array lookup throw
      // NullPointerException, which is caught here.
      start = Long.parseLong(qs.get("start")[0]);
    } catch (NullPointerException | NumberFormatException e) {
      // For example, a clock of 3,000,000,000 ms gives a start of 408,000,000 ms.
      start = System.currentTimeMillis() - DEFAULT_INTERVAL;
    }

    return start;
  }

  private static long extractEndMillis(Map<String, String[]> qs) {
    long end;

    try {
      end = Long.parseLong(qs.get("end")[0]);
    } catch (NullPointerException | NumberFormatException e) {
      // Start and end each read the clock separately, and start is never checked to be before end.
      end = System.currentTimeMillis();
    }

    return end;
  }
}

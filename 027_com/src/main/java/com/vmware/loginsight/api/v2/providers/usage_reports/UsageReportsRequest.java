package com.vmware.loginsight.api.v2.providers.usage_reports;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class UsageReportsRequest
{
    private long startMillis;
    private long endMillis;

    private List<UsageType> usageTypes;

    /**
     * 30 days = 2,592,000,000 ms, the default look-back when no start is given.
     */
    private static final long DEFAULT_INTERVAL = TimeUnit.DAYS.toMillis(30);

    public void setStartMillis(long startMillis)
    {
        this.startMillis = startMillis;
    }

    public long getStartMillis()
    {
        return startMillis;
    }

    public void setEndMillis(long endMillis)
    {
        this.endMillis = endMillis;
    }

    public long getEndMillis()
    {
        return endMillis;
    }

    public void setUsageTypes(List<UsageType> usageTypes)
    {
        this.usageTypes = usageTypes;
    }

    public List<UsageType> getUsageTypes()
    {
        return usageTypes;
    }

    /**
     * Missing usageType means all three types. For start and end only the first value of each
     * parameter is read.
     */
    public static UsageReportsRequest fromQueryString(final Map<String, String[]> qs)
    {
        final UsageReportsRequest usageReportsRequest = new UsageReportsRequest();

        // Extract a list of query parameter `usageType` values, or an empty list.
        final List<String> usageTypes = Optional
                .ofNullable(qs.get("usageType"))
                .map(Arrays::stream)
                .orElseGet(Stream::empty)
                .collect(Collectors.toList());

        // Unknown labels become null entries, not errors.
        usageReportsRequest.setUsageTypes(UsageType.fromList(usageTypes));
        usageReportsRequest.setStartMillis(extractStartMillis(qs));
        // Each default reads the clock separately, and the start and end values are not checked
        // against each other here.
        usageReportsRequest.setEndMillis(extractEndMillis(qs));
        return usageReportsRequest;
    }

    /**
     * Return the [epoch milliseconds] value extracted from query parameters for key "start".
     *
     * @param qs  An object map of query string parameters.
     *
     * @return    [epoch milliseconds] value extracted from query string parameters or 30-days-ago value.
     */
    private static long extractStartMillis(final Map<String, String[]> qs)
    {
        long start;
        try
        {
            // A missing key gives a null array, so indexing it throws NullPointerException. That
            // and a non-numeric value both fall back to the default.
            start = Long.parseLong(qs.get("start")[0]);
        }
        catch (NullPointerException | NumberFormatException e)
        {
            start = System.currentTimeMillis() - DEFAULT_INTERVAL;
        }
        return start;
    }

    /**
     * Return the [epoch milliseconds] value extracted from query parameters for key "end".
     *
     * @param qs  An object map of query string parameters.
     *
     * @return    [epoch milliseconds] value extracted from query string parameters or now.
     */
    private static long extractEndMillis(final Map<String, String[]> qs)
    {
        long end;
        try
        {
            // Same fallback rule as start, but the default here is the current time.
            end = Long.parseLong(qs.get("end")[0]);
        }
        catch (NullPointerException | NumberFormatException e)
        {
            end = System.currentTimeMillis();
        }
        return end;
    }
}

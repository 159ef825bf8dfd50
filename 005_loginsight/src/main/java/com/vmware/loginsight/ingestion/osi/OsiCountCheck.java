/*
 * Runs a scheduled job that counts distinct hostnames seen in log messages since the start of the
 * current day and saves that count as the day's histogram bin. start() schedules histogramUpdater.
 * Each run calls updateHistogram, which asks the API server whether the cluster runs one version
 * and skips the run if not. Otherwise it continues to performHistogramUpdate, which computes the
 * count with computeActiveOsis, writes the bin through osiDao and logs the stored histogram.
 * configure must supply ApiServerConfig; until then, runs are skipped with a warning.
 */
package com.vmware.loginsight.ingestion.osi;

import com.vmware.loginsight.analytics.GroupSearchResults;
import com.vmware.loginsight.analytics.SelectResult;
import com.vmware.loginsight.api.ApiClient;
import com.vmware.loginsight.api.ApiException;
import com.vmware.loginsight.api.VersionResponse;
import com.vmware.loginsight.api.query.GlobalQueryClient;
import com.vmware.loginsight.api.query.QueryClient;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.SimpleDateTime;
import com.vmware.loginsight.commons.TimeRange;
import com.vmware.loginsight.commons.db.data.OsiHistogram;
import com.vmware.loginsight.commons.executor.NamedThreadFactory;
import com.vmware.loginsight.config.ApiServerConfig;
import com.vmware.loginsight.config.Configurable;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.database.dao.OsiDAO;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.metrics.InvocationTimer;
import com.vmware.loginsight.rbac.Capability;
import com.vmware.loginsight.services.logging.ClientInfo;
import com.vmware.loginsight.services.logging.ClientOrigin;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

/**
 * Periodically updates the historical counts of Active Osi
 */
public class OsiCountCheck extends InvocationTimer implements Configurable {

    private static final Logger logger = CustomLogger.getLogger(OsiCountCheck.class);

    /**
     * One hour, 3,600,000 ms, which fits in an int.
     */
    private static final int FALLBACK_CLIENT_TIMEOUT_MILLIS = (int) TimeUnit.HOURS.toMillis(1);

    /**
     * With scheduleWithFixedDelay, this is the pause between the end of one run and the start of
     * the next, not a fixed rate.
     */
    private static final long DEFAULT_UPDATE_PERIOD_IN_MINUTES = 120;  // 2 hours

    /**
     * Turns a context and a cause into an OsiException with a message such as "Exception while
     * update active osi counts: <cause>", keeping the cause.
     */
    private static final ExceptionTransformer<OsiException> OSI_EXCEPTION_TRANSFORMER =
            new ExceptionTransformer<OsiException>() {
        @Override
        public OsiException transform(String context, Exception e) {
            return new OsiException("Exception while " + context + ": " + e, e);
        }
    };

    /**
     * Shared by every run; the single-threaded scheduler keeps runs from overlapping.
     */
    private final QueryClient queryClient = new GlobalQueryClient(
                        new ClientInfo(ClientOrigin.OSI_CHECK),
                        0,
                        FALLBACK_CLIENT_TIMEOUT_MILLIS);

    private final OsiDAO osiDao = new OsiDAO();

    private final ConfigurationHolder configurationHolder = new ConfigurationHolder();

    /**
     * Null until start and reset to null by stop.
     */
    private ScheduledExecutorService scheduler;

    {
        // Registers interest in ApiServerConfig, so configure and reconfigure deliver that section
        // and getConfiguration can return it.
        configurationHolder.addSectionInterestedByItself(ApiServerConfig.class);
    }

    public OsiCountCheck() {
    }

    /**
     * Retrieves current server version. Only stable clusters are eligible for this check.
     */
    protected void updateHistogram() throws OsiException {
        logger.info("Verifying cluster state before updating active Osi counts");
        ApiClient apiClient;
        try {
            // A new ApiClient is built on each run from the current configuration, so a
            // reconfigure takes effect on the next run.
            apiClient = new ApiClient(
                            configurationHolder.getConfiguration(ApiServerConfig.class),
                            Capability.fromPermission("LICENSE", Capability.Access.VIEW));
            VersionResponse response = apiClient.request(VersionResponse.class, "GET", "upgrades");
            // A mixed-version cluster, for example during an upgrade, skips this run without
            // touching the histogram.
            if (!response.isStable()) {
                logger.info("The cluster is running with mixed versions. An upgrade may be in progress. Skipping count.");
                return;
            }
        } catch (ConfigurationException e) {
            logger.warn("Not yet configured. Skipping count.", e);
            return;
        } catch (ApiException e) {
            logger.warn("Failed to retrieve current cluster version. Skipping count.", e);
            return;
        }

        // Reached only when configuration is present, the version call succeeded and the cluster
        // is stable.
        performHistogramUpdate();
    }

    protected void performHistogramUpdate() throws OsiException {
        invokeAndTime("update active osi counts", OSI_EXCEPTION_TRANSFORMER, new Callable<Void>() {

            @Override
            public Void call() throws CassandraException, OsiException {

                logger.info("Updating active Osi counts");

                // query current day's count from cluster (nodes) and update local node histogram.
                long endTimestamp = System.currentTimeMillis();
                SimpleDateTime currentDate = new SimpleDateTime(endTimestamp);
                // Moves the date back to midnight. A run at 15:30 queries from 00:00 to 15:30 of
                // the same day.
                currentDate.clearTime();
                long startTimestamp = currentDate.getTime();

                // Each run in a day recomputes from midnight, so that day's bin is written again
                // with the count over a longer range.
                long count = computeActiveOsis(new TimeRange(startTimestamp, endTimestamp));
                logger.info(String.format("Active Osi Count for current date %s is %d", currentDate.toString(), count));

                // one bin for each day. Save active osi count of current to the current day.
                osiDao.updateHistogramBin(currentDate, count);

                // print out histogram and overall average.
                OsiHistogram histogram = osiDao.getHistogramByMonth(System.currentTimeMillis(), 12);
                // The histogram read back here is used only for logging.
                logger.info("Active Osi Count Histogram: " + histogram.toJsonString());
                logger.info("Overall Average Osi Count: " + histogram.average());

                return null;
            }
        });
    }

    public void start() {
        scheduler = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("OsiCountCheck"));
        // The first run starts one minute after start; later runs start 120 minutes after the
        // previous one finishes.
        scheduler.scheduleWithFixedDelay(histogramUpdater, 1, DEFAULT_UPDATE_PERIOD_IN_MINUTES, TimeUnit.MINUTES);
        logger.info("Osi count check service started");
    }

    public void stop() {
        if (scheduler != null) {
            logger.info("Stopping Osi count check service");
            // Lets a running update finish for up to 10 seconds; shutdownNow then interrupts
            // whatever is left.
            scheduler.shutdown();
            try {
                scheduler.awaitTermination(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            scheduler.shutdownNow();
            // Clearing the field makes a second stop a no-op and lets start create a fresh
            // scheduler.
            scheduler = null;
            logger.info("Osi count check service stopped");
        }
    }

    protected long computeActiveOsis(TimeRange timeRange) throws OsiException {

        // Counts distinct msg.hostname values, so a host that logs many times in the range still
        // counts once.
        String query = createQuery(timeRange, "hostname");

        // server-side query timeout of one hour
        long serverTimeoutMillis = TimeUnit.HOURS.toMillis(1);
        GroupSearchResults results = null;
        try { // no paging, 1 group
            // The two 1 arguments request no paging and a single group, matching the one-group
            // query built by createQuery.
            results = queryClient.queryAggregationFunctions(query, 1, 1, serverTimeoutMillis);
        } catch (Exception e) {  // catching unlikely Exception
            // Any failure, including a timeout, becomes an OsiException that carries the query
            // text.
            throw new OsiException("PIQL query: '" + query + "' for active OSI count fails to complete");
        }

        List<List<SelectResult>> selectResults = results.getGroupSelectResults();
        // Guards against no groups or an empty first group; either case falls through to 0.
        if (!selectResults.isEmpty() && !selectResults.get(0).isEmpty()) {
            // return the first group's value of the first select result
            return selectResults.get(0).get(0).getIntValue();
        }
        return 0; // the timerange has no entries
    }

    protected String createQuery(TimeRange timeRange, String fieldName) {
        // With integer division by Long.MAX_VALUE, every non-negative timestamp falls into group
        // 0. For example, range 1000 to 2000 gives "SELECT UCOUNT(msg.hostname) FROM timestamp >=
        // 1000 AND timestamp <= 2000 as msg GROUP BY msg.timestamp/9223372036854775807".
        return String.format("SELECT UCOUNT(msg.%s) FROM timestamp >= %d AND timestamp <= %d as msg GROUP BY msg.timestamp/%d",
                fieldName,
                timeRange.getFrom(),
                timeRange.getTo(),
                Long.MAX_VALUE);
    }

    /**
     * Catches only OsiException, so a failed run is logged and the next scheduled run still
     * happens.
     */
    private Runnable histogramUpdater = new Runnable() {
        @Override
        public void run() {
            try {
                updateHistogram();
            } catch (OsiException e) {
                logger.error("Failed to update osi count", e);
            }
        }
    };

    @Override
    public void configure(Collection<IConfigSectionHandler> configs) throws ConfigurationException {
        // Delegates to the holder, which makes ApiServerConfig available to later runs.
        configurationHolder.configure(configs);
    }

    public boolean reconfigure(Collection<IConfigSectionHandler> configs, boolean dryRun) throws ConfigurationException {
        // Passes dryRun through and returns the holder's result unchanged.
        return configurationHolder.reconfigure(configs, dryRun);
    }

    public Set<Class<? extends IConfigSectionHandler>> sectionsInterestedIn() {
        return configurationHolder.sectionsInterestedIn();
    }

}

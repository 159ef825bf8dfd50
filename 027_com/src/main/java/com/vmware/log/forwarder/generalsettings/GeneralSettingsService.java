/*
 * Keeps an in-memory copy of log forwarder general settings fresh: scheduleGlobalConfigRefresh
 * starts a Timer that calls fetchGeneralSettingsFromSaas one minute after start and then every ten
 * minutes. Each successful fetch replaces the whole volatile state object, so readers see either
 * the old or the new settings. stopGlobalConfigRefresh ends the timer, and getRateFromMeter picks
 * a meter reading by configured window.
 */
package com.vmware.log.forwarder.generalsettings;

import com.codahale.metrics.Meter;

import java.lang.invoke.MethodHandles;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the general settings fetched from SaaS up to date in memory
 */
public class GeneralSettingsService {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private final long GLOBAL_CONFIG_REFRESH_TASK_INITIAL_DELAY_MILLIS = TimeUnit.MINUTES.toMillis(1);

    private final long GLOBAL_CONFIG_REFRESH_TASK_INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(10);

    private TimerTask globalConfigRefreshTimerTask = null;

    private Timer globalConfigRefreshTimer = null;

    /**
     * Latest general settings received from SaaS, defaults until the first fetch succeeds
     */
    private volatile GeneralSettingsState generalSettingsState = new GeneralSettingsState();

    /**
     * Schedule a recurring task to fetch global config data periodically
     */
    public void scheduleGlobalConfigRefresh() {
        // The catch matters because an exception escaping a TimerTask ends the Timer thread and
        // all later runs; it covers synchronous failures, while asynchronous ones are handled
        // inside the future.
        globalConfigRefreshTimerTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    logger.info("Scheduler for fetching global configs fired");
                    fetchGeneralSettingsFromSaas();
                } catch (Exception e) {
                    logger.error("Error while fetching global configs", e);
                }
            }
        };

        globalConfigRefreshTimer = new Timer();
        // Fixed-rate scheduling keeps to fixed start times, so a late run is followed by quicker
        // ones to catch up.
        globalConfigRefreshTimer.scheduleAtFixedRate(globalConfigRefreshTimerTask, GLOBAL_CONFIG_REFRESH_TASK_INITIAL_DELAY_MILLIS,
                GLOBAL_CONFIG_REFRESH_TASK_INTERVAL_MILLIS);
    }


    /**
     * Fetch the general settings from SaaS, and store them in memory
     */
    CompletableFuture<Void> fetchGeneralSettingsFromSaas() {
        return GeneralSettingsUtils.getGeneralSettingsFromSaas()
                .thenAccept(configs -> {
                    // A null result leaves the previous settings, or the defaults, in place.
                    if (null != configs) {
                        generalSettingsState = configs;
                        logger.info("Global configs received from Saas " + this.generalSettingsState);
                    }
                })
                .exceptionally(e -> {
                    logger.error("Error while getting global configs ", e);
                    return null;
                });
    }

    public GeneralSettingsState getGeneralSettingsState() {
        return this.generalSettingsState;
    }

    /**
     * Maps a window in minutes to a meter rate: 1 and 5 pick those rates, while 15 and any other
     * value, such as 10, fall back to the fifteen-minute rate; a null rate throws
     * NullPointerException when unboxed for the switch.
     */
    public Double getRateFromMeter(Integer rate, Meter meter) {
        switch (rate) {
            case 1:
                return meter.getOneMinuteRate();
            case 5:
                return meter.getFiveMinuteRate();
            case 15:
            default:
                return meter.getFifteenMinuteRate();
        }
    }

    /**
     * The null checks let this run before any schedule call; once it has run, the timer thread
     * ends and no further fetches happen.
     */
    public void stopGlobalConfigRefresh() {
        if (globalConfigRefreshTimerTask != null) {
            globalConfigRefreshTimerTask.cancel();
        }
        if (globalConfigRefreshTimer != null) {
            globalConfigRefreshTimer.cancel();
        }
    }
}

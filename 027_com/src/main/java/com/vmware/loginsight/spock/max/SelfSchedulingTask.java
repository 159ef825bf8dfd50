/*
 * Runs a task repeatedly on a ScheduledExecutorService, with each run booking the next one instead
 * of using a fixed-rate schedule. schedule wraps the task in a Runnable that logs, calls the
 * task's run, asks getNextStart for the next delay and reschedules itself, all in getTimeUnit's
 * unit. The first run is placed at a random delay from 1 to getMaxInitialDelay.
 */
package com.vmware.loginsight.spock.max;

import com.vmware.loginsight.lib.CustomLogger;

import java.util.Random;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

public abstract class SelfSchedulingTask
    extends AbstractTask
{
    public abstract long getMaxInitialDelay();
    public abstract long getNextStart();

    @Override
    public void schedule(final ScheduledExecutorService scheduler) {
        final SelfSchedulingTask self = this;
        final TimeUnit unit = getTimeUnit();
        final String name = this.getClass().getName();

        // Exceptions from the task are caught and logged, so the rescheduling step below still
        // happens and a failed run does not end the chain.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                logger.info("Starting task " + name + " (invocation " + getInvocations() + ")");
                try {
                    self.run();
                } catch (Exception e) {
                    logger.error("Task " + name + " threw exception: " + e, e);
                }
                try {
                    long s =  getNextStart();
                    // Inside the anonymous class, this is the wrapper Runnable, so the next run
                    // again logs and reschedules. If getNextStart or schedule throws, no further
                    // run is booked.
                    scheduler.schedule(this, s, unit);
                    logger.info("Scheduled task " + name + " to start in " + s + " " + unit);
                } catch (Exception e) {
                    logger.error("Unable to schedule task " + name + ": " + e, e);
                }
                logger.info("Finished task " + name);
            }
        };

        Random rand = new Random();
        // nextInt(n) returns 0 to n-1, so start ranges from 1 to n. With getMaxInitialDelay of 60,
        // the first run falls 1 to 60 units out. A value of zero or below makes nextInt throw.
        long start = 1 + rand.nextInt((int) getMaxInitialDelay());
        logger.info("Scheduling task " + this + " in " + start + " " + unit);
        scheduler.schedule(task, start, unit);
    }

    private static final Logger logger = CustomLogger.getLogger(SelfSchedulingTask.class);
}

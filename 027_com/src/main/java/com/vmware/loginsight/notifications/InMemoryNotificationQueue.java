/*
 * Delivers notifications inside the process by scheduling each one as a task on a
 * ScheduledThreadPoolExecutor after the delay the base queue asks for, so pending notifications
 * live only in the executor's queue. Each task calls sendNotification, which times the provider
 * call, treats an unsuccessful response like a thrown exception and passes every failure to
 * handleNotificationSendFailure. Shutdown stops new scheduling and waits up to one minute.
 */
package com.vmware.loginsight.notifications;

import com.vmware.loginsight.alerts.AlertStats;
import com.vmware.loginsight.commons.executor.NamedThreadFactory;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

public class InMemoryNotificationQueue extends NotificationQueue {

    public static final int DEFAULT_THREAD_COUNT = 1;

    /**
     * Log lines appear under the NotificationQueue category, not this subclass.
     */
    private static Logger logger = CustomLogger.getLogger(NotificationQueue.class);

    private ScheduledThreadPoolExecutor notificationExecutor;

    public InMemoryNotificationQueue() {
        this(DEFAULT_THREAD_COUNT);
    }

    public InMemoryNotificationQueue(int threadCount) {
        // threadCount is the core pool size, and threads are named after this class's simple name.
        this.notificationExecutor = new ScheduledThreadPoolExecutor(threadCount, new NamedThreadFactory(this.getClass().getSimpleName()));
    }

    @Override
    protected void queueNotification(Notification notification, long sendDelay) throws Exception {
        // After shutdown the executor's default rejection policy makes schedule throw
        // RejectedExecutionException to the caller.
        this.notificationExecutor.schedule(new NotificationTask(notification), sendDelay, TimeUnit.MILLISECONDS);
    }
    
    public int count() {
        // Counts tasks still waiting, including delayed ones not yet due, but not a task that is
        // already running.
        return this.notificationExecutor.getQueue().size();
    }

    protected void sendNotification(Notification notification) {
        try {
            logger.info("Sending notification '" + notification.getMessage() +
                        "', using notification provider '" + notification.getProvider().getClass().getName() +
                        "' attemp #" + (notification.getPreviousAttempts().size() + 1));
            long timestamp = System.currentTimeMillis();
            NotificationResponse response = notification.sendNotification();
            // Recorded whenever the provider returns, including unsuccessful responses.
            AlertStats.notificationOpHistogram.update(System.currentTimeMillis() - timestamp);
            // A failed response is turned into an exception carrying its error message, so both
            // kinds of failure share the same handler.
            if (!response.isSuccess()) {
                throw new Exception(response.getErrorMessage());
            }
            int attemps = notification.getPreviousAttempts().size() + 1;
            AlertStats.successfulNotificationsAttempHistogram.update(attemps);
            AlertStats.successfulNotificationsConter.inc();
            logger.info("Succesfully sent notification '" + notification.getMessage() + "'");
        } catch (Exception e) {
            // All failures stop here, so no exception leaves the executor task.
            handleNotificationSendFailure(notification, e);
        }
    }

    @Override
    public boolean isRunning() {
        return !this.notificationExecutor.isShutdown();
    }

    @Override
    public void shutdown() {
        // A second call only logs and returns.
        if (this.notificationExecutor.isShutdown()) {
            logger.info("NotificationQueue shutdown while not running");
            return;
        }

        this.notificationExecutor.shutdown();
        try {
            // By default a ScheduledThreadPoolExecutor still runs delayed tasks that were already
            // scheduled after shutdown, so this wait also covers those that become due within the
            // minute; the boolean result is ignored.
            this.notificationExecutor.awaitTermination(1, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            logger.error("Thread pool shutdown interrupted", e);
        }
    }

    /**
     * An inner class, so that run can call the enclosing queue's sendNotification.
     */
    private class NotificationTask implements Runnable {
        private final Notification notification;

        NotificationTask(Notification notification) {
            this.notification = notification;
        }

        @Override
        public void run() {
            InMemoryNotificationQueue.this.sendNotification(this.notification);
        }
    }
}

/*
 * Logs each inventory event it receives: exception events at error level, source events at info,
 * and all others at debug. By default each event is logged on the calling thread. After
 * enableAsyncLogging, events are queued and a background thread logs them in arrival order.
 * disableAsyncLogging enqueues a stop marker and waits up to the given time for that thread to
 * end. The methods that switch modes and accept events are synchronized, so each event is handled
 * consistently with the current mode.
 */
package com.vmware.loginsight.inventory;

import com.vmware.loginsight.inventory.event.InventoryEvent;
import com.vmware.loginsight.inventory.event.InventoryEventListener;
import com.vmware.loginsight.inventory.event.InventoryExceptionEvent;
import com.vmware.loginsight.inventory.event.InventorySourceEvent;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.concurrent.LinkedBlockingQueue;

import org.apache.logging.log4j.Logger;

/**
 * Utility to log inventory events
 */
public class InventoryLogger implements InventoryEventListener {
    /**
     * A private marker that is never logged; taking it from the queue ends the worker loop.
     */
    private class StopLoggingEvent extends InventoryEvent {
        static final long serialVersionUID = 8544850080891338200L;
    }

    private static final Logger logger = CustomLogger.getLogger(InventoryLogger.class);
    /**
     * The queue is unbounded, so offer never rejects an event.
     */
    private LinkedBlockingQueue<InventoryEvent> eventQueue = new LinkedBlockingQueue<>();

    private Thread asyncThread = null;

    private void logEvent(InventoryEvent event) {
        if (event instanceof InventoryExceptionEvent) {
            logger.error(event.toString());
        } else if (event instanceof InventorySourceEvent) {
            logger.info(event.toString());
        } else {
            logger.debug(event.toString());
        }
    }

    public synchronized void onInventoryEvent(InventoryEvent event) {
        if (asyncThread == null) {
            logEvent(event);
        } else {
            eventQueue.offer(event);
        }
    }

    /**
     * take blocks until an event arrives; a failure is logged as an exception event and the loop
     * goes on, so the method returns false only for the stop marker.
     */
    private boolean logNextEvent() {
        try {
            InventoryEvent event = eventQueue.take();
            if (event instanceof StopLoggingEvent) {
                return false;
            } else {
                logEvent(event);
            }
        } catch (Exception ex) {
            logEvent(new InventoryExceptionEvent(ex));
        }
        return true;
    }

    public synchronized void enableAsyncLogging() {
        if (asyncThread == null) {
            asyncThread = new Thread() {
                public void run() {
                    try {
                        while (logNextEvent()) {
                            // keep logging until a stop event is taken
                        }
                    } catch (Throwable ex) {
                        logger.error("Exception while logging event", ex);
                    }
                }
            };
            asyncThread.start();
        }
    }

    public synchronized void disableAsyncLogging(Integer timeoutMillis) {
        if (asyncThread != null) {
            Thread t = asyncThread;
            // Cleared before the marker is queued, so later events are logged on the calling
            // thread, while events already queued ahead of the marker are still logged by the
            // worker.
            asyncThread = null;
            try {
                eventQueue.put(new StopLoggingEvent());
                // If the join times out, the worker keeps running until it reaches the marker; a
                // timeout of 0 waits indefinitely.
                t.join(timeoutMillis.intValue());
            } catch (Exception ex) {
                logEvent(new InventoryExceptionEvent(ex));
            }
        }
    }
}

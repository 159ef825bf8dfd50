package com.vmware.log.forwarder.services;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A periodic job of the forwarder that the host starts and stops.
 */
public interface SchedulerService {

    void startScheduler();

    void shutdownScheduler();

    AtomicBoolean getIsSchedulerStarted();
}

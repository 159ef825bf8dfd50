/*
 * A runnable job that books its own runs on a scheduler and reports how many times it has been
 * invoked.
 */
package com.vmware.loginsight.spock.max;

import java.util.concurrent.ScheduledExecutorService;

public interface Task
    extends Runnable
{
    void schedule(ScheduledExecutorService scheduler);
    int getInvocations();
}

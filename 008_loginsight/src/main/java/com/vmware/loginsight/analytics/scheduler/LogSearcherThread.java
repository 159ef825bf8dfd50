package com.vmware.loginsight.analytics.scheduler;

import com.vmware.loginsight.commons.collections.TinyMap;
import com.vmware.loginsight.commons.parsedlog.MessageField;

import java.util.Map;

/**
 * Class for holding state for a logsearcher worker thread.
 */
public class LogSearcherThread extends Thread {

    private PriorityTask task;

    // simple convenience map for field searches that iterate over multiple buckets
    // saves having to create and discard a map implementation for each bucket searched for each query
    private final Map<String, MessageField> fieldMapBuffer = new TinyMap();

    LogSearcherThread(ThreadGroup threadGroup, Runnable runnable, String name) {
        super(threadGroup, runnable, name);
    }

    /**
     * Every call returns the same per-thread map after emptying it, so a caller must finish with
     * one bucket's fields before asking again.
     */
    public Map<String, MessageField> getClearedFieldMapBuffer() {
        fieldMapBuffer.clear();
        return fieldMapBuffer;
    }

    public PriorityTask getTask() {
        return task;
    }

    public void setTask(PriorityTask priorityTask) {
        task = priorityTask;
    }
}

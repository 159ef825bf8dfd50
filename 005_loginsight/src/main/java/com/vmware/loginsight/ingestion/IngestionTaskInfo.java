/*
 * Tracks the progress of one ingestion task, counting total, finished and failed messages, and
 * tells the owning IngestionTaskManager when finished reaches the total.
 */
package com.vmware.loginsight.ingestion;

import com.vmware.loginsight.config.DataPartitionDef;

/** 
 * Class for task status tracking of ingestion tasks.
 */
public class IngestionTaskInfo {

    /**
     * May be null, in which case progress is still counted but nothing is notified.
     */
    private final IngestionTaskManager taskManager;
    private final long taskId;
    private String partitionId;
    private int totalMessages;
    private int finishedMessages;
    private int failedMessages;

	public IngestionTaskInfo(IngestionTaskManager manager, long taskId,
	        String partitionId, int totalMessages) {
	    this.taskManager = manager;
	    this.taskId = taskId;
	    this.partitionId = partitionId;
	    this.totalMessages = totalMessages;
	    this.finishedMessages = 0;
	    this.failedMessages = 0;
    }

	public IngestionTaskInfo(IngestionTaskManager manager, long taskId,
            int totalMessages) {
	    // Delegates with the default partition id from DataPartitionDef.
	    this(manager, taskId, DataPartitionDef.getDefaultPartitionId(), totalMessages);
	}

	public IngestionTaskManager getTaskManager() {
		return taskManager;
	}

	public String getPartitionId() {
		return partitionId;
	}

	public void setPartitionId(String partitionId) {
		this.partitionId = partitionId;
	}

    public long getTaskId() {
    	return taskId;
    }

    public int getTotalMessages() {
    	return totalMessages;
    }

    public void setTotalMessages(int totalMessages) {
        this.totalMessages = totalMessages;
    }

    public int getFinishedMessages() {
    	return finishedMessages;
    }

    public int getFailedMessages() {
    	return failedMessages;
    }

    public synchronized long incrementFinished(int finished, int fails) {
    	// Failures also count as finished, so failed is always part of finished; for example,
    	// total 10 and incrementFinished(7, 3) gives finished 10 and failed 3, and the manager is
    	// notified.
    	finishedMessages += finished + fails;
    	failedMessages += fails;
    	// The test uses >= and runs on every call, so any call made after the total is reached
    	// notifies the manager again.
    	if (taskManager != null && finishedMessages >= totalMessages) {
    	    taskManager.notifyTaskFinish(this);
    	}
    	return finishedMessages;
    }

    @Override
    public String toString() {
        return String
                .format("id %d, partition '%s', total %d messages, finished %d, failed %d",
                        taskId, partitionId, totalMessages, finishedMessages, failedMessages);
    }
}

package com.vmware.loginsight.spock.max;

import com.vmware.loginsight.commons.logging.LogWarningSuppressor;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.spock.util.SpockData;
import com.vmware.loginsight.spock.util.SpockException;

import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

/**
 * An abstract class to be inherited by tasks that deal with the persistence subsystem
 * of Spock (so called 'max' tasks) and must run on only one node at a time.
 *
 * @param <E> Type of element on which the task will be running  
 */
public abstract class ExclusiveSpockDataTask<E> extends SelfSchedulingTask {
	
	private static final Logger logger = CustomLogger.getLogger(ExclusiveSpockDataTask.class);
	
	private final LogWarningSuppressor progressLogger = new LogWarningSuppressor(logger, TimeUnit.MINUTES.toMillis(5));
	
	/**
	 * The size of the Max daemon ensemble. The idea is each task would be tried to run big enough number of times so 
	 * each ensemble node will get their share of performing it.
	 */
	private int clusterSize;
	
	/**
	 * A unique identifier of the current node.
	 */
	private String nodeToken;
	
	/**
	 * Persistence manager
	 */
	protected final SpockData spockData;

	public ExclusiveSpockDataTask(SpockData spockData, String nodeToken, int clusterSize) {
		this.spockData = spockData;
		this.nodeToken = nodeToken;
		this.clusterSize = clusterSize;
	}
	
	/**
	 * Returns the size of the cluster. Can be updated via {@link #setClusterSize(int)}.
	 */
	public int getClusterSize() {
		return clusterSize;
	}
	
	public String getNodeToken() {
		return nodeToken;
	}
	
	public void setClusterSize(int clusterSize) {
		this.clusterSize = clusterSize;
	}
	
	public void setNodeToken(String nodeToken) {
		this.nodeToken = nodeToken;
	}

	/**
	 * The base period of running this job. The actual interval between runs on a node is this period
	 * multiplied by the cluster size.
	 */
	public abstract long getPeriod();
	
	/**
	 * Duration of the elementary job lease. When this period elapses the lease has to be renewed or exclusivity will
	 * be lost and another cluster node will try to grab the job
	 */
	protected abstract long getDurationMillis();
	
	/**
	 * Optional delay after each task processing
	 */
	protected long getPauseMillis() {
		return 0;
	}
	
	/**
	 * Returns string name of the task
	 */
	public abstract String getTaskName();

	/**
	 * Returns all elements for which the task should be performed. Implementers should be careful with size of the 
	 * returned collection as it may hog memory (the collection is not streamed but loaded as a whole).   
	 * 
	 * @throws Exception
	 */
	protected abstract Collection<E> getAllElements() throws Exception;
	
	/**
	 * Processes element
	 * @param element
	 * @throws SpockException
	 */
	protected abstract void process(E element) throws SpockException;
	
	/**
	 * Task {@link Runnable#run()} implementation
	 */
	@Override
	public void run() {
		// Random per-run id, used only to correlate this run's log lines.
		String taskId = UUID.randomUUID().toString();
		long start = System.currentTimeMillis();
		try {
			// Everything below runs only while this node holds the lease. The invocation count
			// rises only when the lease is acquired.
			if (spockData.acquireExclusiveTask(getTaskName(), nodeToken, getDurationMillis())) {
				super.run();
				logger.info("Schedule to run Spock task: " + getTaskName() + ", taskId: " + taskId);
				// Loaded as a whole before processing starts; an empty collection ends the run
				// with no elements processed.
				Collection<E> elements = getAllElements();
				logger.info("Spock task: " + getTaskName() + ", taskId: " + taskId + " going to run on " + elements.size() + " elements");
				int counter = 0;
				for (E element : elements) {
					// An exception thrown here ends the whole run; the remaining elements wait for
					// the next run.
					process(element);
					// The lease is renewed only when a pause is configured, once per element after
					// the pause.
					if (getPauseMillis() > 0) {
						try {
							Thread.sleep(getPauseMillis());
						} catch (InterruptedException ex) {
							// Keep the interrupt status and stop; the finally block still releases the lease.
							Thread.currentThread().interrupt();
							return;
						}
						if (!spockData.renewExclusiveTask(getTaskName(), nodeToken, getDurationMillis())) {
							long now = System.currentTimeMillis();
							logger.error("Spock task: " + getTaskName() + ", taskId: " + taskId + " aborted because of failing to renew lease on " +
									"previously acquired lock " + (now - start) + "ms after start");
							// Returning still runs the finally block, so the lease is released and
							// after() is called.
							return;
						}
					}
					counter++;
					long now = System.currentTimeMillis();
					// The size is at least 1 inside the loop. Integer percentage, so 3 of 8
					// elements logs 37.
					progressLogger.info("Spock task: " + getTaskName() + ", taskId: " + taskId + " finished processing element " +
							counter + "/" + elements.size() + ", progress at " + (counter * 100 / elements.size()) + " after " +
							(now - start) + "ms from start");
				}
			} else {
				logger.info("Spock task: " + getTaskName() + ", taskId: " + taskId + " aborted because of failing to obtain exclusive lock. " +
						"Go back to sleep and wait for the next round");
			}
		} catch (Exception e) {
			logger.error("Exception while running Spock task " + getTaskName() + ", taskId: " + taskId + ": " + e.getMessage(), e);
		} finally {
			try {
				// Release is attempted on every path, including runs that never acquired the lock.
				spockData.releaseExclusiveTask(getTaskName(), nodeToken);
			} catch (SpockException e) {
				logger.warn("Exception while releasing lock for Spock task " + getTaskName() + ", taskId: " + taskId + ": " + e.getMessage(), e);
			}
			long end = System.currentTimeMillis();
			logger.info("Spock task: " + getTaskName() + ", taskId: " + taskId + " completed " + (end - start) + "ms after start");
			// Called on every run, whether or not the lock was acquired or an exception occurred.
			after();
		}
	}
	
	protected void after() {
		
	}
	
	// SelfSchedulingTask implementation
	
	@Override
	public long getMaxInitialDelay() {
		// A cluster size of 0 is treated as 1. For example, 3 nodes with a period of 24 gives 72
		// hours.
		return Math.max(clusterSize, 1) * getPeriod();
	}

	@Override
	public long getNextStart() {
		return Math.max(clusterSize, 1) * getPeriod();
	}

	@Override
	public TimeUnit getTimeUnit() {
		// The unit applies to getPeriod, getMaxInitialDelay and getNextStart.
		return TimeUnit.HOURS;
	}
	
}

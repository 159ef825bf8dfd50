/*
 * Gives ingestion tasks increasing ids, keeps the unfinished ones in id order, and lets callers
 * block until older tasks finish or until a one-off flush is signalled. Ids come from one counter
 * guarded by pushMutex, and newFlushTask draws from that same counter, so flush ids and task ids
 * share one sequence. notifyTaskFinish removes a task, adds its failed message count to a static
 * counter, and wakes every thread waiting in waitForPreviousTasksFinish. Each flush id maps to its
 * own MutableLong, which newFlushTask must create before signalFlushTask or waitForFlushTaskSignal
 * can find it.
 */
package com.vmware.loginsight.ingestion;

import com.vmware.loginsight.commons.collections.TinyMap;
import com.vmware.loginsight.config.DataPartitionDef;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.yammer.metrics.core.Counter;
import com.yammer.metrics.core.Gauge;
import com.yammer.metrics.core.Metric;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.mutable.MutableLong;
import org.apache.logging.log4j.Logger;

/**
 * This class tracks: 1. Pending ingestion tasks, and 2. One-off flush tasks.
 */
public class IngestionTaskManager {
  private static Logger logger = CustomLogger.getLogger(IngestionTaskManager.class);

  public static final String MESSAGES_FAILED_TO_INGEST_COUNTER_NAME = "events-failed-to-ingest";
  public static final String PENDING_TASKS_GAUGE_NAME = "pending-tasks";

  /**
   * Returned by peekFirstTaskId when nothing is pending, and held by a flush entry until it is
   * signalled; ingestion task ids start at 1, so they never equal it.
   */
  private static final long INVALID_TASK_ID = -1L;

  private static final Counter MESSAGES_FAILED_TO_INGEST_COUNTER = LogInsightMetrics.getInstance()
      .createCounter(IngestionTaskManager.class, MESSAGES_FAILED_TO_INGEST_COUNTER_NAME);
  /**
   * Registered per instance; the gauge reads the live pending count each time it is sampled.
   */
  @SuppressWarnings("unused")
  // Just to create the metric, no need to hold the reference.
  private final Metric PENDING_TASKS = LogInsightMetrics.getInstance().createGauge(IngestionTaskManager.class,
      PENDING_TASKS_GAUGE_NAME, new Gauge<Integer>() {
        @Override
        public Integer value() {
          return IngestionTaskManager.this.numPendingTasks();
        }
      });

  private final Object pushMutex = new Object();
  /**
   * Shared id counter; it is read and advanced only while pushMutex is held.
   */
  private long currentTaskId = 0;
  private final Object taskFinishMonitor = new Object();

  /**
   * Insertion order equals id order because ids are assigned and pushed in the same pushMutex
   * block, so the first entry is the oldest pending task.
   */
  private final LinkedHashMap<Long, IngestionTaskInfo> pendingTasks;
  private final Map<Long, MutableLong> flushTaskMap;

  public IngestionTaskManager() {
    pendingTasks = new LinkedHashMap<Long, IngestionTaskInfo>();
    flushTaskMap = new TinyMap<Long, MutableLong>();
  }

  public IngestionTaskInfo newIngestionTask(String partitionId, int totalMessage) {
    final IngestionTaskInfo task;
    synchronized (pushMutex) {
      currentTaskId += 1;
      task = new IngestionTaskInfo(this, currentTaskId, partitionId, totalMessage);
      pushTask(task);
    }
    logger.trace("New ingestion task: " + task);
    return task;
  }

  public IngestionTaskInfo newIngestionTask(int totalMessage) {
    return newIngestionTask(DataPartitionDef.getDefaultPartitionId(), totalMessage);
  }

  public void notifyTaskFinish(IngestionTaskInfo task) {
    final IngestionTaskInfo t = popTask(task.getTaskId());
    // An unknown task is only logged; waiters are still woken below and simply re-check the
    // pending set.
    if (t == null) {
      logger.warn("Cannot find task: " + task);
    } else if (t.getFailedMessages() > 0) {
      MESSAGES_FAILED_TO_INGEST_COUNTER.inc(t.getFailedMessages());
    }
    logger.trace("Finished ingestion task: " + task);

    synchronized (this.taskFinishMonitor) {
      this.taskFinishMonitor.notifyAll();
    }
  }

  /**
   * Wait for all the tasks with IDs smaller (i.e. older) than the given task to
   * finish.
   */
  public void waitForPreviousTasksFinish(long taskId, long timeout) throws TimeoutException, InterruptedException {
    if (timeout < 0) {
      throw new IllegalArgumentException("Timeout cannot be negative");
    }
    final long start = System.currentTimeMillis();
    synchronized (this.taskFinishMonitor) {
      while (true) {
        final long firstTaskId = peekFirstTaskId();
        if (firstTaskId == INVALID_TASK_ID) {
          // No pending tasks
          return;
        }
        // Returns only once the oldest pending id is greater than taskId, so a pending task whose
        // id equals taskId is also waited for.
        if (taskId < firstTaskId) {
          // The oldest pending task is newer than taskId, so all tasks up to
          // taskId have finished
          return;
        }
        // A timeout of 0 leaves w at 0, which Object.wait treats as no limit; otherwise w is the
        // remaining budget, e.g. timeout 1000 with 400 ms elapsed gives w = 600.
        long w = 0;
        if (timeout > 0) {
          w = timeout - (System.currentTimeMillis() - start);
          if (w <= 0) {
            throw new TimeoutException("Timed out but the current pending tasks have not finished yet");
          }
        }
        // Releases taskFinishMonitor until notifyTaskFinish calls notifyAll, then the loop
        // re-reads the oldest pending id.
        this.taskFinishMonitor.wait(w);
      }
    }
  }

  /**
   * Returns null for an unknown flush id. Otherwise blocks on the flush entry until
   * signalFlushTask stores a value; a timeout of 0 waits without limit, and a value still unset
   * after waking raises TimeoutException. The entry stays in the map until removeFlushTask.
   */
  public Long waitForFlushTaskSignal(long flushId, long timeout) throws TimeoutException, InterruptedException {
    if (timeout < 0) {
      throw new IllegalArgumentException("Timeout cannot be negative");
    }
    final MutableLong taskId = this.flushTaskMap.get(flushId);
    if (taskId == null) {
      logger.warn("Cannot find flush task (id=" + flushId + ")");
      return null;
    }
    synchronized (taskId) {
      if (taskId.longValue() == INVALID_TASK_ID) {
        taskId.wait(timeout);
        if (taskId.longValue() == INVALID_TASK_ID) {
          throw new TimeoutException("Timed out but the current pending tasks have not finished yet");
        }
      }
    }
    return taskId.getValue();
  }

  public long newFlushTask() {
    synchronized (this.pushMutex) {
      // Takes the counter's current value and then advances it: with the counter at 5 the flush id
      // is 5 and the next ingestion task gets 7. The entry starts unsignalled at INVALID_TASK_ID.
      final long flushId = currentTaskId++;
      this.flushTaskMap.put(flushId, new MutableLong(INVALID_TASK_ID));
      return flushId;
    }
  }

  public void signalFlushTask(long flushId, long taskIdForFlush) {
    final MutableLong taskId = this.flushTaskMap.get(flushId);
    if (taskId == null) {
      logger.warn("Cannot find flush task (id=" + flushId + ")");
      return;
    }
    synchronized (taskId) {
      taskId.setValue(taskIdForFlush);
      // Wakes one thread waiting on this entry.
      taskId.notify();
    }
  }

  public void removeFlushTask(long flushId) {
    this.flushTaskMap.remove(flushId);
  }

  int numPendingTasks() {
    return this.pendingTasks.size();
  }

  private synchronized void pushTask(IngestionTaskInfo task) {
    this.pendingTasks.put(task.getTaskId(), task);
  }

  /**
   * Returns null and changes nothing when the id is not pending.
   */
  private synchronized IngestionTaskInfo popTask(long taskId) {
    final IngestionTaskInfo result = this.pendingTasks.get(taskId);
    if (result == null) {
      return null;
    }
    this.pendingTasks.remove(taskId);
    return result;
  }

  /**
   * Synchronized on this like pushTask and popTask, so the map is never read while another of them
   * is changing it.
   */
  private synchronized long peekFirstTaskId() {
    final Iterator<Map.Entry<Long, IngestionTaskInfo>> head = this.pendingTasks.entrySet().iterator();
    return head.hasNext() ? head.next().getValue().getTaskId() : INVALID_TASK_ID;
  }
}

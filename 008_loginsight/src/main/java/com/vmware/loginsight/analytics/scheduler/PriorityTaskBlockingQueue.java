/*
 * Adapts a PriorityBlockingQueue of PriorityFutureTask to BlockingQueue<Runnable> for the
 * executor. Every insert path accepts only PriorityFutureTask and throws IllegalArgumentException
 * for anything else. take admits a task only if it is cancelled, its query already holds a slot in
 * queryResourceMap, or a free slot exists below maxConcurrentQueries; startQuery claims a slot and
 * finishQuery frees it. The polls, removals and drains delegate straight to the inner queue
 * without that admission check. Slot and sub-query bookkeeping is guarded by synchronizing on
 * queryResourceMap.
 */
package com.vmware.loginsight.analytics.scheduler;

import com.vmware.loginsight.commons.collections.TinyMap;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

/**
 * Using a BlockingQueue which play the role of the priority queue to store the sub query tasks. Sub query tasks are
 * sorted by their natural ordering, and only a limited number of queries may run concurrently.
 */
public class PriorityTaskBlockingQueue implements BlockingQueue<Runnable> {

    private static final Logger logger = CustomLogger.getLogger(PriorityTaskBlockingQueue.class);
    /**
     * Ordered by PriorityFutureTask.compareTo, so the head is the least task by priority and then
     * by sub id. The queue is unbounded, so inserts never block.
     */
    private final BlockingQueue<PriorityFutureTask> blockingQueue = new PriorityBlockingQueue<PriorityFutureTask>();
    /**
     * Maps each admitted query's token to its runtime resource; the map's size is the number of
     * slots in use.
     */
    private final Map<String, QueryRuntimeResource> queryResourceMap = new ConcurrentHashMap<String, QueryRuntimeResource>();
    /**
     * Upper bound on admitted tokens, which only take checks.
     */
    private final int maxConcurrentQueries;

    public PriorityTaskBlockingQueue(int maxConcurrentQueries) {
        this.maxConcurrentQueries = maxConcurrentQueries;
    }

    @Override
    public Runnable remove() {
        return blockingQueue.remove();
    }

    @Override
    public Runnable poll() {
        return blockingQueue.poll();
    }

    @Override
    public Runnable element() {
        return blockingQueue.element();
    }

    @Override
    public Runnable peek() {
        return blockingQueue.peek();
    }

    @Override
    public int size() {
        return blockingQueue.size();
    }

    @Override
    public boolean isEmpty() {
        return blockingQueue.isEmpty();
    }

    @Override
    public Iterator<Runnable> iterator() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object[] toArray() {
        return blockingQueue.toArray();
    }

    @Override
    public <T> T[] toArray(T[] a) {
        return blockingQueue.toArray(a);
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        return blockingQueue.containsAll(c);
    }

    @Override
    public boolean addAll(Collection<? extends Runnable> c) {
        // Goes through add so that every element gets the type check; returns true if any element
        // was added.
        boolean modified = false;
        for (Runnable e : c) {
            if (add(e)) {
                modified = true;
            }
        }
        return modified;
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        return blockingQueue.removeAll(c);
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        return blockingQueue.retainAll(c);
    }

    @Override
    public void clear() {
        blockingQueue.clear();
    }

    @Override
    public boolean add(Runnable e) {
        if (e instanceof PriorityFutureTask) {
            return blockingQueue.add((PriorityFutureTask) e);
        }
        throw new IllegalArgumentException("PriorityFutureTask is expected");
    }

    @Override
    public boolean offer(Runnable e) {
        if (e instanceof PriorityFutureTask) {
            return blockingQueue.offer((PriorityFutureTask) e);
        }
        throw new IllegalArgumentException("PriorityFutureTask is expected");
    }

    @Override
    public void put(Runnable e) throws InterruptedException {
        if (e instanceof PriorityFutureTask) {
            blockingQueue.put((PriorityFutureTask) e);
            return;
        }
        throw new IllegalArgumentException("PriorityFutureTask is expected");
    }

    @Override
    public boolean offer(Runnable e, long timeout, TimeUnit unit) throws InterruptedException {
        if (e instanceof PriorityFutureTask) {
            return blockingQueue.offer((PriorityFutureTask) e, timeout, unit);
        }
        throw new IllegalArgumentException("PriorityFutureTask is expected");
    }

    @Override
    public Runnable take() throws InterruptedException {
        final long MAX_TEMPORARY_ERR_MILLIS = 10;
        // Tasks that were taken but refused because every slot was held. The finally block puts
        // them back before the monitor is released, so none is lost even if take is interrupted.
        List<PriorityFutureTask> unqualifiedTasks = new ArrayList<PriorityFutureTask>();
        int errs = 0;
        long firstErrTime = -1;
        long lastErrTime = -1;
        boolean suppressed = false;
        try {
            while (true) {
                // Holding this monitor makes each scan exclusive among callers of take, and a
                // blocked take keeps it. Inserts use the inner queue's own lock, so they still
                // proceed.
                synchronized(blockingQueue) {
                    try {
                        do {
                            PriorityFutureTask t = blockingQueue.take();
                            String token = t.getTask().getToken();
                            synchronized (queryResourceMap) {
                                if (t.getTask().isCancelled()) {
                                    return t;
                                }
                                // A token that is already admitted reuses its slot, so sub-queries
                                // of a running query are never held back.
                                if (queryResourceMap.containsKey(token)) {
                                    return t;
                                }
                                // If nothing has been set aside, the query is admitted. Otherwise
                                // a slot was freed during the scan, so the set-aside tasks and
                                // this one go back and the scan restarts at the head. With max 2:
                                // A is refused while both slots are full, a finishQuery frees one,
                                // and C then finds room; both go back, and A, being first, takes
                                // the slot.
                                if (queryResourceMap.size() < maxConcurrentQueries) {
                                    if (unqualifiedTasks.isEmpty()) {
                                        startQuery(token);
                                        return t;
                                    }
                                    blockingQueue.addAll(unqualifiedTasks);
                                    blockingQueue.add(t);
                                    unqualifiedTasks.clear();
                                } else {
                                    // All slots are in use, so the task is set aside and the scan
                                    // looks at the next one.
                                    unqualifiedTasks.add(t);
                                }
                            }
                        } while (!blockingQueue.isEmpty());
                    } finally {
                        blockingQueue.addAll(unqualifiedTasks);
                        unqualifiedTasks.clear();
                    }
                }
                // Reached when the queue emptied with every task set aside. They have been put
                // back and the scan restarts at once, and each such round counts as one failure.
                ++errs;
                if (errs == 1) {
                    firstErrTime = lastErrTime = System.currentTimeMillis();
                } else {
                    lastErrTime = System.currentTimeMillis();
                    if (!suppressed) {
                        // Warns once when failed rounds span more than 10 ms, e.g. a first failure
                        // at t and a later one at t+12 ms; later rounds stay silent.
                        if (lastErrTime - firstErrTime > 10) {
                            logger.warn("Cannot find a valid task in priority queue to run in " + (lastErrTime - firstErrTime) + " ms.");
                            suppressed = true;
                        }
                    }
                }
            }
        } finally {
            // Runs on every exit, whether by return or by exception, and logs the recovery only if
            // the warning was issued.
            if (suppressed) {
                logger.info("Recovered from unable to find a valid task to run after " + (lastErrTime - firstErrTime) + " ms. Total number of errors: " + errs);
            }
        }
    }

    @Override
    public Runnable poll(long timeout, TimeUnit unit) throws InterruptedException {
        return blockingQueue.poll(timeout, unit);
    }

    @Override
    public int remainingCapacity() {
        return blockingQueue.remainingCapacity();
    }

    @Override
    public boolean remove(Object o) {
        return blockingQueue.remove(o);
    }

    @Override
    public boolean contains(Object o) {
        return blockingQueue.contains(o);
    }

    @Override
    public int drainTo(Collection<? super Runnable> c) {
        return blockingQueue.drainTo(c);
    }

    @Override
    public int drainTo(Collection<? super Runnable> c, int maxElements) {
        return blockingQueue.drainTo(c, maxElements);
    }

    protected void startQuery(String token) {
        synchronized (queryResourceMap) {
            // A token already present keeps its existing resource. No limit is checked here; take
            // checks maxConcurrentQueries before calling this.
            if (!queryResourceMap.containsKey(token)) {
                queryResourceMap.put(token, new QueryRuntimeResource());
            }
        }
    }

    protected void finishQuery(String token) {
        synchronized (queryResourceMap) {
            // Frees the slot so that take can admit another query; any tasks of this token still
            // queued must then win a new slot.
            queryResourceMap.remove(token);
        }
    }

    /**
     *
     * @return Map from the query token to the resources it used, for queries with a non-negative amount.
     */
    protected Map<String, Long> usedResource() {
        Map<String, Long> result = new TinyMap();
        synchronized (queryResourceMap) {
            for (Map.Entry<String, QueryRuntimeResource> entry : queryResourceMap.entrySet()) {
                long resource = entry.getValue().usedResource();
                if (resource >= 0) {
                    result.put(entry.getKey(), resource);
                }
            }
        }
        return result;
    }

    public Set<String> runningQueries() {
        // Uses the same filter as usedResource, so an admitted query whose resource count is
        // negative is absent from this set.
        Set<String> queries = new TinySet();
        synchronized (queryResourceMap) {
            for (Map.Entry<String, QueryRuntimeResource> entry : queryResourceMap.entrySet()) {
                long resource = entry.getValue().usedResource();
                if (resource >= 0) {
                    queries.add(entry.getKey());
                }
            }
        }
        return queries;
    }
    protected void startSubQuery(PriorityTask subTask) {
        synchronized (queryResourceMap) {
            QueryRuntimeResource q = queryResourceMap.get(subTask.getToken());
            // Sub-query events for a token with no slot are ignored, e.g. after finishQuery or for
            // a cancelled task handed out without one.
            if (q != null) {
                q.startSubQuery(subTask.getSubId());
            }
        }
    }

    protected void finishSubQuery(PriorityTask subTask) {
        synchronized (queryResourceMap) {
            QueryRuntimeResource q = queryResourceMap.get(subTask.getToken());
            if (q != null) {
                q.finishSubQuery(subTask.getSubId());
            }
        }
    }

}

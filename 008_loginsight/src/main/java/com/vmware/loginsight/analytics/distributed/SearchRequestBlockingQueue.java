package com.vmware.loginsight.analytics.distributed;

import com.vmware.loginsight.analytics.SearchRequest;

import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Priority queue of search requests bounded by capacity. If lowPriorityLimit > 0,
 * at most lowPriorityLimit requests with priority below default are accepted.
 *
 */
class SearchRequestBlockingQueue {

    /**
     * Queue element pairing a request with its arrival time, result entry and wait time.
     */
    static class Request implements Comparable<Request> {
        public final SearchRequest request;
        public final long arrivalTime; // used to sort requests with same priority (FIFO)
        public final MasterQueryResultEntry entry;
        public final long waitMillis;

        public Request(SearchRequest request, long arrivalTime, MasterQueryResultEntry entry, long waitMillis) {
            this.request = request;
            this.arrivalTime = arrivalTime;
            this.entry = entry;
            this.waitMillis = waitMillis;
        }

        @Override
        public int compareTo(Request other) {
            // priority is reversed order. That is, a higher priority request
            // comes before a lower priority request.
            if (this.request.getPriority() > other.request.getPriority()) {
                return -1;
            } else if (this.request.getPriority() < other.request.getPriority()) {
                return 1;
            }
            if (this.arrivalTime < other.arrivalTime) {
                return -1;
            } else if(this.arrivalTime > other.arrivalTime) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    private final BlockingQueue<Request> queue;
    private final int capacity;
    // upper limit of low priority queries that can be accepted in the queue.
    // remaining slots are reserved for high priority queries.
    private final int lowPriorityLimit;
    private AtomicInteger lowPriorityCount = new AtomicInteger(0);

    public SearchRequestBlockingQueue(int capacity, int lowPriorityLimit) {
        // The capacity here is only the initial size, because PriorityBlockingQueue is unbounded.
        // offer enforces the bound.
        this.queue = new PriorityBlockingQueue<>(capacity);
        this.capacity = capacity;
        this.lowPriorityLimit = lowPriorityLimit;
    }

    /**
     * Synchronized so the capacity check, the low-priority check and the insert happen together
     * among concurrent offers.
     */
    public synchronized boolean offer(Request e) {
        if (queue.size() >= capacity)
            return false;
        // For example, capacity 10 and limit 3 allow at most 3 negative-priority requests. The
        // other slots stay open for default or higher priority.
        if (lowerThanDefaultPriority(e) && lowPriorityCount.get() >= lowPriorityLimit) {
            return false;
        }
        if (queue.offer(e)) {
            if (lowerThanDefaultPriority(e)) {
                lowPriorityCount.incrementAndGet();
            }
            return true;
        }
        return false;
    }

    public Request take() throws InterruptedException {
        Request r = queue.take();
        if (lowerThanDefaultPriority(r)) {
            lowPriorityCount.decrementAndGet();
        }
        return r;
    }

    public boolean remove(String token) {
        // Removes only the first request with this token. The counter is decremented so it stays
        // in step with the queue contents.
        for (Iterator<Request> iter = queue.iterator(); iter.hasNext();) {
            Request r = iter.next();
            if (r.request.getRequestToken().equals(token) && queue.remove(r)) {
                if (lowerThanDefaultPriority(r)) {
                    lowPriorityCount.decrementAndGet();
                }
                return true;
            }
        }
        return false;
    }

    public int size() {
        return queue.size();
    }

    private boolean lowerThanDefaultPriority(Request r) {
        // Negative priority counts as low. With a limit of 0 or less, nothing counts, so there is
        // no cap and the counter stays 0.
        return lowPriorityLimit > 0 && r.request.getPriority() < 0;
    }
}

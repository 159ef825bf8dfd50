/*
 * Presents a group of write futures as one future whose result joins their result lists, in the
 * order the futures were added. Each call walks the current list once, so a future added after a
 * get has passed it is not waited for.
 */
package com.vmware.loginsight.repository;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class WriteResultFuture implements Future<List<WriteResult>> {
    private final List<Future<List<WriteResult>>> futures = new ArrayList<>();

    public void addFuture(Future<List<WriteResult>> future) {
        this.futures.add(future);
    }
    public void addFutures(List<Future<List<WriteResult>>> futureList) {
        this.futures.addAll(futureList);
    }
    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        boolean cancelled = true;
        for (Future<List<WriteResult>> f : this.futures) {
            // The &= still calls cancel on every future after one fails. The result is true only
            // if all cancels succeeded, and it is true for an empty group.
            cancelled &= f.cancel(mayInterruptIfRunning);
        }
        return cancelled;
    }

    @Override
    public boolean isCancelled() {
        // An empty group reports not cancelled, although isDone reports it as done.
        if (this.futures.isEmpty())
            return false;

        for (Future<List<WriteResult>> f : this.futures) {
            if (!f.isCancelled()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isDone() {
        if (this.futures.isEmpty())
            return true;

        for (Future<List<WriteResult>> f : this.futures) {
            if (!f.isDone()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public List<WriteResult> get() throws InterruptedException, ExecutionException {
        List<WriteResult> results = new ArrayList<>();
        for (Future<List<WriteResult>> f : this.futures) {
            results.addAll(f.get());
        }
        return results;
    }

    @Override
    public List<WriteResult> get(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        // One deadline covers all futures, and each waits only for the time left. With a 10 second
        // timeout and a first future taking 7, the second gets about 3. A remainder of exactly
        // zero still makes one get call with no wait.
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        List<WriteResult> results = new ArrayList<>();
        for (Future<List<WriteResult>> f : this.futures) {
            long remain = deadline - System.nanoTime();
            if (remain < 0)
                throw new TimeoutException();

            results.addAll(f.get(remain, TimeUnit.NANOSECONDS));
        }
        return results;
    }
}

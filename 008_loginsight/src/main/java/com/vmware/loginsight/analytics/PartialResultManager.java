/*
 * Keeps partial results of running requests by token and lets writers publish new results while
 * readers wait for them. Two maps share each token: resultMap holds the current entry, and
 * semaphoreMap holds an EntrySemaphore. That object's one-permit semaphore allows one change at a
 * time per token, and its updateNotifier lock guards publishing and wakes waiters. Each write
 * takes the permit, builds a replacement entry from the current one, stores it only while the
 * token is still registered, and calls notifyAll. A timer removes entries left unread longer than
 * expirationMillis, plus entries without a semaphore; stop ends it.
 */
package com.vmware.loginsight.analytics;

import com.vmware.loginsight.lib.CustomLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Logger;

public abstract class PartialResultManager<R, S, P extends IProgress> {

    private static final Logger logger = CustomLogger.getLogger(PartialResultManager.class);

    /**
     * Completed entries listed after one hour are logged as a warning by listQueries.
     */
    private static final long LARGE_IN_COMPLETED_TIME = TimeUnit.HOURS.toMillis(1);

    /**
     * Current entry per token; each update replaces it rather than changing it in place.
     */
    private final Map<String, PartialResultEntry<R, S, P>> resultMap = new ConcurrentHashMap<>();

    /**
     * Per-token coordination: the semaphore serializes changes, and the notifier object is both
     * the lock for publishing and the monitor that waiters sleep on.
     */
    private static class EntrySemaphore {
        final Semaphore updatingSemaphore = new Semaphore(1);
        final Object updateNotifier = new Object();
        /**
         * Time of the last read. It is -1 while a waitForResult call is in progress, which keeps
         * checkExpiration from removing the entry.
         */
        long lastAccessMillis;

        EntrySemaphore() {
            lastAccessMillis = System.currentTimeMillis();
        }
    }

    /**
     * A key here is what makes a token registered, and the lock on this map guards insertion and
     * removal across both maps.
     */
    private final Map<String, EntrySemaphore> semaphoreMap = new ConcurrentHashMap<>();
    private final long expirationMillis;
    private final long checkPeriod;
    private final Timer expirationTimer;

    protected PartialResultManager(String role, long expirationMillis) {
        this.expirationMillis = expirationMillis;
        // Checks run every half expiration, capped at one minute. With the three-hour default this
        // is 60,000 ms; with a 30,000 ms expiration it is 15,000 ms. The same value caps each wait
        // in waitForEntryResult.
        this.checkPeriod = Math.min(expirationMillis / 2, 60 * 1000);
        String timerName = role + "PrmExpirationTimer";
        // Timer(String) starts a non-daemon thread, so stop must be called to let it end.
        expirationTimer = new Timer(timerName);
        // The first check runs after one full expiration period, then every checkPeriod.
        expirationTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                checkExpiration();
            }
        }, expirationMillis, checkPeriod);
    }

    /**
     * Used to silence warnings about missing tokens, to end waits, and to make a waited-on
     * cancelled entry return null.
     */
    public abstract boolean isCancelled(String token);

    public boolean exists(String token) {
        // Checks semaphoreMap, which cancel clears before resultMap.
        return semaphoreMap.containsKey(token);
    }

    public boolean insertEntry(PartialResultEntry<R, S, P> entry, String requestToken) {
        // Checking and inserting under the semaphoreMap lock makes registration atomic. A token
        // already in use returns false and keeps its existing entry.
        synchronized (semaphoreMap) {
            if (semaphoreMap.containsKey(requestToken)) {
                return false;
            }
            resultMap.put(requestToken, entry);
            semaphoreMap.put(requestToken, new EntrySemaphore());
            return true;
        }
    }

    public void removeEntry(String requestToken) {
        synchronized (semaphoreMap) {
            resultMap.remove(requestToken);
            semaphoreMap.remove(requestToken);
        }
    }

    /**
     * Merges one batch and its progress into the token's entry; a token that is not found is
     * logged unless it was cancelled.
     */
    public void updateResult(String requestToken, S stat, P progress) {
        EntrySemaphore semaphore = semaphoreMap.get(requestToken);
        if (semaphore == null) {
            checkTokenValidity(requestToken, "updateResult");
            return;
        }
        // An interrupt while waiting for the permit drops the batch.
        if (!acquireSemaphoreUninterruptibly(semaphore)) {
            return;
        }

        try {
            // Read again after taking the permit, because a cancel or expiry may have removed the
            // entry in between.
            PartialResultEntry<R, S, P> entry = resultMap.get(requestToken);
            if (entry == null) {
                checkTokenValidity(requestToken, "updateResult");
                return;
            }

            // mergeResult returns a new entry, so readers holding the old one see no partial
            // change.
            PartialResultEntry<R, S, P> toUpdate = entry.mergeResult(stat);
            // For query entries the merged clone starts with complete false, so this call marks
            // its result as having more to follow.
            toUpdate.setComplete(toUpdate.isComplete());
            // Progress is applied after the merge because the merged entry already carries the old
            // quanta, to which this batch's quanta are added.
            toUpdate.updateProgress(progress);
            // Publishing and notifying under the notifier lock means a waiter holding that lock
            // sees either the old or the new entry, and notifyAll wakes every waiter to recheck.
            synchronized (semaphore.updateNotifier) {
                // A token removed during the merge is not brought back; the new result is
                // discarded.
                if (semaphoreMap.containsKey(requestToken)) {
                    resultMap.put(requestToken, toUpdate);
                } else {
                    logger.info("Ignore new result because the token " + requestToken
                            + " has been removed from partial result manager");
                }
                semaphore.updateNotifier.notifyAll();
            }
        } finally {
            semaphore.updatingSemaphore.release();
        }
    }

    /**
     * Same permit and publish steps as updateResult, except the entry is duplicated and given the
     * error instead of being merged.
     */
    public void markError(String requestToken, int errorCode, String errorMessage) {
        EntrySemaphore semaphore = semaphoreMap.get(requestToken);
        if (semaphore == null) {
            checkTokenValidity(requestToken,
                    String.format("markError (error=%d message=%s)", errorCode, errorMessage));
            return;
        }
        if (!acquireSemaphoreUninterruptibly(semaphore)) {
            return;
        }

        try {
            PartialResultEntry<R, S, P> entry = resultMap.get(requestToken);
            if (entry == null) {
                checkTokenValidity(requestToken,
                        String.format("markError (error=%d message=%s)", errorCode, errorMessage));
                return;
            }

            PartialResultEntry<R, S, P> toUpdate = entry.duplicateEntry();
            toUpdate.addError(errorCode, errorMessage);
            synchronized (semaphore.updateNotifier) {
                if (semaphoreMap.containsKey(requestToken)) {
                    resultMap.put(requestToken, toUpdate);
                }
                semaphore.updateNotifier.notifyAll();
            }
        } finally {
            semaphore.updatingSemaphore.release();
        }
    }

    /**
     * Returns true only when the entry was found and updated. Query entries pass the same query
     * status object to their duplicate, so the pending flag set here is also seen through the old
     * entry.
     */
    public boolean setQueryStatus(String requestToken, boolean isPending) {
        EntrySemaphore semaphore = semaphoreMap.get(requestToken);
        if (semaphore == null) {
            checkTokenValidity(requestToken, "setQueryStatus");
            return false;
        }
        if (!acquireSemaphoreUninterruptibly(semaphore)) {
            return false;
        }

        try {
            PartialResultEntry<R, S, P> entry = resultMap.get(requestToken);
            if (entry == null) {
                checkTokenValidity(requestToken, "setQueryStatus");
                return false;
            }

            PartialResultEntry<R, S, P> toUpdate = entry.duplicateEntry();
            toUpdate.getQueryStatus().setPending(isPending);
            synchronized (semaphore.updateNotifier) {
                if (semaphoreMap.containsKey(requestToken)) {
                    resultMap.put(requestToken, toUpdate);
                }
                semaphore.updateNotifier.notifyAll();
            }

            return true;
        } finally {
            semaphore.updatingSemaphore.release();
        }
    }

    /**
     * Publishes a completed copy; the next waitForResult on this token delivers it and removes the
     * token.
     */
    public void setResultComplete(String requestToken) {
        EntrySemaphore semaphore = semaphoreMap.get(requestToken);
        if (semaphore == null) {
            checkTokenValidity(requestToken, "setResultComplete");
            return;
        }
        if (!acquireSemaphoreUninterruptibly(semaphore)) {
            return;
        }
        try {
            PartialResultEntry<R, S, P> entry = resultMap.get(requestToken);
            if (entry == null) {
                checkTokenValidity(requestToken, "setResultComplete");
                return;
            }
            PartialResultEntry<R, S, P> dup = entry.duplicateEntry();
            dup.setComplete(true);
            synchronized (semaphore.updateNotifier) {
                if (semaphoreMap.containsKey(requestToken)) {
                    resultMap.put(requestToken, dup);
                }
                semaphore.updateNotifier.notifyAll();
            }
        } finally {
            semaphore.updatingSemaphore.release();
        }
    }

    public void cancel(String requestToken) {
        EntrySemaphore semaphore = semaphoreMap.get(requestToken);
        if (semaphore == null) {
            checkTokenValidity(requestToken, "cancel");
            return;
        }
        if (!acquireSemaphoreUninterruptibly(semaphore)) {
            return;
        }

        try {
            PartialResultEntry<R, S, P> entry = resultMap.get(requestToken);
            if (entry == null) {
                checkTokenValidity(requestToken, "cancel");
                return;
            }
            // cancel(false) stops the future without interrupting a thread already running its
            // task.
            Future<?> future = entry.getQueryStatus().getFuture();
            if (future != null) {
                future.cancel(false);
            }
            // Removing from semaphoreMap first makes concurrent writers, which check that map
            // before publishing, drop their results.
            semaphoreMap.remove(requestToken);
            // Removing the entry under the notifier lock and notifying wakes any waiter, which
            // then finds no entry and returns null.
            synchronized (semaphore.updateNotifier) {
                resultMap.remove(requestToken);
                semaphore.updateNotifier.notifyAll();
            }
        } finally {
            semaphore.updatingSemaphore.release();
        }
    }

    /**
     * Waits up to timeToWait ms for the token's entry to complete. It returns the entry as soon as
     * it completes, returns the current entry at timeout, or returns null when the token is
     * unknown, removed or cancelled.
     */
    public PartialResultEntry<R, S, P> waitForResult(String requestToken, long timeToWait) {
        EntrySemaphore semaphore = semaphoreMap.get(requestToken);
        if (semaphore == null) {
            return null;
        }
        if (!acquireSemaphoreUninterruptibly(semaphore)) {
            return null;
        }

        // -1 keeps checkExpiration from removing the entry while the wait lasts; the permit is
        // held only for this write.
        semaphore.lastAccessMillis = -1l;
        // quickly release semaphore so that other threads can update the result.
        semaphore.updatingSemaphore.release();

        try {
            return waitForEntryResult(requestToken, timeToWait, semaphore);
        } finally {
            // Stamps the access time after the wait so the expiration clock starts from the last
            // read; if the permit cannot be taken, the stamp is skipped.
            if (acquireSemaphoreUninterruptibly(semaphore)) {
                semaphore.lastAccessMillis = System.currentTimeMillis();
                semaphore.updatingSemaphore.release();
            }
            // The semaphore might be removed by a cancel call, we might see data race here when the semaphore
            // is read out, in waitForEntryResult method, but dereferenced after being removed by a cancel(...) call.
            // Since this does not create any inconsistency, just leave the semaphore dangling here and let
            // it be GC-ed.
        }
    }

    /**
     * Runs entirely inside the notifier lock. wait releases the lock so writers can publish, and
     * every wake-up rereads the entry from resultMap.
     */
    private PartialResultEntry<R, S, P> waitForEntryResult(String requestToken, long timeToWait,
            EntrySemaphore semaphore) {
        PartialResultEntry<R, S, P> entry = null;
        long startTime = System.currentTimeMillis();
        synchronized (semaphore.updateNotifier) {
            while (true) {
                entry = resultMap.get(requestToken);
                // A missing entry means the token was cancelled, expired or already delivered.
                if (entry == null) {
                    return null;
                }

                boolean cancelled = isCancelled(requestToken);
                // Final delivery. The entry is marked consumed, or, if it was already consumed and
                // is non-accumulative, its result is cleared. The token is then removed from both
                // maps, and a cancelled entry returns null.
                if (entry.isComplete() || cancelled) {
                    if (entry.isConsumed()) {
                        if (!entry.accumulative) {
                            entry.setResult(null);
                        }
                    } else {
                        entry.setConsumed(true);
                    }
                    semaphoreMap.remove(requestToken);
                    resultMap.remove(requestToken);
                    return cancelled ? null : entry;
                }
                // Each pass waits only for the time left, capped at checkPeriod so isCancelled is
                // polled even without a notify. With 5,000 ms to wait, 1,200 ms elapsed and a
                // 60,000 ms period, it waits 3,800 ms.
                long elapse = System.currentTimeMillis() - startTime;
                if (elapse >= timeToWait) {
                    break;
                }
                try {
                    semaphore.updateNotifier.wait(Math.min(timeToWait - elapse, checkPeriod));
                } catch (InterruptedException e) {
                    // it is OK if this is interrupted before finalizing the entry.
                }
            }

            // time to wait has reached, see if we can move on to the next chunk.

            if (entry.result == null || entry.isConsumed()) {
                // On timeout, an entry with no new results (none yet, or already delivered) loses
                // its result if non-accumulative, so the caller gets an empty chunk instead of a
                // repeat. Otherwise the entry is marked consumed and returned with its results,
                // and the next merge into a non-accumulative query entry starts from empty.
                if (!entry.accumulative) {
                    entry.setResult(null);
                }
            } else {
                entry.setConsumed(true);
            }
            return entry;
        }
    }

    /**
     * Returns the current entry without taking the permit, waiting, marking it consumed or
     * changing its access time.
     */
    public PartialResultEntry<R, S, P> peekResult(String requestToken) {
        EntrySemaphore semaphore = semaphoreMap.get(requestToken);
        if (semaphore == null) {
            checkTokenValidity(requestToken, "peekResult");
            return null;
        }

        PartialResultEntry<R, S, P> entry = null;
        // The notifier lock makes this read wait for any publish in progress.
        synchronized (semaphore.updateNotifier) {
            entry = resultMap.get(requestToken);
            if (entry == null) {
                checkTokenValidity(requestToken, "peekResult");
            }
        }

        return entry;
    }

    /**
     * Snapshot of all entries. Elapsed time counts from the query status start time, and the
     * status is COMPLETED, PENDING or RUNNING, checked in that order.
     */
    public List<QueryStatus> listQueries() {
        long current = System.currentTimeMillis();
        return resultMap.entrySet().stream()
                .map(resultMapEntry -> {
                    QueryStatus status = new QueryStatus();
                    status.setToken(resultMapEntry.getKey());
                    PartialResultEntry<R, S, P> resultEntry = resultMapEntry.getValue();
                    // The cast assumes every request in this manager is a SearchRequest.
                    status.setRequest((SearchRequest) resultEntry.getRequest());
                    status.setElapse(current - resultEntry.getQueryStatus().getStartTime());
                    status.setClientInfo(resultEntry.clientInfo);
                    if (resultEntry.isComplete()) {
                        if (status.getElapse() >= LARGE_IN_COMPLETED_TIME) {
                            logger.warn(String.format("Completed query still listed: %s. Elapsed: %d",
                                    status.getToken(), status.getElapse()));
                        }
                        status.setStatus(QueryStatusCode.COMPLETED);
                    } else if (resultEntry.getQueryStatus().isPending()) {
                        status.setStatus(QueryStatusCode.PENDING);
                    } else {
                        status.setStatus(QueryStatusCode.RUNNING);
                    }
                    return status;
                }).collect(Collectors.toList());
    }

    /**
     * Returns false when the thread is interrupted while waiting; callers then skip their work and
     * release nothing. The Throwable only puts the stack trace in the log.
     */
    protected boolean acquireSemaphoreUninterruptibly(EntrySemaphore semaphore) {
        try {
            semaphore.updatingSemaphore.acquire();
            return true;
        } catch (InterruptedException e) {
            logger.warn("Acquiring updating semaphore got interrupted.", new Throwable());
            return false;
        }
    }

    /**
     * Runs on the timer thread every checkPeriod.
     */
    private void checkExpiration() {
        List<String> entriesToBeRemoved = new ArrayList<String>();
        long currentTimeMillis = System.currentTimeMillis();
        for (Map.Entry<String, EntrySemaphore> entry : semaphoreMap.entrySet()) {
            EntrySemaphore semaphore = entry.getValue();
            // tryAcquire skips entries that are being changed or read right now; they are checked
            // again in the next period.
            if (!semaphore.updatingSemaphore.tryAcquire()) {
                continue;
            }
            try {
                long lastAccessTimeMillis = semaphore.lastAccessMillis;
                // Only a positive stamp counts, so entries stamped -1 during a waitForResult call
                // never expire mid-wait. With the three-hour default, an entry last read 3 h 1 min
                // ago is removed.
                if (lastAccessTimeMillis > 0) {
                    if (currentTimeMillis - lastAccessTimeMillis > expirationMillis) {
                        synchronized (semaphoreMap) {
                            resultMap.remove(entry.getKey());
                            semaphoreMap.remove(entry.getKey());
                        }
                        logger.info("Remove expired partial result " + entry.getKey());
                    }
                }
            } finally {
                semaphore.updatingSemaphore.release();
            }
        }

        // Under the same lock as insertEntry, tokens left in resultMap without a semaphore are
        // collected first and removed after the scan.
        synchronized (semaphoreMap) {
            // result entries without a matching semaphore are orphans and get removed as well.
            for (String requestToken : resultMap.keySet()) {
                if (!semaphoreMap.containsKey(requestToken)) {
                    logger.info("Found orphan result entry for token " + requestToken);
                    entriesToBeRemoved.add(requestToken);
                }
            }

            for (String token : entriesToBeRemoved) {
                resultMap.remove(token);
                semaphoreMap.remove(token);
                logger.info("Remove expired partial result " + token);
            }
        }
    }

    /**
     * Tokens of cancelled requests are expected to disappear, so only other tokens log a warning,
     * with an exception that carries the stack trace.
     */
    private void checkTokenValidity(String token, String action) {
        if (!isCancelled(token)) {
            logger.warn("Unexpected " + action + " action on " + token, new RequestTokenNotFoundException());
        }
    }

    private static class RequestTokenNotFoundException extends Exception
    {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Stops further expiration checks and lets the timer thread end; entries stay in the maps.
     */
    public void stop() {
        expirationTimer.cancel();
    }
}

/*
 * Common state of one request's partial result as kept by a result manager: the request, the
 * latest result, a merge count, and the complete, consumed and accumulative flags. Subclasses
 * supply merging, progress and error handling, plus a copy through duplicateEntry.
 */
package com.vmware.loginsight.analytics;

import com.vmware.loginsight.services.logging.ClientInfo;

public abstract class PartialResultEntry<R, S, P extends IProgress> {

    protected final R request;
    protected S result;
    protected int count;
    protected boolean complete;
    /**
     * Starts as true, meaning nothing new is waiting to be delivered. A merge or error sets it
     * false, and a delivering wait sets it back to true.
     */
    protected boolean consumed;
    /**
     * When false, a delivered result is dropped so the next delivery holds only new batches; when
     * true, results keep growing across deliveries.
     */
    protected final boolean accumulative;
    protected QueryStatusInfo queryStatus;
    protected final ClientInfo clientInfo;

    public PartialResultEntry(R request, QueryStatusInfo queryStatus, boolean accumulative, ClientInfo clientInfo) {
        this.request = request;
        this.result = null;
        this.count = 0;
        this.complete = false;
        this.consumed = true;
        this.queryStatus = queryStatus;
        this.accumulative = accumulative;
        this.clientInfo = clientInfo;
    }

    public abstract PartialResultEntry<R, S, P> duplicateEntry();

    public R getRequest() {
        return request;
    }

    /**
     * Package-private so the manager can clear a delivered result.
     */
    void setResult(S result) {
        this.result = result;
    }

    public void increaseCount() {
        count++;
    }

    public int getCount() {
        return count;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setConsumed(boolean consumed) {
        this.consumed = consumed;
    }

    public boolean isConsumed() {
        return consumed;
    }

    public QueryStatusInfo getQueryStatus() {
        return queryStatus;
    }

    public abstract S getCurrentResult();

    public abstract PartialResultEntry<R, S, P> mergeResult(S stat);

    public abstract void updateProgress(P progress);

    public abstract void addError(int errorCode, String message);

    @Override
    public String toString() {
        return "[request=" + request
                + "]; [result=" + result
                + "], count=" + count
                + ", complete=" + complete
                + ", consumed=" + consumed;
    }
}

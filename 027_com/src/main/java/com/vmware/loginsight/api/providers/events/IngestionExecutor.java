/*
 * Runs ingestion requests on a bounded thread pool and turns each outcome into a reply on the
 * request. execute wraps the request in a WorkerJob, which calls the handler chosen by the
 * request's type, answers with success, an error status or unavailable, and updates the handler's
 * counters. When the queue and all threads are busy, the rejection handler runs the same reject
 * path used for a full disk queue. That path counts the rejection, tells the client to retry after
 * RETRY_REQUEST_TIME, and raises a system alert at most once per interval across all workers.
 */
package com.vmware.loginsight.api.providers.events;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.agents.BadRequestException;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.commons.executor.NamedThreadFactory;
import com.vmware.loginsight.config.ApiServerConfig;
import com.vmware.loginsight.daemon.shared.APIServiceController;
import com.vmware.loginsight.notifications.AlertNotifier;
import com.vmware.loginsight.notifications.SystemAlert;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class IngestionExecutor {
    /**
     * Shared by every thread; compareAndSet on it lets exactly one rejecting thread send an alert
     * per interval.
     */
    protected static AtomicLong LAST_API_REJECTED_ALERT_TIMESTAMP = new AtomicLong(0l);
    public static final int RETRY_REQUEST_TIME = 30;
    private static final long API_REJECTED_ALERT_ATTEMPT_INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(1);
    protected ThreadPoolExecutor executorPool;

    protected class WorkerJob implements Runnable {
        protected IngestionRequestHandler ingestionRequestHandler;
        protected IngestionRequest ingestionRequest;

        public WorkerJob(IngestionRequest ingestionRequest) {
            this.ingestionRequest = ingestionRequest;
            ingestionRequestHandler = ingestionRequest.getIngestionType().getIngestionRequestHandler();
        }

        /**
         * Exceptions become replies: BadRequestException gives BAD_REQUEST with its message,
         * ApiProvidersException gives its own code, and anything else gives a bare 500.
         */
        @Override
        public void run() {
            ObjectNode resp = null;
            try {
                resp = ingestionRequestHandler.ingest(ingestionRequest, getServerConfig());
                if (resp != null) {
                    ingestionRequest.success(resp);
                } else {
                    reject();
                }
            } catch (BadRequestException e){
                ingestionRequest.status(ApiProvidersException.HttpResponseCode.BAD_REQUEST, e.getMessage());
            } catch (ApiProvidersException e) {
                ingestionRequest.status(e.getHttpResponseCode(), e.getMessage());
            } catch (Exception e) {
                ingestionRequest.status(500);
            } finally {
                // Counts are recorded only for a non-null response with a positive ingested total,
                // so rejected and failed requests never touch the received stats.
                if (resp != null && resp.get("ingested") != null) {
                    int msgs = resp.get("ingested").intValue();
                    if (msgs > 0) {
                        ingestionRequestHandler.markReceived(msgs);
                    }
                }
            }

        }

        /**
         * Called both from run when the importer reports a full disk queue and from the pool's
         * rejection handler on the submitting thread.
         */
        private void reject() {
            long now = System.currentTimeMillis();
            ingestionRequestHandler.markRejected(now);
            ingestionRequest.unavailable(RETRY_REQUEST_TIME);

            long lastAlerted = LAST_API_REJECTED_ALERT_TIMESTAMP.get();
            // Example: the stored time starts at 0, so the first rejection alerts; one 30 seconds
            // later does not; one 61 seconds after the first does, unless a concurrent thread wins
            // the compareAndSet.
            if (now - lastAlerted > API_REJECTED_ALERT_ATTEMPT_INTERVAL_MILLIS &&
                LAST_API_REJECTED_ALERT_TIMESTAMP.compareAndSet(lastAlerted, now)) {
                SystemAlert rejectedAlert = SystemAlert.createFromConfiguration(
                    AlertNotifier.getSharedInstance().currentConfigurations(),
                    "API ingestion request rejected",
                    String.format("The %1$s API is currently processing too many ingestion requests. At least one request " +
                            "was rejected. Please ensure that requests are spread evenly across nodes in the cluster. You " +
                            "may need to deploy additional %1$s nodes to handle the current ingestion load.",
                                "VMware Aria Operations for Logs"),
                    true
                );
                AlertNotifier.getSharedInstance().sendAlertNotification(rejectedAlert);
            }
        }
    }

    private class RejectedExecutionHandlerImpl implements RejectedExecutionHandler {

        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            // Every submitted task comes from newWorkerJob, so the cast holds as long as that
            // method returns a WorkerJob.
            WorkerJob job = (WorkerJob) r;
            job.reject();
        }
    }

    public IngestionExecutor(int threadPoolSize, int queueSize) {
        // ArrayBlockingQueue needs a capacity of at least 1, so zero or negative sizes become 1.
        if (queueSize <= 0) {
            queueSize = 1;
        }

        // The pool never has fewer threads than processors. With 8 processors, -1 or 4 both give a
        // maximum of 8, while 16 gives 8 core and 16 maximum threads.
        int coreThreadsSize = Runtime.getRuntime().availableProcessors();
        if (threadPoolSize == -1) {
            threadPoolSize = coreThreadsSize;
        }

        if (threadPoolSize < coreThreadsSize) {
            threadPoolSize = coreThreadsSize;
        }

        // Threads beyond the core size start only once the bounded queue is full, and idle extra
        // threads end after 30 seconds.
        executorPool = new ThreadPoolExecutor(
            coreThreadsSize,
            threadPoolSize,
            30, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(queueSize),
            new NamedThreadFactory("ApiIngestionExecutor"),
            new RejectedExecutionHandlerImpl()
        );
    }

    public void execute(IngestionRequest ingestionRequest) {
        executorPool.execute(newWorkerJob(ingestionRequest));
    }

    protected Runnable newWorkerJob(IngestionRequest req) {
        return new WorkerJob(req);
    }

    /**
     * Read on every job, so a handler sees the configuration current when the job runs.
     */
    protected static ApiServerConfig getServerConfig() {
        return APIServiceController.getServiceInstance().getServerConfig();
    }
}

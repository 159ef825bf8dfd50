/*
 * Buffers MessagesParsingContext requests in a disk-backed queue and drains them with long-running
 * ImportingTask loops on a blocking thread pool. submit only offers to the queue and times the
 * offer; each loop polls requests, merges consecutive ones into batches of at most 1000 messages,
 * and passes each batch, with an IngestionTaskInfo from the task manager, to the
 * IUnparsedLogImporter held by its ImportingThread. Each loop gets its own AtomicBoolean stop flag
 * kept in a deque, so shrinking the pool pops one flag and sets it, and a loop that ends with an
 * error is resubmitted from afterExecute. start must be called after construction to launch the
 * loops; shutdown sets all flags and then stops the pool.
 */
package com.vmware.loginsight.ingestion.importer;

import com.vmware.loginsight.commons.ExecutorUtils;
import com.vmware.loginsight.commons.executor.BlockingThreadPoolExecutor;
import com.vmware.loginsight.ingestion.IngestionTaskInfo;
import com.vmware.loginsight.ingestion.IngestionTaskManager;
import com.vmware.loginsight.ingestion.queue.IDiskBackedBlockingQueue;
import com.vmware.loginsight.jmx.JMXConfigManager;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.yammer.metrics.core.Gauge;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.Logger;

/**
 * A log importer which uses a thread pool to import logs in parallel.
 *
 */
public class ThreadPoolImporter
        implements ILogImportRequestDispatcher, ThreadPoolImporterMBean {
    
    private static Logger logger = CustomLogger.getLogger(ThreadPoolImporter.class);

    public static final int DEFAULT_NUM_THREADS = 4;
    public static final int DEFAULT_WAIT_FOR_TERMINATION_SECONDS = 10;
    public static final int MAX_PENDING_TASKS = 100;
    /**
     * Poll timeout in ms while a loop waits for the first request of a batch; each expiry releases
     * the reserved ingestion task and reserves a new one.
     */
    private static final long DEFAULT_RESERVE_TASK_ID_MILLIS = 1000;


    protected static final String PENDING_PARSING_QUEUE_DISK_BLOCKS = "pending-parsing-queue-disk-blocks";
    private static final String PENDING_PARSING_QUEUE_CAPACITY = "pending-parsing-queue-capacity";
    private static final String PENDING_PARSING_QUEUE_DISK_SIZE = "pending-parsing-queue-disk-size";
    protected static final String PENDING_PARSING_QUEUE_OFFER = "pending-parsing-queue-offer";
    
    /**
     * One stop flag per submitted ImportingTask, pushed by makeImportingTask; removeTaskHandler
     * pops the most recently pushed one. It is a concurrent deque because handlers are added,
     * removed and resubmitted from different threads.
     */
    private final Deque<AtomicBoolean> shuttingDown = new ConcurrentLinkedDeque<>();
    
    private final BlockingThreadPoolExecutor pool;
    /**
     * Target number of running loops, exposed through JMX; it changes before the matching flag
     * push or pop.
     */
    private final AtomicInteger numThreads = new AtomicInteger(0);
    private final IngestionTaskManager taskManager;
    /**
     * Filled by ImportingThreadFactory, while holding the list's lock, with every thread it
     * creates.
     */
    private final List<ImportingThread> threads;
    private final IDiskBackedBlockingQueue<MessagesParsingContext> pendingParsingRequests;
    private final ThreadPoolImporterHealthMonitor threadPoolImporterHealthMonitor;

    /**
     * Static, so offer statistics are shared by all instances in the JVM; only offers the queue
     * accepts update them.
     */
    private static final AtomicLong QUEUE_OFFER_COUNT = new AtomicLong(0);
    private static final AtomicLong QUEUE_OFFER_TOTAL_TIME = new AtomicLong(0);
    private static final AtomicLong QUEUE_OFFER_MAX_TIME = new AtomicLong(0);

    public ThreadPoolImporter(int numThreads, IUnparsedLogImporterFactory logImporterFactory,
            IngestionTaskManager taskMgr, 
            IDiskBackedBlockingQueue<MessagesParsingContext> queue) {
        // The same object name is unregistered at the end of shutdown(int).
        JMXConfigManager.registerManagedBean(this, "com.vmware.loginsight.ingestion.importer:type=ThreadPoolImporter");
        this.threads = new ArrayList<ImportingThread>();
        this.numThreads.set(numThreads);
        this.taskManager = taskMgr;
        this.pendingParsingRequests = queue;
        // MAX_PENDING_TASKS (100) is passed as both the core and maximum sizes and again as the
        // pending bound; threads come from ImportingThreadFactory so each one carries its own
        // importer.
        this.pool = new BlockingThreadPoolExecutor(MAX_PENDING_TASKS,
                MAX_PENDING_TASKS, 0, TimeUnit.MILLISECONDS,
                MAX_PENDING_TASKS, new ImportingThreadFactory(threads,
                        logImporterFactory)) {
            // Runs when any importing task ends. A Callable submitted to the pool arrives wrapped
            // in a Future, so its failure is not in error but surfaces from future.get();
            // unwrapping it here means a loop that ended abnormally is resubmitted, while a normal
            // return, as after its stop flag is set, is only logged.
            @Override
            protected void afterExecute(Runnable task,
                    Throwable error) {
                super.afterExecute(task, error);
                ExecutorUtils.afterExecute(task, error,
                        new ExecutorUtils.ExecutionExceptionHandler() {

                            @Override
                            public void handleTaskException(
                                    Runnable task, Exception e) {
                                logger.info(
                                        "Unexpected error occurred during importing:",
                                        e);
                            }
                        });
                if (error == null) {
                    if (task instanceof Future<?>) {
                        try {
                            Future<?> future = (Future<?>) task;
                            if (future.isDone()) {
                                future.get();
                            }
                        } catch (InterruptedException ex) {
                            // Restores the interrupt status before treating the interrupt as the
                            // task's error.
                            Thread.currentThread().interrupt();
                            error = ex;
                        } catch (ExecutionException ex) {
                            error = ex.getCause();
                        } catch (Throwable ex) {
                            error = ex;
                        }
                    }
                }
                if (error != null) {
                    logger.error(
                            "Importing thread error detected, resubmitting task",
                            error);
                    submitTaskHandler();
                } else {
                    logger.info(
                            "Importing thread task handler exit");
                }
            }
        };
        this.threadPoolImporterHealthMonitor = new ThreadPoolImporterHealthMonitor(this, numThreads);
        pendingParsingRequests.addObserver(threadPoolImporterHealthMonitor);
        // Shows in-memory entries over block capacity, for example "40/100".
        LogInsightMetrics.getInstance().createGauge(ThreadPoolImporter.class, PENDING_PARSING_QUEUE_CAPACITY,
                new Gauge<String>() {
                    @Override
                    public String value() {
                        return String.format("%d/%d", pendingParsingRequests.sizeInMemory(),
                                pendingParsingRequests.getBlockCapacity());
                    }
                });
        LogInsightMetrics.getInstance().createGauge(ThreadPoolImporter.class, PENDING_PARSING_QUEUE_DISK_SIZE,
                new Gauge<Long>() {
                    @Override
                    public Long value() {
                        return pendingParsingRequests.sizeOnDisk();
                    }
                });
        LogInsightMetrics.getInstance().createGauge(ThreadPoolImporter.class, PENDING_PARSING_QUEUE_DISK_BLOCKS,
                new Gauge<Integer>() {
                    @Override
                    public Integer value() {
                        return pendingParsingRequests.blocksOnDisk();
                    }
                });
        // Average is total time over count, with a zero-count guard before the first accepted
        // offer; 4 offers taking 2000 ns in total give average=500 ns.
        LogInsightMetrics.getInstance().createGauge(ThreadPoolImporter.class, PENDING_PARSING_QUEUE_OFFER,
                new Gauge<String>() {
                    @Override
                    public String value() {
                        return String.format("tasks=%d, average=%d ns, max=%d ns", QUEUE_OFFER_COUNT.longValue(),
                                QUEUE_OFFER_COUNT.longValue() == 0 ? 0 :
                                        QUEUE_OFFER_TOTAL_TIME.longValue() / QUEUE_OFFER_COUNT.longValue(),
                                QUEUE_OFFER_MAX_TIME.longValue());
                    }
                });
    }

    @Override
    public int getNumberOfThreads() {
        return numThreads.get();
    }

    @Override
    public boolean submit(MessagesParsingContext req)  throws IOException {
        long start = System.nanoTime();
        if (!pendingParsingRequests.offer(req)) {
            return false;
        }
        long elapse = System.nanoTime() - start;
        QUEUE_OFFER_COUNT.incrementAndGet();
        QUEUE_OFFER_TOTAL_TIME.addAndGet(elapse);
        // Lock-free running maximum of the offer duration.
        QUEUE_OFFER_MAX_TIME.accumulateAndGet(elapse, Math::max);
        return true;
    }

    /**
     * Launches numThreads loops, each submission pushing its own stop flag.
     */
    public void start() {
        for (int i = 0; i < numThreads.get(); ++i) {
            submitTaskHandler();
        }
    }
    
    /**
     * Moves toward newPoolSize one handler at a time: from 4 to 6 adds two, from 4 to 1 removes
     * three, and an equal size does nothing.
     */
    protected void adjustThreadPoolSize(int newPoolSize) {
        logger.info("set importer tasks pool size to " + newPoolSize);
        if (newPoolSize < numThreads.get()) {
            for (int i = numThreads.get() - newPoolSize; i > 0; --i) {
                removeTaskHandler();
            }
        } else if (newPoolSize > numThreads.get()) {
            for (int i = newPoolSize - numThreads.get(); i > 0; --i) {
                addTaskHandler();
            }
        }
    }

    @Override
    public void addTaskHandler() {
        numThreads.incrementAndGet();
        logger.info("adding a task handler, numThreads = " + numThreads.get());
        submitTaskHandler();
    }

    private void submitTaskHandler() {
        pool.submit(makeImportingTask(pendingParsingRequests, taskManager));
    }
    
    @Override
    public void removeTaskHandler() {
        numThreads.decrementAndGet();
        logger.info("removing a task handler, numThreads = " + numThreads.get());
        // ConcurrentLinkedDeque.pop throws NoSuchElementException when no flag remains.
        AtomicBoolean b = shuttingDown.pop();
        b.set(true);
    }

    /**
     * Stops the log importer. During this process, in-progress import tasks
     * may continue to execute.
     * 
     */
    public void shutdown() {
        // Detaches the health monitor so it stops observing the queue; awaitTermination skips this
        // step.
        pendingParsingRequests.deleteObserver(threadPoolImporterHealthMonitor);
        shutdown(DEFAULT_WAIT_FOR_TERMINATION_SECONDS);
    }

    /**
     * Wait for the log importer to complete all its outstanding tasks, and then
     * remove all associated resources. During this process, in-progress import
     * tasks may continue to execute.
     * 
     */
    public void awaitTermination() {
        // Same stopping sequence with an effectively unbounded wait of Integer.MAX_VALUE seconds.
        shutdown(Integer.MAX_VALUE);
    }

    public void shutdown(int waitForTerminationSeconds) {
        // Sets every remaining stop flag so loops exit on their own, then stops new submissions,
        // waits up to the given seconds and interrupts whatever is still running; an interrupted
        // wait is logged and the remaining steps still run.
        while (shuttingDown.size() > 0) {
            removeTaskHandler();
        }
        pool.shutdown();
        try {
            pool.awaitTermination(waitForTerminationSeconds,
                    TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.info(
                    "Interrupted while awaiting termination of all importers");
        }
        pool.shutdownNow();
        JMXConfigManager.unregisterManagedBean("com.vmware.loginsight.ingestion.importer:type=ThreadPoolImporter");
    }
    
    private ImportingTask makeImportingTask(IDiskBackedBlockingQueue<MessagesParsingContext> pendingParsingRequests,
            IngestionTaskManager taskMgr) {
        // The flag is pushed before the task is submitted, so removeTaskHandler can stop it even
        // before it starts running.
        AtomicBoolean b = new AtomicBoolean(false);
        shuttingDown.push(b);
        return new ImportingTask(pendingParsingRequests, taskMgr, b);
    }

    /**
     * Names threads in sequence, ImportingThread-1, ImportingThread-2 and so on, and gives each
     * one its own importer from the factory.
     */
    private static class ImportingThreadFactory
            implements ThreadFactory {
        private final List<ImportingThread> threads;
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final IUnparsedLogImporterFactory importerFactory;

        public ImportingThreadFactory(List<ImportingThread> threads,
                IUnparsedLogImporterFactory importerFactory) {
            this.threads = threads;
            this.importerFactory = importerFactory;
        }

        @Override
        public Thread newThread(Runnable r) {
            String name = String.format("ImportingThread-%d",
                    threadNumber.getAndIncrement());
            IUnparsedLogImporter importer = importerFactory.create();
            ImportingThread t = new ImportingThread(r, name, importer);
            synchronized (threads) {
                threads.add(t);
            }
            return t;
        }
    }

    /**
     * Thread subclass carrying the importer that ImportingTask reads back through
     * Thread.currentThread().
     */
    private static class ImportingThread extends Thread {
        public IUnparsedLogImporter importer;

        public ImportingThread(Runnable r, String name,
                IUnparsedLogImporter importer) {
            super(r, name);
            this.importer = importer;
        }
    }

    private static class ImportingTask implements Callable<Void> {
        private final IDiskBackedBlockingQueue<MessagesParsingContext> pending;
        private final IngestionTaskManager taskMgr;
        private final AtomicBoolean shuttingDown;

        public ImportingTask(IDiskBackedBlockingQueue<MessagesParsingContext> pending,
                IngestionTaskManager taskMgr, AtomicBoolean shuttingDown) {
            this.pending = pending;
            this.taskMgr = taskMgr;
            this.shuttingDown = shuttingDown;
        }

        @Override
        public Void call() {
            logger.info("importing task starting");
            // The cast only works on an ImportingThread, which holds for tasks run by this pool.
            IUnparsedLogImporter importer = ((ImportingThread) Thread
                    .currentThread()).importer;
            if (importer == null) {
                logger.error("Cannot start importing with no importer set");
                return null;
            }

            MessagesParsingContext nextReq = null;
            IngestionTaskInfo nextIngestionTask = null;
            while (!shuttingDown.get()) {
                MessagesParsingContext req = null;
                // Each idle round finishes the previous reservation and reserves a new ingestion
                // task before waiting up to 1000 ms, so a task is held while blocked in poll; an
                // IOException just starts another round.
                while (nextReq == null && !shuttingDown.get()) {
                    if (nextIngestionTask != null) {
                        taskMgr.notifyTaskFinish(nextIngestionTask);
                    }
                    nextIngestionTask = taskMgr
                            .newIngestionTask(0);
                    try {
                        nextReq = pending.poll(DEFAULT_RESERVE_TASK_ID_MILLIS,
                                TimeUnit.MILLISECONDS);
                    } catch (IOException e) {
                        logger.error("Cannot take parsing tasks from disk-backed queue", e);
                    } catch (InterruptedException e) {
                        if (!shuttingDown.get()) {
                            logger.error("Taking parsing tasks from disk-backed queue got interrupted", e);
                        }
                        return null;
                    }
                }
                // A stop requested while waiting leaves the loop, and any request already polled
                // is still handled after it.
                if (shuttingDown.get()) {
                    break;
                }
                // Flush markers are never merged or imported: the flush is signalled under the
                // reserved task id and that task is finished.
                if (nextReq.isSetFlushId()) {
                    processFlushTask(nextReq, nextIngestionTask);
                    nextReq = null;
                    nextIngestionTask = null;
                    continue;
                }
                // A forced partition applies to the whole batch, since merged requests share this
                // ingestion task.
                if (nextReq.isSetForcedPartitionId()) {
                    nextIngestionTask.setPartitionId(nextReq.forcedPartitionId);
                }
                // Builds the batch on fresh ArrayList copies of the first request's lists; a
                // request with no unparsed messages is treated as parsed-only.
                if (nextReq.getUnparsedMessagesSize() > 0) {
                    req = MessagesParsingContextHelper.fromUnparsedMessages(
                            new ArrayList<>(nextReq.getUnparsedMessages()),
                            nextReq.getParserName(),
                            nextReq.getFallbackTimestamp()
                            );
                } else {
                    req = new MessagesParsingContext().setParsedMessages(new ArrayList<>(nextReq.parsedMessages));
                }
                // The first request's reservation becomes the batch's task; nextIngestionTask is
                // cleared so merge polling reserves its own.
                IngestionTaskInfo currentIngestionTask = nextIngestionTask;
                nextReq = null;
                nextIngestionTask = null;
                // Merge further queued requests into this batch up to 1000 messages
                while (req.getParsedMessagesSize() + req.getUnparsedMessagesSize() < 1000 && !shuttingDown.get()) {
                    // Reserves a task before polling a candidate, so a request that cannot be
                    // merged already owns a task when it starts the next batch.
                    if (nextIngestionTask == null) {
                        nextIngestionTask = taskMgr
                                .newIngestionTask(0);
                    }
                    try {
                        nextReq = pending.poll();
                    } catch (IOException e) {
                        logger.error("Cannot poll parsing tasks from disk-backed queue", e);
                        nextReq = null;
                    }
                    // Empty queue: the unused reservation is released and the batch is imported as
                    // it is.
                    if (nextReq == null) {
                        taskMgr.notifyTaskFinish(nextIngestionTask);
                        nextIngestionTask = null;
                        break;
                    }
                    // Stops merging at a flush marker, at a request that would push the batch past
                    // 1000 messages, or when tryMerge refuses; a 900-message batch plus a
                    // 150-message request gives 1050 > 1000, so that request waits in nextReq. The
                    // size check runs first, so tryMerge is called only when the sum fits.
                    if (nextReq.isSetFlushId() ||
                            req.getParsedMessagesSize() + req.getUnparsedMessagesSize() +
                                    nextReq.getParsedMessagesSize() + nextReq.getUnparsedMessagesSize() >
                                1000 ||
                            !MessageParsingContextUtil.tryMerge(req, nextReq)) {
                        break;
                    }
                    // Merged: the request is consumed, and its reserved task stays in
                    // nextIngestionTask for the next candidate.
                    nextReq = null;
                }
                // Runtime errors from one batch are logged so the loop keeps running instead of
                // ending the task.
                try {
                    processTask(importer, req, currentIngestionTask);
                } catch (RuntimeException e) {
                    logger.error("Unexpected error occurred during importing:", e);
                }
            }
            // On stop, a request already taken from the queue is still imported or flushed;
            // otherwise a leftover reservation is released.
            if (nextReq != null) {
                if (nextReq.isSetFlushId()){
                    processFlushTask(nextReq, nextIngestionTask);
                }
                else {
                    processTask(importer, nextReq, nextIngestionTask);
                }
            } else if (nextIngestionTask != null) {
                taskMgr.notifyTaskFinish(nextIngestionTask);
            }
            logger.info("importing task stopping");
            return null;
        }

        /**
         * Records the batch size on the task before the importer runs.
         */
        private void processTask(IUnparsedLogImporter importer, MessagesParsingContext context, IngestionTaskInfo task) {
            task.setTotalMessages(context.getParsedMessagesSize() + context.getUnparsedMessagesSize());
            importer.importMessages(context, task);
        }

        /**
         * Signals the flush under this task's id, then finishes the task so it is not left open.
         */
        private void processFlushTask(MessagesParsingContext context, IngestionTaskInfo task) {
            taskMgr.signalFlushTask(context.getFlushId(), task.getTaskId());
            taskMgr.notifyTaskFinish(task);
        }

    }

}

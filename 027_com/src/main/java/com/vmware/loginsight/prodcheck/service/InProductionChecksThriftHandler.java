/*
 * Serves the Thrift production-checks interface. Most calls pass straight through to the injected
 * service, available-check list, stored-results reader or check disabler. The two cluster-results
 * calls read stored results for each available check and convert them to JSON strings or Thrift
 * results, rethrowing failures as TException. echo replies after an optional sleep and is what
 * mbench calls: it times echo loops to another cluster node, first over fresh dedicated clients
 * and then through the shared pooled stub. The per-client elapsed times from each run are then
 * summarised as JSON. The handler holds only its four final collaborators and keeps no per-call
 * state.
 */
package com.vmware.loginsight.prodcheck.service;

import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.rpc.clientconnpool.ClientConnectionPool;
import com.vmware.loginsight.commons.rpc.clientconnpool.ClientFactory;
import com.vmware.loginsight.commons.rpc.clientconnpool.ClientInstance;
import com.vmware.loginsight.commons.rpc.clientconnpool.InProductionChecksClientPools;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.prodcheck.lib.AvailableChecks;
import com.vmware.loginsight.prodcheck.lib.CheckResult;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.LongSummaryStatistics;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

public class InProductionChecksThriftHandler implements InProductionChecks.Iface {

    private static final Logger logger = CustomLogger.getLogger(InProductionChecksThriftHandler.class);

    private final InProductionChecksService service;
    private final AvailableChecks availableChecks;
    private final StoredResultsReader storedResultsReader;
    private final CheckDisabler checkDisabler;

    public InProductionChecksThriftHandler(
            InProductionChecksService service,
            AvailableChecks availableChecks,
            StoredResultsReader storedResultsReader,
            CheckDisabler checkDisabler) {

        this.service = service;
        this.availableChecks = availableChecks;
        this.storedResultsReader = storedResultsReader;
        this.checkDisabler = checkDisabler;
    }

    @Override
    public boolean isEnabled() {
        return service.isEnabled();
    }

    @Override
    public int getPeriod() throws TException {
        return service.getPeriod();
    }

    @Override
    public int getHardCheckTimeout() throws TException {
        return service.getHardCheckTimeout();
    }

    @Override
    public List<String> availableCheckNames() throws TException {
        return availableChecks.getNames();
    }

    @Override
    public List<String> getClusterCheckResultsAsJson() throws TException {
        // Results follow the order of getNames(); a check may add zero or several results, and the
        // first read failure aborts the whole call with no partial list.
        List<String> result = new ArrayList<>();
        for (String name : availableChecks.getNames()) {
            try {
                storedResultsReader.getClusterChecksResult(name).forEach(
                        cr -> result.add(cr.toObjectNode().toString())
                );
            } catch (StoredResultsReaderException e) {
                logger.error("Could not read stored results", e);
                throw new TException(e);
            }
        }
        return result;
    }

    @Override
    public List<TCheckResult> getClusterCheckResults() throws TException {
        List<TCheckResult> result = new ArrayList<>();
        for (String name : availableChecks.getNames()) {
            try {
                // Same walk as the JSON variant, but a conversion failure of any kind also aborts
                // the whole call.
                for (CheckResult cr : storedResultsReader.getClusterChecksResult(name)) {
                    try {
                        result.add(cr.toTCheckResult());
                    } catch (Exception e) {
                        logger.error("Could not convert to TCheckResult", e);
                        throw new TException(e);
                    }
                }
            } catch (StoredResultsReaderException e) {
                logger.error("Could not read stored results", e);
                throw new TException(e);
            }
        }
        return result;
    }

    @Override
    public void disableCheck(String checkName, String whoDisables) throws TException {
        checkDisabler.disableCheck(checkName, whoDisables);
    }

    @Override
    public void enableCheck(String checkName) throws TException {
        checkDisabler.enableCheck(checkName);
    }

    @Override
    public TDisabledStatus getCheckDisabledStatus(String checkName) throws TException {
        // Starts as not disabled; who and when are filled in only when the disabler reports the
        // check as disabled.
        TDisabledStatus tdc = new TDisabledStatus(checkName, false);
        try {
            Optional<Pair<String, Long>> disabled = checkDisabler.getCheckDisabledStatus(checkName);
            if(disabled.isPresent()) {
                tdc.setWhoDisabled(disabled.get().getFirst());
                tdc.setTimeDisabled(disabled.get().getSecond());
            }
            return tdc;
        } catch(Exception e) {
            throw new TException(e);
        }
    }

    @Override
    public String echo(String msg, long t) throws TException {
        // t is a sleep in milliseconds before replying; zero or negative replies at once, and an
        // interrupted sleep is logged but still replies.
        if (t > 0) {
            try {
                Thread.sleep(t);
            } catch (InterruptedException e) {
                logger.warn("echo interrupted: " + e.getMessage());
            }
        }
        // A null msg yields "[echo]", and "hi" yields "hi [echo]".
        return (null == msg) ? "[echo]" : (msg + " [echo]");
    }

    public String mbench(TMbenchOpts opts) throws TException {
        // Both the dedicated-client factory and the pool lookups use this one port on the target
        // host.
        final int PORT = 16578;
        final long replyDelay;
        if (opts.isSetReplyDelay()) {
            replyDelay = opts.getReplyDelay();
        } else {
            replyDelay = 0;
        }
        final int nMessages = opts.getNMessages();
        logger.info( "nMessages = " + nMessages);
        // Validated before the cluster check, so a bad count throws even on a single node.
        if (nMessages<1) {
            throw new TException("nMessages=" + nMessages);
        }
        // With fewer than two pools there is no remote node to measure against.
        if (InProductionChecksClientPools.getInstance().getNumberOfPools()<2) {
            logger.info("not a cluster");
            return "not a cluster";
        }
        InProductionChecks.Iface stub;
        ClientConnectionPool<InProductionChecks.Iface, InProductionChecks.Client> pool;
        String targetHost;
        if (opts.isSetTargetHost()) {
            stub = InProductionChecksClientPools.getInstance().getClientStub(opts.getTargetHost(), PORT);
            // get() on the returned Optional requires that a pool for the requested host already
            // exists.
            pool = InProductionChecksClientPools.getInstance().get(opts.getTargetHost(), PORT).get();
            targetHost = opts.getTargetHost();
        } else {
            SecureRandom sr = new SecureRandom();
            List<ClientConnectionPool<InProductionChecks.Iface, InProductionChecks.Client>> allPools =
                    InProductionChecksClientPools.getInstance().getAll();

            int n = allPools.size();
            ClientConnectionPool<InProductionChecks.Iface, InProductionChecks.Client> localPool =
                    InProductionChecksClientPools.getInstance().getLocalPool();
            // pick a random pool that is not the local node
            do {
                pool = allPools.get(sr.nextInt(n));
            } while (pool.getHostname().equals(localPool.getHostname()));
            stub = pool.getClientStub();
            targetHost = pool.getHostname();
            logger.info("target to use: " + targetHost);
        }

        final int nClients;
        if (opts.isSetNConcurrentClients()) {
            nClients = opts.getNConcurrentClients();
        } else {
            nClients = 1;
        }

        // Integer division: 10 messages over 3 clients gives 3 per client, so 9 echoes are sent
        // per run.
        final int messagesPerClient = nMessages / nClients;

        final ClientFactory<InProductionChecks.Client> clientFactory =
                new ClientFactory<>(InProductionChecks.Client.class, targetHost, PORT);

        // Synchronised because each client thread adds its own connection concurrently.
        List<ClientInstance<InProductionChecks.Client>> clientsToClose =
                Collections.synchronizedList(new ArrayList<>(nClients));

        // Raw run: each supplier call opens a new connection through the factory, so every thread
        // has a connection of its own, recorded for closing afterwards.
        List<CompletableFuture<Pair<Long,Long>>> futuresFromRaw = measure( () -> {
                try {
                    ClientInstance<InProductionChecks.Client> ci = clientFactory.newInstance();
                    clientsToClose.add(ci);
                    return ci.client;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
        }, nClients, messagesPerClient, replyDelay);

        logger.info("waiting for raw clients to finish");
        CompletableFuture<Void> allOf = CompletableFuture.allOf(futuresFromRaw.toArray(new CompletableFuture[futuresFromRaw.size()]));
        // handle() absorbs any failure so join() waits for every thread without throwing; the
        // outcome is checked below, after the raw connections are closed either way.
        allOf.handle((v, t) -> null).join();
        logger.info("raw clients finished");
        clientsToClose.forEach(ClientInstance::close);

        if (allOf.isCompletedExceptionally()) {
            String msg = "";
            try {
                // get() rethrows the stored failure wrapped in ExecutionException, whose cause
                // message becomes the error text.
                allOf.get();
            } catch (ExecutionException e ) {
                msg = e.getCause().getMessage();
            } catch (InterruptedException e) {
                ;//can't happen
            }
            logger.info("raw experiment stopped with exception: " + msg);
            return String.format("{\"error\":\"%s\"}", msg);
        }

        // The pool's open-connection counts before and after the pooled run are only logged, not
        // returned.
        int openPooledConnectionsBeforeExperiment = pool.getNumberOfOpenConnections();
        logger.info("pooled connections to target before: " + openPooledConnectionsBeforeExperiment);

        // Pooled run: every thread receives the same stub obtained from the pool for the target
        // host.
        List<CompletableFuture<Pair<Long,Long>>> futuresFromPooled = measure(
                () -> stub, nClients, messagesPerClient, replyDelay);

        logger.info("waiting for pooled clients to finish");
        allOf = CompletableFuture.allOf(futuresFromPooled.toArray(new CompletableFuture[futuresFromPooled.size()]));
        allOf.handle((v, t) -> null).join();
        logger.info("pooled clients finished");

        if (allOf.isCompletedExceptionally()) {
            String msg = "";
            try {
                allOf.get();
            } catch (ExecutionException e ) {
                msg = e.getCause().getMessage();
            } catch (InterruptedException e) {
                ;//can't happen
            }
            logger.info("pooled experiment stopped with exception: " + msg);
            return String.format("{\"error\":\"%s\"}", msg);
        }

        int openPooledConnectionsAfterExperiment = pool.getNumberOfOpenConnections();
        logger.info("pooled connections to target after: " + openPooledConnectionsAfterExperiment);

        // Reached only when both runs succeeded; each future contributes one elapsed time, so the
        // statistics are per client, not per message.
        Pair<LongSummaryStatistics,Double> statsFromPooled = stats(futuresFromPooled);
        Pair<LongSummaryStatistics,Double> statsFromRaw = stats(futuresFromRaw);

        LongSummaryStatistics pooledSummary = statsFromPooled.getFirst();
        Double pooledStd = statsFromPooled.getSecond();
        LongSummaryStatistics rawSummary = statsFromRaw.getFirst();
        Double rawStd = statsFromRaw.getSecond();
        String pooledStr = String.format("\"pooled-stats\": {\"max\": %d, \"min\": %d, \"mean\": %f, \"std\": %f}",
                pooledSummary.getMax(), pooledSummary.getMin(), pooledSummary.getAverage(), pooledStd);
        String rawStr = String.format("\"raw-stats\": {\"max\": %d, \"min\": %d, \"mean\": %f, \"std\": %f}",
                rawSummary.getMax(), rawSummary.getMin(), rawSummary.getAverage(), rawStd);

        // Example shape: {"result": { "pooled-stats": {...}, "raw-stats": {...} } }, with max and
        // min as whole milliseconds and mean and std printed with %f.
        return String.format("{\"result\": { %s, %s } }", pooledStr, rawStr);
    }

    private Pair<LongSummaryStatistics, Double> stats(List<CompletableFuture<Pair<Long, Long>>> futures) {
        // Maps a completed future to finish minus start in milliseconds; every future has already
        // completed when stats runs.
        Function<CompletableFuture<Pair<Long, Long>>, Long> f2time = (future) -> {
            Pair<Long, Long> pair = null;
            try {
                pair = future.get();
            } catch (InterruptedException | ExecutionException e) {
                ;;;
            }
            return new Long(pair.getSecond() - pair.getFirst());
        };
        LongSummaryStatistics stats =
                futures.stream().collect(Collectors.summarizingLong(f2time::apply));
        // Second pass sums squared deviations from the mean; dividing by the count below gives the
        // population standard deviation, e.g. times 10 and 20 give mean 15, sum 50, 50/2 = 25, std
        // 5.
        double std = futures.stream().map( f -> new Double(f2time.apply(f)) ).reduce(0.0, (sum, time) -> {
            double v = time - stats.getAverage();
            return sum + v * v;
        } );
        std = Math.sqrt(std / stats.getCount());
        return new Pair<>(stats, std);
    }

    /**
     * Returns at once with one future per client thread; callers wait on the futures themselves.
     */
    private List<CompletableFuture<Pair<Long,Long>>> measure(
            final Supplier<InProductionChecks.Iface> clientSupplier,
            final int nClients,
            final int nMessagesPerClient,
            final long replyDelay
    ) {
        List<CompletableFuture<Pair<Long,Long>>> futures = new ArrayList<>(nClients);
        // all client threads wait on this latch so they start together
        CountDownLatch goAhead = new CountDownLatch(1);

        // Each thread completes only its own future, and any exception completes it exceptionally
        // so allOf reports the failure.
        for (int i=0;i<nClients;i++) {
            final CompletableFuture<Pair<Long,Long>> futureEcho = new CompletableFuture<>();
            new Thread(() -> {
                try {
                    goAhead.await();
                    // The supplier runs inside the thread after the latch opens, and as an
                    // argument it is evaluated before contactPeer records its start, so opening a
                    // raw connection is not counted in the timing.
                    futureEcho.complete(contactPeer(nMessagesPerClient, clientSupplier.get(), replyDelay));
                } catch (Exception e) {
                    logger.warn("exception while trying to measure", e);
                    futureEcho.completeExceptionally(e);
                }
            }).start();
            futures.add(futureEcho);
        }

        // Released only after every thread is started and its future is in the list.
        goAhead.countDown();
        return futures;
    }

    private Pair<Long, Long> contactPeer(int n, InProductionChecks.Iface client, long replyDelay) throws TException {
        // Wall-clock milliseconds spanning n sequential echo calls; with replyDelay 5 and 100
        // messages, the remote sleeps alone add at least 500 ms.
        long start = System.currentTimeMillis();
        for (int i=0; i<n; i++) {
            client.echo("msg: " + i, replyDelay);
        }
        long finish = System.currentTimeMillis();
        // Returns the raw start and finish timestamps; stats subtracts them to get the elapsed
        // time.
        return new Pair<>(start, finish);
    }
}

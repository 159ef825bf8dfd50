/*
 * Periodically drains the agent statuses that LogInsightAgentsTelemetryService collects in its
 * shared map and posts them to a Lemans gateway stream in batches. Each run snapshots the map keys
 * and removes every entry it sends, so entries added later wait for the next run. Removed entries
 * are not put back if sending fails. The batch size comes from the forwarder arguments when
 * positive and is read in startScheduler. Each run waits up to 65 seconds for all batch posts and
 * returns the statuses it sent, or null when there is nothing to send, a post fails or the wait
 * times out.
 */
package com.vmware.log.forwarder.li.agents.service;

import com.google.common.collect.Lists;
import com.vmware.lemans.client.gateway.GatewayClient;
import com.vmware.lemans.client.gateway.GatewayOperation;
import com.vmware.lemans.client.gateway.GatewayRequest;
import com.vmware.lemans.client.gateway.GatewayResponse;
import com.vmware.lemans.client.gateway.LemansClient;
import com.vmware.log.forwarder.host.LogForwarderConfigProperties;
import com.vmware.log.forwarder.lemansclient.LemansClientState;
import com.vmware.log.forwarder.li.agents.dto.AgentStatusDto;
import com.vmware.log.forwarder.li.agents.dto.LiAgentsStatus;
import com.vmware.log.forwarder.restapi.LogInsightAgentsTelemetryService;
import com.vmware.log.forwarder.services.SchedulerService;
import com.vmware.log.forwarder.utils.LogForwarderUtils;
import com.vmware.log.forwarder.utils.Utils;

import java.lang.invoke.MethodHandles;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LiAgentStatusUpdateService implements SchedulerService {
    public static final String SELF_LINK = "/log-forwarder/agent-status-update-service";

    private static final Logger logger =
            LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Default interval to check: 180 seconds
     */
    public static final long DEFAULT_AGENT_STATUS_UPDATE_INTERVAL_SECONDS = 3 * 60;

    private ScheduledExecutorService scheduledExecutorService;
    /**
     * Also used as the initial delay, so the first run comes one full interval after start, 180 s
     * by default.
     */
    private long statusUpdateIntervalInSecs = DEFAULT_AGENT_STATUS_UPDATE_INTERVAL_SECONDS;
    private static URI LI_AGENTS_STATUS_STREAM_URI = URI.create("/streams/lint-agents-li-status-stream");
    private AtomicBoolean schedulerStarted = new AtomicBoolean(false);
    /**
     * Defaults to 1000 and may be replaced by startScheduler from the configured arguments.
     */
    public int liAgentsStatusBatchSize = 1000;

    public LiAgentStatusUpdateService() {
    }

    public LiAgentStatusUpdateService(long statusUpdateIntervalInSecs) {
        this.statusUpdateIntervalInSecs = statusUpdateIntervalInSecs;
    }


    @Override
    public void startScheduler() {
        logger.info("Starting LiAgentStatusUpdateService... ");
        // Called before scheduling so the first run already uses the configured size.
        setLiAgentsStatusBatchSize();
        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(runnable ->
                new Thread(runnable, String.format("%s-thread", LiAgentStatusUpdateService.class.getSimpleName())));
        // Run failures are caught inside the task, so an error does not stop later runs.
        scheduledExecutorService.scheduleAtFixedRate(this::updateAgentStatuses,
                statusUpdateIntervalInSecs,
                statusUpdateIntervalInSecs, TimeUnit.SECONDS);
        schedulerStarted.set(true);
        logger.info("Started LiAgentStatusUpdateService... ");
    }

    @Override
    public void shutdownScheduler() {
        if (scheduledExecutorService != null) {
            scheduledExecutorService.shutdownNow();
        }
    }

    private void setLiAgentsStatusBatchSize() {
        if(LogForwarderConfigProperties.logForwarderArgs != null){
            Integer batchSize = LogForwarderConfigProperties.logForwarderArgs.liAgentsStatusBatchSize;
            // A null or non-positive value keeps the current size; Guava's Lists.partition rejects
            // a size of zero or less.
            if(batchSize != null && batchSize > 0) {
                liAgentsStatusBatchSize = batchSize;
                logger.info("Initializing LI Agent status batch size to {}", liAgentsStatusBatchSize);
            }
        }
    }

    public LiAgentsStatus updateAgentStatuses(){
        return updateAgentStatusesUsingLemansClient();
    }

    private LiAgentsStatus updateAgentStatusesUsingLemansClient() {
        try {
            List<AgentStatusDto> statusList = new ArrayList<>();
            // Iterates over a copy of the keys so removing entries does not change the live key
            // set being walked; remove returns null when another thread has already taken the
            // entry, and that key is skipped.
            for (String key : new ArrayList<>(LogInsightAgentsTelemetryService.logInsightAgentStatusRequestMap.keySet())) {
                AgentStatusDto agentStatus = LogInsightAgentsTelemetryService.logInsightAgentStatusRequestMap.remove(key);
                if (agentStatus != null) {
                    statusList.add(agentStatus);
                }
            }
            logger.info("Updating LI agent status for " + statusList.size() + " agents.");
            // Nothing is collected, so no gateway call is made.
            if(CollectionUtils.isEmpty(statusList)) {
                return null;
            }

            LemansClient lemansClient = LemansClientState
                    .accessKeyVsLemansClient.get(LogForwarderUtils.getLemansClientAccessKey());
            CountDownLatch latch = new CountDownLatch(1);

            GatewayClient gatewayClient = lemansClient.getGatewayClient();
            // A one-element array lets the callback lambda store the result, since captured locals
            // must be effectively final.
            LiAgentsStatus[] status = new LiAgentsStatus[1];
            List<CompletableFuture<GatewayResponse>> futureList = sendInBatches(statusList, gatewayClient);

            // allOf fails if any batch fails, so one failed batch makes the whole run return null
            // even though other batches may already have been posted.
            CompletableFuture.allOf(futureList.toArray(new CompletableFuture[futureList.size()])).whenComplete((resp, ex) -> {
                try {
                    if (ex != null) {
                        logger.error("Error while updating agent status details. ", ex);
                        status[0]=null;
                    } else {
                        logger.info("Successfully updated LI Agent statuses.");
                        status[0] = new LiAgentsStatus(statusList);
                    }
                } catch (Exception ex1){
                    logger.error("Error while updating agent status details. ", ex1);
                }finally {
                    latch.countDown();
                }
            });

            // The await result is ignored; if 65 seconds pass first, status[0] is still null and
            // null is returned even if the posts finish later.
            latch.await(65, TimeUnit.SECONDS);
            return status[0];
        } catch (Exception e) {
            logger.error("Error while updating agent status details. ", e);
            return null;
        }
    }

    private List<CompletableFuture<GatewayResponse>> sendInBatches(List<AgentStatusDto> statusList, GatewayClient gatewayClient) {
        List<CompletableFuture<GatewayResponse>> resp = new ArrayList<>();

        // E.g. 2500 statuses with a size of 1000 give batches of 1000, 1000 and 500. Each request
        // is sent without waiting for the previous reply.
        for (List<AgentStatusDto> agents : Lists.partition(statusList, liAgentsStatusBatchSize)) {
            logger.info("LI Agent status current batch size {}", agents.size());
            LiAgentsStatus agentsStatus = new LiAgentsStatus(agents);
            GatewayRequest gatewayRequest = GatewayRequest.createRequest(GatewayOperation.Action.POST,
                            LI_AGENTS_STATUS_STREAM_URI)
                    .setBody(Utils.toJson(agentsStatus));
            resp.add(gatewayClient.sendRequest(gatewayRequest));
        }
        return resp;
    }

    @Override
    public AtomicBoolean getIsSchedulerStarted() {
        return schedulerStarted;
    }

}

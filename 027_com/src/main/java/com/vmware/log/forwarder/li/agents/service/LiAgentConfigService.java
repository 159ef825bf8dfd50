/*
 * Keeps the shared agent configuration in LogForwarderData.liAgentsConfig current in two ways: an
 * HTTP POST that stores the request body, and a scheduled fetch over the Lemans gateway. Both
 * paths replace the config, clear agentsConfigHashCache and then pass any new version info to the
 * downloader. A GET returns whatever config is currently held, as JSON. The scheduler, timings and
 * downloader are static, so building an instance replaces the shared downloader, and the
 * two-argument constructor changes the timings used by the next startScheduler call.
 */
package com.vmware.log.forwarder.li.agents.service;

import com.vmware.lemans.client.gateway.GatewayClient;
import com.vmware.lemans.client.gateway.GatewayOperation;
import com.vmware.lemans.client.gateway.GatewayRequest;
import com.vmware.lemans.client.gateway.LemansClient;
import com.vmware.log.forwarder.host.LogForwarderData;
import com.vmware.log.forwarder.lemansclient.LemansClientState;
import com.vmware.log.forwarder.li.agents.dto.AgentVersionDownloadInfo;
import com.vmware.log.forwarder.li.agents.dto.LiAgentsConfig;
import com.vmware.log.forwarder.services.BaseService;
import com.vmware.log.forwarder.utils.LogForwarderUtils;
import com.vmware.log.forwarder.utils.RequestUtils;
import com.vmware.log.forwarder.utils.Utils;

import io.vertx.ext.web.RoutingContext;

import java.lang.invoke.MethodHandles;
import java.net.URI;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.entity.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LiAgentConfigService implements BaseService {

    public static final String SELF_LINK = "/log-forwarder/agent-config-service";

    /**
     * Default interval to check: 3600 seconds
     */
    public static final long DEFAULT_AGENT_CONFIG_UPDATE_INTERVAL_SECONDS = 60 * 60L;
    /**
     * Prefixed to AGENT_CONFIG_SERVICE to form the request URI
     * "/lint-agents-li-config/lint/agents/li/config".
     */
    private static final String LEMANS_SELECTOR_NAME = "/lint-agents-li-config";
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    private static ScheduledExecutorService scheduledExecutorService;
    private static long configUpdateInterval = DEFAULT_AGENT_CONFIG_UPDATE_INTERVAL_SECONDS;
    private static final String AGENT_CONFIG_SERVICE = "/lint/agents/li/config";
    /**
     * Seconds before the first scheduled fetch; 30 unless the two-argument constructor replaces
     * it.
     */
    private static long initialDelay = 30;
    /**
     * Static and shared by the scheduled fetch and POST handling; it is assigned only in the
     * constructors, so an instance must exist before a download can be triggered.
     */
    private static LiAgentDownloader liAgentDownloader;
    private static AtomicBoolean schedulerStarted = new AtomicBoolean(false);


    public LiAgentConfigService(){
        liAgentDownloader = new LiAgentDownloader();
    }

    /**
     * These values are read only when startScheduler schedules the task, so changing them after
     * the scheduler starts has no effect on the running schedule.
     */
    public LiAgentConfigService(long initialDelay, long configUpdateInterval){
        liAgentDownloader = new LiAgentDownloader();
        LiAgentConfigService.initialDelay = initialDelay;
        LiAgentConfigService.configUpdateInterval = configUpdateInterval;
    }

    /**
     * Runs getAgentConfig on one named thread, first after initialDelay and then every
     * configUpdateInterval seconds, e.g. at 30 s and then every 3600 s with the defaults. The
     * fetch catches its own exceptions, so a failed run does not cancel later runs.
     */
    public static void startScheduler() {
        logger.info("Starting LiAgentConfigService... ");
        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(runnable ->
                new Thread(runnable, String.format("%s-thread", LiAgentConfigService.class.getSimpleName())));
        scheduledExecutorService.scheduleAtFixedRate(LiAgentConfigService::getAgentConfig,
                initialDelay, configUpdateInterval, TimeUnit.SECONDS);
        schedulerStarted.set(true);
        logger.info("Started LiAgentConfigService... ");
    }

    public static void shutdownScheduler() {
        if (scheduledExecutorService != null) {
            // Interrupts a fetch that is waiting on its latch; schedulerStarted is left as it is.
            scheduledExecutorService.shutdownNow();
        }
    }

    @Override
    public void handlePost(CompletableFuture future, RoutingContext routingContext) {
        processPost(future, routingContext);
    }

    private void processPost(CompletableFuture future, RoutingContext routingContext) {
        LiAgentsConfig liAgentsConfig = RequestUtils.getBody(routingContext, LiAgentsConfig.class);
        // The whole config is replaced, and the hash cache is cleared so entries computed from the
        // old config are dropped.
        LogForwarderData.liAgentsConfig = liAgentsConfig;
        LogForwarderData.agentsConfigHashCache.clear();
        logger.info("Received update for agent configurations.");
        // downloadFiles only queues the work on its own thread, so the response below is not held
        // up by the download.
        triggerVersionDownloadIfRequired();
        RequestUtils.setResponse(future);
    }

    @Override
    public void handleGet(CompletableFuture future, RoutingContext routingContext) {
        processGet(future, routingContext);
    }

    private void processGet(CompletableFuture future, RoutingContext routingContext) {
        // Sends the current config with an empty header map.
        RequestUtils.setResponse(future, LogForwarderData.liAgentsConfig,
                ContentType.APPLICATION_JSON.toString(), new HashMap<>());
    }

    public static LiAgentsConfig getAgentConfig(){
        return getAgentConfigUsingLemansClient();
    }

    private static LiAgentsConfig getAgentConfigUsingLemansClient() {
        try {

            LemansClient lemansClient = LemansClientState
                    .accessKeyVsLemansClient.get(LogForwarderUtils.getLemansClientAccessKey());

            GatewayClient gatewayClient = lemansClient.getGatewayClient();


            GatewayRequest gatewayRequest = GatewayRequest.createRequest(GatewayOperation.Action.GET,
                                                                         URI.create(LEMANS_SELECTOR_NAME + AGENT_CONFIG_SERVICE));
            // Carries the async gateway reply back to this thread; the callback counts down in
            // finally, so success, failure and a bad body all release the wait.
            CountDownLatch latch = new CountDownLatch(1);
            gatewayClient.sendRequest(gatewayRequest)
                         .whenComplete((resp, ex1) -> {
                             try {
                                 if (ex1 != null) {
                                     logger.error("Error while fetching agent config", ex1);
                                 } else {
                                     // The body is parsed into LiAgentsConfig; a parse error lands
                                     // in the catch below and the previous config is kept.
                                     LogForwarderData.liAgentsConfig = resp.getBody(LiAgentsConfig.class);
                                     logger.info("Fetched LI Agent Configurations successfully.");
                                     LogForwarderData.agentsConfigHashCache.clear();
                                 }
                             }catch (Exception ex){
                                 logger.error("Error while fetching agent config", ex);
                             }finally {
                                 latch.countDown();
                             }
                         });

            // The await result is ignored, so after 65 seconds without a reply the method goes on
            // with the config already held, and the callback may still replace it later.
            latch.await(65, TimeUnit.SECONDS);
            // Runs even when the fetch failed, using whatever config was stored before.
            triggerVersionDownloadIfRequired();
            return LogForwarderData.liAgentsConfig;
        } catch (Exception ex) {
            logger.error("Error while fetching agent config", ex);
            return null;
        }
    }


    private static void triggerVersionDownloadIfRequired() {
        AgentVersionDownloadInfo newVersionInfo = LogForwarderData.liAgentsConfig.newVersionInfo;
        // A download starts only when version info is present and its disable flag is false; the
        // shared config itself must be non-null to be read.
        if(newVersionInfo != null && !newVersionInfo.isDisableDownload()) {
            logger.info("New LiAgent Version Found For Download:" + Utils.toJson(newVersionInfo));
            liAgentDownloader.downloadFiles(newVersionInfo);
        } else {
            logger.debug("No New LiAgent Version Specified For Download/ Disable Download = True "
                    + Utils.toJson(newVersionInfo));
        }
    }

    public static AtomicBoolean getIsSchedulerStarted() {
        return schedulerStarted;
    }

}

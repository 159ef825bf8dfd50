/*
 * Accepts ingestion calls from the HTTP layer and hands them to one process-wide
 * IngestionExecutor, returning a CompletableFuture that is answered later on a worker thread. Both
 * ingest overloads resolve the incoming address, wrap the body in an IngestionRequest whose
 * constructor fixes the JSON or CFAPI handler, and enqueue it. flush talks to the local log
 * importer directly and blocks for its answer. All static fields read the server configuration
 * when the class first loads, so APIServiceController must already hold its configuration by then.
 */
package com.vmware.loginsight.api.providers.events;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.agents.BadRequestException;
import com.vmware.loginsight.commons.cache.DnsCache;
import com.vmware.loginsight.commons.rpc.clientconnpool.LogImporterServiceClientPools;
import com.vmware.loginsight.daemon.shared.APIServiceController;
import com.vmware.loginsight.ingestion.importer.LogImporterService;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.concurrent.CompletableFuture;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

import play.libs.Json;
import play.mvc.Result;
import play.mvc.Results;

public class EventsIngestionProvider {

    private static final Logger logger = CustomLogger.getLogger(EventsIngestionProvider.class);
    private static EventsIngestionProvider instance = null;
    /**
     * Read once at class load, so later config changes don't switch address resolution on or off.
     */
    private static final boolean resolveSource = APIServiceController.getServiceInstance().getServerConfig().getApiResolveSource();
    private static final DnsCache dnsCache = new DnsCache(
         APIServiceController.getServiceInstance().getServerConfig().getDnsCacheEntries(),
         APIServiceController.getServiceInstance().getServerConfig().getDnsCacheExpire()
    );
    /**
     * One executor serves both request kinds, so JSON and CFAPI requests share the same threads
     * and queue.
     */
    private static final IngestionExecutor INGESTION_EXECUTOR  = new IngestionExecutor(
        APIServiceController.getServiceInstance().getServerConfig().getIngestionThreads(),
        APIServiceController.getServiceInstance().getServerConfig().getIngestionQueueSize()
    );

    protected static final ObjectMapper jsonMapper = new ObjectMapper();


    /**
     * Lazily created under the class lock; the instance has no fields of its own, so all work goes
     * through the static executor.
     */
    public static synchronized EventsIngestionProvider getInstance() {
        if (instance == null) {
            instance = new EventsIngestionProvider();
        }
        return instance;
    }

    /**
     * Asynchronous ingest of a JSON request.
     * @param request request body
     * @param incomingAddress address the request came in on
     * @param remoteAddress address of the sender
     * @return future completed with the ingestion result
     */
    public CompletableFuture<Result> ingest(JsonNode request, String incomingAddress, String remoteAddress) {
        // The future is handed to the IngestionRequest, which the worker or the rejection path
        // answers; this method returns before any parsing.
        final CompletableFuture<Result> resultFuture = new CompletableFuture<>();

        // Only the incoming address is resolved; the remote address is passed on as given.
        incomingAddress = resolveIncomingAddress(incomingAddress);
        final IngestionRequest ingestionReq = new IngestionRequest(request, resultFuture, remoteAddress, incomingAddress);
        INGESTION_EXECUTOR.execute(ingestionReq);

        return resultFuture;
    }

    /**
     * Asynchronous ingest of a CFAPI request.
     * @param request request body
     * @param agentId id of the sending agent
     * @param remoteAddress address of the sender
     * @param incomingAddress address the request came in on
     * @param legacy whether the legacy API is used
     * @param authorized whether the request is authorized
     * @return future completed with the ingestion result
     */
    public CompletableFuture<Result> ingest(JsonNode request, String agentId, String remoteAddress, String incomingAddress, boolean legacy, boolean authorized) {
        final CompletableFuture<Result> resultFuture = new CompletableFuture<>();

        incomingAddress = resolveIncomingAddress(incomingAddress);
        final IngestionRequest ingestionReq = new IngestionRequest(request, resultFuture, agentId, remoteAddress, incomingAddress, authorized, legacy);
        INGESTION_EXECUTOR.execute(ingestionReq);

        return resultFuture;
    }

    /**
     * Uses the local importer stub; a transport failure surfaces as TException to flush's caller.
     */
    protected boolean flushIngestionPipeline(long timeout) throws TException {
        final LogImporterService.Iface logImporter = LogImporterServiceClientPools.getInstance().getLocalClientStub();

        return logImporter.flush(timeout);
    }

    /**
     * Flush underlying ingestion pipeline within given timeout.
     *
     * @param request request holding the optional flush timeout
     * @return status of flushing
     */
    public Result flush(JsonNode request) throws Exception {
        // No timeout key means 0; a non-numeric value reads as -1 and, like any negative value, is
        // rejected as a bad request.
        long timeout = 0;
        if (request.get("timeout") != null) {
            timeout = request.get("timeout").asLong(-1);
        }
        if (timeout < 0) {
            throw new BadRequestException("Invalid flush timeout");
        }

        boolean succeed = flushIngestionPipeline(timeout);
        ObjectNode response = Json.newObject();
        response.put("status", succeed ? "ok" : "failed");
        // A failed flush still answers with HTTP 200, and the outcome appears only in the status
        // text.
        return Results.ok(response);
    }

    /**
     * When resolution is on, a lookup failure is logged and the original address kept, so a DNS
     * problem never fails the ingest call.
     */
    private String resolveIncomingAddress(String incomingAddress) {
        if (resolveSource) {
            try {
                incomingAddress = dnsCache.getHostname(incomingAddress);
            } catch (Exception e) {
                logger.warn("Could not find host address for '" + incomingAddress + "'");
            }
        }
        return incomingAddress;
    }
}

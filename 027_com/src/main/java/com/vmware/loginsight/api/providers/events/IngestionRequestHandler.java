/*
 * Holds the steps shared by the JSON and CFAPI ingestion handlers: sending a parsed
 * ImportMessagesRequest to the local importer and building the reply, stamping the sender's
 * address onto messages, choosing between client and server timestamps, and checking user field
 * names. Subclasses parse the body in ingest, call setTimestamp and addRemoteAddressField per
 * message, then call getResponse. The executor calls markReceived or markRejected afterwards.
 */
package com.vmware.loginsight.api.providers.events;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.agents.BadRequestException;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.parsedlog.MessageField;
import com.vmware.loginsight.commons.rpc.clientconnpool.LogImporterServiceClientPools;
import com.vmware.loginsight.config.ApiServerConfig;
import com.vmware.loginsight.ingestion.importer.ImportMessagesRequest;
import com.vmware.loginsight.ingestion.importer.ImportMessagesResponse;
import com.vmware.loginsight.ingestion.importer.LogImporterService;
import com.vmware.loginsight.ingestion.importer.UnparsedMessage;
import com.vmware.loginsight.metrics.LogInsightMetrics;
import com.yammer.metrics.core.Counter;

import java.util.regex.Pattern;

import org.apache.thrift.TException;

import play.libs.Json;

/**
 * Abstract class for handling http ingestion requests.
 *
 */
public abstract class IngestionRequestHandler {
    public static final String DEFAULT_PARSER_NAME = "";
    /**
     * Names must start with a letter, underscore or hyphen and may contain digits after that:
     * "_a1" and "host-name" match, while "1a" and "a.b" do not.
     */
    public static final Pattern VALID_FIELD_NAME_PATTERN = Pattern.compile("^[\\p{L}_-]+[\\p{L}\\p{Digit}_-]*$");
    protected static final long INVALID_TIMESTAMP = Long.MIN_VALUE;
    protected static final int INVALID_LENGTH = Integer.MIN_VALUE;
    protected static final int INVALID_START_POSITION = -1;
    private static final String SOURCE_FIELD = "source";
    /**
     * Counts every message whose client timestamp was replaced by server time while validation was
     * on.
     */
    private static final Counter REJECTED_CLIENT_TIMESTAMPS = LogInsightMetrics.getInstance().createCounter(IngestionRequestHandler.class, "rejected-api-client-timestamps");
    protected static final String TIMESTAMP_VALIDATION = "timestampValidation";

    public abstract ObjectNode ingest(IngestionRequest request, ApiServerConfig config) throws Exception;

    public abstract void markReceived(int count);

    public abstract void markRejected(long now);

    /**
     * A null return signals a full disk queue, which the worker turns into a retry-later
     * rejection; any other importer failure becomes a bad request carrying the importer's error
     * text.
     */
    protected ObjectNode getResponse(ImportMessagesRequest req, boolean isLegacy) throws Exception {
        ImportMessagesResponse resp = pushToIngestionPipeline(req);

        if (!resp.isSuccess()) {
            if (resp.isSetError() && resp.getError().equals("DiskQueueFull")) {
                return null;
            } else {
                throw new BadRequestException(resp.getError());
            }
        }

        ObjectNode response = Json.newObject();
        response.put("status", "ok");
        String noun = isLegacy ? "messages" : "events";
        response.put("message", noun + " ingested");
        // Reports how many messages were sent to the importer, and the worker feeds that number to
        // markReceived.
        response.put("ingested", req.getMessagesSize());

        return response;
    }

    /**
     * The address goes into the regular fields; a null or empty address adds nothing.
     */
    protected void addRemoteAddressField(String remoteAddress, UnparsedMessage unparsedMessage) {

        if (remoteAddress == null || remoteAddress.isEmpty()) {
            return;
        }
        MessageField addressField = new MessageField();
        addressField.setName("__li_source_path");
        addressField.setContent(remoteAddress);
        addressField.setStartPosition(-1);

        unparsedMessage.addToFields(addressField);

    }

    /**
     * With validation off, the client time is kept as sent. With it on, the client time survives
     * only if the config trusts client timestamps and the drift is within tolerance. For example,
     * with a tolerance of 600000 ms and server time 1000000, client time 400000 is kept, while
     * client time 399999 is replaced by server time and counted.
     */
    protected void setTimestamp(UnparsedMessage m, long clientTime, long serverTime, ApiServerConfig config, boolean timestampValidation) {
        if (!timestampValidation) {
            m.setTimestamp(clientTime);
        } else {
            if (config.getTrustClientTimestamp() && Math.abs(serverTime - clientTime) <= config.getMaxToleratedClientTimestampDrift()) {
                m.setTimestamp(clientTime);
            } else {
                m.setTimestamp(serverTime);
                REJECTED_CLIENT_TIMESTAMPS.inc();
            }
        }
    }

    protected ImportMessagesResponse pushToIngestionPipeline(ImportMessagesRequest req) throws TException {
        final LogImporterService.Iface logImporter = LogImporterServiceClientPools.getInstance().getLocalClientStub();

        return logImporter.importMessages(req);
    }

    /**
     * Check if the given name is valid for user message fields. An acceptable name starts with letters, underscores
     * or hyphens, followed by zero or more letters, digits, underscores or hyphens. Its length must be no more than 64.
     *
     * @param name name of field to check
     * @throws BadRequestException if name does not match the rule described above
     */
    public static void validateFieldName(String name) throws BadRequestException {
        if (StringUtils.empty(name)) {
            throw new BadRequestException("Message field name must not be empty");
        }
        // Length is checked before the pattern, so a 65-character name fails as too long even if
        // it would match.
        if (name.length() > 64) {
            throw new BadRequestException("Message field name is too long");
        }
        if (!VALID_FIELD_NAME_PATTERN.matcher(name).matches()) {
            throw new BadRequestException("Invalid message field name");
        }
    }

    /**
     * The comparison ignores case, so "Timestamp" and "SOURCE" count as reserved too.
     */
    public static boolean isReservedFieldName(String name) {
        return "text".equalsIgnoreCase(name) || "event_type".equalsIgnoreCase(name) || "timestamp".equalsIgnoreCase(name) || "source".equalsIgnoreCase(name);
    }
}

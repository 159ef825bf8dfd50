/*
 * Turns a CFAPI request body into one ImportMessagesRequest and hands it to the shared reply logic
 * in IngestionRequestHandler. parseRequest reads the timestampValidation flag, walks the
 * 'messages' and 'events' arrays through parseEvents, and picks the parser name. parseEvents
 * builds one UnparsedMessage per element, and parseMessageField with extractFieldFromText turns
 * each field entry into a MessageField. The only state is the CFApiStats instance, which the
 * executor updates through markReceived and markRejected once a request ends.
 */
package com.vmware.loginsight.api.providers.events;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.agents.BadRequestException;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.commons.parsedlog.MessageField;
import com.vmware.loginsight.config.ApiServerConfig;
import com.vmware.loginsight.ingestion.importer.ImportMessagesRequest;
import com.vmware.loginsight.ingestion.importer.UnparsedMessage;
import com.vmware.loginsight.ingestion.stats.CFApiStats;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Class for CFAPI Ingestion
 *
 */
public class CFApiIngestionRequestHandler extends IngestionRequestHandler {

    /**
     * Received counts are stamped with the current time, while rejections use the time passed in
     * by the caller.
     */
    private final CFApiStats cfapiStats = CFApiStats.getInstance();

    /**
     * Parses the body, then pushes it to the importer; getResponse returns null when the
     * importer's disk queue is full, and the worker job treats that as a rejection.
     */
    @Override
    public ObjectNode ingest(IngestionRequest request, ApiServerConfig config) throws Exception {
        ImportMessagesRequest req = parseRequest(request.getBody(),
                config,
                request.getAgentId(),
                request.getRemoteAddress(),
                request.getIncomingAddress(),
                request.getAuthorized(),
                request.isLegacy());
        return getResponse(req, request.isLegacy());
    }

    @Override
    public void markReceived(int count) {
        cfapiStats.received(count, System.currentTimeMillis());
    }

    @Override
    public void markRejected(long now) {
        cfapiStats.rejected(now);
    }

    /**
     * Any BadRequestException thrown while parsing one element fails the whole request, so a
     * partly bad body imports nothing.
     */
    protected ImportMessagesRequest parseRequest(JsonNode request,
                                                 ApiServerConfig config,
                                                 String agentId,
                                                 String remoteAddress,
                                                 String incomingAddress,
                                                 boolean authorized,
                                                 boolean legacy) throws BadRequestException, ApiProvidersException {
        // Validation stays on unless the body carries a JSON boolean; a string such as "false" is
        // ignored.
        boolean timestampValidation = true;
        JsonNode validationJson = request.get(TIMESTAMP_VALIDATION);
        if (validationJson != null && validationJson.isBoolean()) {
            timestampValidation = validationJson.asBoolean();
            // Only authorized callers may switch validation off, since setTimestamp then keeps
            // client timestamps as sent; an explicit true is allowed for anyone.
            if (!authorized && !timestampValidation) {
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.UNAUTHORIZED, "Request not authorized.");
            }
        }

        List<UnparsedMessage> messages = new ArrayList<>();

        // One server time is taken for the whole request, so every event whose client timestamp is
        // replaced gets the same value.
        long now = System.currentTimeMillis();
        // JSON contains either 'messages' (legacy), or 'events', or both...

        JsonNode unparsed1 = request.get("messages");
        JsonNode unparsed2 = request.get("events");

        // Either array alone is enough; the error names the array that the caller's API version
        // expects.
        if ((unparsed1 == null) && (unparsed2 == null)) {
            // throw error for missing node
            String noun = legacy ? "messages" : "events";

            throw new BadRequestException("Missing " + noun);
        }

        // Both arrays feed the same list, 'messages' first, so a body with 2 messages and 3 events
        // yields 5 entries in that order.
        if (unparsed1 != null) {
            parseEvents(messages, unparsed1, now, config, timestampValidation, agentId, remoteAddress, incomingAddress);
        }

        if (unparsed2 != null) {
            parseEvents(messages, unparsed2, now, config, timestampValidation, agentId, remoteAddress, incomingAddress);
        }

        JsonNode parser = request.get("parserName");
        String parserName = DEFAULT_PARSER_NAME;
        if (parser != null) {
            parserName = parser.asText();
            if (StringUtils.empty(parserName)) {
                parserName = IngestionRequestHandler.DEFAULT_PARSER_NAME;
            }
        }

        return new ImportMessagesRequest(messages, parserName);
    }

    /**
     * Appends to the caller's list rather than returning a new one, so both arrays end up in one
     * request.
     */
    private void parseEvents(List<UnparsedMessage> events, JsonNode unparsed, long now, ApiServerConfig config,
                             boolean timestampValidation, String agentId, String remoteAddress, String incomingAddress) throws BadRequestException {
        for (JsonNode message : unparsed) {
            String textMsg = "";
            // A missing or JSON null text becomes empty message text instead of failing.
            if (message.hasNonNull("text")) {
                textMsg = message.get("text").asText();
            }

            UnparsedMessage unparsedMessage = new UnparsedMessage().setText(textMsg);

            JsonNode t = message.get("timestamp");

            if (t != null) {
                // asLong falls back to the sentinel when the node can't be read as a number, so
                // {"timestamp":"abc"} is rejected; a missing timestamp key skips setTimestamp
                // entirely.
                long timestamp = t.asLong(Long.MIN_VALUE);
                if (timestamp == Long.MIN_VALUE) {
                    throw new BadRequestException("Invalid timestamp: " + t);
                }
                setTimestamp(unparsedMessage, timestamp, now, config, timestampValidation);
            }

            JsonNode fields = message.get("fields");

            if (fields != null) {
                // Names are compared in lower case, so "Host" followed by "host" in one event
                // counts as a duplicate and fails the request.
                Set<String> names = new TinySet();
                for (JsonNode field : fields) {
                    MessageField f = parseMessageField(field);
                    // Reserved names come back as null and are dropped before being recorded, so
                    // they never count toward duplicates.
                    if (f == null) continue;
                    if (names.contains(f.getName().toLowerCase())) {
                        throw new BadRequestException("Duplicate field: " + f.getName());
                    }

                    unparsedMessage.addToFields(f);
                    names.add(f.getName().toLowerCase());
                }
            }

            // Agent and remote address fields are added after the user fields, so the duplicate
            // check above never sees them.
            addAgentIdField(agentId, unparsedMessage);
            addRemoteAddressField(remoteAddress, unparsedMessage);
            if (null != incomingAddress) {
                unparsedMessage.setIncomingAddress(incomingAddress);
            }
            events.add(unparsedMessage);
        }

    }

    /**
     * The agent id goes into the non-indexed fields, unlike the remote address, which goes into
     * the regular fields; a null or empty id adds nothing.
     */
    private void addAgentIdField(String agent, UnparsedMessage unparsedMessage) {
        if (agent == null || agent.isEmpty()) {
            return;
        }

        MessageField agentField = new MessageField();
        agentField.setName("__li_agent_id");
        agentField.setContent(agent);
        agentField.setStartPosition(-1);
        unparsedMessage.addToNonIndexedFields(agentField);
    }

    /**
     * Parse message field from the request.
     *
     * @param json request JSON object
     * @return message field extracted from request, or null for a reserved field name
     */
    protected MessageField parseMessageField(JsonNode json) throws BadRequestException {
        if (!json.hasNonNull("name")) {
            throw new BadRequestException("Message field must have a name");
        }

        JsonNode t = json.get("name");
        MessageField field = new MessageField();
        String name = t.asText();
        validateFieldName(name);

        if (isReservedFieldName(name)) {
            return null;
        }
        field.setName(t.asText());

        // Content wins when present and not null; it is stored as text with start position -1, so
        // a number 42 becomes "42".
        JsonNode jsonContent = json.get("content");
        if (jsonContent != null && !jsonContent.isNull()) {
            String content = jsonContent.asText();

            field.setContent(content).setStartPosition(-1);
            return field;
        }

        // Without usable content, the field may instead point into the message text by length and
        // start position.
        if (extractFieldFromText(field, json)) {
            return field;
        }

        if (jsonContent != null) {
            // explicit null content is stored as the text "null"
            field.setContent("null").setStartPosition(-1);
            return field;
        }

        // Reached when there is no content key and no valid length/startPosition pair, e.g.
        // {"name":"a"}.
        throw new BadRequestException("Invalid message field: " + json);
    }

    /**
     * Returns true only when both keys exist with a positive length and a non-negative start;
     * non-numeric values fall back to sentinels that fail the range check. For example, length 5
     * at position 0 passes, while length 0 fails.
     */
    private boolean extractFieldFromText(MessageField field, JsonNode json) {
        JsonNode t = json.get("length");
        if (t == null) {
            return false;
        }

        int length = t.asInt(Integer.MIN_VALUE);
        t = json.get("startPosition");
        if (t == null) {
            return false;
        }
        int startPos = t.asInt(INVALID_START_POSITION);
        if (length <= 0 || startPos < 0) {
            return false;
        }
        field.setLength(length).setStartPosition(startPos);
        return true;
    }
}

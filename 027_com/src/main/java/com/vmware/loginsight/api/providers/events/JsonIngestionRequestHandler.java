/*
 * Turns a JSON body of event objects into an ImportMessagesRequest and returns the response that
 * the base handler's getResponse builds from it, passing along whether the request is legacy. In
 * each element, "text" and "timestamp" are handled specially, and every other key becomes a named
 * message field. Counts of received and rejected events are reported to a JsonApiStats instance.
 */
package com.vmware.loginsight.api.providers.events;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.agents.BadRequestException;
import com.vmware.loginsight.commons.parsedlog.MessageField;
import com.vmware.loginsight.config.ApiServerConfig;
import com.vmware.loginsight.ingestion.importer.ImportMessagesRequest;
import com.vmware.loginsight.ingestion.importer.UnparsedMessage;
import com.vmware.loginsight.ingestion.stats.JsonApiStats;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JsonIngestionRequestHandler extends IngestionRequestHandler {

    private final JsonApiStats jsonStats;

    public JsonIngestionRequestHandler() {
        this.jsonStats = JsonApiStats.getInstance();
    }

    @Override
    public ObjectNode ingest(IngestionRequest request, ApiServerConfig config) throws Exception {
        ImportMessagesRequest req = parseRequest(request.getBody(), config, request.getRemoteAddress(), request.getIncomingAddress());

        return getResponse(req, request.isLegacy());
    }

    @Override
    public void markReceived(int count) {
        // The received count is stamped with the current wall-clock time, whereas markRejected
        // takes its time from the caller.
        jsonStats.received(count, System.currentTimeMillis());
    }

    @Override
    public void markRejected(long now) {
        jsonStats.rejected(now);
    }

    /**
     * Parses the request assuming it is in the expected format;
     * message fields not in the expected format get treated like regular, non-special fields.
     *
     * @throws BadRequestException bad request
     */
    protected ImportMessagesRequest parseRequest(JsonNode request, ApiServerConfig config, final String remoteAddress, final String incomingAddress) throws BadRequestException {
        List<UnparsedMessage> messages = new ArrayList<>();

        // Iterating the body yields its elements. Each element has to be a JSON object, because it
        // is cast to ObjectNode further down to strip the special keys.
        for (JsonNode node : request) {
            UnparsedMessage unparsedMessage = new UnparsedMessage();

            JsonNode t;

            // A missing text becomes an empty string, and a non-string value is converted by
            // asText, so a number 5 becomes "5".
            String text = node.has("text") ? node.get("text").asText() : "";
            unparsedMessage.setText(text);

            if ((t = node.get("timestamp")) != null) {
                // Long.MIN_VALUE acts as a marker for "not convertible". For example, "abc" yields
                // it and is rejected, while "1500" parses to 1500. A real timestamp equal to
                // Long.MIN_VALUE is therefore rejected too.
                long timestamp = t.asLong(Long.MIN_VALUE);

                if (timestamp == Long.MIN_VALUE) {
                    throw new BadRequestException("Invalid timestamp: " + t);
                }

                // The current time is read separately for each message that has a timestamp.
                long now = System.currentTimeMillis();
                setTimestamp(unparsedMessage, timestamp, now, config, true);
            }

            ((ObjectNode) node).remove("text");
            ((ObjectNode) node).remove("timestamp");

            // text and timestamp were removed just above, so only the remaining keys become
            // fields. This changes the caller's request body in place.
            Set<String> fieldNames = new HashSet<>();
            for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext(); ) {
                Map.Entry<String, JsonNode> field = it.next();
                // Every name is validated before the reserved check, so reserved names must also
                // be well formed. Reserved names are then dropped without error.
                validateFieldName(field.getKey());
                if (isReservedFieldName(field.getKey())) {
                    continue;
                }
                // A repeated name raises BadRequestException, so one message never holds two
                // fields with the same name.
                if (fieldNames.contains(field.getKey())) {
                    throw new BadRequestException("Duplicate field: " + field.getKey());
                }
                MessageField messageField = new MessageField();
                messageField.setName(field.getKey());
                // asText turns numbers and booleans into their text. For nested objects or arrays
                // Jackson returns an empty string.
                messageField.setContent(field.getValue().asText());
                unparsedMessage.addToFields(messageField);
                fieldNames.add(field.getKey());
            }

            unparsedMessage.setIncomingAddress(incomingAddress);

            addRemoteAddressField(remoteAddress, unparsedMessage);

            messages.add(unparsedMessage);
        }

        return new ImportMessagesRequest(messages, "");
    }

}

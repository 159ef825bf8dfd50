// Stand-in for the gateway client library's client ClientUtils (not on Maven Central): tells a
// gateway error body from a server-sent event.
package com.vmware.lemans.client;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.JsonObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientUtils {

    private static final Logger logger = LoggerFactory.getLogger(ClientUtils.class);

    /**
     * True when the buffer is a complete JSON error response (it has a message and a status code);
     * the error is logged.
     */
    public static boolean handleServerErrorResponse(Buffer buffer) {
        try {
            JsonObject json = buffer.toJsonObject();
            if (json.containsKey("statusCode") && json.containsKey("message")) {
                logger.error("Gateway returned error {}: {}", json.getValue("statusCode"), json.getValue("message"));
                return true;
            }
        } catch (Exception e) {
            // not (yet) a complete JSON object
        }
        return false;
    }
}

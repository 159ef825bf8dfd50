/*
 * Maps HTTP status codes and two internal codes to enum constants carrying a default user-facing
 * message. A static lookup table built once from values() lets callers turn a raw response code
 * into a constant, with UNKNOWN as the fallback.
 */
package com.vmware.loginsight.aaa.vidb.dto;

import java.util.HashMap;
import java.util.Map;

/**
 * Various error codes that can be returned from the Rest Interface
 * 
 **/
public enum ErrorCode {
    SUCCESS(200, "Successfully processed VIDB request."),
    CREATED(201, "Successfully created."),
    MULTI_STATUS(207, "Multi Status"),
    REDIRECT(302, "Initiating redirection."),
    BAD_REQUEST(400, "Request body has invalid content."),
    UNAUTHORIZED(401, "Authentication Failed. Invalid credentials provided."),
    FORBIDDEN(403, "The authorization token is incorrect or the user does not have permissions."),
    NOT_FOUND(404, "Resource could not be found."),
    SOCKET_TIME_OUT(408, "Connection timed out."),
    /**
     * Codes 444 and 495 are looked up like HTTP statuses but carry vIDB-specific meanings in this
     * enum.
     */
    IP_NOT_SUPPORTED(444, "IP address is not supported in the host field. Please enter a Fully Qualified Domain Name (FQDN) instead."),
    CERTIFICATE_REQUIRED(495, "Certificate Required."),
    INTERNAL_ERROR(500, "Internal Error."),
    /**
     * Code 1 is not an HTTP status; it marks a response body that failed JSON parsing.
     */
    WRONG_JSON_FORMAT(1, "Wrong JSON format in response."),
    UNKNOWN(-1, "Unexpected HTTP response");

    private final int value;
    private final String defaultMessage;
    /**
     * Filled by the static block below. That block runs after all enum constants exist, so the map
     * is complete before any outside call to valueOf.
     */
    private static final Map<Integer, ErrorCode> BY_VALUE = new HashMap<Integer, ErrorCode>();

    ErrorCode(int value, String defaultMessage) {
        this.value = value;
        this.defaultMessage = defaultMessage;
    }

    public int getValue() {
        return this.value;
    }

    public String getDefaultMessage() {
        return this.defaultMessage;
    }

    /**
     * Overloads the built-in valueOf(String). Any code not in the table, such as 502 or a null
     * argument, returns UNKNOWN instead of throwing.
     */
    public static ErrorCode valueOf(Integer value) {
        return BY_VALUE.getOrDefault(value, UNKNOWN);
    }

    static {
        // Each constant has a distinct value, so no entry overwrites another.
        for (ErrorCode e : values()) {
            BY_VALUE.put(e.value, e);
        }
    }

}

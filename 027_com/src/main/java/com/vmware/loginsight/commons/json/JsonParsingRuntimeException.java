/*
 * Keeps the unparsed text both in the json field and in the message, so a large input makes a
 * large message.
 */
package com.vmware.loginsight.commons.json;

/**
 * Unchecked form of {@link JsonParsingException}.
 */
public class JsonParsingRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final String json;

    public JsonParsingRuntimeException(Throwable cause, String json) {
        super("Cannot parse JSON: " + json, cause);
        this.json = json;
    }

    public String getJson() {
        return json;
    }
}

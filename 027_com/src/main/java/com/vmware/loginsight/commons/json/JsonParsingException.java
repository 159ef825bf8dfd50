package com.vmware.loginsight.commons.json;

/**
 * A JSON text could not be parsed; keeps the text.
 */
public class JsonParsingException extends Exception {
    private static final long serialVersionUID = 1L;

    private final String json;

    public JsonParsingException(Throwable cause, String json) {
        super("Cannot parse JSON: " + json, cause);
        this.json = json;
    }

    public String getJson() {
        return json;
    }
}

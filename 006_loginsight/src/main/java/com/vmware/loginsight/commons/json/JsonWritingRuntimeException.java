/*
 * Unchecked wrapper that carries the cause of a JSON writing failure.
 */
package com.vmware.loginsight.commons.json;

public class JsonWritingRuntimeException extends RuntimeException {

    public JsonWritingRuntimeException(Exception e) {
        super(e);
    }
}

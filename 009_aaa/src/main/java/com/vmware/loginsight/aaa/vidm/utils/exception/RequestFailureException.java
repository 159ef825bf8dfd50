/*
 * Holds a failed identity-manager request's mapped response code and its parsed error body. The
 * body comes in one of two shapes, a single {errorCode, errorMessage} object or an {errors: [...]}
 * list, and both implement VIDMErrorBody so callers can test for emptiness and render one text
 * line without knowing which shape arrived. The response code can be set after construction, while
 * the error body is fixed once the exception is built.
 */
package com.vmware.loginsight.aaa.vidm.utils.exception;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.loginsight.aaa.vidm.commons.ResponseCode;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Thrown when a request to the identity manager fails; carries the mapped response code and the
 * parsed error body, if any.
 */
public class RequestFailureException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Not final: setResponseCode lets a caller attach or replace the code after the exception
     * exists.
     */
    private ResponseCode responseCode;
    private final VIDMErrorBody errorBody;

    public RequestFailureException(String message) {
        // Both the code and the body stay null, so callers of the getters must handle null.
        this(null, null, message);
    }

    public RequestFailureException(ResponseCode responseCode, VIDMErrorBody errorBody, String message) {
        super(message);
        this.responseCode = responseCode;
        this.errorBody = errorBody;
    }

    public ResponseCode getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(ResponseCode responseCode) {
        this.responseCode = responseCode;
    }

    public VIDMErrorBody getErrorBody() {
        return errorBody;
    }

    /** Error body of a failed request, in one of its two shapes. */
    public interface VIDMErrorBody {
        boolean isEmpty();

        String asTextMessage();
    }

    /** {"errorCode": ..., "errorMessage": ...} */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class VIDMSingleErrorBody implements VIDMErrorBody {
        public String errorCode;
        public String errorMessage;

        @Override
        public boolean isEmpty() {
            // True only when both fields are absent; a single present field makes the body
            // non-empty.
            return errorCode == null && errorMessage == null;
        }

        @Override
        public String asTextMessage() {
            // String concatenation turns a null field into the text null, e.g. code E1 with no
            // message gives "E1: null".
            return errorCode + ": " + errorMessage;
        }
    }

    /** {"errors": [{"code": ..., "message": ...}, ...]} */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class VIDMMultiErrorBody implements VIDMErrorBody {
        public List<Error> errors;

        @Override
        public boolean isEmpty() {
            return errors == null || errors.isEmpty();
        }

        @Override
        public String asTextMessage() {
            // Joins each error as code: message with "; ", e.g. errors E1/bad and E2/gone give
            // "E1: bad; E2: gone"; a null or empty list gives an empty string.
            return isEmpty() ? "" : errors.stream().map(e -> e.code + ": " + e.message).collect(Collectors.joining("; "));
        }

        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class Error {
            public String code;
            public String message;
        }
    }
}

/*
 * Unchecked exception used in the pipeline to signal a message retry condition. Its four
 * constructors pass the message, the cause and the suppression and stack-trace flags straight to
 * RuntimeException.
 */
package com.vmware.ingestion.pipeline;

public class MessageRetryException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MessageRetryException(String message) {
        super(message);
    }

    public MessageRetryException(String message, Throwable t) {
        super(message, t);
    }

    public MessageRetryException(Throwable cause) {
        super(cause);
    }

    public MessageRetryException(String message, Throwable cause,
            boolean enableSuppression,
            boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}

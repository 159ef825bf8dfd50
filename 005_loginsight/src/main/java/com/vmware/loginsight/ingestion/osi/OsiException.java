package com.vmware.loginsight.ingestion.osi;

/**
 * An Osi related operation encountered an error.
 */
public class OsiException extends Exception {

    /** For serialization. */
    private static final long serialVersionUID = 1L;

    public OsiException() {
    }

    public OsiException(String msg) {
        super(msg);
    }

    public OsiException(Throwable cause) {
        super(cause);
    }

    /**
     * Keeps the underlying failure as the cause, as the transformer in OsiCountCheck does.
     */
    public OsiException(String msg, Throwable cause) {
        super(msg, cause);
    }

}

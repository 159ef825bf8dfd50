package com.vmware.vapi.protocol.common.json;

/**
 * Raised by the marshaler if the recieved response is not in the proper format
 *
 */
public final class JsonInvalidResponse extends Exception {
    /** The exception msg*/
    private final String msg;

    /** default serial uid */
    private static final long serialVersionUID = 1L;

    /**
     * JsonInvalidResponse constructor
     * @param msg Exception message
     */
    public JsonInvalidResponse(final String msg) {
        // The message goes only into this class's own field, never to the superclass constructor.
        this.msg = msg;
    }

    /**
     * Needed because the inherited message stays null. Throwable.toString also reads it through
     * here.
     */
    @Override
    public String getMessage() {
        return msg;
    }
}

/*
 * Exception for an unexpected internal failure, named internal_server_error. ErrorConverter also
 * rebuilds it from the java.legacy.error name.
 */
package com.vmware.vapi.bindings.exception;

import com.vmware.vapi.Message;

import java.util.Arrays;
import java.util.List;

/**
 * An unexpected internal error occured
 */
public class InternalServerError extends MethodException {

    private static final long serialVersionUID = 6919479485995579897L;

    public InternalServerError(List<Message> messages) {
        super(Constants.INTERNAL_SERVER_ERROR, messages);
    }

    /**
     * With no arguments, Arrays.asList gives an empty list.
     */
    public InternalServerError(Message... messages) {
        this(Arrays.asList(messages));
    }

}

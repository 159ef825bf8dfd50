package com.vmware.vapi.bindings.exception;

import com.vmware.vapi.Message;

import java.util.Arrays;
import java.util.List;

/**
 * One or more of the arguments passed by the caller are invalid
 */
public class InvalidArgument extends MethodException {

    private static final long serialVersionUID = 400426364932299665L;

    /**
     * ErrorConverter needs this public List constructor. The varargs form below delegates to it.
     */
    public InvalidArgument(List<Message> messages) {
        super(Constants.INVALID_ARGUMENT, messages);
    }

    public InvalidArgument(Message... messages) {
        this(Arrays.asList(messages));
    }

}

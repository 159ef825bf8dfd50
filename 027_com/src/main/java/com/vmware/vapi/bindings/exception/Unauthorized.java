package com.vmware.vapi.bindings.exception;

import com.vmware.vapi.Message;

import java.util.Arrays;
import java.util.List;

/**
 * The caller is not authorized to perform the requested operation
 */
public class Unauthorized extends MethodException {

    private static final long serialVersionUID = -2132027153904681124L;

    public Unauthorized(List<Message> messages) {
        // ErrorConverter creates this class through this public List constructor.
        super(Constants.UNAUTHORIZED, messages);
    }

    public Unauthorized(Message... messages) {
        this(Arrays.asList(messages));
    }

}

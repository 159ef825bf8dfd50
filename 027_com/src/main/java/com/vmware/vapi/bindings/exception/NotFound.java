package com.vmware.vapi.bindings.exception;

import com.vmware.vapi.Message;

import java.util.Arrays;
import java.util.List;

/**
 * The key in a specified key-value pair was not found
 */
public class NotFound extends MethodException {

    private static final long serialVersionUID = -3738723176236579621L;

    /**
     * ErrorConverter creates this class through this public List constructor.
     */
    public NotFound(List<Message> messages) {
        super(Constants.NOT_FOUND, messages);
    }

    public NotFound(Message... messages) {
        this(Arrays.asList(messages));
    }

}

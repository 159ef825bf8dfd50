package com.vmware.vapi.bindings.exception;

import com.vmware.vapi.Message;

import java.util.Arrays;
import java.util.List;

/**
 * The object that the caller requested to create already exists
 */
public class AlreadyExists extends MethodException {

    private static final long serialVersionUID = 2127685901839332693L;

    public AlreadyExists(List<Message> messages) {
        // ErrorConverter creates this class through its public List constructor, so that signature
        // must stay.
        super(Constants.ALREADY_EXISTS, messages);
    }

    public AlreadyExists(Message... messages) {
        // With no arguments, the message list is empty.
        this(Arrays.asList(messages));
    }

}

/*
 * Exception for an operation that is not supported, named unsupported. The varargs constructor
 * delegates to the List constructor via Arrays.asList.
 */
package com.vmware.vapi.bindings.exception;

import com.vmware.vapi.Message;

import java.util.Arrays;
import java.util.List;

/**
 * The operation assoicated with this ID is not supported
 */
public class Unsupported extends MethodException {

    private static final long serialVersionUID = -2700562250409697058L;

    public Unsupported(List<Message> messages) {
        super(Constants.UNSUPPORTED, messages);
    }

    public Unsupported(Message... messages) {
        this(Arrays.asList(messages));
    }

}

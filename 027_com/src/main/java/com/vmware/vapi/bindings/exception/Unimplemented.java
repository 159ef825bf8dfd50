/*
 * Exception for an operation that has not been implemented, named unimplemented. The varargs
 * constructor delegates to the List constructor via Arrays.asList.
 */
package com.vmware.vapi.bindings.exception;

import com.vmware.vapi.Message;

import java.util.Arrays;
import java.util.List;

/**
 * The operation supplied has not been implemented
 */
public class Unimplemented extends MethodException {

    private static final long serialVersionUID = 5190150481946751439L;

    public Unimplemented(List<Message> messages) {
        super(Constants.UNIMPLEMENTED, messages);
    }

    public Unimplemented(Message... messages) {
        this(Arrays.asList(messages));
    }

}

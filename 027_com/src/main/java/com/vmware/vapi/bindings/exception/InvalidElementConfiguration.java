/*
 * Exception raised when a requested object is invalid, named invalid_element_configuration. The
 * varargs constructor wraps its array in a fixed-size list.
 */
package com.vmware.vapi.bindings.exception;

import com.vmware.vapi.Message;

import java.util.Arrays;
import java.util.List;

/**
 * The object that the caller requested to create is invalid
 */
public class InvalidElementConfiguration extends MethodException {

    private static final long serialVersionUID = 1199405399802985081L;

    public InvalidElementConfiguration(List<Message> messages) {
        super(Constants.INVALID_ELEMENT_CONFIGURATION, messages);
    }

    public InvalidElementConfiguration(Message... messages) {
        this(Arrays.asList(messages));
    }

}

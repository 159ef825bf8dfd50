/*
 * Exception for a request rejected as invalid, named invalid_request. The varargs constructor
 * delegates to the List constructor via Arrays.asList.
 */
package com.vmware.vapi.bindings.exception;

import com.vmware.vapi.Message;

import java.util.Arrays;
import java.util.List;

/**
 * The request is rejected because it's invalid
 */
public class InvalidRequest extends MethodException {

    private static final long serialVersionUID = 1783906103580383112L;

    public InvalidRequest(List<Message> messages) {
        super(Constants.INVALID_REQUEST, messages);
    }

    public InvalidRequest(Message... messages) {
        this(Arrays.asList(messages));
    }

}

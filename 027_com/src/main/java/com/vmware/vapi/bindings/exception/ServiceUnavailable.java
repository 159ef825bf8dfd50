package com.vmware.vapi.bindings.exception;

import com.vmware.vapi.Message;

import java.util.Arrays;
import java.util.List;

/**
 * Some parts of the server required to return a response are not available, e.g. some of the
 * VMODL2 services may not be running yet
 */
public class ServiceUnavailable extends MethodException {

    private static final long serialVersionUID = 5828741791689119370L;

    /**
     * ErrorConverter looks up this exact public List constructor, so its signature must stay.
     */
    public ServiceUnavailable(List<Message> messages) {
        super(Constants.SERVICE_UNAVAILABLE, messages);
    }

    public ServiceUnavailable(Message... messages) {
        this(Arrays.asList(messages));
    }

}

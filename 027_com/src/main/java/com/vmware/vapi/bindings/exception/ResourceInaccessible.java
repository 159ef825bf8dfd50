package com.vmware.vapi.bindings.exception;

import com.vmware.vapi.Message;

import java.util.Arrays;
import java.util.List;

/**
 * The resource that the caller is trying to locate is unaccessible
 */
public class ResourceInaccessible extends MethodException {

    private static final long serialVersionUID = 6906930738143056246L;

    public ResourceInaccessible(List<Message> messages) {
        // ErrorConverter needs this public List constructor when it converts an incoming error.
        super(Constants.RESOURCE_INACCESSIBLE, messages);
    }

    public ResourceInaccessible(Message... messages) {
        this(Arrays.asList(messages));
    }

}

package com.vmware.vapi.bindings.exception;

import com.vmware.vapi.Message;

import java.util.Arrays;
import java.util.List;

/**
 * An operation that fail because the resource is in use
 */
public class ResourceInUse extends MethodException {

    private static final long serialVersionUID = 3015231897574108002L;

    public ResourceInUse(List<Message> messages) {
        // ErrorConverter builds this class through this public List constructor.
        super(Constants.RESOURCE_IN_USE, messages);
    }

    public ResourceInUse(Message... messages) {
        this(Arrays.asList(messages));
    }

}

package com.vmware.vapi.bindings.exception;

import com.vmware.vapi.Message;

import java.util.Arrays;
import java.util.List;

/**
 * The object that the caller requested to create can't be created. For
 * example, the resource pool required for the caller's method no longer
 * exists
 */
public class UnableToAllocateResource extends MethodException {

    private static final long serialVersionUID = 3829854770924435885L;

    public UnableToAllocateResource(List<Message> messages) {
        // The name carried is unable_to_allocate_resource.
        super(Constants.UNABLE_TO_ALLOCATE_RESOURCE, messages);
    }

    public UnableToAllocateResource(Message... messages) {
        // With no arguments, the message list is empty. Arrays.asList keeps the array as a
        // fixed-size list.
        this(Arrays.asList(messages));
    }

}

package com.vmware.vapi.bindings.exception;

import com.vmware.vapi.Message;

import java.util.Arrays;
import java.util.List;

/**
 * The resource that the caller is trying to locate is busy.
 */
public class ResourceBusy extends MethodException {

    private static final long serialVersionUID = 8594656211765741707L;

    public ResourceBusy(List<Message> messages) {
        // ErrorConverter builds this class through this public List constructor.
        super(Constants.RESOURCE_BUSY, messages);
    }

    public ResourceBusy(Message... messages) {
        this(Arrays.asList(messages));
    }

}

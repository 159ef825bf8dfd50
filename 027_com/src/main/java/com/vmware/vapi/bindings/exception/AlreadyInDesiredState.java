package com.vmware.vapi.bindings.exception;

import com.vmware.vapi.Message;

import java.util.Arrays;
import java.util.List;

/**
 * The operation that the caller called is unnecessary because the
 * resource is already in the desired state. For example, when
 * the caller calls power on for a virtual machine that is already
 * powered on.
 */
public class AlreadyInDesiredState extends MethodException {

    private static final long serialVersionUID = 3029985865424974748L;

    /**
     * ErrorConverter looks up exactly this public List constructor by reflection, so its parameter
     * type must not change.
     */
    public AlreadyInDesiredState(List<Message> messages) {
        super(Constants.ALREADY_IN_DESIRED_STATE, messages);
    }

    public AlreadyInDesiredState(Message... messages) {
        // Arrays.asList wraps the array as a fixed-size list.
        this(Arrays.asList(messages));
    }

}

package com.vmware.vapi.bindings.exception;

import com.vmware.vapi.Message;

import java.util.Arrays;
import java.util.List;

/**
 * The resource is in a state that does not allow the requested operation to be performed. For
 * example, when the caller calls power on a virtual machine which is powered on already
 */
public class OperationNotAllowedInCurrentState extends MethodException {

    private static final long serialVersionUID = 5031437679916459294L;

    /**
     * ErrorConverter looks up this public List constructor by reflection, so its parameter type
     * must stay.
     */
    public OperationNotAllowedInCurrentState(List<Message> messages) {
        super(Constants.OPERATION_NOT_ALLOWED_IN_CURRENT_STATE, messages);
    }

    public OperationNotAllowedInCurrentState(Message... messages) {
        this(Arrays.asList(messages));
    }

}

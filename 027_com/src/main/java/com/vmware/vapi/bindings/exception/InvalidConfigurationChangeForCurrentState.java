package com.vmware.vapi.bindings.exception;

import com.vmware.vapi.Message;

import java.util.Arrays;
import java.util.List;

/**
 * The requested configuration change is invalid for the object at it's current state. For
 * example, changing hardware configuration on a virtual machine that's not in the stopped state
 */
public class InvalidConfigurationChangeForCurrentState extends MethodException {

    private static final long serialVersionUID = -6137801210118567905L;

    /**
     * ErrorConverter looks up this public List constructor. The carried name is
     * invalid_configuration_change_for_current_state.
     */
    public InvalidConfigurationChangeForCurrentState(List<Message> messages) {
        super(Constants.INVALID_CONFIG_CHANGE_FOR_CURRENT_STATE, messages);
    }

    public InvalidConfigurationChangeForCurrentState(Message... messages) {
        this(Arrays.asList(messages));
    }

}

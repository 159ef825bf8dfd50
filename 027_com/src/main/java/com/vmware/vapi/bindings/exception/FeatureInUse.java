package com.vmware.vapi.bindings.exception;

import com.vmware.vapi.Message;

import java.util.Arrays;
import java.util.List;

/**
 * The resource that the caller is trying to delete is still in use
 */
public class FeatureInUse extends MethodException {

    private static final long serialVersionUID = -7590380699144579061L;

    /**
     * ErrorConverter reaches this class through this public List constructor.
     */
    public FeatureInUse(List<Message> messages) {
        super(Constants.FEATURE_IN_USE, messages);
    }

    public FeatureInUse(Message... messages) {
        // With no arguments, the message list is empty.
        this(Arrays.asList(messages));
    }

}

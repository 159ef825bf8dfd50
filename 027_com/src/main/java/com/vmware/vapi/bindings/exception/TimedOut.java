package com.vmware.vapi.bindings.exception;

import com.vmware.vapi.Message;

import java.util.Arrays;
import java.util.List;

/**
 * The operation cannot be completed since it exceeded its allotted time.
 */
public class TimedOut extends MethodException {

    private static final long serialVersionUID = 7465087390700036563L;

    public TimedOut(List<Message> messages) {
        // ErrorConverter creates this class through this public List constructor.
        super(Constants.TIMED_OUT, messages);
    }

    public TimedOut(Message... messages) {
        this(Arrays.asList(messages));
    }

}

// Stand-in for com.vmware.vapi.CoreException, part of the RPC runtime in com.vmware.vapi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Unchecked failure of the runtime, carrying one or more messages. */
public class CoreException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final List<Message> messages = new ArrayList<Message>();

    public CoreException(String messageId, String... args) {
        this(MessageFactory.getMessage(messageId, args));
    }

    public CoreException(Message message) {
        this(message, null);
    }

    public CoreException(Message message, Throwable cause) {
        super(message.toString(), cause);
        messages.add(message);
        if (cause instanceof CoreException) {
            messages.addAll(((CoreException) cause).getExceptionMessages());
        }
    }

    public List<Message> getExceptionMessages() {
        return Collections.unmodifiableList(messages);
    }
}

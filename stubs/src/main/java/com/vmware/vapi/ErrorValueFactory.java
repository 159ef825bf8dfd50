// Stand-in for com.vmware.vapi.ErrorValueFactory, part of the RPC runtime in com.vmware.vapi (vendor code, not on Maven Central); written from its callers in this repository.
package com.vmware.vapi;

import com.vmware.vapi.data.ErrorValue;
import java.util.ArrayList;
import java.util.List;

/** Builds error values from messages. */
public final class ErrorValueFactory {
    private ErrorValueFactory() {
    }

    public static ErrorValue buildErrorValue(String errorName, Message message) {
        return buildErrorValue(errorName, message, null);
    }

    public static ErrorValue buildErrorValue(String errorName, String messageId, String... args) {
        return buildErrorValue(errorName, MessageFactory.getMessage(messageId, args));
    }

    public static ErrorValue buildErrorValue(String errorName, Message message, List<Message> causes) {
        List<Message> messages = new ArrayList<Message>();
        messages.add(message);
        if (causes != null) {
            messages.addAll(causes);
        }
        return new ErrorValue(errorName, messages);
    }
}

/*
 * Base unchecked exception for vAPI method errors. It keeps the error name and messages in an
 * ErrorValue, and both getters read back from that value.
 */
package com.vmware.vapi.bindings.exception;

import com.vmware.vapi.Message;
import com.vmware.vapi.data.ErrorValue;

import java.util.List;

public class MethodException extends RuntimeException {

    private static final long serialVersionUID = 331920442098353253L;

    private ErrorValue error;

    /**
     * No message is passed to RuntimeException, so Throwable.getMessage() returns null. Callers
     * should read getName() and getMessages() instead.
     */
    protected MethodException(String name, List<Message> messages) {
        this.error = new ErrorValue(name, messages);
    }

    public List<Message> getMessages() {
        return this.error.getMessages();
    }

    public String getName() {
        return this.error.getName();
    }

}

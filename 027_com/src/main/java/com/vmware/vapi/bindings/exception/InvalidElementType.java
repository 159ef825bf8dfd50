package com.vmware.vapi.bindings.exception;

import com.vmware.vapi.Message;

import java.util.Arrays;
import java.util.List;

/**
 * The type of the element specified by the caller's configuration information
 * is known but invalid for the operation performed by the caller
 */
public class InvalidElementType extends MethodException {

    private static final long serialVersionUID = -1735133754069031426L;

    /**
     * ErrorConverter relies on this exact public List constructor when rebuilding errors.
     */
    public InvalidElementType(List<Message> messages) {
        super(Constants.INVALID_ELEMENT_TYPE, messages);
    }

    public InvalidElementType(Message... messages) {
        this(Arrays.asList(messages));
    }

}

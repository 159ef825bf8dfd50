/*
 * Wraps text in a vAPI Message whose id is the current time in milliseconds, as a string.
 */
package com.vmware.loginsight.api.impl;

import com.vmware.vapi.Message;

/**
 * Non-API utilities.
 *
 */
public class StrataServiceUtil {

    public static Message message(String msg) {
        return new Message(String.valueOf(System.currentTimeMillis()), msg);
    }

}

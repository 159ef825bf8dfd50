/*
 * Stand-in for the suite token library's SuiteTokenException: a token could not be decoded or
 * verified.
 */
package com.vmware.horizon.common.api.token;

public class SuiteTokenException extends Exception {
    public SuiteTokenException(String message) {
        super(message);
    }
}

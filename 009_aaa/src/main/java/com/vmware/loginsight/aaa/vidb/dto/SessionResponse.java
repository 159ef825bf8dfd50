/*
 * Session token returned by vIDB for a vCenter session.
 */
package com.vmware.loginsight.aaa.vidb.dto;

public class SessionResponse {
    private String value;

    public String getValue() {
        return value;
    }
}

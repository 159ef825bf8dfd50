/*
 * Checked exception that carries only a message and no wrapped cause.
 */
package com.vmware.loginsight.aaa.vidm.exception;

public class OAuthClientException extends Exception {
    private static final long serialVersionUID = 5908681188275060011L;
    
    public OAuthClientException(String msg) {
        super(msg);
    }

}

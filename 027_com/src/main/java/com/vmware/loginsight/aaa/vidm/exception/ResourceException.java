/*
 * Parent of GroupNotFoundException, MultipleGroupFoundException and UserNotFoundException;
 * catching it covers all of them.
 */
package com.vmware.loginsight.aaa.vidm.exception;

public class ResourceException extends Exception {
    private static final long serialVersionUID = -250217777061443285L;

    public ResourceException(String msg) {
        super(msg);
    }
}

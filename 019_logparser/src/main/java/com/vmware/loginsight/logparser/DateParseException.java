/*
 * Checked exception carrying only a message about a failed date parse.
 */
package com.vmware.loginsight.logparser;

public class DateParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public DateParseException(String msg) {
        super(msg);
    }
}

/*
 * Checked exception carrying the message of an expression parse failure.
 */
package com.vmware.loginsight.commons.expr;

public class ParseError extends Exception {

    private static final long serialVersionUID = 1L;

    public ParseError(String msg) {
        super(msg);
    }

}

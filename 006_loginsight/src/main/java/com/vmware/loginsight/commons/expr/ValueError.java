package com.vmware.loginsight.commons.expr;

/**
 * Signals error during evaluation of value expression
 */
public class ValueError extends Exception {

    private static final long serialVersionUID = 1L;

    public ValueError(String string) {
        super(string);
    }

}

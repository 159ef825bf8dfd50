package com.vmware.loginsight.commons.expr;

/**
 * Indicated that the variable does not exist in current context. Used when evaluating variable.
 */
public class VarDoesNotExist extends ValueError {

    private static final long serialVersionUID = 1L;

    public VarDoesNotExist(String string) {
        super(string);
    }

}

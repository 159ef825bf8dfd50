/*
 * Marks learning stopped by a thread interrupt, keeping the InterruptedException as cause.
 */
package com.vmware.loginsight.spock.rex;

public class RexCancelledException extends RexException {

    private static final long serialVersionUID = 1L;

    public RexCancelledException(InterruptedException e) {
        super(e);
    }
}

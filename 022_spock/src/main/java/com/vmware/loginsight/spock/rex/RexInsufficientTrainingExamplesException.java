/*
 * Signals that too few positive examples were available to initialize learning.
 */
package com.vmware.loginsight.spock.rex;

public class RexInsufficientTrainingExamplesException extends RexException {

    private static final long serialVersionUID = 1L;
}

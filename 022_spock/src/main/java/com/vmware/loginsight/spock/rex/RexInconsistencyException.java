/*
 * Raised when a learning step empties either hypothesis set; it keeps references to both sets and
 * the example that caused it.
 */
package com.vmware.loginsight.spock.rex;

/**
 * Exception thrown on detecting inconsistency in the learning process.
 */
public class RexInconsistencyException extends RexException {

    public RexInconsistencyException(Hypotheses g, Hypotheses s, Example e) {
        maxGeHyps = g;
        maxSpHyps = s;
        example = e;
    }

    public final Hypotheses maxGeHyps;
    public final Hypotheses maxSpHyps;
    public final Example example;

    private static final long serialVersionUID = 1L;
}

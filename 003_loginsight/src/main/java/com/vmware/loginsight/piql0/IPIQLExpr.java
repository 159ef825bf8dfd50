package com.vmware.loginsight.piql0;

/**
 * A general interface for all query expressions.
 */
public interface IPIQLExpr
{
    /**
     * Checks the semantic correctness of this expression and reports problems as syntax errors.
     */
    void check() throws SyntaxErrorException;

    /**
     * Returns the query string corresponding to this expression.
     */
    String toString(PIQLQuery query);
}

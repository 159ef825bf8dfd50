/*
 * Shared contract for query clause nodes: validate with check and render back to query text.
 */
package com.vmware.loginsight.piql;

public interface IPIQLExpr {
    void check() throws SyntaxErrorException;
    String toString(PIQLQuery query);
}

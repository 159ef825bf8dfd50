/*
 * Holds the signing algorithm name read from a decoded JWT header.
 */
package com.vmware.loginsight.aaa.vidb.validator;

public class VIDBJwtHeader {
    private String alg;

    public String getAlg() {
        return alg;
    }

    public void setAlg(String alg) {
        this.alg = alg;
    }
}

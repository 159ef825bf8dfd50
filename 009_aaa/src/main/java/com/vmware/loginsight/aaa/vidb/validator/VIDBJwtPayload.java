/*
 * Holds the expiry (seconds since the epoch) and issuer read from a decoded JWT payload.
 */
package com.vmware.loginsight.aaa.vidb.validator;

public class VIDBJwtPayload {
    private long exp;
    private String iss;

    public long getExp() {
        return exp;
    }

    public void setExp(long exp) {
        this.exp = exp;
    }

    public String getIss() {
        return iss;
    }

    public void setIss(String iss) {
        this.iss = iss;
    }
}

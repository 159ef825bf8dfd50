/*
 * Session request that also carries a ttl value as a long.
 */
package com.vmware.loginsight.api;

public class SessionRequestTtl extends SessionRequest {
    public long ttl;
}

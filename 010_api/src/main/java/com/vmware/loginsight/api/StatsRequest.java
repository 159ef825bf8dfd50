/*
 * Request body with four boxed counters, mark, inc, dec and update, each of which may be null.
 */
package com.vmware.loginsight.api;

public class StatsRequest {
    public Long mark;
    public Long inc;
    public Long dec;
    public Long update;
}

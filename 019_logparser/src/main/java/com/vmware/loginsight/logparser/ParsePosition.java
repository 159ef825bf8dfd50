/*
 * Mutable holder for one long position, letting a callee update a value its caller then reads.
 */
package com.vmware.loginsight.logparser;

public class ParsePosition {

    private long pos;

    public ParsePosition(long ppos) {
        this.pos = ppos;
    }

    public void setPosition(long ppos) {
        this.pos = ppos;
    }

    public long getPosition() {
        return this.pos;
    }

}

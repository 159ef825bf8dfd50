/*
 * Holds the number of messages an index task added; two results are equal when their counts match.
 */
package com.vmware.loginsight.indexing;

/**
 * Number of messages added to the index by an index task
 */
public class IndexTaskResult {
    protected int numMessages;

    public IndexTaskResult(int numMessages) {
        this.numMessages = numMessages;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof IndexTaskResult) {
            IndexTaskResult that = (IndexTaskResult) other;
            return numMessages == that.numMessages;
        }
        else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return numMessages;
    }
}

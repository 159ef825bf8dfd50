package com.vmware.loginsight.commons.filetypes;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Describes an input source in the form of (globPattern, maxLines) so the file
 * manager can know which files have to be inspected as the file system changes.
 */
public class ContentPattern {

    protected String glob; // The glob mask for file paths
    protected int lineLimit; // The number of lines to inspect in a file matching 'glob'

    public ContentPattern(String glob, int lineLimit) {
        this.glob = glob;
        this.lineLimit = lineLimit;
    }

    public String getGlob() {
        return this.glob;
    }

    public int getLineLimit() {
        return this.lineLimit;
    }

    public void setGlob(String glob) {
        this.glob = glob;
    }

    public void setLineLimit(int lineLimit) {
        this.lineLimit = lineLimit;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ContentPattern)) {
            return false;
        }

        ContentPattern that = (ContentPattern) o;
        // A null glob on this object throws NullPointerException. lineLimit must match exactly.
        return this.getGlob().equals(that.getGlob()) && this.getLineLimit() == that.getLineLimit();
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals. Both are mutable, so changing them while the object
        // is a hash key loses the entry.
        return new HashCodeBuilder(13, 27).
          append(this.glob).
          append(this.lineLimit).
          toHashCode();
    }

    @Override
    public String toString() {
        return "(" + this.getGlob() + ", " + this.getLineLimit() + ")";
    }

}

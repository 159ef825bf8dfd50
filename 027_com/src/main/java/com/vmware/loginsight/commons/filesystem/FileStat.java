/*
 * Holds a path with its last-modified time and tick count as a mutable value; DirectoryChanges
 * keeps these in its created, deleted and modified lists. Setters return the same object so
 * updates can be chained.
 */
package com.vmware.loginsight.commons.filesystem;

/**
 * An object that represents the status of a directory or one of its files.
 */
public class FileStat {

    private String path;
    private long lastModified;
    private int tickCount;

    public FileStat(String path, long lastModified, int tickCount) {
        this.path = path;
        this.lastModified = lastModified;
        this.tickCount = tickCount;
    }

    public FileStat setPath(String path) {
        this.path = path;
        return this;
    }

    public String getPath() {
        return path;
    }

    public FileStat setLastModified(long lastModified) {
        this.lastModified = lastModified;
        return this;
    }

    public long getLastModified() {
        return lastModified;
    }

    public FileStat setTickCount(int tickCount) {
        this.tickCount = tickCount;
        return this;
    }

    public int getTickCount() {
        return tickCount;
    }

    @Override
    public boolean equals(Object aThat) {
        if (this == aThat)
            return true;
        if (!(aThat instanceof FileStat))
            return false;
        FileStat that = (FileStat) aThat;
        // All three fields take part, so a different tick count alone makes two stats unequal; a
        // null path makes equals and hashCode throw.
        return path.equals(that.path)
                && lastModified == that.lastModified
                && tickCount == that.tickCount;
    }

    @Override
    public int hashCode() {
        // Changing any field after the object is placed in a hash set or map changes this value,
        // and lookups there stop finding it.
        return path.hashCode() ^ Long.valueOf(lastModified).hashCode()
                ^ tickCount;
    }

    @Override
    public String toString() {
        return "path=" + path + ", lastModified=" + lastModified + ", tickCount=" + tickCount;
    }
}

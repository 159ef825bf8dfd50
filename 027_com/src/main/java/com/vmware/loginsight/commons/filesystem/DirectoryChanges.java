package com.vmware.loginsight.commons.filesystem;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains a holder of list of files that have appeared, disappeared and been
 * modified within a tracked directory (NOT its sub-directories)
 */
public class DirectoryChanges {
    /**
     * Selects which of the three lists addChange appends to.
     */
    public enum Kind {
        CREATED, DELETED, MODIFIED;
    };

    /**
     * The lists are public and mutable. Duplicates are kept, and the same FileStat may appear in
     * more than one list.
     */
    public final List<FileStat> created = new ArrayList<FileStat>();
    public final List<FileStat> deleted = new ArrayList<FileStat>();
    public final List<FileStat> modified = new ArrayList<FileStat>();

    public DirectoryChanges() {
    }

    /**
     * Record a change
     *
     * @param fs
     *            the {@link FileStat} object for which the change occurred
     * @param kind
     *            the {@link Kind} of change
     */
    public void addChange(FileStat fs, Kind kind) {
        // A null kind throws NullPointerException from the enum switch. A null fs is appended as
        // is.
        switch (kind) {
        case CREATED:
            created.add(fs);
            break;
        case DELETED:
            deleted.add(fs);
            break;
        case MODIFIED:
            modified.add(fs);
            break;
        }
    }

    /**
     * Merge changes recorded in the specified object into this object.
     *
     * @param other
     *            the {@link DirectoryChanges} to merge
     */
    public void merge(DirectoryChanges other) {
        // Appends without removing duplicates. Other is left unchanged, so its changes stay
        // recorded there too.
        created.addAll(other.created);
        deleted.addAll(other.deleted);
        modified.addAll(other.modified);
    }

    /**
     * Clear changes recorded in this object.
     */
    public void clear() {
        created.clear();
        deleted.clear();
        modified.clear();
    }

    /**
     * @return whether this object contains any recorded changes.
     */
    public boolean hasChanges() {
        // True as soon as any one of the three lists is non-empty.
        return !created.isEmpty() || !deleted.isEmpty() || !modified.isEmpty();
    }

    /**
     * @return a string representation of this object
     */
    @Override
    public String toString() {
        return "Created:" + created + ", Deleted:" + deleted + ", Modified:"
                + modified;
    }
}

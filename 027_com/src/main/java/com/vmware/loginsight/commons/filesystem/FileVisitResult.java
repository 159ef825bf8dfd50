package com.vmware.loginsight.commons.filesystem;

/**
 * Enumeration representing file visit results.
 */
public enum FileVisitResult {
        /**
         * Continue navigating the file system.
         */
        CONTINUE,
        /**
         * Continue navigating the file system but skip siblings.
         */
        SKIP_SIBLINGS,
        /**
         * Continue navigating the file system but skip the sub-tree.
         */
        SKIP_SUBTREE,
        /**
         * Terminate navigation.
         */
        TERMINATE
}

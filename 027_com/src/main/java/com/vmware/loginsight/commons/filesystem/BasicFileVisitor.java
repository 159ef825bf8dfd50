package com.vmware.loginsight.commons.filesystem;

import java.io.File;
import java.io.IOException;

/**
 * A simple visitor of files with default implementation of visiting methods
 * which only continues navigating the tree to the next file.
 */
public class BasicFileVisitor implements IFileVisitor {
    /**
     * @see com.vmware.loginsight.commons.filesystem.IFileVisitor#visitFile(java.io.File)
     */
    @Override
    public FileVisitResult visitFile(File file) throws IOException {
        // Files are never filtered here; subclasses decide what to skip.
        return FileVisitResult.CONTINUE;
    }

    /**
     * @see com.vmware.loginsight.commons.filesystem.IFileVisitor#preVisitDirectory(java.io.File)
     */
    @Override
    public FileVisitResult preVisitDirectory(File dir) throws IOException {
        return FileVisitResult.CONTINUE;
    }

    /**
     * @see com.vmware.loginsight.commons.filesystem.IFileVisitor#postVisitDirectory(java.io.File)
     */
    @Override
    public FileVisitResult postVisitDirectory(File dir) throws IOException {
        return FileVisitResult.CONTINUE;
    }

    /**
     * @see com.vmware.loginsight.commons.filesystem.IFileVisitor#visitFileFailed(java.io.File,
     *      java.io.IOException)
     */
    @Override
    public FileVisitResult visitFileFailed(File file, IOException exc)
            throws IOException {
        // Rethrowing makes any unreadable file or unlistable directory end the whole traversal
        // with that exception. Subclasses override this to report the failure and keep going.
        throw exc;
    }
}

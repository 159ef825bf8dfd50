package com.vmware.loginsight.commons.filesystem;

import com.vmware.loginsight.commons.SecurityUtil;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Represents an abstraction of walking a directory tree.
 */
public class FileTreeTraverser {
    /**
     * Holds SHA-2 digests of canonical paths of directories already reached. It is never cleared,
     * so a second traverse on the same instance skips them all.
     */
    protected final Set<String> visited;
    private final File start;
    private final IFileVisitor visitor;
    private final int maxChildDepth;
    private final boolean sortSiblings;
    
    /**
     * Creates a file tree walker starting from a file or directory.
     * 
     * @param start the starting file or directory.
     * @param visitor the visitor to call while walking
     */
    public FileTreeTraverser(File start, IFileVisitor visitor) {
        this(start, visitor, false);
    }
    
    public FileTreeTraverser(File start, IFileVisitor visitor, boolean sortSiblings) {
        // Integer.MAX_VALUE means no depth limit.
        this(start, visitor, Integer.MAX_VALUE, sortSiblings);
    }
    
    public FileTreeTraverser(File start, IFileVisitor visitor, int maxChildDepth, boolean sortSiblings) {
        if (start == null || visitor == null) {
            throw new IllegalArgumentException(
                    "Start file/directory and visitor must be specified.");
        }
        if (maxChildDepth < 0) {
            throw new IllegalArgumentException(
                    "maxChildDepth cannot be negative.");
        }
        this.start = start;
        this.visitor = visitor;
        this.maxChildDepth = maxChildDepth;
        this.sortSiblings = sortSiblings;
        this.visited = new HashSet<String>();
    }

    /**
     * Walk the file tree starting from the starting file or directory, calling
     * the visitor methods of the visitor passed upon construction during met
     * conditions.
     * 
     * @throws IOException
     */
    public void traverse() throws IOException {
        walk(start, 0);
    }

    /**
     * Checks if traversal of the specified directory should be skipped or not.
     * By default traversal will be skipped if the directory's canonical path
     * was already traversed (e.g. when reachable via a cyclic route).
     * Implementations can override this method to specify different logic for
     * determining skipping.
     * 
     * @param dir
     *            the directory to check for traversal
     * @return true if the directory should be skipped, false otherwise
     * @throws IOException
     */
    protected boolean shouldSkipDirectory(File dir) throws IOException {
        // Canonical paths resolve symbolic links, so a directory reached through a link cycle is
        // entered once. It is recorded before the depth check and preVisitDirectory, so even a
        // directory that is then skipped counts as seen.
        String pathChecksum = SecurityUtil.getSHA2(dir.getCanonicalPath());
        if (visited.contains(pathChecksum)) {
            return true;
        }
        visited.add(pathChecksum);
        return false;
    }

    private FileVisitResult walk(File file, int depth) throws IOException {
        FileVisitResult r;
        if (file.isFile()) {
            // An unreadable file goes to visitFileFailed without visitFile being called.
            if (!file.canRead()) {
                r = visitor.visitFileFailed(file,
                        new IOException("File not readable."));
            } else {
                try {
                    r = visitor.visitFile(file);
                } catch (IOException e) {
                    // Whatever visitFileFailed returns is passed to the caller.
                    return visitor.visitFileFailed(file, e);
                }
            }
        } else if (file.isDirectory()) {
            if (shouldSkipDirectory(file)) {
                return FileVisitResult.CONTINUE;
            }
            if (depth > maxChildDepth) {
                return FileVisitResult.SKIP_SUBTREE;
            }
            r = visitor.preVisitDirectory(file);
            // Any other result skips listing and postVisitDirectory. SKIP_SIBLINGS then stops the
            // parent's loop, while SKIP_SUBTREE lets it continue.
            if (r != FileVisitResult.CONTINUE) {
                return r;
            }

            /*
             * Make sure directory is listable, otherwise failure is returned.
             */
            String[] children = file.list();
            // list returns null on an IO error.
            if (children == null) {
                return visitor.visitFileFailed(file,
                        new IOException("Cannot list directory."));
            }

            // Start is depth 0. A directory at maxChildDepth is pre- and post-visited, but its
            // entries are not; with 0 only start itself is visited.
            if (depth < maxChildDepth) {
                if (sortSiblings) {
                    // File.list gives no guaranteed order; sorting yields name order.
                    Arrays.sort(children);
                }
                for (String child : children) {
                    r = walk(new File(file, child), depth + 1);
                    // A null result is treated like TERMINATE. Both skip postVisitDirectory of
                    // every ancestor.
                    if (r == null || r == FileVisitResult.TERMINATE) {
                        return r;
                    }
                    // Remaining siblings are skipped, but this directory's postVisitDirectory
                    // still runs.
                    if (r == FileVisitResult.SKIP_SIBLINGS) {
                        break;
                    }
                }
            }
            return visitor.postVisitDirectory(file);
        } else {
            // Neither file nor directory: a missing path or a dangling link.
            r = visitor.visitFileFailed(file,
                    new IOException("Invalid pathname or dangling symbolic link."));
        }
        return r;
    }
}

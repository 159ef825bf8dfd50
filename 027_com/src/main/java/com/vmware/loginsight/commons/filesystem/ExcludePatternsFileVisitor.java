package com.vmware.loginsight.commons.filesystem;

import java.io.File;
import java.io.IOException;

/**
 * A visitor subclass which filters out files/directories that match (glob)
 * pattern sets without traversing them.
 */
public class ExcludePatternsFileVisitor extends BasicFileVisitor {
    private final File top;
    private final int pathPrefixLen;
    private final PathMatcher exclusions;

    /**
     * Create the visitor.
     *
     * @param exclusions
     *            the exclusion patterns to use
     * @param top
     *            the top of the tree whose sub-tree this visitor will navigate.
     */
    public ExcludePatternsFileVisitor(PathMatcher exclusions, File top) {
        this.top = top;
        int t = top.getAbsolutePath().length();
        // Example: top "/var/log" has length 8, so "/var/log/app/x.log" is matched as "/app/x.log"
        // with its leading separator kept. For the root "/" the length is 1, and using 0 keeps the
        // leading slash there as well.
        this.pathPrefixLen = (t == 1) ? 0 : t;
        this.exclusions = exclusions;
    }

    /**
     * @see com.vmware.loginsight.commons.filesystem.BasicFileVisitor#preVisitDirectory(java.io.File)
     */
    @Override
    public FileVisitResult preVisitDirectory(File dir) throws IOException {
        FileVisitResult result = FileVisitResult.CONTINUE;
        // Only directories are pruned here. Files still reach the inherited visitFile, so callers
        // test them with shouldExclude.
        if (shouldExclude(dir)) {
            result = FileVisitResult.SKIP_SUBTREE;
        }
        return result;
    }

    /**
     * Return the string representation of the file for matching.
     *
     * @param file
     *            the file object for which to generate representation
     * @return the path of the file relative to the top of the tree being
     *         navigated. A directory path ends with '/' to match with any
     *         directory-matching pattern.
     * @throws IOException
     */
    public String pathForMatching(File file) throws IOException {
        String path = file.getAbsolutePath();
        // isDirectory reads the file system, so a path that does not exist gets no trailing slash.
        if (file.isDirectory()) {
            path = path + "/";
        }
        // A path no longer than the prefix maps to the empty string, such as top given as a plain
        // file. Top as a directory maps to "/".
        if (pathPrefixLen >= 0 && path.length() > pathPrefixLen) {
            path = path.substring(pathPrefixLen);
        } else {
            path = "";
        }
        return path;
    }

    /**
     * Test if the file must be excluded from navigation
     *
     * @param file
     *            the file object to check
     * @return true if the file should be excluded, false otherwise
     * @throws IOException
     */
    public boolean shouldExclude(File file) throws IOException {
        // A null or empty pattern set excludes nothing and skips computing the path.
        if (exclusions == null || exclusions.getPatterns().isEmpty()) {
            return false;
        }
        return exclusions.matches(pathForMatching(file));
    }

    /**
     * Test if the path relative to the visited tree top must be excluded.
     *
     * @param path
     *            the relative path of the file to test
     * @return true if the file should be excluded, false otherwise
     * @throws IOException
     */
    public boolean shouldExclude(String path) throws IOException {
        // Resolves against top and then strips it again, so the string is matched in the same form
        // as visited files.
        File file = new File(top, path);
        return shouldExclude(file);
    }
}

package com.vmware.loginsight.commons.filesystem;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Represent an abstraction of a series of files within a directory used to
 * limit the total size of a file-based queue.
 */
public class FileSeries {
    /**
     * Default per series file size limit of 1 gigabyte.
     */
    public static final long DEFAULT_PER_FILE_SIZE_LIMIT = 1073741824;
    /**
     * Default file-series prefix, files in this series will begin with "data."
     */
    public static final String DEFAULT_DATA_FILE_PREFIX = "data";

    /**
     * Each file is named prefix.N, where N is the overall byte offset of its first byte. With a
     * 100-byte limit the files are data.0, data.100, data.200.
     */
    public final File parent;
    public final String prefix;
    public final long perFileSizeLimit;
    public final int maxFiles;

    /**
     * Default value for the maximum number of files in a series.
     */
    public static final int DEFAULT_MAX_FILES = 20;

    /**
     * Create a new file-series object. If the parent directly already contains
     * data in the form of a file series this object will naturally continue it.
     *
     * @param parent
     *            the parent directory
     * @param prefix
     *            the prefix for files such as data.0, data.1, etc...
     * @param perFileSizeLimit
     *            per-file size limit
     * @param maxFiles
     *            the max files to allow in this series
     * @throws IOException
     *             if parent is not a directory
     */
    public FileSeries(File parent, String prefix, long perFileSizeLimit, int maxFiles)
            throws IOException {
        if (!parent.isDirectory()) {
            throw new IOException("Parent of FileSeries is not a directory: "
                    + parent);
        }
        // At least one file must remain, so the file being written is never retired.
        if (maxFiles < 1) {
            throw new IllegalArgumentException("maxFiles cannot be less than one");
        }
        this.parent = parent;
        this.prefix = prefix;
        this.perFileSizeLimit = perFileSizeLimit;
        this.maxFiles = maxFiles;
    }

    /**
     * Create a new file series with a specified prefix using the default maximum number of files.
     *
     * @param parent
     *            the parent directory
     * @param prefix
     *            the prefix for files such as data.0, data.1, etc...
     * @param perFileSizeLimit
     *            per-file size limit
     * @throws IOException
     */
    public FileSeries(File parent, String prefix, long perFileSizeLimit)
            throws IOException {
        this(parent, prefix, perFileSizeLimit, DEFAULT_MAX_FILES);
    }

    /**
     * Create a new file-series object with a specified per file size limit using
     * the {@link #DEFAULT_DATA_FILE_PREFIX} for the file prefix.
     *
     * @param parent
     *            the parent directory
     * @param perFileSizeLimit
     *            per-file size limit
     *
     * @throws IOException
     *             if parent is not a directory
     */
    public FileSeries(File parent, long perFileSizeLimit) throws IOException {
        this(parent, DEFAULT_DATA_FILE_PREFIX, perFileSizeLimit, DEFAULT_MAX_FILES);
    }

    /**
     * Create a new file-series object with {@link #DEFAULT_DATA_FILE_PREFIX} for
     * prefix. The per-file size limit is inferred from the series in the parent
     * directory, falling back to {@link #DEFAULT_PER_FILE_SIZE_LIMIT}.
     *
     * @param parentDirectory
     *            the parent directory
     *
     * @throws IOException
     *             if unable to list series files within parent directory.
     */
    public FileSeries(File parentDirectory) throws IOException {
        this(parentDirectory, DEFAULT_DATA_FILE_PREFIX);
    }

    /**
     * Create a new file-series object with the specified prefix. The per-file
     * size limit is inferred from the series in the parent directory, falling
     * back to {@link #DEFAULT_PER_FILE_SIZE_LIMIT}.
     *
     * @param parentDirectory
     *            the parent directory
     * @param prefix
     *            the prefix for files such as data.0, data.1, etc...
     *
     * @throws IOException
     *             if unable to list series files within parent directory.
     */
    public FileSeries(File parentDirectory, String prefix) throws IOException {
        if (!parentDirectory.isDirectory()) {
            throw new IOException("Parent of FileSeries is not a directory: "
                    + parentDirectory);
        }
        this.parent = parentDirectory;
        this.prefix = prefix;
        // Parent and prefix must be set first, because getSeries lists the directory through
        // seriesFilter, which reads prefix.
        this.perFileSizeLimit = inferPerFileSizeLimit();
        // This constructor always uses the default file count.
        this.maxFiles = DEFAULT_MAX_FILES;
    }

    /**
     * @return the current length of the file-series.
     *
     * @throws IOException
     */
    public long length() throws IOException {
        List<Long> series = getSeries();
        if (series.isEmpty()) {
            return 0;
        }
        // The suffix is the file's start offset: data.200 holding 40 bytes gives a length of 240.
        long last = series.get(series.size() - 1);
        return new File(parent, prefix + "." + last).length() + last;
    }

    /**
     * @return the first available offset in the file series.
     */
    public long firstAvailableOffset() throws IOException {
        List<Long> series = getSeries();
        if (series.isEmpty()) {
            // -1 signals an empty series.
            return -1;
        }
        return series.get(0);
    }

    /**
     * @return the hash code for this object.
     */
    @Override
    public int hashCode() {
        return parent.hashCode() * 31 + prefix.hashCode();
    }

    /**
     * Treats every file but the last as filled to exactly the limit, so the gap between the two
     * highest offsets equals it. For example, data.200 and data.300 give 100. With fewer than two
     * files the default is used.
     */
    protected long inferPerFileSizeLimit() throws IOException {
        List<Long> series = getSeries();
        if (series.size() < 2) {
            return DEFAULT_PER_FILE_SIZE_LIMIT;
        }

        /*
         * infer size limit if there are at least two files.
         */
        return series.get(series.size() - 1) - series.get(series.size() - 2);
    }

    /**
     * Accepts only prefix + "." followed by text that parseLong accepts. Names such as "data",
     * "data." or "data.0.bak" are ignored.
     */
    private final FilenameFilter seriesFilter = new FilenameFilter() {
        public boolean accept(File dir, String name) {
            if (name.startsWith(prefix + ".")) {
                try {
                    filenameOffset(name);
                } catch (NumberFormatException e) {
                    return false;
                }
                return true;
            }
            return false;
        }
    };

    /**
     * For prefix "data", "data.300" yields 300.
     */
    private Long filenameOffset(String filename) {
        return Long.parseLong(filename.substring(prefix.length() + 1));
    }

    protected List<Long> getSeries() throws IOException {
        String[] files = parent.list(seriesFilter);
        // list returns null when the directory cannot be read.
        if (files == null) {
            throw new IOException("Unable to list directory of FileSeries: "
                    + parent);
        }
        List<Long> series = new ArrayList<Long>();
        for (String f : files) {
            series.add(filenameOffset(f));
        }
        // Sorted numerically, not by name: "data.100" sorts after "data.20" here.
        Collections.sort(series);
        return series;
    }

    /**
     * Get the list of files in this series that are beyond the maximum number of files.
     * Does not include the file currently being written to.  The list is returned in ascending order by filename.
     *
     * @return the list of files, may be empty
     * @throws IOException
     *             for any IO exception occurred (e.g. if the series cannot be
     *             listed).
     */
    protected List<File> filesBeyondMax() throws IOException {
        List<File> fbm = new ArrayList<File>();

        File[] files = parent.listFiles(seriesFilter);
        if (files == null) {
            throw new IOException("Unable to list directory of FileSeries: "
                                  + parent);
        }

        // Counts every matching file, including the one being written. With maxFiles 20 and 23
        // files, the three lowest offsets are returned. Because maxFiles is at least one, the
        // highest offset is never among them.
        int overflow = files.length - maxFiles;
        if (overflow < 1) {
            return fbm;
        }

        // Numeric order puts the oldest data first.
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return filenameOffset(f1.getName()).compareTo(filenameOffset(f2.getName()));
            }
        });

        for (int i=0;i < overflow;i++) {
            fbm.add(files[i]);
        }

        return fbm;
    }
}

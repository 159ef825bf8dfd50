/*
 * Reads a directory's file series as one continuous byte stream, where each file's numeric suffix
 * is the overall offset of its first byte. The stream caches the sorted suffix list from
 * FileSeries and opens files in ascending order. When it runs past the cached list, it re-lists
 * the directory to find the file whose suffix equals the current one plus the per-file size limit.
 * Offset tracks both the overall position and the position inside the open file. Reads fail once
 * the oldest remaining file starts beyond that overall position.
 */
package com.vmware.loginsight.commons.filesystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Input stream implementation that represents a series of files in the
 * directory.
 */
public class FileSeriesInputStream extends InputStream {
    private final FileSeries fileSeries;

    /**
     * Cached ascending suffix list; it is replaced only when moving or skipping past its last
     * entry.
     */
    private List<Long> series;

    private int seriesIndex;
    private FileInputStream current;
    private Offset offset;

    /**
     * overall is the absolute position across the whole series, and currentFile is the position
     * inside the open file. setOverallOffset resets currentFile to zero because it is called when
     * entering a file or when skipping below the oldest file.
     */
    private static class Offset {
        long overall = 0;
        long currentFile = 0;

        void increment(long amount) {
            overall += amount;
            currentFile += amount;
        }

        void setOverallOffset(long offset) {
            overall = offset;
            currentFile = 0;
        }
    }

    /**
     * Create an input stream over the file series.
     *
     * @param fileSeries
     *            the {@link FileSeries} object to use
     * @throws IOException
     */
    public FileSeriesInputStream(FileSeries fileSeries) throws IOException {
        this.fileSeries = fileSeries;
        series = fileSeries.getSeries();
        seriesIndex = 0;
        if (series.isEmpty()) {
            current = null;
        } else {
            // The reader opens the oldest file but starts at overall offset 0. If that file's
            // suffix is above zero, reads throw until skip moves the offset up to it.
            current = new FileInputStream(currentFile());
        }
        offset = new Offset();
    }

    /**
     * @see java.io.InputStream#read()
     */
    @Override
    public int read() throws IOException {
        int r = -1;
        if (current == null) {
            return -1;
        }
        // A first suffix above the current offset means the files holding the next bytes have been
        // deleted.
        if (series.get(0) > offset.overall) {
            throw new IOException("The data to read have already been retired");
        }

        if ((r = current.read()) >= 0) {
            offset.increment(1);
            return r;
        }

        /*
         * Reached end of file, read next.
         */
        while (current != null && r < 0) {
            // Moving resets the overall offset to the new file's suffix before the byte read from
            // it is counted.
            moveToNextFileInSeries();
            if (current != null) {
                r = current.read();
                offset.increment(1);
            }
        }
        return r;
    }

    /**
     * @see java.io.InputStream#read(byte[])
     */
    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    /**
     * @see java.io.InputStream#read(byte[], int, int)
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (off < 0 || len < 0 || len > b.length - off) {
            throw new IndexOutOfBoundsException();
        }
        if (current == null) {
            return -1;
        }
        if (series.get(0) > offset.overall) {
            throw new IOException("The data to read have already been retired");
        }
        int wanted = len;
        int retrieved = 0;
        while (current != null && wanted > 0) {
            // Writing at off plus the bytes already retrieved lets consecutive files fill the
            // buffer back to back.
            int bytes = current.read(b, retrieved + off, wanted);
            if (bytes < 0) {
                /*
                 * If we reach the end of the file, retrieve the next from
                 * series and read from that.
                 */
                moveToNextFileInSeries();
            } else {
                retrieved += bytes;
                offset.increment(bytes);
                wanted -= bytes;
                // A short read is treated as the end of this file. For example, with len 100 and
                // 30 bytes left, it reads 30, moves on, and asks the next file for 70.
                if (wanted > 0) {
                    moveToNextFileInSeries();
                }
            }
        }
        // Returns -1 only when nothing was read and the series has ended; a partial count is
        // returned if the series ends mid-buffer.
        return retrieved == 0 && current == null ? -1 : retrieved;
    }

    /**
     * @see java.io.InputStream#skip(long)
     */
    @Override
    public long skip(long n) throws IOException {
        if (n <= 0) {
            return 0;
        }
        long wanted = n;
        long skipped = 0;
        // Bytes below the oldest file are skipped by offset arithmetic alone. With offset 0, first
        // suffix 1000 and n 400, the offset becomes 400 and 400 is returned; with n 1500, 1000 is
        // counted and 500 remain for the files.
        if (!series.isEmpty() && offset.overall < series.get(0)) {
            long currentOffsetToBottom = series.get(0) - offset.overall;
            if (wanted < currentOffsetToBottom) {
                offset.setOverallOffset(offset.overall + wanted);
                return wanted;
            } else {
                wanted -= currentOffsetToBottom;
                skipped = currentOffsetToBottom;
                offset.setOverallOffset(offset.overall + skipped);
            }
        }

        while (current != null && wanted > 0) {
            // FileInputStream.skip can move past end of file, so the count is clamped to what
            // remains in this file according to its current length.
            long bytes = current.skip(wanted);
            long currentFileLength = currentFile().length();
            // A file that has vanished is taken to have been full, so the rest of the per-file
            // limit counts as skipped.
            if ((bytes == -1 || (currentFileLength == 0 && !currentFile().exists() && bytes >= 0))) {
                bytes = fileSeries.perFileSizeLimit - offset.currentFile;
                currentFileLength = fileSeries.perFileSizeLimit;
            } else {
                bytes = Math.min(bytes,  currentFileLength - offset.currentFile);
            }

            skipped += bytes;
            offset.increment(bytes);
            wanted -= bytes;
            if (wanted > 0) {
                // skipToFile counts the whole files it jumps over; the remainder is skipped inside
                // the newly opened file on the next pass.
                bytes = skipToFile(wanted);
                wanted -= bytes;
                skipped += bytes;
            }
        }
        return skipped;
    }

    /**
     * @see java.io.InputStream#available()
     */
    @Override
    public int available() throws IOException {
        /*
         * We don't know the exact length at any given time with concurrent write.
         */
        return 0;
    }

    /**
     * @see java.io.InputStream#close()
     */
    @Override
    public void close() throws IOException {
        if (current != null) {
            current.close();
        }
    }

    /**
     * @see java.io.InputStream#markSupported()
     */
    @Override
    public boolean markSupported() {
        return false;
    }

    /**
     * Advances within the cached list when possible. Otherwise it re-lists and requires the file
     * at current suffix plus the limit, throwing if it is gone. If the current file is still the
     * newest, current becomes null and the offset returns to this file's suffix.
     */
    protected void moveToNextFileInSeries() throws IOException {
        if (current != null) {
            current.close();
        }
        if (seriesIndex < series.size() - 1) {
            ++seriesIndex;
            current = new FileInputStream(currentFile());
        } else {
            /*
             * Look for the next file in the series.
             */
            Long currentSuffix = series.get(seriesIndex);

            List<Long> newSeries = fileSeries.getSeries();
            if (currentSuffix.longValue() == newSeries.get(newSeries.size() - 1).longValue()) {
                current = null;
            } else {
                Long nextSuffix = fileSeries.perFileSizeLimit + currentSuffix;
                int newIndex = newSeries.indexOf(nextSuffix);
                if (newIndex == -1) {
                    throw new IOException("Next file in series has been removed.");
                } else {
                    this.seriesIndex = newIndex;
                    this.series = newSeries;
                    current = new FileInputStream(currentFile());
                }
            }
        }
        offset.setOverallOffset(series.get(seriesIndex));
    }

    /**
     * With limit 100, current suffix 200 and 250 wanted: toSkip is 2, 200 bytes are counted, the
     * target suffix is 500 at seriesIndex plus 3, and the other 50 are skipped inside that file.
     * With less than one full file wanted, it only moves to the next file and returns 0.
     */
    private long skipToFile(long wanted)
            throws IOException {
        long furtherSkippedBytes = 0;
        if (wanted < fileSeries.perFileSizeLimit) {
            moveToNextFileInSeries();
            return furtherSkippedBytes;

        }
        /*
         * We have to skip to another file within the series.
         */
        Long currentSuffix = series.get(seriesIndex);
        long toSkip = wanted / fileSeries.perFileSizeLimit;
        furtherSkippedBytes = toSkip * fileSeries.perFileSizeLimit;
        Long nextSuffix = furtherSkippedBytes + currentSuffix + fileSeries.perFileSizeLimit;
        // The index jump relies on cached suffixes being contiguous steps of the limit.
        int newIndex = seriesIndex + (int) toSkip + 1;
        offset.setOverallOffset(currentSuffix);
        current.close();
        if (newIndex < series.size()) {
            seriesIndex = newIndex;
            current = new FileInputStream(currentFile());
            offset.setOverallOffset(series.get(seriesIndex));
            return furtherSkippedBytes;
        }

        /*
         * We may be beyond the last file in the series. New ones may have been created.
         */

        List<Long> newSeries = fileSeries.getSeries();
        // The newest file is still the current one and the count is unchanged, so the stream ends.
        if (currentSuffix.longValue() == newSeries.get(newSeries.size() - 1).longValue() && newSeries.size() == series.size()) {
            /*
             * we have reached the last file in the
             * series, so release the current
             * file.
             */
            current = null;
            return furtherSkippedBytes;
        }

        series = newSeries;

        // The target lies past the newest file, so the stream ends with the whole files counted.
        if (nextSuffix > series.get(newSeries.size() - 1)) {
            current = null;
            return furtherSkippedBytes;
        }

        /*
         * The file we are supposed to skip to does exists.
         */
        if (nextSuffix < series.get(0)) {
            throw new IOException("Skipped into a removed file. Suffix: " + nextSuffix);
        }
        // A gap in the suffixes also means the target file is missing.
        seriesIndex = series.indexOf(nextSuffix);
        if (seriesIndex == -1) {
            throw new IOException("Skipped into a removed file. Suffix: " + nextSuffix);
        }
        current = new FileInputStream(currentFile());
        offset.setOverallOffset(series.get(seriesIndex));
        return furtherSkippedBytes;
    }

    /**
     * Builds parent/prefix.suffix from the cached suffix at seriesIndex.
     */
    private File currentFile() {
        return new File(fileSeries.parent, fileSeries.prefix + "." + series.get(seriesIndex));
    }
}

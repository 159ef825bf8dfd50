package com.vmware.loginsight.commons.filesystem;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * An output stream that appends to a file series in a directory.
 */
public class FileSeriesOutputStream implements Closeable {
    private final FileSeries fileSeries;
    private FileOutputStream current;
    private long currentFileLength;
    private long currentFileSuffix;

    /**
     * Create an output stream that appends to the end of the specified
     * {@link FileSeries} object.
     * 
     * @param fileSeries
     *            the file series to append to
     * @throws IOException
     */
    public FileSeriesOutputStream(FileSeries fileSeries) throws IOException {
        super();
        this.fileSeries = fileSeries;
        List<Long> series = fileSeries.getSeries();
        // An empty series starts a fresh data.0. Otherwise writing resumes in the highest-offset
        // file at its current size.
        if (series.isEmpty()) {
            this.current = new FileOutputStream(new File(fileSeries.parent,
                    fileSeries.prefix + ".0"));
            this.currentFileLength = 0;
            this.currentFileSuffix = 0;
        } else {
            this.currentFileSuffix = series.get(series.size() - 1);
            File file = new File(fileSeries.parent, fileSeries.prefix + "."
                    + currentFileSuffix);
            this.current = new FileOutputStream(file, true);
            this.currentFileLength = file.length();
        }
    }
	
	/**
	 * Write data to end of the file-series.
	 *
	 * @param buffer the data to write
	 * @throws IOException
	 */
	public void append(byte[] buffer) throws IOException {
		append(buffer, 0, buffer.length);
	}

	/**
	 * Write data to end of file-series.
	 *
	 * @param buffer the data to write
	 * @param off the offset within the data out of which to start writing
	 * @param length the number of bytes from the off offset to write
	 * @throws IOException
	 */
	public void append(byte[] buffer, int off, int length) throws IOException {
		int left = length;
		int offset = off;
		while (left > 0) {
			// Strictly less: a write that would exactly fill the file goes to the else branch, so
			// the file ends at the limit and a new one opens. With limit 100, at 60, writing 40
			// rolls over.
			if (left + currentFileLength < fileSeries.perFileSizeLimit) {
				current.write(buffer, offset, left);
				currentFileLength += left;
				left = 0;
                offset = buffer.length;
			} else {
                // Fits in an int because this branch runs only when the remaining room is at most
                // left.
                int len = (int) (fileSeries.perFileSizeLimit - currentFileLength);
				currentFileLength = fileSeries.perFileSizeLimit;
                current.write(buffer, offset, len);
                offset += len;
                left -= len;

				// Rollover comes first so the new file is counted. With maxFiles 20, opening the
				// 21st file retires the oldest.
				moveToNextFileInSeries();
                retireFilesFromSeries();
			}
		}
	}

	/**
	 * Flush the file currently being written to.
	 */
	public void flush() throws IOException {
		current.flush();
	}

	/**
	 * @see java.io.Closeable#close()
	 */
    @Override
	public void close() throws IOException {
		current.close();
	}

	protected void moveToNextFileInSeries() throws IOException {
		if (current != null) {
			// Closing first makes the finished file's size final before length() reads it.
			current.close();
		}
		// The new suffix equals the total bytes written so far: data.200 filled to 100 gives
		// data.300.
		currentFileSuffix = fileSeries.length();
		currentFileLength = 0;
		current = new FileOutputStream(new File(fileSeries.parent,
				fileSeries.prefix + "." + currentFileSuffix), true);
	}

    /**
     * Removes files which are beyond the max allowed number of files in the series.
     * Files are removed in ascending order by suffix.
     *
     * @throws IOException
     */
    protected void retireFilesFromSeries() throws IOException {
        List<File> filesBeyondMax = fileSeries.filesBeyondMax();
        for (File f : filesBeyondMax) {
            // The result of delete is not checked. A file that remains is listed again at the next
            // rollover.
            f.delete();
        }
    }

}

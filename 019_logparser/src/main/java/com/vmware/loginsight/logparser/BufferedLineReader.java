package com.vmware.loginsight.logparser;

import com.vmware.loginsight.commons.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Class BufferedLineReader. This class is to read each lines from an InputStream
 */

public class BufferedLineReader {

    private final InputStreamReader input;

    private String currentLine;
    private final char[] buffer;

    private int bufferOffset;
    private int contentLen;

    // The offset in the stream
    private long offset;

    // The starting offset of the current position that starts a record.
    private long position;

    private int maxLineLen;

    // Controls whether only text line (not binary line) should be read
    private final boolean ignoreBinaryLine;

    // The buffer size to use
    protected static final int DEFAULT_BUFFER_SIZE = 8 * 1024;

    // The maximum number of chars to be kept from a line
    public final int DEFAULT_MAX_LINE_LENGTH = 2 * 1024 * 1024;

    /**
     * Creates a buffering InputStreamReader for the given InputStream, using the default buffer size.
     * 
     * @param input
     *            the InputStream
     */
    public BufferedLineReader(final InputStream input) throws IOException {
        this(input, DEFAULT_BUFFER_SIZE);
    }

    /**
     * Creates a buffering character-input stream that uses an input buffer of the specified size.
     * 
     * @param in
     *            the InputStream
     * @param bufSize
     *            the size of the buffer
     */
    public BufferedLineReader(InputStream in, int bufSize) throws IOException {
        // Decodes with the platform default charset, so offset and position count chars, not
        // bytes.
        this.input = new InputStreamReader(in);
        currentLine = null;
        buffer = new char[bufSize];
        bufferOffset = 0;
        contentLen = 0;
        offset = 0;
        position = 0;
        maxLineLen = DEFAULT_MAX_LINE_LENGTH;
        ignoreBinaryLine = true;
    }

    /**
     * To read every current lines
     * 
     * @return the next line
     */
    public String readLine() throws IOException {
        // Both constructors set ignoreBinaryLine, so lines that StringUtils.isTextContent rejects
        // are skipped here.
        currentLine = ignoreBinaryLine ? getNextTextLine() : getNextLine();
        return currentLine;
    }

    /**
     * Gets the current line without actually read from input
     */
    public String peekCurrent() {
        return currentLine;
    }

    /**
     * Closes the stream for this object
     */
    public void close() throws IOException {
        if (input != null) {
            input.close();
        }
    }

    /**
     * Skips n chars of input from the current offset of the stream.
     * 
     * @return the number of chars skipped
     */
    public synchronized long skip(long n) throws IOException {
        // A skip within the buffered chars only moves the index. Otherwise the rest of the buffer
        // is dropped and the remainder is skipped on the reader, which may skip fewer than n.
        // currentLine is cleared either way, so peekCurrent returns null.
        final long remainingContentLen = Math.max(0, contentLen - bufferOffset);
        if (n <= remainingContentLen) {
            bufferOffset += n;
            offset += n;
            currentLine = null;
            return n;
        }

        final long skipped = remainingContentLen + input.skip(n - remainingContentLen);
        contentLen = bufferOffset = 0;
        offset += skipped;
        currentLine = null;
        return skipped;
    }

    /**
     * Retrieves the position of the current record.
     * 
     * @return the position of the current record
     */
    public long position() {
        return position;
    }

    /**
     * Sets the maximum length of a line that the reader will not ignore.
     * 
     * @param maxLen
     *            the maximum length for a line
     */
    public void setMaxLineLength(int maxLen) {
        // Chars past maxLen are still consumed and counted in offset but not kept. The limit
        // applies from the next read.
        maxLineLen = maxLen;
    }

    /**
     * Optionally skips binary lines before reading the next line of text.
     * 
     * @return The next line of text
     */
    private synchronized String getNextTextLine() throws IOException {
        String line = getNextLine();
        // position is reset by each getNextLine call, so it marks the start of the returned text
        // line, not a skipped binary one.
        while ((line != null) && !StringUtils.isTextContent(line)) {
            line = getNextLine();
        }
        return line;
    }

    /**
     * Read the next line
     * 
     * @return The String of the line read;
     */
    private synchronized String getNextLine() throws IOException {
        // "\n", "\r\n" and a lone "\r" each end a line and are never returned. After a lone "\r"
        // the following char stays buffered for the next call.
        boolean gotCR = false; // set once a \r ending the line has been seen
        final StringBuilder sb = new StringBuilder();
        int lineLength = 0;
        position = offset;

        while (true) {
            if (bufferOffset >= contentLen) {
                contentLen = input.read(buffer);
                // At end of input a partial last line is returned without a terminator; an empty
                // one yields null, so "abc\n" gives "abc" then null.
                if (contentLen == -1) {
                    if (sb.length() == 0) {
                        return null;
                    }
                    return sb.toString();
                }
                bufferOffset = 0;
            }

            while (bufferOffset < contentLen) {
                final char nextChar = buffer[bufferOffset];
                if (nextChar == '\n') {
                    bufferOffset++;
                    offset++;
                    return sb.toString();
                } else if (gotCR) {
                    return sb.toString();
                } else if (nextChar == '\r') {
                    gotCR = true;
                } else if (lineLength < maxLineLen) {
                    sb.append(nextChar);
                    lineLength++;
                }
                bufferOffset++;
                offset++;
            }
        }
    }
}

package com.vmware.loginsight.commons.regex;

import java.io.Reader;

/**
 * SubstringReader provides a lightweight solution for wrapping a substring
 * in a reader.  It reads directly from the source string instead of copying
 * the substring.
 */

public class SubstringReader extends Reader {

    /**
     * Only str, end and the current position are kept. The start index is not remembered after
     * init.
     */
    String str = null;
    int end = 0;
    int mark = 0;
    int pos = 0;

    public SubstringReader() {
        this.init();
    }

    public SubstringReader(String source, int start, int end) {
      this.init(source, start, end);
    }

    /* Attach the reader to a new character source, reinitialize its state */
    public void reset(String source, int start, int end) {
      this.init(source, start, end);
    }

    private void init() {
      this.str = null;
      this.pos = 0;
      this.mark = 0;
      this.end = 0;
    }

    private void init(String source, int start, int end) {
        this.str = source;
        this.end = end;
        this.pos = start;
        this.mark = start;
    }

    public int read() {
        if (pos >= end) {
            return -1;
        } else {
            // charAt gives a char widened to 0..65535, so -1 only ever means end of substring.
            return str.charAt(pos++);
        }
    }

    public int read(char[] cbuf, int off, int len) {
        // Returns -1 at the end even when len is 0.
        if (pos >= end) {
            return -1;
        } else {
            int n = Math.min(end - pos, len);
            str.getChars(pos, pos + n, cbuf, off);
            pos += n;
            return n;
        }
    }

    /**
     * Skips up to ns characters, bounded by the end of the substring.  A negative
     * count moves the position backwards, but the index is never set below 0.
     * @param ns - number of chars to skip
     * @return - the number of chars actually skipped, or 0 at the end of the substring
     */
    public long skip(long ns) {
        if (pos >= end)
            return 0;
        else {
            // Bound skip by beginning and end of the source
            long n = Math.min(end - pos, ns);
            // For example, pos 10 and ns -20 give n = -10 and pos 0, which can lie before the
            // substring's start.
            n = Math.max(-pos, n);
            pos += n;
            return n;
        }
    }

    public boolean markSupported() {
        return true;
    }

    public void mark(int readAheadLimit) {
        mark = pos;
    }

    public void reset() {
        pos = mark;
    }

    public void close() {
        // After close both pos and end are 0, so every read returns -1.
        this.init();
    }

}

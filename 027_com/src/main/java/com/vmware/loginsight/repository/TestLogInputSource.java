/*
 * Serves a fixed in-memory string as a log input source, with every path accessor returning the
 * path given at construction. Equality and hashing look only at the input text, so two sources
 * with the same text but different paths are equal.
 */
package com.vmware.loginsight.repository;

import com.vmware.loginsight.commons.collections.TinyMap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class TestLogInputSource implements ILogInputSource {

	private final String input;
	private final String path;

	public TestLogInputSource(String input, String path) {
		this.input = input;
		this.path = path;
	}

	public long size() throws IOException {
		// This counts the bytes of the input in the default charset, matching the stream's length.
		return input.getBytes().length;
	}

	public InputStream newInputStream() throws IOException {
		// A new stream is built on each call, so every reader starts at byte zero on its own.
		return new ByteArrayInputStream(input.getBytes());
	}

	@Override
	public String toString() {
		return "";
	}

	@Override
	public int compareTo(ILogInputSource o) {
		// Every pair orders as equal, whatever its input or path.
		return 0;
	}

    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof TestLogInputSource)) {
            return false;
        }
        
        TestLogInputSource that = (TestLogInputSource)obj;
        
        return this.input.equals(that.input);
    }

    @Override
    public int hashCode() {
        return this.input.hashCode();
    }

    public String getPath() {
        return path;
    }

    public String getCanonicalPath() throws IOException {
        return path;
    }

    public long lastModified() {
        return 0L;
    }

    public Map<String, String> getMeta() throws IOException {
        // The map holds a single entry, the path.
        Map<String, String> meta = new TinyMap();
        meta.put("path", path);
        return meta;
    }

    public String getOriginalPath() {
        return path;
    }

    public long firstAvailableOffset() throws IOException {
        // Reading may begin at the input's first byte.
        return 0;
    }
	
}

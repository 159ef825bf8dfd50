/*
 * Adapts one entry stream from a log archive to the ILogInputSource contract, so an archive entry
 * can be read like any other log source. Size, path and modification time come straight from the
 * entry stream, reading starts at offset zero, and ordering, equality and hashing follow the
 * entry's path and stream.
 */
package com.vmware.loginsight.ingestion.importer;

import com.vmware.loginsight.commons.collections.TinyMap;
import com.vmware.loginsight.repository.ILogInputSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public class ArchiveEntryInputSource implements ILogInputSource {

    private LogArchiveIterator.ArchiveEntryStream entryStream;

    public ArchiveEntryInputSource(LogArchiveIterator.ArchiveEntryStream entryStream) {
        this.entryStream = entryStream;
    }

    @Override
    public long size() throws IOException {
        return entryStream.getSize();
    }

    @Override
    public InputStream newInputStream() throws IOException {
        // Returns the entry stream itself rather than opening a new one, so every call hands back
        // the same stream at its current read position.
        return entryStream;
    }

    @Override
    public String getPath() {
        return entryStream.getPath();
    }

    @Override
    public String getCanonicalPath() throws IOException {
        return entryStream.getPath();
    }

    @Override
    public long lastModified() {
        return entryStream.getLastModifiedDate();
    }

    public Map<String, String> getMeta() throws IOException {
        Map<String, String> map = new TinyMap();
        map.put("__li_source_path", entryStream.getPath());
        return map;
    }

    public String getOriginalPath() {
        return entryStream.getPath();
    }

    public long firstAvailableOffset() throws IOException {
        return 0;
    }

    @Override
    public int compareTo(ILogInputSource other) {
        if(other instanceof ArchiveEntryInputSource){
            return entryStream.getPath().compareTo(((ArchiveEntryInputSource) other).entryStream.getPath());
        }
        // A source of any other type compares as equal by returning 0, so ordering by path holds
        // only among archive entries.
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof ArchiveEntryInputSource)){
            return false;
        }
        ArchiveEntryInputSource that = (ArchiveEntryInputSource) obj;
        return entryStream.equals(that.entryStream);
    }

    @Override
    public int hashCode() {
        return entryStream.hashCode();
    }
}

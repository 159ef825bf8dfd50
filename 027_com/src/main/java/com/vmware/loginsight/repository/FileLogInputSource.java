/*
 * Presents one plain file as a log input source, with size, stream, paths, timestamp and metadata
 * all taken straight from the wrapped File. Display and ordering use absolute paths. When compared
 * with a file-series source it compares its file against that source's parent directory, so both
 * kinds sort in one path order.
 */
package com.vmware.loginsight.repository;

import com.vmware.loginsight.commons.collections.TinyMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Log content is in a file.
 */
public class FileLogInputSource implements ILogInputSource {
  /**
   * Kept as given, possibly relative; equals and hashCode use this form, while ordering uses its
   * absolute form.
   */
  private final File file;

  public FileLogInputSource(String pathName) {
    this(new File(pathName));
  }

  public FileLogInputSource(File file) {
    this.file = file;
  }

  @Override
  public long size() throws IOException {
    return file.length();
  }

  @Override
  public InputStream newInputStream() throws IOException {
    return new FileInputStream(file);
  }

  @Override
  public String toString() {
    return file.getAbsolutePath();
  }

  @Override
  public int compareTo(ILogInputSource other) {
    if (other instanceof FileLogInputSource) {
      return this.getFile().compareTo(((FileLogInputSource)other).getFile());
    }
    if (other instanceof FileSeriesLogInputSource) {
      return this.getFile().compareTo(((FileSeriesLogInputSource)other).fileSeries.parent.getAbsoluteFile());
    }
    // Any other implementation of the interface compares as equal.
    return 0;
  }

  @Override
  public boolean equals(Object obj) {
    if(!(obj instanceof FileLogInputSource)) {
      return false;
    }
    final FileLogInputSource that = (FileLogInputSource)obj;
    return this.file.equals(that.file);
  }

  @Override
  public int hashCode() {
    return file.hashCode();
  }

  public File getFile() {
    return file.getAbsoluteFile();
  }

  @Override
  public String getPath() {
    return file.getAbsolutePath();
  }

  @Override
  public String getCanonicalPath() throws IOException {
    return file.getCanonicalPath();
  }

  @Override
  public long lastModified() {
    return file.lastModified();
  }

  @Override
  public Map<String, String> getMeta() throws IOException {
    // A fresh map on each call, holding only the absolute path under "path", the same key the
    // file-series source reads from its metadata file.
    Map<String, String> map = new TinyMap<>();
    map.put("path", file.getAbsolutePath());
    return map;
  }

  @Override
  public String getOriginalPath() {
    return file.getAbsolutePath();
  }

  @Override
  public long firstAvailableOffset() throws IOException {
    // The whole file is readable from its first byte.
    return 0;
  }
}

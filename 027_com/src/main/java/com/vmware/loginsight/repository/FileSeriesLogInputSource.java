/*
 * Presents a directory of files sharing the prefix "data" as one log input, whose length and
 * stream come from FileSeries. A metadata file in the same directory holds key=value lines.
 * getMeta parses it once and caches the map, and getOriginalPath reads its "path" entry. Ordering
 * and equality go by the parent directory, so series and plain-file sources sort together by path.
 */
package com.vmware.loginsight.repository;

import com.vmware.loginsight.commons.collections.TinyMap;
import com.vmware.loginsight.commons.filesystem.FileSeries;
import com.vmware.loginsight.commons.filesystem.FileSeriesInputStream;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Logger;

/**
 * Raw log input stream formed by file series.
 */
public class FileSeriesLogInputSource implements ILogInputSource {
  private static final Logger logger = CustomLogger.getLogger(FileSeriesLogInputSource.class);
  public final static String METADATA_FILE_NAME = ".loginsight_fs_meta";
  public final static String FILE_SERIES_PREFIX = "data";

  /**
   * Package-visible because FileLogInputSource reads its parent directory when comparing.
   */
  final FileSeries fileSeries;
  /**Metadata map.*/
  private Map<String, String> metaMap = null;
  public FileSeriesLogInputSource(File parent) throws IOException {
    this.fileSeries = new FileSeries(parent, FILE_SERIES_PREFIX);
  }

  @Override
  public long size() throws IOException {
    return fileSeries.length();
  }

  @Override
  public InputStream newInputStream() throws IOException {
    return new FileSeriesInputStream(fileSeries);
  }

  @Override
  public String getPath() {
    return fileSeries.parent.getAbsolutePath();
  }

  @Override
  public String getCanonicalPath() throws IOException {
    return fileSeries.parent.getCanonicalPath();
  }

  @Override
  public String getOriginalPath() {
    // Null is returned when the metadata cannot be read or has no "path" entry; the failure is
    // logged, not thrown.
    String path = null;
    try {
      path = getMeta().get("path");
    }
    catch (IOException e) {
      logger.warn("Failed to read path name for input source: " + toString(), e);
    }
    return path;
  }

  @Override
  public long lastModified() {
    return fileSeries.parent.lastModified();
  }


  @Override
  public Map<String, String> getMeta() throws IOException {
    // The cache is filled only after a full successful parse, so a missing or malformed file
    // leaves it null and the next call reads the file again.
    if(metaMap == null) {
      Map<String, String> map = new TinyMap<>();
      try(BufferedReader reader = new BufferedReader(new FileReader(new File(fileSeries.parent, METADATA_FILE_NAME)))) {
        String line;
        while((line = reader.readLine()) != null) {
            if (StringUtils.isBlank(line)) {
                continue;
            }
            // Only the first '=' splits the line, so "path = /logs/a=b" gives key "path" and value
            // "/logs/a=b".
            int split = line.indexOf('='); // Split by first '='
            // A non-blank line with no '=' (index -1) or starting with '=' (index 0) aborts the
            // whole read with an IOException.
            if (split < 1 || split >= line.length()) {
                metaMap = null;
                throw new IOException("Malformat of meta file: " + line);
            }
            String key = line.substring(0, split).trim();
            String value = line.substring(split + 1, line.length()).trim();
            // A key made only of spaces, as in "  =x", trims to empty and that line is dropped.
            if (!key.isEmpty()) {
                map.put(key, value);
            }
          }
      }
      metaMap = map;
    }
    return metaMap;
  }

  @Override
  public long firstAvailableOffset() throws IOException {
    return this.fileSeries.firstAvailableOffset();
  }

  @Override
  public String toString() {
    // Parent path, a slash, the series prefix and ".*", used for display and log messages.
    return fileSeries.parent.getAbsolutePath() + "/" + fileSeries.prefix + ".*";
  }

  @Override
  public int compareTo(ILogInputSource other) {
    if (other instanceof FileSeriesLogInputSource) {
      return fileSeries.parent.getAbsoluteFile().compareTo(((FileSeriesLogInputSource)other).fileSeries.parent.getAbsoluteFile());
    }
    if (other instanceof FileLogInputSource) {
      return fileSeries.parent.getAbsoluteFile().compareTo(((FileLogInputSource)other).getFile());
    }
    return 0;
  }

  @Override
  public boolean equals(Object obj) {
    if(!(obj instanceof FileSeriesLogInputSource)) {
      return false;
    }
    final FileSeriesLogInputSource that = (FileSeriesLogInputSource)obj;
    return this.fileSeries.parent.equals(that.fileSeries.parent);
  }

  @Override
  public int hashCode() {
    return fileSeries.hashCode();
  }

  public static boolean isFileSeriesInputSource(File path) {
    // A series is recognised by a directory that holds the metadata file; the data files
    // themselves are not checked here.
    return path.isDirectory() && new File(path, METADATA_FILE_NAME).isFile();
  }
}

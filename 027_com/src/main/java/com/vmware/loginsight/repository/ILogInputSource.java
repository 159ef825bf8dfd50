/*
 * Contract shared by plain-file and file-series log sources: size, a new stream over the content,
 * several path forms, modification time, metadata and the first readable offset, plus an ordering
 * between sources.
 */
package com.vmware.loginsight.repository;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public interface ILogInputSource extends Comparable<ILogInputSource> {
  long size() throws IOException;

  InputStream newInputStream() throws IOException;

  String getPath();

  String getCanonicalPath() throws IOException;

  long lastModified();

  Map<String, String> getMeta() throws IOException;

  String getOriginalPath();

  long firstAvailableOffset() throws IOException;
}

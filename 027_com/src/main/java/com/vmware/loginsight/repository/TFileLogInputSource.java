/*
 * Wraps one TFile as a log input source, reading its header once at construction to decide how
 * later reads work: through gzip decompression, through bzip2 decompression, as plain data, or
 * refused because it is a strata repository. The three flags set there drive size() and
 * newInputStream(), while equality, hashing and ordering rest on the file itself.
 */
package com.vmware.loginsight.repository;

import com.vmware.loginsight.commons.StreamUtils;
import com.vmware.loginsight.commons.collections.TinyMap;
import com.vmware.loginsight.lib.CustomLogger;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2Utils;
import org.apache.commons.compress.compressors.gzip.GzipUtils;
import org.apache.logging.log4j.Logger;

public class TFileLogInputSource implements ILogInputSource
  {
  protected final static Logger logger = CustomLogger.getLogger(TFileLogInputSource.class);

  private final TFile file;
  /**
   * Capacity of the PushbackInputStream that the constructor's three header checks share.
   */
  private static int PUSH_BACK_SIZE = 6;

  private final boolean isGZip;
  private final boolean isBZip2;
  private final boolean isStrataRepo;

  public TFileLogInputSource(String path)
    {
    this(new TFile(path));
    }
    
  public TFileLogInputSource(TFile file)
    {
    this.file = file;
    boolean isGzip = false;
    boolean isBZip2 = false;
    boolean isStrataRepo = false;
    
    try (TFileInputStream input = new TFileInputStream(file)) {
      PushbackInputStream pb = new PushbackInputStream(input, PUSH_BACK_SIZE);
      // The gzip header is checked only when the canonical name has a gzip suffix, so a file named
      // like a gzip but without a matching header stays plain; bzip2 is tried only when gzip was
      // not detected, and the strata check only when neither was.
      isGzip = GzipUtils.isCompressedFilename(file.getCanonicalPath()) ? StreamUtils.isGzip(pb) : false;
      isBZip2 = !isGzip ? (BZip2Utils.isCompressedFilename(file.getCanonicalPath()) ? StreamUtils.isBZip2(pb) : false) : false;
      isStrataRepo = !isGzip && !isBZip2 ? StreamUtils.isStra(pb) : false;
      
    } catch (IOException e) {
      // After a read failure, any flag not yet set stays false, so the file is later read as plain
      // data.
      logger.warn("Could not figure out if file [" + file.getAbsolutePath() + "] is compressed.", e);
    }

    this.isGZip = isGzip;
    this.isBZip2 = isBZip2;
    this.isStrataRepo = isStrataRepo;
    }
  
  @Override
  public long size() throws IOException
    {
    // For compressed files the on-disk length is only the compressed size, so the largest long is
    // reported instead of a real length.
    return isGZip || isBZip2? Long.MAX_VALUE : file.length();
    }

  @Override
  public InputStream newInputStream() throws IOException
    {
    TFileInputStream input = new TFileInputStream(file);

    if (isGZip)
      return new GZIPInputStream(input);
    else if (isBZip2)
      return new BZip2CompressorInputStream(input);
    else if (isStrataRepo)
      {
      // The stream opened above is closed before throwing, because the caller never receives it.
      input.close();
      throw new IOException("Not implemented for strata repo");
      }
    return input;
    }

  @Override
  public String toString()
    {
    return file.getAbsolutePath();
    }

  @Override
  public int compareTo(ILogInputSource other)
    {
    if (other instanceof TFileLogInputSource)
      {
      return getFile().compareTo(((TFileLogInputSource) other).getFile());
      }
    else if (other instanceof FileSeriesLogInputSource)
      {
      // A file series is ordered by its parent directory's absolute path, so this file compares as
      // equal to the series of the directory with the same path.
      return getFile().compareTo(((FileSeriesLogInputSource) other).fileSeries.parent.getAbsoluteFile());
      }
    else
      {
      // Any other source type compares as equal to this one.
      return 0;
      }
    }

  @Override
  public boolean equals(Object obj)
    {
    if (!(obj instanceof TFileLogInputSource))
      {
      return false;
      }

    TFileLogInputSource that = (TFileLogInputSource) obj;
    // Compares the wrapped TFile as given, while compareTo orders by absolute files.
    return file.equals(that.file);
    }

  @Override
  public int hashCode()
    {
    return file.hashCode();
    }

  public File getFile()
    {
    return file.getAbsoluteFile();
    }

  @Override
  public String getPath()
    {
    return file.getPath();
    }

  @Override
  public String getCanonicalPath() throws IOException
    {
    return file.getCanonicalPath();
    }

  @Override
  public long lastModified()
    {
    return file.lastModified(); 
    }

  @Override
  public Map<String, String> getMeta() throws IOException
    {
    Map<String, String> map = new TinyMap<String, String>();
    // Metadata holds one entry: the absolute path, under the key __li_source_path.
    map.put("__li_source_path", file.getAbsolutePath());
    return map;
    }

  @Override
  public String getOriginalPath()
    {
    return file.getAbsolutePath();
    }

  @Override
  public long firstAvailableOffset() throws IOException
    {
    // Reading always starts at the beginning of the file.
    return 0L;
    }

public boolean isStrataRepo() throws IOException {
   return isStrataRepo;
}

  }

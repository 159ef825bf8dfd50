package com.vmware.loginsight.ingestion.importer;

import com.vmware.loginsight.commons.StreamUtils;
import com.vmware.loginsight.logparser.LogTypeParser;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;

/**
 * Log archive iterator.<br>
 * Usage:<code><br>
 *     InputStream in = open("a.tar.gz");<br>
 *     LogArchiveIterator it = new LogArchiveIterator(in, parser)<br>
 *     ArchiveEntryStream stream;<br>
 *     while ((stream = it.nextEntry()) != null) {<br>
 *        do_something_with(stream.getLogType(), stream);<br>
 *     }<br>
 * </code>
 */
public class LogArchiveIterator implements Closeable {
   /** Throw it back: we need only two bytes to check gzip magic (0x1f8b) */
   private static int PUSH_BACK_SIZE = 2;

   /**
    * One archive entry's data as a stream. Reads go to the wrapped stream, which may be a gzip
    * decompressor. The path, name and parent come from the File built from parent and entry name,
    * not from the archive itself.
    */
   public static class ArchiveEntryStream extends InputStream {
      private final ArchiveEntry entry;
      private final File file;
      private final String logType;

      private final InputStream entryStream;

      private ArchiveEntryStream(ArchiveEntry entry, File file, InputStream entryStream, String logType) {
         this.entry = entry;
         this.entryStream = entryStream;
         this.logType = logType;
         this.file = file;
      }

      @Override
      public int read() throws IOException {
         return entryStream.read();
      }

      public String getPath() {
         return file.getPath();
      }

      public String getName() {
         return file.getName();
      }

      public String getParent() {
         return file.getParent();
      }

      public String getLogType() {
         return logType;
      }

      public long getSize() {
         return entry.getSize();
      }

      public long getLastModifiedDate() { return entry.getLastModifiedDate().getTime(); }

      public ArchiveEntry getEntry() {
         return entry;
      }
   }

   private final ArchiveInputStream archiveInputStream;
   private final LogTypeParser logTypeParser;

   /** Parent of the archive entries (or the archive itself) */
   private String parent;

   /**
    * LogArchiveIterator constructor<br>
    * <code>
    *    InputStream in = open("a.tar.gz");<br>
    *    LogArchiveIterator it = new LogArchiveIterator(in, parser)<br>
    *    ArchiveEntryStream stream;<br>
    *    while ((stream = it.nextEntry()) != null) {<br>
    *        do_something_with(stream.getLogType(), stream);<br>
    *    }<br>
    * </code>
    *
    * @param in input stream with archived data
    * @param logTypeParser parser
    */
   public LogArchiveIterator(InputStream in, LogTypeParser logTypeParser) throws IOException, ArchiveException {
      // Default parent for stream input, so entry paths read like "archive/var/log/x.log". The
      // File constructor overwrites it.
      this.parent = "archive";
      // PushbackInputStream lets isGzip peek at the first PUSH_BACK_SIZE bytes and push them back,
      // so the next reader still sees the whole stream.
      PushbackInputStream pb = new PushbackInputStream(in, PUSH_BACK_SIZE);
      // The iterator owns the stream: an unsupported format closes it, and so does close.
      try {
         if (StreamUtils.isGzip(pb)) {
            GZIPInputStream decompressedIn = new GZIPInputStream(pb);
            // Format autodetection in ArchiveStreamFactory needs mark/reset, which
            // BufferedInputStream supplies.
            archiveInputStream = new ArchiveStreamFactory().createArchiveInputStream(new BufferedInputStream(decompressedIn));
         } else {
            BufferedInputStream bufferIn = new BufferedInputStream(pb);
            archiveInputStream = new ArchiveStreamFactory().createArchiveInputStream(bufferIn);
         }
      } catch (ArchiveException e) {
         in.close();
         throw e;
      }
      this.logTypeParser = logTypeParser;
   }

   /**
    * LogArchiveIterator constructor.
    *
    * @param archiveFile input archiveFile with to imported contents
    * @param logTypeParser parser
    * @throws IOException if an I/O error has occurred
    * @throws ArchiveException in case of unsupported format or invalid stream
    */
   public LogArchiveIterator(File archiveFile, LogTypeParser logTypeParser) throws IOException, ArchiveException {
      this(new FileInputStream(archiveFile), logTypeParser);
      // Runs after the delegated constructor, so entries of "/tmp/a.tar.gz" get paths like
      // "/tmp/a.tar.gz/var/log/x.log".
      this.parent = archiveFile.getPath();
   }

   /**
    * Accepts only entries that match regex, through a single INCLUDE filter.
    */
   protected LogArchiveIterator(InputStream in, String regex) throws IOException, ArchiveException {
      this(in, new LogTypeParser(new LogTypeFilter(LogTypeFilterAction.INCLUDE, "regex", regex)));
   }

   /**
    * Get next entry input stream if exists and null otherwise
    *
    * @return next entry stream or null
    * @throws IOException if an I/O error has occurred
    */
   public ArchiveEntryStream nextEntry() throws IOException {
      // Reads from archiveInputStream stay inside the current entry, so after getNextEntry this
      // peeks at that entry's first bytes. A fresh wrapper on each call keeps bytes pushed back
      // during an earlier entry from leaking into this one.
      PushbackInputStream pb = new PushbackInputStream(archiveInputStream, PUSH_BACK_SIZE);
      ArchiveEntry entry;
      // Skips directories and entries the parser rejects with null. Advancing the archive ends
      // reads of the previously returned entry stream.
      while ((entry = archiveInputStream.getNextEntry()) != null) {
         if (!entry.isDirectory()) {
            File file = new File(parent, entry.getName());
            String logType;
            if ((logType = logTypeParser.filter(file, parent)) != null) {
               ArchiveEntryStream currentEntryStream;
               // A gzipped entry inside the archive, such as x.log.gz in a tar, is decompressed
               // here. getSize still reports the size from the archive header.
               if (StreamUtils.isGzip(pb)) {
                  currentEntryStream = new ArchiveEntryStream(entry, file, new GZIPInputStream(pb), logType);
               } else {
                  currentEntryStream = new ArchiveEntryStream(entry, file, pb, logType);
               }
               return currentEntryStream;
            }
         }
      }
      // Null marks the end of the archive.
      return null;
   }

   /**
    * Closes the archive stream and the stream under it.
    */
   @Override
   public void close() throws IOException {
      archiveInputStream.close();
   }
}

/*
 * Command-line tool that exports the stored log messages of repository buckets to a file or
 * standard output, either looked up by bucket ID or read straight from archived bucket
 * directories. main parses the options, sets up repository access and the reader cache, then runs
 * a bucket-based exporter and a directory-based exporter in turn on one shared output stream,
 * merging their ExportResults. Both exporters use dumpOneBucket, which walks the main blob segment
 * by segment and then reads the partial blob, passing every message through writeMessages. Errors
 * are collected rather than thrown, so a bad bucket does not stop the others, and any collected
 * error makes the process exit with status 1.
 */
package com.vmware.loginsight.repository;

import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.commons.actions.commandline.CliArgument;
import com.vmware.loginsight.commons.actions.commandline.CliOption;
import com.vmware.loginsight.commons.actions.commandline.CommandLineAction;
import com.vmware.loginsight.commons.actions.commandline.CommandLineOptionsException;
import com.vmware.loginsight.commons.logging.LoggingConfig;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.config.ConfigReader;
import com.vmware.loginsight.config.RepositoryConfig;
import com.vmware.loginsight.ingestion.BucketIndex;
import com.vmware.loginsight.ingestion.store.FSRepositoryDirectory;
import com.vmware.loginsight.ingestion.store.RepositoryDirectory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.Level;
import org.apache.thrift.TSerializer;
import org.apache.thrift.protocol.TSimpleJSONProtocol;

public class RepositoryExporter {
  /**
   * Shared by every bucket an exporter writes, and between the two exporters in main; this class
   * never closes it.
   */
  final OutputStream output;
  final boolean includeFields;
  /**
   * Written after every message, including the last one.
   */
  final String separator;
  /**
   * Optional; when non-null it sees every exported message before it is written.
   */
  final IRepositoryAnalyzer repoAnalyzer;

  public static class RepositoryExportOptions {
    @CliArgument(name = "output-pathname", description = "Path name of file to export the messages to")
    public String output;

    @CliOption(shortOption = "b", longOption = "buckets", description = "Comma separated list of bucket IDs to be exported", hasArg = true, isRequired = false)
    public String buckets;

    @CliOption(shortOption = "d", longOption = "directories", description = "Comma separated list of archived repository directories to be exported (each directory is a repository bucket)", hasArg = true, isRequired = false)
    public String directories;

    @CliOption(shortOption = "F", longOption = "fields", description = "Export messages (including parsed fields) as JSON strings", isRequired = false)
    public boolean fields;

    @CliOption(shortOption = "s", longOption = "separator", description = "Separator of messages. Default: line break", hasArg = true, isRequired = false)
    public String separator;

    /**
     * Either top or percent above zero makes main attach a SketchClusterAnalyzer.
     */
    @CliOption(shortOption = "t", longOption = "top", description = "output top K message event types by volume, default 0", hasArg = true, isRequired = false)
    public int top = 0;
    
    @CliOption(shortOption = "p", longOption = "percent", description = "output the top message event types that cover P% percentage of the message volume,  default 0", hasArg = true, isRequired = false)
    public double percent = 0;    

    @CliOption(shortOption = "v", longOption = "verbose", description = "Dump verbose information on stdout", isRequired = false)
    public boolean verbose;

  }

  /**
   * Running totals for one or more exports: the message count and the errors gathered instead of
   * aborting.
   */
  public static class ExportResults {
    private long messageCount;
    private final List<Throwable> errors = new ArrayList<>();

    public void incMessageCount(long count) {
      messageCount += count;
    }

    public void addError(Throwable t) {
      errors.add(t);
    }

    public long getMessageCount() {
      return messageCount;
    }

    /**
     * Returns the live list, so merge appends to it directly.
     */
    public List<Throwable> getErrors() {
      return errors;
    }

    public void merge(ExportResults other) {
      incMessageCount(other.getMessageCount());
      errors.addAll(other.getErrors());
    }
  }

  public RepositoryExporter(OutputStream output, boolean includeFields, String separator, IRepositoryAnalyzer repoAnalyzer) {
    this.output = output;
    this.includeFields = includeFields;
    this.separator = separator;
    this.repoAnalyzer = repoAnalyzer;
  }

  /**
   * The base exporter has no buckets, so it returns empty results.
   */
  public ExportResults dump() {
    return new ExportResults();
  }

  /**
   * Exports one bucket and adds its count and errors to results. Missing or unreadable blob files
   * count as length zero after the error is recorded, so the export goes ahead with whatever file
   * is left.
   */
  protected void dumpOneBucket(RepositoryDirectory bucketDir, RepositoryReader repoReader, BucketId bucketId, ExportResults results) {
    long mainLength = 0;
    long partialLength = 0;

    try {
      mainLength = repoReader.getBucketFileLength(bucketId, repoReader.repoFileNames.main());
    } catch (IOException e) {
      results.addError(e);
    }

    try {
      partialLength = repoReader.getBucketFileLength(bucketId, repoReader.repoFileNames.partial());
    } catch (IOException e) {
      results.addError(e);
    }

    // Neither blob has any content, so there is nothing to read.
    if (mainLength + partialLength <= 0) {
      results.addError(new InvalidRepositoryDirectoryException("Invalid repository directory: " + bucketDir));
      return;
    }

    // Segments start right after the file header.
    long pos = RepositoryWriter.HEADER_LENGTH;
    // A main file that is shorter than the header is reported, but the export goes on.
    if ((mainLength > 0) && (mainLength < pos))  {
      results.addError(new IOException("Corrupt repository header"));
    }
    // Raising mainLength to at least the header length skips the segment loop when the main file
    // is missing or empty, and gives the partial read a start offset. For example, main 0 and
    // partial 500 make mainLength HEADER_LENGTH, so only the partial segment is exported.
    mainLength = Math.max(mainLength, pos);

    long messages = 0;
    try {
      while (pos < mainLength) {
        RepositoryReader.SegmentAndPosition segment = repoReader.getSegmentAndPosition(bucketId, pos);
        message("exporting segment at pos " + pos);
        if (segment == null) {
          break;
        }
        // Each segment's end is where the next one starts; a null segment ends the walk early.
        pos = segment.endPos;
        writeMessages(bucketId, segment.messages);
        messages += segment.messages.size();
      }
    } catch (Exception e) {
      results.addError(e);
    }

    try {
      // The partial blob continues where the main blob ends, so it is read at mainLength.
      RepositoryReader.SegmentAndPosition partial = repoReader.tryRetrieveFromPartialSegmentFromFile(bucketId, mainLength);
      if (partial != null) {
        writeMessages(bucketId, partial.messages);
        messages += partial.messages.size();
      }
    } catch (Exception e) {
      results.addError(e);
    }


    results.incMessageCount(messages);
  }

  /**
   * Writes each message as its original text, or as Thrift simple-JSON when fields are included,
   * followed by the separator. Strings become bytes in the platform default charset.
   */
  protected void writeMessages(BucketId bucket, List<LogMessage> messages)
      throws Exception {

    TSerializer serializer = null;
    if (this.includeFields) {
      // One serializer per call, created only when fields are exported.
      serializer = new TSerializer(new TSimpleJSONProtocol.Factory());
    }

    for (LogMessage m : messages) {
      if (repoAnalyzer != null) {
        repoAnalyzer.process(bucket, m);
      }
      if (includeFields) {
        output.write(serializer.toString(m).getBytes());
      }
      else {
        output.write(m.getOriginalText().getBytes());
      }
      output.write(separator.getBytes());
    }
  }

  /**
   * Exports buckets found through the configured bucket store locations, all through one store and
   * one reader.
   */
  public static class BucketsRepositoryExporter extends RepositoryExporter {
    private final List<BucketId> bucketIds;

    public BucketsRepositoryExporter(List<BucketId> bucketIds, OutputStream output,
        boolean includeFields, String separator, IRepositoryAnalyzer repoAnalyzer) {
      super(output, includeFields, separator,repoAnalyzer);
      this.bucketIds = bucketIds;
    }

    @Override
    public ExportResults dump() {
      RepositoryStore store = new FSRepositoryStore(RepositoryAccessUtils.getBucketStoreLocations());
      RepositoryReader reader = new RepositoryReader(store, new RepositoryFileNames());

      ExportResults results = new ExportResults();

      for (BucketId b: bucketIds) {
        RepositoryDirectory bucketDir = null;
        try {
          bucketDir = store.getDirectory(b);
        }
        catch (IOException e) {
          // The failed lookup is recorded, and so is the null directory below, giving two errors
          // for that bucket.
          results.addError(e);
        }

        if (bucketDir == null) {
          results.addError(new IOException("Unable to locate repository for " + b.getUuid()));
          continue;
        }

        dumpOneBucket(bucketDir, reader, b, results);
      }

      try {
        reader.close();
      } catch (IOException e) {
      }

      return results;
    }
  }


  /**
   * Exports archived bucket directories that live outside the configured stores, each read as a
   * single bucket.
   */
  public static class DirsRepositoryExporter extends RepositoryExporter {
    private final List<File> dirs;

    public DirsRepositoryExporter(List<File> dirs, OutputStream output,
        boolean includeFields, String separator, IRepositoryAnalyzer repoAnalyzer) {
      super(output, includeFields, separator, repoAnalyzer);
      this.dirs = dirs;
    }

    @Override
    public ExportResults dump() {
      ExportResults results = new ExportResults();

      for (File dir: dirs) {
        if (!dir.exists()) {
          results.addError(new InvalidRepositoryDirectoryException("Repository directory " + dir + " does not exist."));
          continue;
        }

        // Every bucket id resolves to this one directory
        RepositoryStore store = new FSRepositoryStore(new ArrayList<>()) {
        @Override
          public RepositoryDirectory getDirectory(BucketId b) throws IOException {
            return new FSRepositoryDirectory(dir);
          }
        };
        RepositoryReader reader = new RepositoryReader(store, new RepositoryFileNames());

        // The id only exists to satisfy the reader and store interfaces; the overridden
        // getDirectory never looks at it.
        BucketId dummyId = new BucketId().setUuid(new UUID(0, 0).toString());

        try {
          dumpOneBucket(store.getDirectory(dummyId), reader, dummyId, results);

          reader.close();
        } catch (Exception e) {
          results.addError(e);
        }
      }
      return results;
    }

  }

  /**
   * Exit status is 1 if parsing fails or if any error was gathered, including ignored bucket IDs
   * or directories, even when messages were exported; otherwise it is 0.
   */
  public static void main(String[] args) throws Exception {
    CommandLineAction<RepositoryExportOptions> cli = new CommandLineAction<>(RepositoryExportOptions.class, "repo-exporter",
        "Utility that export raw messages from Log Insight repository or archived repository directories.");
    try {
      cli.handle(args);
    } catch (CommandLineOptionsException e) {
      message(e.getMessage());
      System.exit(1);
    }

    int top = cli.configuration().top;
    double percent  = cli.configuration().percent;

    if (cli.configuration().verbose) {
      LoggingConfig.configForConsoleLogging(Level.INFO);
    } else {
      LoggingConfig.manuallyConfigureDefaultLogger(Level.FATAL, "/dev/null");
    }

    IRepositoryAnalyzer repositoryAnalysis = null;
    if (top > 0 || percent > 0) {
      repositoryAnalysis = new SketchClusterAnalyzer(top, percent);
    }

    OutputStream out;
    // An output name of "-" means standard output.
    if (cli.configuration().output.equals("-")) {
      out = new BufferedOutputStream(System.out);
    } else {
      out = new BufferedOutputStream(new FileOutputStream(new File(cli.configuration().output)));
    }

    RepositoryConfig config = ConfigReader.getConfigSection(RepositoryConfig.class);

    // Access utilities and the reader cache are set up before any exporter builds its store and
    // reader.
    RepositoryAccessUtils.configure(config);

    RepositoryReader.initCache(config);

    ExportResults results = new ExportResults();

    List<BucketId> buckets = new ArrayList<>();
    if (cli.optionsDb().isOptionPresentByField("buckets")) {
      // Requested IDs are checked against the valid buckets in the index; unknown ones become
      // errors and are skipped.
      BucketIndex bucketIndex = new BucketIndex(false);
      Set<String> allBucketIds = new HashSet<String>();
      for (BucketId b : bucketIndex.getValidBucketIds()) {
        allBucketIds.add(b.getUuid());
      }

      // Whitespace around each ID is trimmed, so "a, b" gives "a" and "b".
      String[] ids = cli.configuration().buckets.trim().split(",");
      for (String s : ids) {
        s = s.trim();
        if (allBucketIds.contains(s)) {
          buckets.add(new BucketId().setUuid(s.trim()));
        } else {
          results.addError(new IOException("Ignored nonexistent bucket " + s));
        }
      }
    }

    List<File> repoDirs = new ArrayList<>();
    if (cli.optionsDb().isOptionPresentByField("directories")) {
      String[] dirs = cli.configuration().directories.trim().split(",");
      for (String d : dirs) {
        // Canonical paths make the error text and the reader use an absolute location.
        File dir = new File(d).getCanonicalFile();
        if (dir.exists() && dir.isDirectory()) {
          repoDirs.add(dir);
        } else {
          results.addError(new IOException("Ignored nonexistent or invalid location " + dir));
        }
      }
    }

    String separator = System.lineSeparator();
    if (cli.optionsDb().isOptionPresentByField("separator")) {
      separator = cli.configuration().separator;
    }

    // A flag with no argument, so being present is enough to turn it on.
    boolean exportFields = cli.optionsDb().isOptionPresentByField("fields");

    // Both exporters write to the same stream, buckets first and then directories. The buffer is
    // flushed before the summary and the stream closed after it, as it may wrap System.out.
    results.merge(new BucketsRepositoryExporter(buckets, out, exportFields, separator, repositoryAnalysis).dump());
    results.merge(new DirsRepositoryExporter(repoDirs, out, exportFields, separator, repositoryAnalysis).dump());
    out.flush();

    if (repositoryAnalysis != null) {
      // The analyzer summary goes to standard output after the exported data has been flushed.
      repositoryAnalysis.dumpResults(System.out);
    }
    out.close();

    // The summary and errors go to standard error, so they stay out of an export written to
    // standard output.
    message("Total number of messages exported: " + results.getMessageCount());
    if (!results.getErrors().isEmpty()) {
      message("WARNING: some errors occurred during the exporting:");
      for (Throwable t : results.getErrors()) {
        message("  Error: " + t.getMessage());
      }
      System.exit(1);
    } else {
      System.exit(0);
    }
  }

  private static void message(String msg) {
    System.err.println(msg);
  }

  private static class InvalidRepositoryDirectoryException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidRepositoryDirectoryException(String message) {
      super(message);
    }
  }
}

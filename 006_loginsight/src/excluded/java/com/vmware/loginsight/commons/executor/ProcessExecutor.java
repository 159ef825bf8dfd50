/*
 * Runs an external command as a child process through ProcessBuilder and copies its stdout and
 * stderr to lists of PrintStreams, either line by line or as raw byte chunks, and can also log
 * each line. Settings such as environment variables, working directory, stdin text, printers,
 * observers and shutdown-hook janitors are set on the instance before a start method is called.
 * The private start launches the child and registers the janitors. readOutputAndWait then creates
 * two self-starting reader threads, waits for exit, destroys the process and notifies observers
 * with the exit code. A timed variant runs that wait on a helper thread, and the static
 * executeCommand helpers capture output in memory and throw on a nonzero exit.
 */
package com.vmware.loginsight.commons.executor;

import com.vmware.loginsight.commons.CollectionUtils;
import com.vmware.loginsight.commons.Errors;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.exceptions.ProcessExecutionFailure;
import com.vmware.loginsight.i18n.I18nUtil;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

public class ProcessExecutor {
   private static final Logger logger = CustomLogger.getLogger(ProcessExecutor.class);
   /**
    * Same value as the literal 300 that the startDaemonProcessAndCheck overloads without a delay
    * argument pass on.
    */
   public static final int TIME_TO_WAIT_FOR_DAEMON_IN_MILLI_SEC = 300;
   private List<String> command;
   /**
    * When non-empty, toString returns this instead of the joined command, so the finish log lines
    * in notifyObservers show it in place of the real arguments.
    */
   private String redactedCommand = "";
   private Map<String, String> environmentVars;
   private File workingDir = null;
   private String stdIn;
   private List<PrintStream> outPrinters;
   private List<PrintStream> errPrinters;
   private boolean logStdOut;
   private boolean logStdErr;
   /**
    * Limit on output copied to printers: characters, counting one per newline, in line mode, or
    * bytes in byte mode; negative means unlimited, and zero writes nothing.
    */
   private int maxWriteLength = -1;
   private Process process;
   private List<IProcessObserver> observers;
   /**
    * Threads added as JVM shutdown hooks by start(true); notifyObservers removes them after a run,
    * and start removes them if launching throws.
    */
   private List<Thread> janitors;
   /**
    * Shutdown hook that destroys the child if it is still running; init puts it in janitors by
    * default.
    */
   private Thread suicideThread;
   /**
    * Created for each run in readOutputAndWait; finishedRedirecting inspects their isClosed flags.
    */
   StreamReaderThread outReader;
   StreamReaderThread errReader;
   /**
    * Affects stdout only; stderr is always read line by line.
    */
   private boolean readOutputAsByteStream = false;
   private int bufferSize = 8192;
   private int chunkSize = 8192;
   /**
    * When true, reader threads close every printer except System.out and System.err once their
    * stream ends.
    */
   private boolean closePrintersOnExit = true;
   /**
    * Set in start and used by notifyObservers to compute the run duration.
    */
   private long startTime;

   public ProcessExecutor(String... command) {
      this(CollectionUtils.list(command));
   }

   public ProcessExecutor(List<String> command) {
      this.initWithSinglePrinter(command, System.out, System.err);
   }

   /**
    * recordOutput also sends every line to the logger, stdout at info and stderr at warn.
    */
   public ProcessExecutor(List<String> command, boolean recordOutput) {
      this.initWithSinglePrinter(command, System.out, System.err);
      this.logStdOut = recordOutput;
      this.logStdErr = recordOutput;
   }

   public ProcessExecutor(List<PrintStream> outPrinters, List<PrintStream> errPrinters, String... command) {
      this(outPrinters, errPrinters, CollectionUtils.list(command));
   }

   public ProcessExecutor(List<PrintStream> outPrinters, List<PrintStream> errPrinters, List<String> command) {
      this.init(command, outPrinters, errPrinters);
   }

   public ProcessExecutor(PrintStream outPrinter, PrintStream errPrinter, String... command) {
      this(outPrinter, errPrinter, CollectionUtils.list(command));
   }

   public ProcessExecutor(PrintStream outPrinter, PrintStream errPrinter, List<String> command, boolean closePrintersOnExit) {
      this(outPrinter, errPrinter, command, closePrintersOnExit, false);
   }

   /**
    * With recordOutput, a null printer leaves an empty list in place of the System.out or
    * System.err default that init added, so that stream is only logged and not echoed.
    */
   public ProcessExecutor(PrintStream outPrinter, PrintStream errPrinter, List<String> command, boolean closePrintersOnExit, boolean recordOutput) {
      this.closePrintersOnExit = closePrintersOnExit;
      this.initWithSinglePrinter(command, outPrinter, errPrinter);
      this.logStdOut = recordOutput;
      this.logStdErr = recordOutput;
      if (recordOutput) {
         if (outPrinter == null) {
            this.outPrinters = new ArrayList<>();
         }

         if (errPrinter == null) {
            this.errPrinters = new ArrayList<>();
         }
      }

   }

   public ProcessExecutor(PrintStream outPrinter, PrintStream errPrinter, List<String> command) {
      this(outPrinter, errPrinter, command, true, false);
   }

   /**
    * maxWriteLength is set after delegation because init does not touch it, and it keeps its value
    * of -1 otherwise.
    */
   public ProcessExecutor(PrintStream outPrinter, PrintStream errPrinter, List<String> command, int maxWriteLength) {
      this(outPrinter, errPrinter, command, true, false);
      this.maxWriteLength = maxWriteLength;
   }

   public void setRedactedCommand(String value) {
      this.redactedCommand = value;
   }

   /**
    * Only stdout switches to ByteStreamReaderThread; a chunk size that is not positive or is
    * larger than the buffer size is ignored there, keeping 8192.
    */
   public void setReadOutputAsByteStream(int inputBuffSize, int readingChunkSize) {
      this.readOutputAsByteStream = true;
      this.bufferSize = inputBuffSize;
      this.chunkSize = readingChunkSize;
   }

   public void setRecordStdOut() {
      this.logStdOut = true;
   }

   public void setRecordStdErr() {
      this.logStdErr = true;
   }

   public void registerObserver(IProcessObserver observer) {
      if (observer == null) {
         return;
      }

      this.observers.add(observer);
   }

   public void deregisterAllObservers() {
      this.observers.clear();
   }

   public List<IProcessObserver> getObservers() {
      return new ArrayList<>(this.observers);
   }

   /**
    * The janitor becomes a shutdown hook only when the process is started with janitors enabled.
    */
   public void registerJanitor(Thread janitorThread) {
      if (janitorThread == null) {
         return;
      }

      this.janitors.add(janitorThread);
   }

   /**
    * The contains checks keep suicideThread in the list at most once, since addShutdownHook
    * rejects a hook that is already registered.
    */
   public void setAutoTerminate(boolean auto) {
      if (auto) {
         if (!this.janitors.contains(this.suicideThread)) {
            this.janitors.add(this.suicideThread);
         }
      } else if (this.janitors.contains(this.suicideThread)) {
         this.janitors.remove(this.suicideThread);
      }

   }

   /**
    * A null name or value is silently ignored.
    */
   public void addEnvironmentVar(String name, String value) {
      if (name != null && value != null) {
         this.environmentVars.put(name, value);
      }
   }

   public void addEnvironmentVars(Map<String, String> vars) {
      if (vars == null) {
         return;
      }

      this.environmentVars.putAll(vars);
   }

   public void setWorkingDir(File workingDir) {
      this.workingDir = workingDir;
   }

   public Process process() {
      return this.process;
   }

   public void setStdIn(String incoming) {
      this.stdIn = incoming;
   }

   /**
    * Launches the child and then reads output and waits on a new background thread, so this call
    * returns once the child exists, and observers are notified from that thread.
    */
   public void startProcess(boolean addJanitors) throws IOException {
      this.start(addJanitors);
      (new Thread() {
         public void run() {
            ProcessExecutor.this.readOutputAndWait();
         }
      }).start();
   }

   public void startProcess() throws IOException {
      this.startProcess(true);
   }

   /**
    * Requires a started process; asks the child to terminate without waiting for it.
    */
   public void stopProcess() {
      this.process.destroy();
   }

   public int startProcessAndWait() throws IOException {
      this.start(true);
      return this.readOutputAndWait();
   }

   public int startProcessAndWait(long timeout) throws IOException {
      this.start(true);
      return this.readOutputAndWait(timeout);
   }

   /**
    * Launches without janitors; nothing reads the child's streams, waits for it or notifies
    * observers.
    */
   public void startProcessAndIgnore() throws IOException {
      this.start(false);
   }

   public boolean startDaemonProcessAndCheck() throws IOException {
      return this.startDaemonProcessAndCheck(300);
   }

   public boolean startDaemonProcessAndCheck(boolean addJanitors) throws IOException {
      return this.startDaemonProcessAndCheck(300, addJanitors);
   }

   /**
    * Starts the child in the background, sleeps timeInMillis and reports whether it is still
    * alive, so a child that survives that long counts as a running daemon; an interrupted sleep
    * only makes the check happen early.
    */
   public boolean startDaemonProcessAndCheck(int timeInMillis, boolean addJanitors) throws IOException {
      this.startProcess(addJanitors);

      try {
         Thread.sleep(timeInMillis);
      } catch (InterruptedException e) {
      }

      if (this.isRunning()) {
         return true;
      } else {
         return false;
      }
   }

   public boolean startDaemonProcessAndCheck(int timeInMillis) throws IOException {
      return this.startDaemonProcessAndCheck(timeInMillis, true);
   }

   public boolean isRunning() {
      if (this.process == null) {
         return false;
      } else {
         try {
            // exitValue throws IllegalThreadStateException while the child has not exited, so the
            // exception means it is still running.
            this.process.exitValue();
            return false;
         } catch (IllegalThreadStateException e) {
            return true;
         }
      }
   }

   public static String executeCommand(List<String> command) throws IOException, ProcessExecutionFailure {
      return executeCommand(command, 0L);
   }

   /**
    * Captures both streams in memory; a timeout of zero or less waits without limit. Any nonzero
    * code logs both outputs and throws ProcessExecutionFailure, otherwise the untrimmed stdout is
    * returned.
    */
   public static String executeCommand(List<String> command, long timeout) throws IOException, ProcessExecutionFailure {
      try (ByteArrayOutputStream out = new ByteArrayOutputStream();
           PrintStream outPrinter = new PrintStream(out);
           ByteArrayOutputStream err = new ByteArrayOutputStream();
           PrintStream errPrinter = new PrintStream(err)) {
         ProcessExecutor pe = new ProcessExecutor(outPrinter, errPrinter, command);
         Integer exitCode;
         if (timeout <= 0L) {
            exitCode = pe.startProcessAndWait();
         } else {
            exitCode = pe.startProcessAndWait(timeout);
         }

         if (exitCode != 0) {
            logger.error("Failed to run '" + command + "' to completion exitCode=" + exitCode + " stdout='" + out.toString().trim() + "' stderr='" + err.toString().trim());
            throw new ProcessExecutionFailure("Failed to run " + command.toString());
         }

         return out.toString();
      }
   }

   /**
    * An empty command list falls back to a localized placeholder message.
    */
   public String toString() {
      if (!this.redactedCommand.isEmpty()) {
         return this.redactedCommand;
      } else {
         return this.command.size() > 0 ? StringUtils.join(this.command, " ") : I18nUtil.getMessage("com.vmware.loginsight.commons.executor.ProcessExecutor.unknownProcess");
      }
   }

   public void setClosePrintersOnExit(boolean closePrintersOnExit) {
      this.closePrintersOnExit = closePrintersOnExit;
   }

   /**
    * True only when each reader either was never created or has reached the end of its stream and
    * closed its printers.
    */
   protected boolean finishedRedirecting() {
      if (this.outReader != null && !this.outReader.isClosed) {
         return false;
      } else {
         return this.errReader != null && !this.errReader.isClosed ? false : true;
      }
   }

   private int readOutputAndWait() {
      // The process is null when it was never launched, as when start returned early during JVM
      // shutdown.
      if (null == this.process) {
         logger.warn("Process was not started because of ongoing shutdown");
         return Errors.DAEMON_SHUTTING_DOWN.getCmdLineReturnCode();
      } else {
         if (this.readOutputAsByteStream) {
            // Both reader classes start their own thread in their constructors, so reading begins
            // here.
            this.outReader = new ByteStreamReaderThread(this.process.getInputStream(), this.outPrinters, this.bufferSize, this.chunkSize);
         } else {
            this.outReader = new StreamReaderThread(this.logStdOut ? ProcessExecutor.LogAction.LOG_STDOUT : ProcessExecutor.LogAction.DO_NOT_LOG, this.process.getInputStream(), this.outPrinters);
         }

         this.errReader = new StreamReaderThread(this.logStdErr ? ProcessExecutor.LogAction.LOG_STDERR : ProcessExecutor.LogAction.DO_NOT_LOG, this.process.getErrorStream(), this.errPrinters);

         int exitCode;
         try {
            // The child's streams are drained by the reader threads while this thread blocks in
            // waitFor.
            exitCode = this.process.waitFor();
         } catch (InterruptedException e) {
            logger.warn("Interrupted while waiting for process to exit");
            exitCode = Errors.COMMAND_INTERRUPTED.getCmdLineReturnCode();
         } finally {
            try {
               // Each reader gets up to one second after exit to copy trailing output; then both
               // are interrupted and the process destroyed, also on the interrupted path.
               this.outReader.join(1000L);
               this.errReader.join(1000L);
            } catch (InterruptedException e) {
            }

            this.outReader.interrupt();
            this.errReader.interrupt();
            this.stopProcess();
         }

         // Observers run on the thread that waited, and notifyObservers also removes the janitor
         // hooks.
         this.notifyObservers(this, exitCode);
         return exitCode;
      }
   }

   /**
    * Joins a helper running the untimed wait for at most timeout ms. If no exit code has been set
    * by then, the COMMAND_TIMEOUT code is returned and the finally destroys the child, which lets
    * the helper's waitFor return and notify observers later. Example: timeout 5000 with a child
    * that exits after 2 s returns the child's own code once the helper finishes.
    */
   private int readOutputAndWait(long timeout) {
      // Carries the helper's result across threads; null means the helper has not finished.
      AtomicReference<Integer> exitCode = new AtomicReference<>();
      Thread waitThread = new Thread() {
         public void run() {
            exitCode.set(ProcessExecutor.this.readOutputAndWait());
         }
      };
      waitThread.start();

      try {
         waitThread.join(timeout);
         if (waitThread.isAlive()) {
            logger.warn("Process join timeout occurred. Timeout value " + timeout);
         }

         if (exitCode.get() == null) {
            exitCode.set(Errors.COMMAND_TIMEOUT.getCmdLineReturnCode());
         }
      } catch (InterruptedException e) {
         logger.warn("Interrupted while waiting for process to finish.", e);
         if (exitCode.get() == null) {
            exitCode.set(Errors.COMMAND_INTERRUPTED.getCmdLineReturnCode());
         }

         waitThread.interrupt();
      } finally {
         if (this.process != null) {
            this.process.destroy();
         }

      }

      return exitCode.get();
   }

   /**
    * A null printer gives an empty list, which init then fills with System.out or System.err.
    */
   private void initWithSinglePrinter(List<String> command, PrintStream out, PrintStream err) {
      List<PrintStream> outPrinters = new ArrayList<>();
      if (out != null) {
         outPrinters.add(out);
      }

      List<PrintStream> errPrinters = new ArrayList<>();
      if (err != null) {
         errPrinters.add(err);
      }

      this.init(command, outPrinters, errPrinters);
   }

   /**
    * Resets both logging flags, so constructors that set them must do so after calling this.
    */
   private void init(List<String> command, List<PrintStream> outPrinters, List<PrintStream> errPrinters) {
      this.logStdOut = false;
      this.logStdErr = false;
      if (command == null) {
         throw new NullPointerException();
      } else {
         this.command = command;
         this.environmentVars = new HashMap<>();
         this.stdIn = null;
         if (outPrinters == null) {
            this.outPrinters = new ArrayList<>();
         } else {
            this.outPrinters = outPrinters;
         }

         if (errPrinters == null) {
            this.errPrinters = new ArrayList<>();
         } else {
            this.errPrinters = errPrinters;
         }

         this.observers = new ArrayList<>();
         this.janitors = new ArrayList<>();
         // Anonymous thread used as a shutdown hook, so the child is killed if the JVM exits while
         // it still runs.
         this.suicideThread = new Thread() {
            public void run() {
               if (ProcessExecutor.this.isRunning()) {
                  ProcessExecutor.this.process.destroy();
               }

            }
         };
         this.janitors.add(this.suicideThread);
         // An empty printer list always falls back to the console stream.
         if (this.outPrinters.isEmpty()) {
            this.outPrinters.add(System.out);
         }

         if (this.errPrinters.isEmpty()) {
            this.errPrinters.add(System.err);
         }

      }
   }

   private void start(boolean addJanitors) throws IOException {
      // Returns without launching and leaves process null, which readOutputAndWait reports as
      // DAEMON_SHUTTING_DOWN.
      if (this.isSystemShuttingDown()) {
         return;
      }

      this.startTime = System.currentTimeMillis();
      ProcessBuilder pb = new ProcessBuilder(this.command);
      String installationLocation = FileManager.unsafeInstallationRootLocation();
      // LOGINSIGHT_HOME is always set, to an empty string when the installation root is unknown,
      // on top of the environment ProcessBuilder inherits from this JVM.
      this.environmentVars.put("LOGINSIGHT_HOME", null == installationLocation ? "" : installationLocation);
      if (!this.environmentVars.isEmpty()) {
         pb.environment().putAll(this.environmentVars);
      }

      if (this.workingDir != null) {
         pb.directory(this.workingDir);
      }

      Runtime runtime = Runtime.getRuntime();
      // Hooks are registered before pb.start so that the child is covered as soon as it exists.
      if (addJanitors) {
         for (Thread janitor : this.janitors) {
            runtime.addShutdownHook(janitor);
         }
      }

      try {
         this.process = pb.start();
         // Input is written and the stream closed so the child sees end of input; a separate
         // thread keeps start from blocking if the pipe fills before the child reads. getBytes
         // uses the platform default charset.
         if (this.stdIn != null) {
            final Process child = this.process;
            final byte[] input = this.stdIn.getBytes();
            (new Thread() {
               public void run() {
                  try {
                     child.getOutputStream().write(input);
                     child.getOutputStream().flush();
                     child.getOutputStream().close();
                  } catch (IOException e) {
                     ProcessExecutor.logger.warn("Failed to write input of [" + ProcessExecutor.this.command + "]", e);
                  }
               }
            }).start();
         }
      } catch (IOException e) {
         // removeShutdownHook throws IllegalStateException once shutdown has begun, which is
         // ignored before rethrowing the launch failure.
         if (addJanitors) {
            try {
               for (Thread janitor : this.janitors) {
                  runtime.removeShutdownHook(janitor);
               }
            } catch (IllegalStateException ignored) {
            }
         }
         throw e;
      }

   }

   private void notifyObservers(ProcessExecutor processExecutor, int exitCode) {
      long duration = System.currentTimeMillis() - this.startTime;
      // Fast successes log at debug, everything else at info; for example exit 0 after 800 ms, or
      // exit 1 after 10 ms, logs at info.
      if (exitCode == 0 && duration <= 500L) {
         logger.debug(String.format("Finished executing %s, ran for %d ms", this.toString(), duration));
      } else {
         logger.info(String.format("Finished executing %s, ran for %d ms", this.toString(), duration));
      }

      for (IProcessObserver o : this.observers) {
         o.notifyWith(processExecutor, exitCode);
      }

      // Once the run is over the hooks are no longer needed; removal fails with
      // IllegalStateException during shutdown, which is ignored.
      try {
         Runtime runtime = Runtime.getRuntime();
         for (Thread janitor : this.janitors) {
            runtime.removeShutdownHook(janitor);
         }
      } catch (IllegalStateException e) {
      }

   }

   /**
    * Copies stdout as raw byte chunks, with no decoding or logging. The base constructor does not
    * start this subclass, so it calls start itself after its own fields are assigned and run sees
    * the final sizes.
    */
   class ByteStreamReaderThread extends StreamReaderThread {
      protected static final int DEFAULT_BUFFER_SIZE = 8192;
      protected static final int DEFAULT_CHUNK_SIZE = 8192;
      protected int bufferSize = 8192;
      protected int chunkSize = 8192;

      public ByteStreamReaderThread(InputStream in, List<PrintStream> outPrinters) {
         super(ProcessExecutor.LogAction.DO_NOT_LOG, in, outPrinters);
         if (outPrinters != null) {
            this.start();
         }
      }

      public ByteStreamReaderThread(InputStream in, List<PrintStream> outPrinters, int bufferSize, int chunkSize) {
         super(ProcessExecutor.LogAction.DO_NOT_LOG, in, outPrinters);
         this.bufferSize = bufferSize;
         if (chunkSize > 0 && chunkSize <= bufferSize) {
            this.chunkSize = chunkSize;
         }
         if (outPrinters != null) {
            this.start();
         }
      }

      protected void readFromStream() throws IOException {
         BufferedInputStream bufferedInput = new BufferedInputStream(this.in, this.bufferSize);
         byte[] bytes = new byte[this.chunkSize];
         int bytesRead;
         int bytesWritten = 0;

         // read returns -1 at end of stream; a zero-length read sleeps 10 ms, and an interrupt
         // during that sleep ends the loop.
         while ((bytesRead = bufferedInput.read(bytes, 0, this.chunkSize)) != -1) {
            if (bytesRead == 0) {
               try {
                  Thread.sleep(10L);
               } catch (InterruptedException e) {
                  break;
               }
            } else if (ProcessExecutor.this.maxWriteLength < 0 || bytesWritten < ProcessExecutor.this.maxWriteLength) {
               // Example: maxWriteLength 100, 90 bytes already written and 30 read gives 10 bytes
               // written; bytesWritten becomes 100, and later chunks are read but dropped.
               if (ProcessExecutor.this.maxWriteLength > 0 && bytesRead + bytesWritten > ProcessExecutor.this.maxWriteLength) {
                  bytesRead = ProcessExecutor.this.maxWriteLength - bytesWritten;
               }

               // Uses the executor's stdout printer list, the same list readOutputAndWait passed
               // in.
               for (PrintStream stream : ProcessExecutor.this.outPrinters) {
                  stream.write(bytes, 0, bytesRead);
               }

               bytesWritten += bytesRead;
            }

            // stopReading is only checked after a chunk arrives, so a blocked read is not woken by
            // it.
            if (this.stopReading) {
               break;
            }
         }

         bufferedInput.close();
         this.closePrintersIfNeeded();
      }
   }

   /**
    * Reads one child stream line by line on its own thread, echoing lines to printers and
    * optionally to the logger. isClosed starts true and turns false only when a printer list is
    * given, so finishedRedirecting treats a reader without printers as done.
    */
   class StreamReaderThread extends Thread {
      private final ProcessExecutor.LogAction logAction;
      protected InputStream in = null;
      private List<PrintStream> outPrinters = null;
      protected boolean stopReading = false;
      protected boolean isClosed = true;

      public StreamReaderThread(ProcessExecutor.LogAction logAction, InputStream in, List<PrintStream> outPrinters) {
         this.logAction = logAction;
         this.in = in;
         this.outPrinters = outPrinters;
         if (outPrinters != null) {
            this.isClosed = false;
            if (!(this instanceof ByteStreamReaderThread)) {
               this.start();
            }
         }

      }

      /**
       * On a read failure the input and printers are still closed, so isClosed becomes true and
       * finishedRedirecting does not stay false.
       */
      public void run() {
         try {
            this.readFromStream();
         } catch (IOException e) {
            ProcessExecutor.logger.warn("Failed to read output of [" + ProcessExecutor.this.command + "]", e);
            try {
               this.in.close();
            } catch (IOException ignored) {
            }
            this.closePrintersIfNeeded();
         }

      }

      protected void readFromStream() throws IOException {
         // Bytes are decoded with the platform default charset.
         BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(this.in));

         String line;
         int charsWritten = 0;
         while ((line = bufferedReader.readLine()) != null) {
            // Output is truncated once maxWriteLength characters have been written
            if (ProcessExecutor.this.maxWriteLength < 0 || charsWritten < ProcessExecutor.this.maxWriteLength) {
               String written;
               // Example: maxWriteLength 10, charsWritten 0 and a 12-character line give 9
               // characters plus a newline; charsWritten becomes 10, and later lines are no longer
               // printed but are still logged.
               if (ProcessExecutor.this.maxWriteLength > 0 && line.length() + charsWritten >= ProcessExecutor.this.maxWriteLength) {
                  written = line.substring(0, ProcessExecutor.this.maxWriteLength - charsWritten - 1);
               } else {
                  written = line;
               }

               for (PrintStream stream : this.outPrinters) {
                  stream.println(written);
               }

               charsWritten += written.length() + 1;
            }

            // Logging uses the full line, not the truncated text, with stdout at info and stderr
            // at warn.
            if (this.logAction == ProcessExecutor.LogAction.LOG_STDOUT) {
               ProcessExecutor.logger.info(" [" + ProcessExecutor.this.command + "] " + line);
            } else if (this.logAction == ProcessExecutor.LogAction.LOG_STDERR) {
               ProcessExecutor.logger.warn(" [" + ProcessExecutor.this.command + "] " + line);
            }

            if (this.stopReading) {
               break;
            }
         }

         bufferedReader.close();
         this.closePrintersIfNeeded();
      }

      /**
       * Every printer is flushed, and the console streams are never closed so they stay usable for
       * the rest of the JVM.
       */
      protected void closePrintersIfNeeded() {
         for (PrintStream stream : this.outPrinters) {
            stream.flush();
            if (ProcessExecutor.this.closePrintersOnExit && stream != System.out && stream != System.err) {
               stream.close();
            }
         }

         this.isClosed = true;
      }

      /**
       * Takes effect only after the next line arrives, since a blocked readLine is not woken.
       */
      public void stopReading() {
         this.stopReading = true;
      }
   }

   /**
    * Chooses whether and at which level a reader logs each line.
    */
   static enum LogAction {
      DO_NOT_LOG,
      LOG_STDOUT,
      LOG_STDERR;
   }

   // Reads the JVM's internal shutdown state to avoid starting processes during shutdown
   private boolean isSystemShuttingDown() {
      // Returns true when Shutdown.state is greater than RUNNING; any reflective failure prints
      // the stack trace and returns false, so the process is launched.
      try {
         Field running = Class.forName("java.lang.Shutdown").getDeclaredField("RUNNING");
         Field state = Class.forName("java.lang.Shutdown").getDeclaredField("state");
         running.setAccessible(true);
         state.setAccessible(true);
         return state.getInt(null) > running.getInt(null);
      } catch (Exception ex) {
         ex.printStackTrace();
         return false;
      }
   }

   /**
    * Does nothing if the process was never started; otherwise kills the child and waits for it to
    * exit, and an interrupt ends the wait early.
    */
   public void destroyForcibly() {
      if (this.process == null) {
         return;
      }
      this.process.destroyForcibly();
      try {
         this.process.waitFor();
      } catch (InterruptedException e) {
      }
   }
}

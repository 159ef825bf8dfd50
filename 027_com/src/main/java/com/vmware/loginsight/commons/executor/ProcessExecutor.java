/*
 * Runs an external command as a child process, copies its standard output and error to lists of
 * PrintStreams (line by line as text, or stdout as raw byte chunks), optionally logs each line,
 * and reports the exit code to registered observers. Callers set up environment, working
 * directory, input text and printers first, then call one of the start methods. start launches the
 * child and may register shutdown hooks. readOutputAndWait then starts two reader threads, waits
 * for the exit, joins the readers and destroys the process. Last it notifies observers, which also
 * removes the hooks. Timed waits run that same path on a helper thread and share its result
 * through an AtomicReference.
 */
package com.vmware.loginsight.commons.executor;

import com.vmware.loginsight.commons.Errors;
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

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;

public class ProcessExecutor {

    private static final Logger logger = CustomLogger.getLogger(ProcessExecutor.class);
    /**
     * Default pause, in milliseconds, that startDaemonProcessAndCheck waits before checking
     * whether the child is still alive.
     */
    public static final int TIME_TO_WAIT_FOR_DAEMON_IN_MILLI_SEC = 300;

    private MaskedCommand command;
    /**
     * When non-empty, toString returns this instead of the command, so the finish log lines show
     * it.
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
     * Negative means no cap; otherwise caps what reaches the printers (characters plus one per
     * line in text mode, bytes in byte mode). Zero writes nothing, and logging still sees every
     * line.
     */
    private int maxWriteLength = -1;

    private Process process;
    private List<IProcessObserver> observers;
    /**
     * Threads registered as JVM shutdown hooks by start(true); init puts suicideThread here first.
     */
    private List<Thread> janitors;
    /**
     * At JVM shutdown, destroys the child if it is still running; it reads the process field at
     * that moment, not at creation.
     */
    private Thread suicideThread;
    /**
     * Created anew by each readOutputAndWait; null until then, which finishedRedirecting treats as
     * finished.
     */
    StreamReaderThread outReader;
    StreamReaderThread errReader;

    /**
     * When set, stdout is copied as raw chunks and its lines are never logged; stderr is always
     * read as text.
     */
    private boolean readOutputAsByteStream = false;
    private int bufferSize = ByteStreamReaderThread.DEFAULT_BUFFER_SIZE;
    private int chunkSize = ByteStreamReaderThread.DEFAULT_CHUNK_SIZE;
    /**
     * Even when true, System.out and System.err are only flushed, never closed.
     */
    private boolean closePrintersOnExit = true;
    /**
     * Set by start and used by notifyObservers to compute how long the run took.
     */
    private long startTime;

    /**
     * Chooses how each line read is logged: stdout lines at info, stderr lines at warn.
     */
    enum LogAction{
        DO_NOT_LOG, LOG_STDOUT, LOG_STDERR
    }

    public ProcessExecutor(String... command) {
        this(new MaskedCommand(command));
    }

    public ProcessExecutor(MaskedCommand command) {
        initWithSinglePrinter(command, System.out, System.err);
    }
    
    public ProcessExecutor(MaskedCommand command, boolean recordOutput){
        this.initWithSinglePrinter(command, System.out, System.err);
        // Set after initWithSinglePrinter because init resets both flags to false.
        this.logStdOut = recordOutput;
        this.logStdErr = recordOutput;
    }

    public ProcessExecutor(List<PrintStream> outPrinters, List<PrintStream> errPrinters, String... command) {
        this(outPrinters, errPrinters, new MaskedCommand(command));
    }
    
    public ProcessExecutor(List<PrintStream> outPrinters, List<PrintStream> errPrinters, MaskedCommand command) {
        init(command, outPrinters, errPrinters);
    }

    public ProcessExecutor(PrintStream outPrinter, PrintStream errPrinter, MaskedCommand command, boolean closePrintersOnExit) {
        this(outPrinter, errPrinter, command, closePrintersOnExit, false);
    }

    public ProcessExecutor(PrintStream outPrinter, PrintStream errPrinter, MaskedCommand command, boolean closePrintersOnExit, boolean recordOutput) {
        this.closePrintersOnExit = closePrintersOnExit;
        initWithSinglePrinter(command, outPrinter, errPrinter);
        this.logStdOut = recordOutput;
        this.logStdErr = recordOutput;
        
        // With a null printer, init has already put System.out or System.err into the empty list;
        // replacing it with an empty list means that stream goes only to the log.
        if (recordOutput){
            if (outPrinter == null){
                this.outPrinters = new ArrayList<>();
            }
            
            if (errPrinter == null){
                this.errPrinters = new ArrayList<>();
            }
        }
    }
    
    public ProcessExecutor(PrintStream outPrinter, PrintStream errPrinter, MaskedCommand command) {
        this(outPrinter, errPrinter, command, true, false);
    }
    
    public ProcessExecutor(PrintStream outPrinter, PrintStream errPrinter, MaskedCommand command, int maxWriteLength) {
        this(outPrinter, errPrinter, command, true, false);

        // Assigned after delegation because the delegated constructors leave it at -1.
        this.maxWriteLength = maxWriteLength;
    }

    public void setRedactedCommand(String value){
        this.redactedCommand = value;
    }
    
    /**
     * The chunk size is kept only if it lies between 1 and inputBuffSize; e.g. (4096, 0) leaves
     * the 8192 default chunk.
     */
    public void setReadOutputAsByteStream(int inputBuffSize, int readingChunkSize) {
        this.readOutputAsByteStream = true;
        bufferSize = inputBuffSize;
        chunkSize = readingChunkSize;
    }

    public void setRecordStdOut(){
        this.logStdOut = true;
    }
    
    public void setRecordStdErr(){
        this.logStdErr = true;
    }
    
    /**
     * Null is ignored and duplicates are kept; observers are called in registration order after
     * each run that waits for the exit.
     */
    public void registerObserver(IProcessObserver observer) {
        if(observer == null){
            return;
        }
        
        observers.add(observer);
    }

    public void deregisterAllObservers() {
        observers.clear();
    }

    public List<IProcessObserver> getObservers() {
        return new ArrayList<IProcessObserver>(observers);
    }
    
    /**
     * The thread becomes a shutdown hook only at the next start(true).
     */
    public void registerJanitor(Thread janitorThread){
        if(janitorThread == null){
            return;
        }
        
        janitors.add(janitorThread);
    }
    
    /**
     * Decides whether the next start(true) registers the hook that destroys a still-running child
     * at JVM exit.
     */
    public void setAutoTerminate(boolean auto){
        if(auto){
            if(!janitors.contains(suicideThread)){
                janitors.add(suicideThread);
            }
        }
        else if(janitors.contains(suicideThread)){
            janitors.remove(suicideThread);
        }
    }

    /**
     * Null names or values are skipped; entries are added on top of the inherited environment, and
     * start always overwrites LOGINSIGHT_HOME.
     */
    public void addEnvironmentVar(String name, String value) {
        if (name == null || value == null) {
            return;
        }
        
        environmentVars.put(name, value);
    }

    public void addEnvironmentVars(Map<String, String> vars) {
        if (vars == null) {
            return;
        }

        environmentVars.putAll(vars);
    }
    
    public void setWorkingDir(File workingDir){
        this.workingDir = workingDir;
    }
    
    public Process process(){
        return process;
    }
    
    public void setStdIn(String incoming) {
        stdIn = incoming;
    }

    /**
     * Returns once the child is launched; draining, waiting and observer notification happen on a
     * new thread.
     */
    public void startProcess(boolean addJanitors) throws IOException {
        start(addJanitors);
        new Thread() {
            @Override
            public void run() {
                readOutputAndWait();
            }
        }.start();
    }

    public void startProcess() throws IOException {
        startProcess(true);
    }

    /**
     * Needs a prior successful start, since process is dereferenced without a check.
     */
    public void stopProcess() {
        process.destroy();
    }

    /**
     * Blocks until exit and returns the child's code, or an Errors code if interrupted or if start
     * was skipped during shutdown.
     */
    public int startProcessAndWait() throws IOException {
        start(true);
        return readOutputAndWait();
    }

    /**
     * Timeout is in milliseconds; on expiry this returns the timeout code and destroys the child.
     */
    public int startProcessAndWait(long timeout) throws IOException {
        start(true);
        return readOutputAndWait(timeout);
    }


    /**
     * Starts no readers and registers no hooks, and observers are never notified for this run.
     */
    public void startProcessAndIgnore() throws IOException {
        start(false);
    }

    public boolean startDaemonProcessAndCheck() throws IOException {
        return startDaemonProcessAndCheck(TIME_TO_WAIT_FOR_DAEMON_IN_MILLI_SEC);
    }
    
    public boolean startDaemonProcessAndCheck(boolean addJanitors) throws IOException {
        return startDaemonProcessAndCheck(TIME_TO_WAIT_FOR_DAEMON_IN_MILLI_SEC, addJanitors);
    }

    /**
     * Returns whether the child is still alive after the pause; an interrupt shortens the pause
     * without being reported.
     */
    public boolean startDaemonProcessAndCheck(int timeInMillis, boolean addJanitors) throws IOException {
        startProcess(addJanitors);

        try {
            Thread.sleep(timeInMillis);
        } catch (InterruptedException e) {
        }

        if (isRunning()) {
            return true;
        }
        return false;
    }
    
    public boolean startDaemonProcessAndCheck(int timeInMillis) throws IOException {
        return startDaemonProcessAndCheck(timeInMillis, true);
    }
    
    /**
     * Process.exitValue throws IllegalThreadStateException while the child has not exited, which
     * is how liveness is detected.
     */
    public boolean isRunning(){
        if (process == null) {
            return false;
        }

        try{
            process.exitValue();
        }catch(IllegalThreadStateException e){
            // If the process is still running, we get an exception
            return true;
        }

        return false;
    }

    public static String executeCommand(MaskedCommand command) throws IOException, ProcessExecutionFailure {
        return executeCommand(command, 0);
    }
    
    /**
     * Collects stdout and stderr in memory and returns stdout decoded with the platform default
     * charset; a nonzero exit logs both streams and throws.
     */
    public static String executeCommand(MaskedCommand command, long timeout) throws IOException, ProcessExecutionFailure{
        Integer exitCode;

        try (ByteArrayOutputStream out = new ByteArrayOutputStream();
             PrintStream outPrinter = new PrintStream(out);
             ByteArrayOutputStream err = new ByteArrayOutputStream();
             PrintStream errPrinter = new PrintStream(err)
        ) {
            ProcessExecutor pe = new ProcessExecutor(outPrinter, errPrinter, command);
            // Zero or negative means wait without a limit.
            if (timeout<=0){
                exitCode = pe.startProcessAndWait();
            }else{
                exitCode = pe.startProcessAndWait(timeout);
            }
            if (!exitCode.equals(0)) {
                logger.error(
                        "Failed to run '" + command +
                                "' to completion exitCode=" + exitCode +
                                " stdout='" + out.toString().trim() +
                                "' stderr='" + err.toString().trim());
                throw new ProcessExecutionFailure("Failed to run " + command.toString());
            }
            return out.toString();
        }
    }

    /**
     * Order: redacted text if set, then a localized placeholder for an empty command, else the
     * command itself.
     */
    @Override
    public String toString(){
        if(!redactedCommand.isEmpty()){
            return redactedCommand;
        }
        
        if(command.isEmpty()){
            return I18nUtil.getMessage("com.vmware.loginsight.commons.executor.ProcessExecutor.unknownProcess");
        }
        
        return command.toString();
    }
    
    public void setClosePrintersOnExit(boolean closePrintersOnExit){
        this.closePrintersOnExit = closePrintersOnExit;
    }
    
    /**
     * True when each reader is absent or has flushed and closed its printers.
     */
    protected boolean finishedRedirecting(){
        if(outReader != null && outReader.isClosed == false){
            return false;
        }
        
        if(errReader != null && errReader.isClosed == false){
            return false;
        }
        
        return true;
    }

    /**
     * process is null when start returned early because the JVM was shutting down.
     */
    private int readOutputAndWait() {
        if (null == process) {
            logger.warn("Process was not started because of ongoing shutdown");
            return Errors.DAEMON_SHUTTING_DOWN.getCmdLineReturnCode();
        }
        // Byte mode applies to stdout only; stderr below is always read line by line.
        if (readOutputAsByteStream) {
            this.outReader = new ByteStreamReaderThread(process.getInputStream(), outPrinters, bufferSize, chunkSize);
        } else {
            this.outReader = new StreamReaderThread(logStdOut ? LogAction.LOG_STDOUT : LogAction.DO_NOT_LOG, process.getInputStream(), outPrinters);
        }
        this.errReader = new StreamReaderThread(logStdErr ? LogAction.LOG_STDERR : LogAction.DO_NOT_LOG, process.getErrorStream(), errPrinters);
        // Started only once fully constructed, so a subclass's own fields are set before run reads
        // them. Output is drained while waiting.
        outReader.startReading();
        errReader.startReading();

        int exitCode;
        try {
            // Readers were started first so the child cannot stall on a full output pipe while
            // this waits.
            exitCode = process.waitFor();
        } catch (InterruptedException e) {
            logger.warn("Interrupted while waiting for process to exit");
            exitCode = Errors.COMMAND_INTERRUPTED.getCmdLineReturnCode();
        } finally {
            try {
                // Give 1 second for each reader to finish consuming output
                outReader.join(1000);
                errReader.join(1000);
            } catch (InterruptedException e) {
            }
            // Readers still blocked after their second are interrupted and left behind; the
            // process is destroyed in every case.
            outReader.interrupt();
            errReader.interrupt();
            stopProcess();
        }

        // Runs after the finally block, so observers see a destroyed process and the final exit
        // code.
        notifyObservers(this, exitCode);
        return exitCode;
    }

    /**
     * Example: timeout 5000 for a child running 10 s; join returns at 5 s with exitCode null, so
     * the timeout code is returned. Destroying the child then ends the helper's waitFor, and the
     * helper notifies observers with the code that waitFor reports.
     */
    private int readOutputAndWait(long timeout){
        final AtomicReference<Integer> exitCode = new AtomicReference<>();
        // Wait in a separate thread so the calling thread can stop waiting once the
        // timeout has passed; the result is shared through an atomic variable
        Thread waitThread = new Thread(){
            @Override
            public void run() {
                exitCode.set(readOutputAndWait());
            }
        };
        
        waitThread.start();
        try {
            waitThread.join(timeout); // wait at most timeout before exit.
            if(waitThread.isAlive()){
                logger.warn("Process join timeout occurred. Timeout value " + timeout);
            }

            // Null means the helper has not finished in time; a value set by the helper is kept.
            if(exitCode.get() == null){
                exitCode.set(Errors.COMMAND_TIMEOUT.getCmdLineReturnCode());
            }
        } catch (InterruptedException e) {
            logger.warn("Interrupted while waiting for process to finish.", e);
            if(exitCode.get() == null){
                exitCode.set(Errors.COMMAND_INTERRUPTED.getCmdLineReturnCode());
            }
            
            waitThread.interrupt();
        } finally {
            // Runs on success too; the child has then already been destroyed by readOutputAndWait.
            if (process != null)
                process.destroy();
        }
        return exitCode.get();
    }
    
    /**
     * Null printers become empty lists here; init then fills empty lists with System.out or
     * System.err.
     */
    private void initWithSinglePrinter(MaskedCommand command, PrintStream out, PrintStream err) {
        List<PrintStream> outPrinters = new ArrayList<>();
        if (out != null) {
            outPrinters.add(out);
        }

        List<PrintStream> errPrinters = new ArrayList<>();
        if (err != null) {
            errPrinters.add(err);
        }

        init(command, outPrinters, errPrinters);
    }

    /**
     * Resets both logging flags, so constructors set recording only after calling this. A null
     * command throws NullPointerException.
     */
    private void init(MaskedCommand command, List<PrintStream> outPrinters, List<PrintStream> errPrinters) {
        logStdOut = false;
        logStdErr = false;
        if (command == null) {
            throw new NullPointerException();
        }

        this.command = command;
        environmentVars = new HashMap<String, String>();
        stdIn = null;

        if (outPrinters == null) {
            this.outPrinters = new ArrayList<PrintStream>();
        } else {
            this.outPrinters = outPrinters;
        }

        if (errPrinters == null) {
            this.errPrinters = new ArrayList<PrintStream>();
        } else {
            this.errPrinters = errPrinters;
        }

        observers = new ArrayList<IProcessObserver>();

        janitors = new ArrayList<Thread>();
        // Captures this executor, so it destroys whatever process the executor holds when the hook
        // runs.
        suicideThread = new Thread() {
            @Override
            public void run() {
                if (isRunning()) {
                    process.destroy();
                }
            }
        };
        janitors.add(suicideThread);

        // A caller-supplied empty list is itself modified here, receiving the default stream.
        if (this.outPrinters.isEmpty()) {
            this.outPrinters.add(System.out);
        }

        if (this.errPrinters.isEmpty()) {
            this.errPrinters.add(System.err);
        }
    }

    /**
     * If the JVM is shutting down, returns without launching and leaves process unchanged.
     */
    private void start(boolean addJanitors) throws IOException {
        if(isSystemShuttingDown()){
            return;
        }

        startTime = System.currentTimeMillis();
        ProcessBuilder pb = new ProcessBuilder(command.asList());
        String installationLocation = FileManager.unsafeInstallationRootLocation();
        // An unknown installation root gives the child an empty value rather than none.
        environmentVars.put("LOGINSIGHT_HOME", null == installationLocation ? "" : installationLocation);

        if (!environmentVars.isEmpty()) {
            pb.environment().putAll(environmentVars);
        }

        if (workingDir != null) {
            pb.directory(workingDir);
        }
        Runtime runtime = Runtime.getRuntime();
        // Hooks are added before launching; adding a thread that is already registered makes
        // Runtime.addShutdownHook throw.
        if (addJanitors) {
            for (Thread janitor : janitors) {
                runtime.addShutdownHook(janitor);
            }
        }

        try {
            process = pb.start();

            if (stdIn != null) {
                // Written on its own thread, so a child that writes output before reading all of its
                // input is not blocked before the readers drain it. Uses the platform default
                // charset. Closing the stream gives the child end of input.
                final Process child = process;
                final byte[] input = stdIn.getBytes();
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            child.getOutputStream().write(input);
                            child.getOutputStream().flush();
                            child.getOutputStream().close();
                        } catch (IOException e) {
                            logger.warn("Failed to write input of [" + command + "]", e);
                        }
                    }
                }.start();
            }
        } catch (IOException e) {
            // A failed launch removes the hooks it just added before rethrowing.
            if (addJanitors) {
                removeJanitors();
            }
            throw e;
        }
    }

    /**
     * Example: exit 0 after 300 ms logs at debug; exit 0 after 800 ms, or any nonzero exit, logs
     * at info.
     */
    private void notifyObservers(ProcessExecutor processExecutor, int exitCode) {
        long duration = System.currentTimeMillis() - startTime;
        if ((exitCode == 0) && (duration <= 500)) {
            logger.debug(String.format("Finished executing %s, ran for %d ms", toString(), duration));
        } else {
            logger.info(String.format("Finished executing %s, ran for %d ms", toString(), duration));
        }

        // Observers run while the shutdown hooks are still registered, since removal comes after
        // them.
        for (IProcessObserver o : observers) {
            o.notifyWith(processExecutor, exitCode);
        }
        
        removeJanitors();
    }

    /**
     * Removes the janitors; this fails with IllegalStateException while the JVM is shutting down.
     */
    private void removeJanitors() {
        try {
            Runtime runtime = Runtime.getRuntime();
            for (Thread janitor : janitors) {
                runtime.removeShutdownHook(janitor);
            }
        } catch (IllegalStateException e) {
        }
    }

    /**
     * Inner class, so it reads the executor's command, maxWriteLength and closePrintersOnExit
     * directly.
     */
    class StreamReaderThread extends Thread {

        private final LogAction logAction;
        protected InputStream in = null;
        private List<PrintStream> outPrinters = null;
        protected boolean stopReading = false;
        /**
         * Starts true and turns false only with a non-null printer list. startReading starts no
         * thread for a null list, so it counts as finished.
         */
        protected boolean isClosed = true;

        public StreamReaderThread(LogAction logAction, InputStream in, List<PrintStream> outPrinters) {
            this.logAction = logAction;
            this.in = in;
            this.outPrinters = outPrinters;

            if (outPrinters != null) {
                isClosed = false;
            }
        }

        void startReading() {
            if (outPrinters != null) {
                start();
            }
        }

        /**
         * On a read failure, closes the input and the printers so isClosed still becomes true.
         */
        @Override
        public void run() {
            try {
                readFromStream();
            } catch (IOException e) {
                logger.warn("Failed to read output of [" + command + "]", e);
                try {
                    in.close();
                } catch (IOException ignored) {
                }
                closePrintersIfNeeded();
            }
        }

        /**
         * Decodes with the platform default charset. Example with maxWriteLength 10 and lines
         * "abcdef", "ghijkl": the first is written whole (count 7), the second cut to "gh" (10 - 7
         * - 1 = 2, count 10), and later lines are not written.
         */
        protected void readFromStream() throws IOException {

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
            String line = "";
            int charsWritten = 0;

            while ((line = bufferedReader.readLine()) != null) {
                if (maxWriteLength < 0 || charsWritten < maxWriteLength) {
                    String written;
                    // Keeps the written text plus one newline within the cap; a 10-character line
                    // with cap 10 becomes 9 characters.
                    if (maxWriteLength > 0 && (line.length() + charsWritten >= maxWriteLength)) {
                        written = line.substring(0, maxWriteLength - charsWritten - 1);
                    } else {
                        written = line;
                    }

                    for (PrintStream stream : outPrinters) {
                        stream.println(written);
                    }

                    charsWritten += (written.length() + 1);
                }

                // Logging uses the full line even when the copy to printers was cut or skipped.
                if (logAction == LogAction.LOG_STDOUT) {
                    logger.info(" [" + command + "] " + line);
                } else if (logAction == LogAction.LOG_STDERR) {
                    logger.warn(" [" + command + "] " + line);
                }

                // The flag is checked only after a line arrives, so a stop request waits for the
                // next line or end of stream.
                if (stopReading) {
                    break;
                }
            }
            // Close the reader to release the underlying stream
            bufferedReader.close();

            closePrintersIfNeeded();
        }

        /**
         * Flushes every printer and sets isClosed, which finishedRedirecting polls.
         */
        protected void closePrintersIfNeeded() {
            for (PrintStream stream : outPrinters) {
                stream.flush();
                if (closePrintersOnExit && stream != System.out && stream != System.err) {
                    stream.close();
                }
            }

            isClosed = true;
        }

        public void stopReading() {
            stopReading = true;
        }
    }

    /**
     * Writes to the executor's stdout list rather than the list given to the constructor; that
     * list only decides whether the thread starts and which printers are closed.
     */
    class ByteStreamReaderThread extends StreamReaderThread {

        protected static final int DEFAULT_BUFFER_SIZE = 8192;
        protected static final int DEFAULT_CHUNK_SIZE = 8192;

        protected int bufferSize = DEFAULT_BUFFER_SIZE;
        protected int chunkSize = DEFAULT_CHUNK_SIZE;

        public ByteStreamReaderThread(InputStream in, List<PrintStream> outPrinters) {
            super(LogAction.DO_NOT_LOG, in, outPrinters);
        }

        public ByteStreamReaderThread(InputStream in, List<PrintStream> outPrinters, int bufferSize, int chunkSize) {
            super(LogAction.DO_NOT_LOG, in, outPrinters);
            this.bufferSize = bufferSize;
            // A chunk size outside 1..bufferSize is ignored and the 8192 default stays.
            if (chunkSize > 0 && chunkSize <= bufferSize) {
                this.chunkSize = chunkSize;
            }
        }

        @Override
        protected void readFromStream() throws IOException {
            // BufferedInputStream rejects a buffer size of zero or less with
            // IllegalArgumentException.
            BufferedInputStream bufferedInput = new BufferedInputStream(in, bufferSize);

            byte[] bytes = new byte[chunkSize];
            int bytesRead = 0;
            int bytesWritten = 0;
            while ((bytesRead = bufferedInput.read(bytes, 0, chunkSize)) != -1) {
                if (bytesRead == 0) {
                    // ideally we shouldn't reach this point as "read" is blocking here
                    // but if this happen for whatever reason, we wait a bit and continue
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        break;
                    }
                } else {
                    // Example with cap 10000 and 8192-byte reads: the first chunk is written
                    // whole, the second cut to 1808 bytes, and later chunks are read and dropped.
                    if (maxWriteLength < 0 || bytesWritten < maxWriteLength) {
                        if (maxWriteLength > 0 && (bytesRead + bytesWritten > maxWriteLength)) {
                            bytesRead = maxWriteLength - bytesWritten;
                        }

                        for (PrintStream stream : ProcessExecutor.this.outPrinters) {
                            stream.write(bytes, 0, bytesRead);
                        }
                        bytesWritten += bytesRead;
                    }
                }

                if (stopReading) {
                    break;
                }
            }
            bufferedInput.close();

            closePrintersIfNeeded();
        }
    }

    /**
     * Reads the JDK-internal Shutdown state by reflection; a state past RUNNING means shutdown has
     * begun.
     */
    private boolean isSystemShuttingDown(){
        try {
            Field running = Class.forName("java.lang.Shutdown").getDeclaredField("RUNNING");
            Field state = Class.forName("java.lang.Shutdown").getDeclaredField("state");
            running.setAccessible(true);
            state.setAccessible(true);
            // Any failure to reach or read these fields prints a stack trace and answers false, so
            // start goes ahead.
            return state.getInt(null) > running.getInt(null);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
    
    /**
     * Kills the child and blocks until it has exited; an interrupt ends the wait without being
     * reported.
     */
    public void destroyForcibly(){
        if(process == null){
            return;
        }
        
        process.destroyForcibly();
        try {
            process.waitFor();
        } catch (InterruptedException ignored) {
        }

    }
    
    /**
     * The logger is static, so this changes the level for every executor in the JVM.
     */
    public void setLoggingLevel(Level level){
        Configurator.setLevel(logger.getName(), level);
    }
}

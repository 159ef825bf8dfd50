/*
 * Runs a command line as an external process through ProcessExecutor, either waiting for it to
 * exit or only launching it. With redirect on, the process output is captured in memory, and
 * followup sends the trimmed text to the client as a status update. start creates the
 * ProcessExecutor under localMutex so that stop can find and kill it. The description is built
 * from the MaskedCommand's string form.
 */
package com.vmware.loginsight.daemon.shared.executors;

import com.vmware.loginsight.commons.Errors;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.exceptions.ProcessExecutionFailure;
import com.vmware.loginsight.commons.executor.MaskedCommand;
import com.vmware.loginsight.commons.executor.ProcessExecutor;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import org.apache.logging.log4j.Logger;

/**
 * An implementation of {@link AbstractCommandExecutor} that uses an external process for execution.
 */
public class ExternalProcessExecutor extends AbstractCommandExecutor {

    /**
     * 512 * 1024 = 524288; this is passed to ProcessExecutor as the size limit for the redirected
     * output.
     */
    public static final int MAX_STREAM_SIZE = 512 * 1024;

    private static final Logger logger = CustomLogger.getLogger(ExternalProcessExecutor.class);

    private final String description;

    /** args */
    private final MaskedCommand args;
    private ProcessExecutor processExecutor;
    private final Object localMutex;
    private boolean ignoreAfterStart;
    private boolean outputToClient;
    private ByteArrayOutputStream redirectStream;
    private File workingDir;

    /**
     * With ignoreAfterStart true, start returns once the process is launched and its exit code is
     * never checked.
     */
    public ExternalProcessExecutor(boolean searchCmd, MaskedCommand args, boolean ignoreAfterStart) {
        super(searchCmd);
        StringBuilder s = new StringBuilder("cmdline process [");
        s.append(args);
        s.append("]");

        this.description = s.toString();
        this.args = args;
        this.processExecutor = null;
        this.localMutex = new Object();
        this.ignoreAfterStart = ignoreAfterStart;
        this.outputToClient = false;
        this.redirectStream = null;
    }

    /**
     * @param redirect
     *            - redirects PrintStream to the ByteArrayStream
     */
    public ExternalProcessExecutor(boolean searchCmd, MaskedCommand args, boolean ignoreAfterStart, boolean redirect) {
        this(searchCmd, args, ignoreAfterStart);
        this.outputToClient = redirect;
    }

    @Override
    protected void start() throws ProcessExecutionFailure {
        synchronized (localMutex) {
            // processExecutor is never reset to null, so each instance can start only once and a
            // second run fails here.
            if (processExecutor != null) {
                throw new ProcessExecutionFailure("internal error: run() invoked multiple times.");
            }
            if (outputToClient) {
                redirectStream = new ByteArrayOutputStream();
                PrintStream ps = new PrintStream(redirectStream);
                processExecutor = new ProcessExecutor(ps, null, this.args, MAX_STREAM_SIZE);
            } else {
                processExecutor = new ProcessExecutor(this.args, true);
            }

            if (workingDir != null) {
                processExecutor.setWorkingDir(workingDir);
            }
        }

        try {
            if (ignoreAfterStart) {
                processExecutor.startProcessAndIgnore();
            } else {
                // A non-zero exit code becomes the failure's exit code, with its message from
                // Errors.getMessageForCode; for example, exit 3 gives a failure with code 3.
                int retcode = processExecutor.startProcessAndWait();
                if (retcode != 0) {
                    throw new ProcessExecutionFailure(Errors.getMessageForCode(retcode), retcode);
                }
            }
        } catch (IOException e) {
            // An IOException is wrapped with the description and its message, but no exit code.
            throw new ProcessExecutionFailure("failed to execute " + description + ": " + e.getMessage());
        }
    }

    @Override
    protected void stop() {
        synchronized (localMutex) {
            // A stop before start has nothing to kill and does nothing.
            if (processExecutor != null) {
                logger.info("Killing external process: " + describe());
                processExecutor.stopProcess();
            }
        }
    }

    @Override
    protected void followup() throws ProcessExecutionFailure {
        // The stream exists only when redirect is on; output that is empty or only whitespace
        // sends nothing.
        if (redirectStream != null) {
            String s = redirectStream.toString().trim();
            if (StringUtils.notEmpty(s)) {
                sendUpdateToClient(s);
            }
        }
    }

    @Override
    public String describe() {
        return description;
    }

    /**
     * start reads this field, so it must be set before start to take effect.
     */
    public void setWorkingDir(File workingDir) {
        this.workingDir = workingDir;
    }

}

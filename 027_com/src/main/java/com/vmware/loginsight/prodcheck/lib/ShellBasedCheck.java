/*
 * Turns external check scripts into Check objects by talking to each script through command-line
 * options. instantiateShellBasedChecks asks each path in installedNames for its name (-n) and its
 * leader-only flag (-l), and builds a check only when both answers are non-empty. perform later
 * runs the same script with -p and expects a JSON object with result, suggestion and status
 * fields, which it rewraps into a CheckResult. A script that exits nonzero is treated as failed
 * for any of the three options.
 */
package com.vmware.loginsight.prodcheck.lib;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.environment.IInstallationNames;
import com.vmware.loginsight.commons.executor.MaskedCommand;
import com.vmware.loginsight.commons.executor.ProcessExecutor;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Logger;

public class ShellBasedCheck extends AbstractCheck {
    private static final Logger logger = CustomLogger.getLogger(ShellBasedCheck.class);
    private static final String NAME_OPTION = "-n";
    private static final String LEADER_ONLY_OPTION = "-l";
    private static final String PERFORM_OPTION = "-p";

    /**
     * Resolved once when the class is initialized, so later changes to the application location do
     * not change these paths.
     */
    protected static final String[] installedNames =
            {FileManager.getUnsafeLocationInApplication(IInstallationNames.CHECK_LOCALHOST_SCRIPT)};

    /**
     * Scripts that fail to answer, or that answer with an empty value, are logged and dropped, so
     * the returned list can be shorter than installedNames or empty.
     */
    protected static List<Check> instantiateShellBasedChecks() {
        return Arrays.stream(installedNames)
                .map(iname -> {
                    Pair<String, String> atts;
                    try {
                        atts = loadAttributes(iname);
                    } catch (IOException e) {
                        logger.warn("Not loading " + iname, e);
                        return Optional.<Check>empty();
                    }
                    if (StringUtils.empty(atts.getFirst()) || StringUtils.empty(atts.getSecond())) {
                        logger.warn("Not loading " + iname + "because it didn't provide its attributes");
                        return Optional.<Check>empty();
                    }
                    // Boolean.valueOf accepts only true, ignoring case; any other text, such as
                    // yes or 1, makes isLeaderOnly return false.
                    boolean leaderOnly = Boolean.valueOf(atts.getSecond());
                    return Optional.<Check>of(new ShellBasedCheck(iname, atts.getFirst(), leaderOnly));
                })
                .filter(Optional::isPresent)
                .collect(Collectors.mapping(Optional::get, Collectors.toList()));
    }

    private static Pair<String, String> loadAttributes(String installationName) throws IOException {
        // Both answers are trimmed of the whitespace around the script's printed text.
        return new Pair<String, String>(executeScript(installationName, NAME_OPTION).trim(),
                executeScript(installationName, LEADER_ONLY_OPTION).trim());
    }

    /**
     * Runs the script with one option, buffering its stdout and stderr in memory. A nonzero exit
     * becomes an IOException carrying the stderr text; otherwise the raw stdout is returned
     * untrimmed.
     */
    private static String executeScript(String installationName, String option) throws IOException {
        ByteArrayOutputStream stdout = new ByteArrayOutputStream();
        ByteArrayOutputStream stderr = new ByteArrayOutputStream();
        ProcessExecutor pe = new ProcessExecutor(
                new PrintStream(stdout), new PrintStream(stderr), new MaskedCommand(installationName, option));
        int ecode = pe.startProcessAndWait();
        if (ecode != 0) {
            throw new IOException("Script execution failed: " + stderr.toString());
        }
        return stdout.toString();
    }

    private final String installationName;
    private final String name;
    private final boolean leaderOnly;

    protected ShellBasedCheck(String installationName, String name, boolean leaderOnly) {
        this.installationName = installationName;
        this.name = name;
        this.leaderOnly = leaderOnly;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isLeaderOnly() {
        return leaderOnly;
    }

    @Override
    public CheckResult perform() throws CheckFailedToExecuteException {
        String res;
        try {
            res = executeScript(installationName, PERFORM_OPTION);
        } catch (IOException e) {
            logger.error("Could not perform check due to issue with the script: " + e.getMessage());
            throw new CheckFailedToExecuteException(e);
        }
        ObjectNode jobj = JsonUtils.parseToObject(res);
        String result = JsonUtils.getString(jobj, "result");
        String suggestion = JsonUtils.getString(jobj, "suggestion");
        String status = JsonUtils.getString(jobj, "status");
        // A missing field, of any of the three, yields the fixed RED result instead of an
        // exception.
        if (result == null || suggestion == null || status == null) {
            return malformedResultString(res);
        }
        // A status text the enum does not recognize is handled the same way as a missing field.
        Optional<CheckResult.Status> s = CheckResult.Status.getEnum(status);
        if (!s.isPresent()) {
            return malformedResultString(res);
        }
        // Only the result field is copied into a new JSON object, so any extra fields the script
        // prints are not passed on.
        String extractedResult = JsonUtils.newObject().put("result", result).toString();
        return new CheckResult(getName(), extractedResult, s.get(), suggestion);
    }

    /**
     * Logs the raw script output and returns RED with a fixed result message and an empty
     * suggestion.
     */
    private CheckResult malformedResultString(String result) {
        logger.error("Could not perform check due to issue with the script");
        logger.error("Script output: " + result);
        return new CheckResult(name, "{\"result\":\"shell script responsible for this check failed to return results\"}",
                CheckResult.Status.RED, "");
    }

}

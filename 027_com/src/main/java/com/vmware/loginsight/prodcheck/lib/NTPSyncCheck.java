/*
 * Reports whether the host's clock is synchronized over NTP by running the ntpq tool and reading
 * its output. perform first reads the NTP mode from configuration, and outside NTP mode it returns
 * GREEN without running anything. In NTP mode it confirms that ntpq can run, caching that answer
 * per instance, then runs ntpq -p and looks for a peer line marked with an asterisk. When no such
 * line is found, it runs the association list command and decodes each association's status word
 * with parseNtpStatusCode. It logs everything as one combined warning and returns a RED result.
 */
package com.vmware.loginsight.prodcheck.lib;

import com.vmware.loginsight.commons.NumericalUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.enums.NtpMode;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.NtpConfig;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.processing.ProcessCommandExecutor;
import com.vmware.loginsight.processing.ProcessCommandResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.Logger;

// Note that the ntpq command is required by this check.
public class NTPSyncCheck extends AbstractCheck {
    private static final Logger logger = CustomLogger.getLogger(NTPSyncCheck.class);

    protected static final String NOT_CONFIGURED_MSG = "Skipping this check because NTP is not configured.";
    protected static final String SUCCESS_MSG = "NTP Server is available and local host is in sync.";
    protected static final String FAILURE_MSG = "Time synchronization cannot be confirmed.";
    protected static final String SUGGESTION_FOR_FAILURE = "Check availability and health of the NTP servers.\n";
    protected static final String SUGGESTION_FOR_NO_NTPQ = "Please install ntpq command.";

    /**
     * One parsed row of the association list: the association ID comes from the second field and
     * the status word from the third field, read as hexadecimal.
     */
    protected static class AssocPair {
        public Integer assocID;
        public Integer status;
    }

    /**
     * Single-bit masks for the top five bits of the 16-bit status word; parseNtpStatusCode tests
     * each one separately, so a word can carry any mix of them.
     */
    protected static final Integer PERSISTENT_ASSOCIATION = 0b1000_0000_0000_0000;
    protected static final Integer AUTHENTICATION_ENABLED = 0b0100_0000_0000_0000;
    protected static final Integer AUTHENTICATION_OK = 0b0010_0000_0000_0000;
    protected static final Integer HOST_REACHABLE = 0b0001_0000_0000_0000;
    protected static final Integer BROADCAST_ASSOCIATION = 0b0000_1000_0000_0000;
    /**
     * OCT_MASK keeps the low three bits and HEX_MASK the low four; they bound the shifted select
     * field to 0-7 and the counter and event fields to 0-15.
     */
    protected static final Integer OCT_MASK = 0x07;
    protected static final Integer HEX_MASK = 0x0F;

    private static final String NTPQ_CMD = "ntpq";
    /**
     * Empty until isNtpqAvailable first runs, then holds its answer so later calls reuse it
     * instead of running ntpq again.
     */
    private Optional<Boolean> ntpqIsAvailable = Optional.empty();

    @Override
    public CheckResult perform() throws CheckFailedToExecuteException {
        String resultMessage = "";
        String suggestion = "";
        // Starts at RED so the missing-ntpq and unsynchronized paths can return RED without
        // setting it.
        CheckResult.Status s = CheckResult.Status.RED;

        try {
            // Any mode other than NTP skips every ntpq call; a failure while loading the
            // configuration lands in the outer catch and becomes CheckFailedToExecuteException.
            if (getConfig().getNtpMode().equals(NtpMode.NTP)) {
                if (!isNtpqAvailable()) {
                    // A host without a runnable ntpq gets RED with an install suggestion, not an
                    // execution error.
                    return new CheckResult(getName(), CheckUtils.simpleJsonResult(FAILURE_MSG), s, SUGGESTION_FOR_NO_NTPQ);
                }
                ProcessCommandResult ntpqOut = null;
                try {
                    ntpqOut = executeAndGetNtpqOutput();
                } catch (InterruptedException e) {
                    resultMessage = FAILURE_MSG;
                    s = CheckResult.Status.YELLOW;
                    logger.warn("InterruptedException while trying to get NTPQ status");
                    return new CheckResult(getName(), CheckUtils.simpleJsonResult(resultMessage), s, suggestion);
                }

                // If a line starts with *, we have an active sync connection, and we're good
                if (ntpqOut.stdout.contains("\n*") && ntpqOut.exitCode == 0) {
                    resultMessage = SUCCESS_MSG;
                    s = CheckResult.Status.GREEN;
                } else {
                    // The association list is gathered only on this failure path, where it feeds
                    // both the logged warning and the per-association decoding below.
                    ProcessCommandResult assocList = executeAndGetAssocList();
                    resultMessage = FAILURE_MSG;
                    suggestion = SUGGESTION_FOR_FAILURE;

                    // The warning holds the failure message, the suggestion, the raw ntpq -p
                    // output and the raw association list, separated by blank lines; decoded
                    // statuses are appended after it.
                    String warningLog = new StringBuilder().append(resultMessage).append("\n\n")
                            .append(SUGGESTION_FOR_FAILURE).append("\n\n")
                            .append(ntpqOut.stdout).append("\n")
                            .append(assocList.stdout).toString();

                    List<AssocPair> assocPairs = parseAssocList(assocList.stdout);
                    // An empty or fully unparsable association list leaves the warning with the
                    // raw outputs only.
                    if (!assocPairs.isEmpty()) {
                        StringBuilder statusString = new StringBuilder();
                        for (AssocPair ap : assocPairs) {
                            statusString.append(parseNtpStatusCode(ap));
                        }
                        warningLog = warningLog.concat(statusString.toString());
                    }
                    logger.warn(warningLog);
                }
                return new CheckResult(getName(), CheckUtils.simpleJsonResult(resultMessage), s, suggestion);
            } else {
                resultMessage = NOT_CONFIGURED_MSG;
                s = CheckResult.Status.GREEN;
                return new CheckResult(getName(), CheckUtils.simpleJsonResult(resultMessage), s, suggestion);
            }
        } catch (Exception e) {
            // Wraps every exception raised above, including process and configuration errors, so
            // callers see a single failure type.
            throw new CheckFailedToExecuteException(e);
        }
    }

    @Override
    public String getName() {
        return "ntp-sync-check";
    }

    @Override
    public boolean isLeaderOnly() {
        return false;
    }

    // Retrieve the text output of the ntpq -p command
    protected ProcessCommandResult executeAndGetNtpqOutput() throws IOException, InterruptedException {
        List<String> options = new ArrayList<String>();
        options.add("ntpq");
        options.add("-p");
        // The returned result carries both stdout and exitCode, which perform checks together.
        return ProcessCommandExecutor.execute(options);
    }

    /**
     * Loads only the NtpConfig section and casts the first handler, relying on loadSections
     * returning that single requested section at index 0.
     */
    protected NtpConfig getConfig() throws Exception {
        List<IConfigSectionHandler> configs = null;
        configs = CheckUtils.loadSections(Arrays.asList(NtpConfig.class));
        return (NtpConfig) configs.get(0);
    }

    /**
     * Runs ntpq with the association-list option as its second argument; perform reads only the
     * stdout of this result, not its exit code.
     */
    protected ProcessCommandResult executeAndGetAssocList() throws IOException {
        List<String> options = new ArrayList<String>();
        options.add("ntpq");
        options.add("-c as");
        return ProcessCommandExecutor.execute(options);
    }

    /**
     * Turns the association list text into AssocPair entries, skipping blank lines and any line
     * whose second space-separated field is not an integer, such as a header. For example, a line
     * whose fields are 1, 12345 and 963a yields assocID 12345 and status 0x963a.
     */
    protected List<AssocPair> parseAssocList(String assocList) throws Exception {
        List<AssocPair> assocPairs = new ArrayList<AssocPair>();
        List<String> assocListByLines = StringUtils.splitLines(assocList);
        for (String s : assocListByLines) {
            if (StringUtils.notEmpty(s)) {
                List<String> lineByFields = StringUtils.splitToList(s, " ");
                AssocPair pair = new AssocPair();
                if (lineByFields.size() > 1) { // Only care about lines with more than one part
                    // A non-numeric second field falls back to -1, which the check below uses as
                    // the marker for skipping the line.
                    pair.assocID = NumericalUtils.parseInt(lineByFields.get(1), -1);

                    if (pair.assocID != -1) { // Only add lines with an assoc ID to the list
                        pair.status = NumericalUtils.hexStringToInt(lineByFields.get(2));
                        assocPairs.add(pair);
                    }
                }
            }
        }

        return assocPairs;
    }

    /**
     * Builds a read-variables request for one association; for ID 7, the third argument is rv 7
     * wrapped in double-quote characters.
     */
    protected ProcessCommandResult executeAndGetAssocStatus(Integer assocId) throws IOException {
        List<String> options = new ArrayList<String>();
        options.add("ntpq");
        options.add("-c");
        options.add("\"rv " + assocId.toString() + "\"");
        return ProcessCommandExecutor.execute(options);
    }

    /**
     * Renders one association's status word as readable lines: five flag bits, a three-bit select
     * code from bits 8-10, a four-bit event counter from bits 4-7 and a four-bit event code from
     * bits 0-3. Tracing status 0x963a: bits 15 and 12 are set, so it reports persistent and
     * reachable; select is 0x96 & 7 = 6, the system peer; the counter is 0x963 & 0xF = 3; the
     * event is 0xA = 10, become system peer.
     */
    protected static String parseNtpStatusCode(AssocPair ap) {
        Integer status = ap.status;
        String output = "\n\nNTP Status information for association ID " + ap.assocID + ":";
        if ((status & PERSISTENT_ASSOCIATION) == PERSISTENT_ASSOCIATION) {
            output += "\nPersistent Association";
        } else {
            output += "\nAssociation not persistent";
        }

        if ((status & AUTHENTICATION_ENABLED) == AUTHENTICATION_ENABLED) {
            output += "\nAuthentication Enabled";
        } else  {
            output += "\nAuthentication not required";
        }

        if ((status & AUTHENTICATION_OK) == AUTHENTICATION_OK) {
            output += "\nAuthentication OK";
        } else {
            output += "\nNot authenticated";
        }

        if ((status & HOST_REACHABLE) == HOST_REACHABLE) {
            output += "\nServer Reachable";
        } else {
            output += "\nCannot reach server";
        }
        if ((status & BROADCAST_ASSOCIATION) == BROADCAST_ASSOCIATION) {
            output += "\nBroadcast Association";
        } else {
            output += "\nNo broadcast association";
        }

        // Masking after the shift keeps select within 0-7, so each value reaches one of the eight
        // named cases.
        Integer select = (status >> 8) & OCT_MASK;
        switch (select) {
            case 0:
                output +="\nSelected server discarded as not valid";
                break;
            case 1:
                output +="\nSelected server discarded by intersection algorithm";
                break;
            case 2:
                output +="\nSelected server discarded by table overflow";
                break;
            case 3:
                output +="\nSelected server discarded by cluster algorithm";
                break;
            case 4:
                output +="\nSelected server included by the combine algorithm";
                break;
            case 5:
                output +="\nSelected server marked as backup time source";
                break;
            case 6:
                output +="\nSelected server is the system peer";
                break;
            case 7:
                output +="\nSelected server is the PPS peer";
                break;
            default:
                output +="\nCould not parse select status";
                break;
        }

        Integer count = (status >> 4) & HEX_MASK;
        output +="\n" + count + " events since the Event message has changed";
        output +="\nLatest Event Message: ";

        // The event takes the low four bits, so it falls within 0-15 and each value has its own
        // case.
        Integer event = (status) & HEX_MASK;
        switch(event) {
            case 0: output +="Undocumented Event Code!";
                break;
            case 1: output +="association mobilized";
                break;
            case 2: output +="association demobilized";
                break;
            case 3: output +="server unreachable";
                break;
            case 4: output +="server reachable";
                break;
            case 5: output +="association restart";
                break;
            case 6: output +="no server found";
                break;
            case 7: output +="rate exceeded";
                break;
            case 8: output +="access denied";
                break;
            case 9: output +="leap armed from server LI code";
                break;
            case 10: output +="become system peer";
                break;
            case 11: output +="clock event; see clock status word";
                break;
            case 12: output +="authentication failure";
                break;
            case 13: output +="popcorn spike suppressor";
                break;
            case 14: output +="entering interleave mode";
                break;
            case 15: output +="interleave error (recovered)";
                break;
            default: output += "Could not parse event";
                break;
        }

        return output;
    }

    /**
     * Runs ntpq --help and treats exit code 0 as available. If the process cannot start or the
     * wait is interrupted, eVal stays -1, so false is stored and reused by later calls.
     */
    protected boolean isNtpqAvailable() {
        if (!ntpqIsAvailable.isPresent()) {
            int eVal = -1;
            try {
                Process p = Runtime.getRuntime().exec(String.format("%s --help", NTPQ_CMD));
                p.waitFor();
                eVal = p.exitValue();
            } catch (InterruptedException | IOException e) {
                logger.warn("Was not able to execute ntpq", e);
            }

            ntpqIsAvailable = Optional.of(eVal == 0 ? Boolean.TRUE : Boolean.FALSE);
        }
        return ntpqIsAvailable.get();
    }
}

/*
 * Drives the rex command line through CLITestBase, with 60 passed as its limit. The first test
 * learns a regex from positive and negative example files, checks it on new lines, and then feeds
 * it back through the match action. The other two tests check match output when an optional group
 * takes no part, and the error raised when no regex is given.
 */
package com.vmware.loginsight.spock.rex;

import com.vmware.loginsight.spock.util.CLITestBase;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CLITest extends CLITestBase {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    public CLITest() throws Exception {
        super(CLI.class, 60);
    }

    /**
     * Writes the lines with the platform default charset and returns the path used for the -p and
     * -n arguments.
     */
    private String file(String name, String lines) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), lines.getBytes());
        return file.getPath();
    }

    @Test
    public void learnsAnExtractionAndAppliesIt() throws Exception {
        String positives = file("positives", "user alice logged in from 10.0.0.1\nuser bob logged in from 10.0.0.2\n"
                + "user carol logged in from 192.168.1.7\n");
        String negatives = file("negatives", "user alice logged out from 10.0.0.1\n");
        // Expects the learn output to contain a line "Pattern: " followed by the regex; (?m) lets
        // ^ and $ match at each line of the whole output.
        Matcher learned = Pattern.compile("(?m)^Pattern: (.*)$").matcher(
                invokeMain(new String[] {"-b", "-a", "learn", "-p", positives, "-n", negatives, "-t", "30"}));
        Assert.assertTrue(learned.find());
        Pattern pattern = Pattern.compile(learned.group(1));
        Matcher matcher = pattern.matcher("user dave logged in from 10.1.1.1");
        // matches() needs the learned regex to cover the whole line, and its first group must
        // capture the user name.
        Assert.assertTrue(matcher.matches());
        Assert.assertEquals("dave", matcher.group(1));
        // The negative example must keep "logged out" lines from matching.
        Assert.assertFalse(pattern.matcher("user dave logged out from 10.1.1.1").matches());

        String output = invokeMain(new String[] {"-b", "-a", "match", "-p",
                file("messages", "user erin logged in from 10.2.2.2\nsystem rebooted\n"), "-r", learned.group(1)});
        // The « and » marks enclose the captured groups; "system rebooted" does not match and is
        // counted as the one failure.
        Assert.assertTrue(output, output.contains("Match: user «erin» logged in from «10.2.2.2»"));
        Assert.assertTrue(output, output.contains("Summary: 1 matches + 1 failures = 2 total"));
    }

    @Test
    public void matchesWithAnOptionalGroupThatTakesNoPart() throws Exception {
        String output = invokeMain(new String[] {"-b", "-a", "match", "-p",
                file("messages", "user erin logged in\n"), "-r", "user (\\w+)( again)? logged in"});
        // The unmatched optional group must not stop the line from being reported, with only the
        // first group marked.
        Assert.assertTrue(output, output.contains("Match: user «erin» logged in"));
    }

    @Test
    public void refusesToMatchWithoutARegularExpression() throws Exception {
        try {
            invokeMain(new String[] {"-b", "-a", "match", "-p", file("messages", "system rebooted\n")});
            Assert.fail("match without a regular expression was accepted");
        } catch (ExecutionException e) {
            // The message sits two causes below the ExecutionException that invokeMain throws.
            Assert.assertEquals("Missing regular expression", e.getCause().getCause().getMessage());
        }
    }
}

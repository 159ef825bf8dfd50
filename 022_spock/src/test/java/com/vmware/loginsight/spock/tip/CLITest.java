/*
 * Runs the tip command line with values given as input text and checks the lowercase type name it
 * reports. It also checks the error raised when the named values file does not exist.
 */
package com.vmware.loginsight.spock.tip;

import com.vmware.loginsight.spock.util.CLITestBase;

import java.util.concurrent.ExecutionException;

import org.junit.Assert;
import org.junit.Test;

public class CLITest extends CLITestBase {

    public CLITest() throws Exception {
        super(CLI.class);
    }

    @Test
    public void detectsTheTypeOfTheValues() throws Exception {
        Assert.assertEquals("ipv4", invokeMain("10.0.0.1\n192.168.1.20\n", new String[] {"-b"}).trim());
        // Values that carry a port are reported as hostport, the type that subsumes Host.
        Assert.assertEquals("hostport", invokeMain("web01.example.com:8080\ndb.example.org:5432\n", new String[] {"-b"}).trim());
    }

    @Test
    public void refusesAMissingValuesFile() throws Exception {
        try {
            invokeMain(new String[] {"-b", "-v", "no-such-values-file"});
            Assert.fail("a missing values file was accepted");
        } catch (ExecutionException e) {
            // The message sits two causes below the ExecutionException.
            Assert.assertEquals("Values file no-such-values-file does not exist", e.getCause().getCause().getMessage());
        }
    }
}

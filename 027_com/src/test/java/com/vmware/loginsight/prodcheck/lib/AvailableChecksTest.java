package com.vmware.loginsight.prodcheck.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vmware.loginsight.commons.environment.FileManager;

import java.io.File;

import org.junit.Test;

/**
 * The Java checks come from the prodCheckLib jar on the class path and the shell check from the
 * part's application/sbin; both run on this machine.
 */
public class AvailableChecksTest {

    @Test
    public void findsAndRunsJavaAndShellChecks() throws Exception {
        FileManager.resetInstallationRootDirLocation(new File("027_com").getAbsolutePath());
        AvailableChecks checks = new AvailableChecks();

        assertTrue(checks.getNames().toString(), checks.getByName("free-tmp-check").isPresent());
        CheckResult shell = checks.getByName("localhost-resolution-check").get().perform();
        assertEquals(shell.getJsonResult(), CheckResult.Status.GREEN, shell.getStatus());
    }
}

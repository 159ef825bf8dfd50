/*
 * Shared JUnit setup that points the installation root at a dist directory beside the test data
 * directory. It copies that directory's sbin scripts into the application's sbin and marks the
 * check scripts executable; teardown deletes the copy and restores the LOGINSIGHT_HOME property.
 */
package com.vmware.loginsight.prodcheck.lib;

import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.environment.FileManager;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;

public class ShellStuffCommon {
    private static File tmpSbin;
    private static String originalHome;
    @BeforeClass
    public static void setUp() throws Exception {
        String testDirPath = System.getProperty("pi_testdata");
        // For pi_testdata set to /a/testdata, dist resolves to /a/dist; the property must be set,
        // or new File throws.
        File dist = new File(new File(testDirPath).getParent() + "/dist/");
        originalHome = System.getProperty("LOGINSIGHT_HOME");
        System.setProperty("LOGINSIGHT_HOME", dist.getAbsolutePath());
        FileManager.resetInstallationRootDirLocation(dist.getAbsolutePath());
        String sbin = FileUtils.joinUnsafely(FileManager.unsafeApplicationLocation(), "sbin");
        tmpSbin = new File(sbin);
        tmpSbin.mkdirs();
        String distScripts = FileUtils.joinUnsafely(FileManager.unsafeInstallationRootLocation(), "sbin");
        File distDir = new File(distScripts);
        FileUtils.copyFiles(new File(distScripts), tmpSbin);
        // installedNames is fixed when ShellBasedCheck is first initialized, so these paths point
        // into the new location only if that happens after the reset above.
        for (String n : ShellBasedCheck.installedNames) {
            Runtime.getRuntime().exec("chmod u+x " + n);
        }
    }
    @AfterClass
    public static void tearDown() {
        FileUtils.deleteFile(tmpSbin);
        if (originalHome != null) {
            System.setProperty("LOGINSIGHT_HOME", originalHome);
        } else {
            System.clearProperty("LOGINSIGHT_HOME");
        }
        FileManager.resetInstallationRootDirLocation(originalHome);
    }
}

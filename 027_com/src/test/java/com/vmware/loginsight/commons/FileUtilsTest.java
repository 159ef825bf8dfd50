/*
 * Creates version files for "parser" and for "parser2" in a temporary folder, then checks that
 * FileUtils picks and deletes versions of the named file only.
 */
package com.vmware.loginsight.commons;

import java.io.File;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void testFileVersionsOfOneFileOnly() throws Exception {
        // versions of "parser" and of "parser2", whose name starts with "parser"
        File dir = folder.getRoot();
        new File(dir, "parser#1").createNewFile();
        new File(dir, "parser2#1").createNewFile();
        new File(dir, "parser2#5").createNewFile();
        String path = new File(dir, "parser").getPath();

        // parser2#5 has the higher number but belongs to another file, so parser#1 is the current
        // version.
        Assert.assertEquals(new File(path + "#1"), FileUtils.getCurrentFileVersion(path));
        FileUtils.deleteOldFileVersions(path, 2);
        Assert.assertFalse(new File(dir, "parser#1").exists());
        // Deletion must leave parser2's versions alone, even though "parser2" starts with
        // "parser".
        Assert.assertTrue(new File(dir, "parser2#1").exists());
    }
}

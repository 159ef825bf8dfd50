package com.vmware.loginsight.indexing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vmware.loginsight.LogAnalyticsTestBase;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.RAMDirectory;
import org.junit.Test;

/**
 * IndexChecker on an index the program's indexer wrote: clean as written; with the stored fields
 * of one segment gone it reports the index corrupt, and its fix drops that segment so the index is
 * clean again.
 */
public class IndexCheckerTest extends LogAnalyticsTestBase {

    @Test
    public void findsAndDropsABrokenSegment() throws Exception {
        indexMessages(DEFAULT_BUCKET, 1, "disk error one", "disk error two", "all fine");
        Directory dir = indexDir.getMainIndexDirectory();
        IndexChecker checker = new IndexChecker(100, Integer.MAX_VALUE);
        assertTrue(checker.check(dir).status.clean);

        for (String file : dir.listAll()) {
            if (file.endsWith(".fdt")) {
                dir.deleteFile(file);
            }
        }
        IndexChecker.CheckResult broken = checker.check(dir);
        assertFalse(broken.status.clean);
        checker.fix(broken);
        assertTrue(checker.check(dir).status.clean);
        assertEquals(0, DirectoryReader.open(dir).numDocs());
    }

    @Test
    public void flagsAnEmptySegmentsGen() throws Exception {
        Directory dir = new RAMDirectory();
        dir.createOutput("segments.gen", IOContext.DEFAULT).close();
        assertTrue(new IndexChecker().check(dir).corruptGen);
    }
}

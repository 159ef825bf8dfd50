/*
 * Pairs an index directory searcher with a repository reader and a caller-given flag; usable() is
 * true only when a searcher is present, whatever the reader holds.
 */
package com.vmware.loginsight.indices;

import com.vmware.loginsight.analytics.IndexDirectorySearcher;
import com.vmware.loginsight.repository.RepositoryReader;

public class BucketReader {
    public final IndexDirectorySearcher searcher;
    public final RepositoryReader repoReader;
    public final boolean openedNew;

    public BucketReader(IndexDirectorySearcher s, RepositoryReader r, boolean b) {
        searcher = s;
        repoReader = r;
        openedNew = b;
    }

    public boolean usable() {
        return searcher != null;
    }
}

/*
 * Index directory for one bucket whose main and field indexes both live in RAM.
 */
package com.vmware.loginsight.indexing;

import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.ingestion.store.Directories;
import com.vmware.loginsight.ingestion.store.FaultInjectionRAMDirectory;

import org.apache.lucene.store.Directory;
import org.apache.lucene.store.RAMDirectory;

public class RAMIndexDirectory extends IndexDirectory {

    public RAMIndexDirectory(IndexStore store, BucketId bucketId) {
        super(store, bucketId);
        this.mainIndex = Directories.openRAMDirectory();
        this.fieldIndex = Directories.openRAMDirectory();
    }

    @Override
    public long totalSizeInBytes() {
        long size =0;

        // Sums both indexes. A fault-injection wrapper is measured through its wrapped RAM
        // directory, and any other directory type adds nothing.
        for (Directory d : new Directory[] {this.mainIndex, this.fieldIndex}) {
            if (d instanceof RAMDirectory) {
                size += ((RAMDirectory)d).sizeInBytes();
            } else if (d instanceof FaultInjectionRAMDirectory) {
                size += ((FaultInjectionRAMDirectory)d).wrapped.sizeInBytes();
            }
        }
        return size;
    }
}

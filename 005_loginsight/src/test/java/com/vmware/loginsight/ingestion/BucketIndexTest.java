package com.vmware.loginsight.ingestion;

import static org.junit.Assert.assertEquals;

import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.config.DataPartitionDef;

import org.apache.lucene.store.RAMDirectory;
import org.junit.Test;

/**
 * Status changes through the overload without a partition keep a bucket in its partition.
 */
public class BucketIndexTest {

    @Test
    public void statusChangeKeepsPartition() throws Exception {
        BucketIndex index = new BucketIndex(true, new RAMDirectory(), 0);
        BucketId inPartition = new BucketId().setUuid("b1").setCreateTime(1000L);
        index.addNewBucket("audit", inPartition);
        index.commit();
        index.setBucketStatus(inPartition, BucketStatus.INACTIVE, 5L);

        // A bucket added and not yet committed, as the bucket-index add command does.
        BucketId added = new BucketId().setUuid("b2").setCreateTime(2000L);
        index.addNewBucket(added);
        index.setBucketStatus(added, BucketStatus.INACTIVE, 7L);
        index.commit();

        assertEquals("audit", index.getBucketInfo(inPartition).partitionId);
        assertEquals(BucketStatus.INACTIVE, index.getBucketInfo(inPartition).status);
        assertEquals(DataPartitionDef.getDefaultPartitionId(), index.getBucketInfo(added).partitionId);
        assertEquals(7L, index.getBucketInfo(added).size);
        index.close();
    }
}

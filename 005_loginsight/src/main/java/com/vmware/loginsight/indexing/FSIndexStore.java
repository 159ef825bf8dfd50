/*
 * Index store on a file-system directory: each bucket's index goes into an "index" folder under a
 * folder named by the bucket's uuid below the store root. The buckets to reload are listed by a
 * separate bucket index directory given at construction, which is opened and closed on each
 * request.
 */
package com.vmware.loginsight.indexing;

import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.ingestion.BucketIndex;
import com.vmware.loginsight.ingestion.BucketInfo;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * Filesystem-based index store. <br>
 * 
 * Stores the indexes for all the buckets, when the file system is being used
 */
public class FSIndexStore extends IndexStore {
	
    /**
     * Directory that getReloadedBuckets reads the bucket index from; it is distinct from the store
     * root.
     */
    private final Directory bucketIndexDir;
    
    public FSIndexStore(FSDirectory dir, Directory bucketIndexdir) {
        super(dir);
        this.bucketIndexDir = bucketIndexdir;
    }
    
    public String getPath() {
        return ((FSDirectory) store).getDirectory().getAbsolutePath();
    }

    /**
     * Opens a new index directory for the bucket under &lt;store&gt;/&lt;uuid&gt;/index.
     */
	@Override
	public IndexDirectory newIndexDirectory(BucketId bucketId) throws IOException {
	    // Example: a store root /data with uuid abc gives /data/abc/index; the new directory also
	    // opens its fields subfolder there.
	    String path = ((FSDirectory) store).getDirectory().getAbsolutePath();
	    File dir = new File(FileUtils.join(path, bucketId.getUuid(), "index"));
	    return new FSIndexDirectory(this, dir, bucketId);
	}
	
	@Override
	protected List<BucketInfo> getReloadedBuckets() throws IOException {
		BucketIndex bucketIndex = null;
			try {
				// A new BucketIndex is opened on each call, and the finally block closes it even
				// when reading the infos throws.
				bucketIndex = new BucketIndex(false, this.bucketIndexDir);
				return bucketIndex.getValidBucketInfos();
			} finally {
				if(bucketIndex!=null) {
					bucketIndex.close();
				}
			}
	}

    @Override
    public int hashCode() {
      // The hash follows the root folder, so two stores on the same folder hash alike.
      return  ((FSDirectory) store).getDirectory().hashCode(); 
    }
  
}

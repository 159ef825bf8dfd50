package com.vmware.loginsight.indexing;

import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.ingestion.store.Directories;

import java.io.File;
import java.io.IOException;

import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.store.NoLockFactory;

/**
 * "File system" index directory, filesystem-based. <br>
 * <br>
 * Each bucket has two directories: the "main" index and a "fields" index.
 */
public class FSIndexDirectory extends IndexDirectory {

	public static final String FIELD_INDEX_SUBDIR = "fields";

	/**
	 * Create a new index directory.
	 *
	 * @param store
	 *            store to put the new index directory in.
	 * @param dir
	 *            absolute directory for the main index.
	 * @throws IOException
	 *             if the directories cannot be opened.
	 */
	public FSIndexDirectory(IndexStore store, File dir, BucketId bucketId) throws IOException {
		super(store, bucketId);

		// With no lock factory, Lucene does not guard these directories against a second writer.
		// Only one writer may be opened per bucket.
		mainIndex = Directories.openFSDirectory(dir, NoLockFactory.getNoLockFactory());
		// The field index lives in the "fields" subdirectory inside the main index directory.
		fieldIndex = Directories.openFSDirectory(new File(dir, FIELD_INDEX_SUBDIR),
				NoLockFactory.getNoLockFactory());
	}

	@Override
	public long totalSizeInBytes() {
		File dir = ((FSDirectory) this.mainIndex).getDirectory();
		// A directory that does not exist yet reports 0 bytes.
		return dir.exists() ? FileUtils.getFileSize(dir) : 0;
	}
}

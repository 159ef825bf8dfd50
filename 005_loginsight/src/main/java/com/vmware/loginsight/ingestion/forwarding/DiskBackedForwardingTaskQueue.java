/*
 * Disk-backed blocking queue that holds PendingMessages batches waiting to be forwarded. A fixed
 * size gauge estimates each batch's size for the base recoverable queue, and cleanUp removes the
 * queue's whole directory from disk.
 */
package com.vmware.loginsight.ingestion.forwarding;

import com.vmware.loginsight.ingestion.queue.MessageSizeGaugeUtil;
import com.vmware.loginsight.ingestion.queue.RecoverableDiskBackedBlockingQueue;
import com.vmware.loginsight.ingestion.queue.SizeGauge;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.Logger;

/**
 * Blocking disk-backed queue made for forwarding messages. Takes in {@link PendingMessages} tasks as input.
 */
public class DiskBackedForwardingTaskQueue extends RecoverableDiskBackedBlockingQueue<PendingMessages> {

	private static final Logger logger = CustomLogger.getLogger(EventForwarderManager.class);

	/**
	 * Size estimate used by the base queue: a flat 8 bytes per batch plus the estimated size of
	 * its parsed messages.
	 */
	private static class PendingMessagesSizeGauge implements SizeGauge<PendingMessages> {
		@Override
		public int sizeOf(PendingMessages m) {
			int r = 8;
			r += MessageSizeGaugeUtil.sizeOfParsedMessages(m.getMessages());
			return r;
		}
	}

	private static final PendingMessagesSizeGauge SIZE_GAUGE = new PendingMessagesSizeGauge();

	public DiskBackedForwardingTaskQueue(int blockCapacity, int maxBlocks, File rootDir, String blockFileName) {
		super(blockCapacity, maxBlocks, SIZE_GAUGE, rootDir, blockFileName, PendingMessages.class);
	}

	/**
	 * Deletes the root directory and everything under it. A missing directory is a no-op, and a
	 * failed delete is only logged, so callers go on regardless.
	 */
	public void cleanUp() {
		if (rootDir.exists()) {
			try {
				FileUtils.deleteDirectory(rootDir);
			} catch (IOException e) {
				logger.error("Failed to delete the obsolete disk queue directory.", e);
			}
		}
	}
}

/*
 * Blocking FIFO queue with two tiers: a size-bounded RAM queue and an overflow tier of disk
 * blocks. Producers write to RAM only while the disk tier is empty, which includes any block
 * handed out and still draining, so no element overtakes ones spilled earlier. Consumers poll RAM;
 * when it is empty they claim the head disk block, drop the lock, refill RAM from it in batches
 * and retry. One lock with notEmpty and notFull conditions coordinates both sides, and observers
 * are notified of each disk-tier change.
 */
package com.vmware.loginsight.ingestion.queue;

import com.vmware.loginsight.lib.CustomLogger;

import java.io.IOException;
import java.util.Observable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TBase;

public abstract class DiskBackedBlockingQueue<E extends TBase<?, ?>> extends Observable implements IDiskBackedBlockingQueue<E> {
   private static Logger logger = CustomLogger.getLogger(DiskBackedBlockingQueue.class);

   private static final int DEFAULT_REPLENISH_BATCH_SIZE = 100;

   private final int blockCapacity;

   protected final SizeBasedRamQueue<E> ramQueue;
   protected final LinkedBlocks<E> diskQueue;

   protected int replenishBatchSize = DEFAULT_REPLENISH_BATCH_SIZE;

   protected final SizeGauge<E> sizeGauge;

   /** Lock held by take, poll, etc */
   private final Lock lock = new ReentrantLock();

   /** Wait queue for waiting takes */
   private final Condition notEmpty = lock.newCondition();

   /** Wait queue for waiting puts */
   private final Condition notFull = lock.newCondition();

   private final AtomicLong replenishCounter = new AtomicLong(0);

   public DiskBackedBlockingQueue(int blockCapacity, int maxBlocks, SizeGauge<E> sizeGauge) {
      this.blockCapacity = blockCapacity;
      this.ramQueue = new SizeBasedRamQueue<E>(blockCapacity, sizeGauge);
      // A block limit of zero means there is no disk tier: EmptyBlocks refuses every offer, so the
      // queue works from RAM alone. LinkedBlocks itself rejects a limit of zero.
      if (maxBlocks == 0) {
         diskQueue = new EmptyBlocks<E>();
      } else {
         diskQueue = newDiskQueue(blockCapacity, maxBlocks, sizeGauge);
      }
      this.sizeGauge = sizeGauge;
   }

   public E take() throws IOException, InterruptedException {
      CappedBlock<E> diskBlock = null;

      boolean replenished = false;
      while (true) {
         lock.lock();
         try {
            // Signals producers on behalf of the last refill, done here because signalling needs
            // the lock. That refill cleared the outstanding block, so the disk tier may now be
            // empty and adds to RAM allowed again.
            if (replenished) {
               notFull.signalAll();
               replenished = false;
            }
            for (;;) {
               E e = ramQueue.poll();
               if (e != null) {
                  notFull.signalAll();
                  return e;
               }
               // Only one disk block is drained at a time. While another thread refills from one,
               // this thread waits instead of claiming the next block, which keeps elements in
               // order.
               if (!diskQueue.hasOutstandingTaken()) {
                  diskBlock = diskQueue.poll();
               }
               if (diskBlock != null) {
                  // The lock is released while ramQueue is filled from the disk block.
                  break;
               }
               notEmpty.await();
            }
         } finally {
            lock.unlock();
         }
         // Runs without the lock so that disk reads do not hold up producers or other consumers.
         // The loop then retries RAM.
         replenishRamQueue(diskBlock);
         replenished = true;
         diskBlock = null;
      }
   }

   @Override
   public E poll() throws IOException {
      CappedBlock<E> diskBlock = null;

      boolean replenished = false;
      while (true) {
         lock.lock();
         try {
            if (replenished) {
               notFull.signalAll();
               replenished = false;
            }
            E e = ramQueue.poll();
            if (e != null) {
               notFull.signalAll();
               return e;
            }
            if (!diskQueue.hasOutstandingTaken()) {
               diskBlock = diskQueue.poll();
            }
            if (diskBlock == null) {
               return null;
            }
         } finally {
            lock.unlock();
         }
         replenishRamQueue(diskBlock);
         replenished = true;
         diskBlock = null;
      }
   }

   @Override
   public E poll(long timeout, TimeUnit unit) throws IOException, InterruptedException {
      // The deadline is fixed once, so time spent refilling from disk counts against the timeout.
      // nanos is recomputed on each pass.
      long expiry = System.nanoTime() + unit.toNanos(timeout);
      CappedBlock<E> diskBlock = null;

      boolean replenished = false;
      while (true) {
         lock.lock();
         try {
            if (replenished) {
               notFull.signalAll();
               replenished = false;
            }
            E e;
            long nanos = expiry - System.nanoTime();
            while ((e = ramQueue.poll()) == null) {
               if (!diskQueue.hasOutstandingTaken()) {
                  diskBlock = diskQueue.poll();
               }
               // A disk block claimed after the deadline is still drained before the next check.
               // With no block claimed, the method returns null.
               if (diskBlock != null || nanos <= 0) {
                  break;
               }
               nanos = notEmpty.awaitNanos(nanos);
            }
            if (e != null) {
               notFull.signalAll();
               return e;
            }
            if (diskBlock == null) {
               return null;
            }
         } finally {
            lock.unlock();
         }
         replenishRamQueue(diskBlock);
         replenished = true;
         diskBlock = null;
      }
   }

   @Override
   public void put(E e) throws IOException, InterruptedException {
      lock.lock();
      try {
         while (true) {
            // RAM is used only while the disk tier is empty; otherwise the element goes to disk so
            // that order is kept. put waits on notFull only when both tiers refuse the element.
            if (diskQueue.isEmpty() && ramQueue.add(e)) {
               break;
            }
            if (diskQueueOffer(e)) {
               break;
            }

            notFull.await();
         }
      } finally {
         // Placed in finally so that one waiting consumer is woken even when the wait is
         // interrupted.
         notEmpty.signal();
         lock.unlock();
      }

   }

   @Override
   public boolean offer(E e) throws IOException {
      lock.lock();
      try {
         if (diskQueue.isEmpty() && ramQueue.add(e)) {
            notEmpty.signal();
            return true;
         }
         if (!diskQueueOffer(e)) {
            return false;
         }
         notEmpty.signal();
         return true;
      } finally {
         lock.unlock();
      }
   }

   private boolean diskQueueOffer(E e) throws IOException {
      if (diskQueue.offer(e)) {
         // Observers hear of every element spilled to disk. They are called on this thread while
         // the queue lock is held.
         onDiskQueueChange();
         return true;
      } else {
         return false;
      }
   }

   @Override
   public boolean isEmpty() {
      return ramQueue.isEmpty() && diskQueue.isEmpty();
   }

   @Override
   public int sizeInMemory() {
      // Returns used RAM capacity in the units the size gauge measures, not an element count.
      return ramQueue.capacity - ramQueue.remainingCapacity();
   }

   @Override
   public int blocksOnDisk() {
      return diskQueue.numBlocks();
   }

   @Override
   public int maxBlocksOnDisk() {
      return diskQueue.maxBlocks();
   }

   @Override
   public long sizeOnDisk() {
      return diskQueue.totalSize();
   }

   @Override
   public int getBlockCapacity() {
      return blockCapacity;
   }

   protected abstract LinkedBlocks<E> newDiskQueue(int blockCapacity, int maxBlocks, SizeGauge<E> sizeGauge);

   /**
    * Moves the block into RAM in batches of replenishBatchSize. A block that RAM cannot hold in
    * full, such as one recovered from larger blocks, goes back to the head of the disk tier once
    * RAM takes no more, and a later take or poll resumes it. markConsumed runs in finally: a block
    * left outstanding after an IOException would stop every later disk poll.
    */
   protected void replenishRamQueue(CappedBlock<E> diskBlock) throws IOException {
      // Each refill is logged at info level with a running refill count and the block's used
      // capacity.
      logger.info(String.format("replenish from %s: count=%d, replenish size=%d, memory=%d, disk=%d, %d blocks",
            diskBlock.toString(), replenishCounter.incrementAndGet(), diskBlock.capacity - diskBlock.remainingCapacity(),
            sizeInMemory(), sizeOnDisk(), blocksOnDisk()));
      boolean hasMore = true;
      try {
         while (hasMore) {
            int inRam = ramQueue.elements();
            // ramQueue is filled without holding the lock; waiting takers are signalled after each batch.
            hasMore = diskBlock.consumeVia(ramQueue, replenishBatchSize);
            if (hasMore && ramQueue.elements() == inRam) {
               diskQueue.putBack(diskBlock);
               hasMore = false;
            }
            // The lock is taken only to signal, since a condition can be signalled only by the
            // thread that holds its lock.
            lock.lock();
            try {
               notEmpty.signalAll();
            } finally {
               lock.unlock();
            }
         }
      } finally {
         diskQueue.markConsumed(diskBlock);
         onDiskQueueChange();
      }
   }

   /**
    * setChanged must come first, because Observable.notifyObservers does nothing unless the
    * changed flag is set. Observers run synchronously on the calling thread.
    */
   protected void onDiskQueueChange() {
      setChanged();
      notifyObservers();
   }

   /**
    * Sealing the tail block makes the next disk write start a new block.
    */
   public void sealDiskBlock() {
      lock.lock();
      try {
         diskQueue.sealCurrentBlock();
      } finally {
         lock.unlock();
      }
   }

   /**
    * Zero or negative sizes are ignored and the previous batch size is kept.
    */
   public void setReplenishBatchSize(int batchSize) {
      if (batchSize > 0) {
         replenishBatchSize = batchSize;
      }
   }
}

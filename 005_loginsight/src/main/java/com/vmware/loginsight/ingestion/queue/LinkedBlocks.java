/*
 * Bounded FIFO list of capped blocks under its own lock. Writers append to the tail block until it
 * is full or sealed, then seal it and start a new one; once maxBlocks blocks exist, put waits and
 * offer fails. Readers take the head block, which is sealed and recorded as outstanding until
 * markConsumed, and putBack returns a partly drained block to the head. Outstanding blocks count
 * toward isEmpty but not toward numBlocks, totalSize or the maxBlocks limit.
 */
package com.vmware.loginsight.ingestion.queue;

import java.io.IOException;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.thrift.TBase;

public abstract class LinkedBlocks<E extends TBase<?, ?>> {
   protected final int perBlockCapacity;
   protected final int maxBlocks;
   private final LinkedList<CappedBlock<E>> blocks;

   /** Lock held by take, poll, etc */
   private final Lock lock = new ReentrantLock();

   /** Wait queue for waiting takes */
   private final Condition notEmpty = lock.newCondition();

   /** Wait queue for waiting puts */
   private final Condition notFull = lock.newCondition();

   /**
    * Holds blocks that were handed out but not yet marked consumed. It is a concurrent queue, so
    * hasOutstandingTaken and markConsumed work without the lock.
    */
   private final ConcurrentLinkedQueue<CappedBlock<E>> outstandingTaken;

   public LinkedBlocks(int perBlockCapacity, int maxBlocks) {
      if (perBlockCapacity <= 0 || maxBlocks <= 0) {
         throw new IllegalArgumentException("Invalid size limits for blocks");
      }
      this.perBlockCapacity = perBlockCapacity;
      this.maxBlocks = maxBlocks;
      this.blocks = new LinkedList<>();
      this.outstandingTaken = new ConcurrentLinkedQueue<CappedBlock<E>>();
   }

   public CappedBlock<E> take() throws InterruptedException, IOException {
      lock.lock();
      try {
         while (blocks.isEmpty()) {
            notEmpty.await();
         }
         CappedBlock<E> b = blocks.pollFirst();
         notFull.signalAll();
         outstandingTaken.add(b);
         // Sealing stops further writes into a block that a reader now owns. The notFull signal
         // above wakes writers, since a slot was freed.
         b.seal();
         return b;
      } finally {
         lock.unlock();
      }
   }

   public CappedBlock<E> poll() throws IOException {
      lock.lock();
      try {
         CappedBlock<E> b = blocks.pollFirst();
         if (b == null) {
            return null;
         }
         notFull.signalAll();
         outstandingTaken.add(b);
         b.seal();
         return b;
      } finally {
         lock.unlock();
      }
   }

   public boolean hasOutstandingTaken() {
      return !outstandingTaken.isEmpty();
   }

   public void markConsumed(CappedBlock<E> e) {
      outstandingTaken.remove(e);
   }

   /**
    * Puts a handed-out block that is not yet fully consumed back at the head, so the next take or
    * poll resumes it.
    */
   public void putBack(CappedBlock<E> b) {
      lock.lock();
      try {
         blocks.addFirst(b);
         notEmpty.signalAll();
      } finally {
         lock.unlock();
      }
   }

   public void put(E e) throws InterruptedException, IOException {
      lock.lock();
      try {
         for (;;) {
            CappedBlock<E> last = blocks.peekLast();
            // add is tried only on an unsealed tail; a full or sealed tail needs a new block. For
            // example, with maxBlocks 3 and three blocks queued, the writer waits until a take or
            // poll frees one.
            if (last == null || last.isSealed() || !last.add(e)) {
               if (blocks.size() < maxBlocks) {
                  // A tail that just refused the element is sealed, so it never accepts later
                  // elements that would sit behind those in the new block.
                  if (last != null && !last.isSealed()) {
                     last.seal();
                  }
                  last = newBlock(perBlockCapacity);
                  last.add(e);
                  blocks.add(last);
                  notEmpty.signal();
                  return;
               } else {
                  notFull.await();
               }
            } else {
               notEmpty.signal();
               return;
            }
         }
      } finally {
         lock.unlock();
      }
   }

   public boolean offer(E e) throws IOException {
      lock.lock();
      try {
         CappedBlock<E> last = blocks.peekLast();
         if (last == null || last.isSealed() || !last.add(e)) {
            if (blocks.size() < maxBlocks) {
               if (last != null && !last.isSealed()) {
                  last.seal();
               }
               last = newBlock(perBlockCapacity);
               last.add(e);
               blocks.add(last);
               notEmpty.signal();
               return true;
            } else {
               return false;
            }
         } else {
            notEmpty.signal();
            return true;
         }
      } finally {
         lock.unlock();
      }
   }

   /**
    * A block still being drained makes the tier non-empty, so callers that route by isEmpty keep
    * writing here until that block is consumed.
    */
   public boolean isEmpty() {
      if (hasOutstandingTaken()) {
         return false;
      }
      lock.lock();
      try {
         return blocks.size() == 0;
      } finally {
         lock.unlock();
      }
   }

   /**
    * Appends a ready-made block after sealing the old tail, so no later element lands ahead of it.
    */
   public void addBlock(CappedBlock<E> block) {
      lock.lock();
      try {
         CappedBlock<E> last = blocks.peekLast();
         if (last != null && !last.isSealed()) {
            last.seal();
         }
         blocks.add(block);
         notEmpty.signalAll();
      } finally {
         lock.unlock();
      }
   }

   protected abstract CappedBlock<E> newBlock(int capacity) throws IOException;

   public int numBlocks() {
      return blocks.size();
   }

   public int maxBlocks() {
      return maxBlocks;
   }

   /**
    * Sums the used capacity of queued blocks only; outstanding blocks are left out.
    */
   public long totalSize() {
      long total = 0;
      lock.lock();
      try {
         for (CappedBlock<E> b : blocks) {
            total += (b.capacity - b.remainingCapacity());
         }
      } finally {
         lock.unlock();
      }
      return total;
   }

   public void sealCurrentBlock() {
      lock.lock();
      try {
         final CappedBlock<E> last = blocks.peekLast();
         if (last != null && !last.isSealed()) {
            last.seal();
         }
      } finally {
         lock.unlock();
      }
   }
}

/*
 * Disk tier with no room, used when a queue is built with zero disk blocks. Offers fail, polls
 * return null and it always reports empty, so the owning queue keeps everything in RAM.
 */
package com.vmware.loginsight.ingestion.queue;

import org.apache.thrift.TBase;

public class EmptyBlocks<E extends TBase<?, ?>> extends LinkedBlocks<E> {
   public EmptyBlocks() {
      // Limits of 1 and 1 pass the LinkedBlocks check that both limits are positive; no block is
      // ever created.
      super(1, 1);
   }

   @Override
   public CappedBlock<E> take() throws InterruptedException {
      throw new InterruptedException("take() would block indefinitely");
   }

   @Override
   public CappedBlock<E> poll() {
      return null;
   }

   @Override
   public boolean hasOutstandingTaken() {
      return false;
   }

   @Override
   public void markConsumed(CappedBlock<E> e) {
   }

   @Override
   public void put(E e) throws InterruptedException {
      throw new InterruptedException("put() would block indefinitely");
   }

   @Override
   public boolean offer(E e) {
      return false;
   }

   @Override
   public boolean isEmpty() {
      return true;
   }

   @Override
   public int numBlocks() {
      return 0;
   }

   @Override
   public long totalSize() {
      return 0;
   }

   @Override
   public void sealCurrentBlock() {
   }

   @Override
   protected CappedBlock<E> newBlock(int capacity) {
      throw new UnsupportedOperationException();
   }
}

/*
 * Abstract fixed-capacity block of Thrift elements whose capacity is measured through a SizeGauge.
 * Subclasses add elements, feed up to maxCount elements into a target block while reporting
 * whether more remain, and seal against further adds.
 */
package com.vmware.loginsight.ingestion.queue;

import java.io.IOException;

import org.apache.thrift.TBase;

public abstract class CappedBlock<E extends TBase<?, ?>> {
   protected final int capacity;
   protected final SizeGauge<E> sizeGauge;

   public CappedBlock(int capacity, SizeGauge<E> sizeGauge) {
      this.capacity = capacity;
      this.sizeGauge = sizeGauge;
   }

   public abstract boolean add(E e) throws IOException;

   public abstract int remainingCapacity();

   public abstract boolean consumeVia(CappedBlock<E> target, int maxCount) throws IOException;

   public abstract void seal();

   public abstract boolean isSealed();
}

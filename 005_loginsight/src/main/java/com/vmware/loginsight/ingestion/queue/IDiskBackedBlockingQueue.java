/*
 * Contract for a blocking queue split into a memory tier and a tier of disk blocks. It covers
 * plain and timed polls, blocking put, offer, size figures for each tier and observer
 * registration.
 */
package com.vmware.loginsight.ingestion.queue;

import java.io.IOException;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

public interface IDiskBackedBlockingQueue<E> {
   boolean isEmpty();

   int sizeInMemory();

   int blocksOnDisk();

   int maxBlocksOnDisk();

   long sizeOnDisk();

   int getBlockCapacity();

   E poll() throws IOException;

   E poll(long timeout, TimeUnit unit) throws IOException, InterruptedException;

   void put(E e) throws IOException, InterruptedException;

   boolean offer(E e) throws IOException;

   void addObserver(Observer o);

   void deleteObserver(Observer o);
}

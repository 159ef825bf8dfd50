package com.vmware.loginsight.ingestion.routing;

/**
 * An event that stays signalled once set, releasing every waiter, until it is reset.
 */
public class ManualResetEvent {

   private boolean signalled;

   public ManualResetEvent(boolean signalled) {
      this.signalled = signalled;
   }

   public synchronized void set() {
      signalled = true;
      notifyAll();
   }

   public synchronized void reset() {
      signalled = false;
   }

   public synchronized void waitOne() throws InterruptedException {
      while (!signalled) {
         wait();
      }
   }

   /**
    * @return true if the event was signalled within the timeout
    */
   public synchronized boolean waitOne(long millis) throws InterruptedException {
      long deadline = System.currentTimeMillis() + millis;
      long left = millis;
      while (!signalled && left > 0) {
         wait(left);
         left = deadline - System.currentTimeMillis();
      }
      return signalled;
   }
}

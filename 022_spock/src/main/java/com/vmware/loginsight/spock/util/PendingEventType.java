package com.vmware.loginsight.spock.util;

import com.vmware.loginsight.spock.leo.LeoGuid;

/**
 * An event type which has not been learnt yet, with the number of its messages and
 * the time span they cover.  Returned by
 * {@link SpockData#getPendingEventTypes(int, int)}.
 */
public class PendingEventType {

   /**
    * Set up a new pending event type info object.
    * 
    * @param eventType to signify a type.
    * @param count number of messages that fall into the model
    * @param firstTime timestamp of the first log in the model
    * @param lastTime timestamp of the last log in the model
    */
   public PendingEventType(LeoGuid eventType, long count, long firstTime, long lastTime) {
      // eventType must be non-null, because equals and hashCode use it without a check.
      this.eventType = eventType;
      this.count = count;
      // Times are stored as given; nothing checks firstTime against lastTime.
      this.firstTime = firstTime;
      this.lastTime = lastTime;
   }
   
   /** Get the event type signified. */
   public LeoGuid getEventType() {
      return eventType;
   }
   
   /** Get the number of messages that fall into the model */
   public long getCount() {
      return count;
   }
   
   /** Get the timestamp of the first log in the model */
   public long getFirstTime() {
      return firstTime;
   }
   
   /** Get the timestamp of the last log in the model */
   public long getLastTime() {
      return lastTime;
   }
   
   @Override
   public boolean equals(Object o) {
      if (o == null || !(o instanceof PendingEventType)) {
         return false;
      }
      PendingEventType that = (PendingEventType) o;
      // Equality is by event type only, ignoring count and times. A hash set keeps the first entry
      // for a type and rejects later ones with other counts.
      return eventType.equals(that.eventType);
   }
   
   @Override
   public int hashCode() {
      // Matches equals: the same event type gives the same hash.
      return eventType.hashCode();
   }
   
   private final LeoGuid eventType;
   private final long count;
   private final long firstTime;
   private final long lastTime;
}

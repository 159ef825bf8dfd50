package com.vmware.loginsight.spock.util;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.TimeRange;
import com.vmware.loginsight.spock.leo.ClusterModel;
import com.vmware.loginsight.spock.leo.LeoGuid;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Interface to read/write persisted data used for Leo.
 */
public interface SpockData {
   
   /** A subset of an event type containing event type guid, the text pattern and the types. */
   public static class EventType {
      /**
       * The guid, pattern and list are kept as given. The list is not copied, so later changes by
       * the caller show through getTypes().
       */
      public EventType(LeoGuid guid, String pattern, List<FieldType> types) {
         this.guid = guid;
         this.pattern = pattern;
         this.types = types;
      }
      
      /**
       * Return the guid of this event type.
       */
      public LeoGuid getGuid() {
         return guid;
      }
      
      /**
       * Return the pattern of this event type.
       */
      public String getPattern() {
         return pattern;
      }
      
      /**
       * Return the list of field types in this event type.
       */
      public List<FieldType> getTypes() {
         return types;
      }
      
      private final LeoGuid guid;
      private final String pattern;
      private final List<FieldType> types;
   }
   
   /**
    * Returns a list of structures yet to be transformed into event types.
    *
    * @param limit how many items to return
    * @param offset the number of items to skip
    * @return list of zero or more items
    * @throws SpockException if there is a problem
    */
   List<PendingEventType> getPendingEventTypes(int limit, int offset) throws SpockException;

   /**
    * Save an event type to the data set.
    * 
    * @param eventType an {@link EventType} to save
    * @throws SpockException if there is a problem
    */
   void saveEventType(EventType eventType) throws SpockException;

   /**
    * Get an event type from the data set.
    * 
    * @param guid an {@link LeoGuid} whose event type is to be returned
    * @return an {@link EventType}
    * @throws SpockException if there is a problem
    */
   EventType getEventType(LeoGuid guid) throws SpockException;

   /**
    * Returns a list of all event types.
    *
    * @return list of zero or more items
    * @throws SpockException if there is a problem
    */
   Collection<EventType> getAllEventTypes() throws SpockException;

   /**
    * Pairs one pattern text with the set of event type guids that share it, as returned by
    * getAllPatterns.
    */
   public static class PatternGuids {
      /**
       * The set is kept as given, not copied.
       */
      public PatternGuids(String pattern, Set<LeoGuid> guids) {
         this.pattern = pattern;
         this.guids = guids;
      }
      
      public String getPattern() {
         return pattern;
      }
      
      public Set<LeoGuid> getGuids() {
         return guids;
      }
      
      /**
       * These fields are not final, but nothing in this class assigns them after construction.
       */
      private String pattern;
      private Set<LeoGuid> guids;
   }

   /**
    * Returns a list of pattern texts and their guids, limiting to the given number.
    *
    * @param limit maximum number of patterns to return
    * @return list of zero or more items
    * @throws SpockException if there is a problem
    */
   Collection<PatternGuids> getAllPatterns(int limit) throws SpockException;

   /**
    * Returns the set of event type guids that a type is aliased with.
    *
    * @param guid guid of the event type
    * @return zero or more leo guids
    * @throws SpockException if there is a problem reading the database
    */
   Set<LeoGuid> expandEventType(LeoGuid guid) throws SpockException;

   /**
    * Updates the database with a set of clusters.
    * @param model
    * @param force
    *
    * @throws SpockException
    */
   void updateClusters(ClusterModel<Long> model, boolean force) throws SpockException;

   /**
    * Return a mapping between pattern guids and the number of clusters with that pattern.
    *
    * @return a map between pattern guids and cluster count
    * @throws SpockException if there is a problem reading the database
    */
   Map<Integer, Integer> getClusterCounts() throws SpockException;

   /**
    * Return a mapping between field pattern guids and the number of patterns with that value.
    */
   Map<Integer, Integer> getPatternCounts() throws SpockException;

   /**
    * Returns a list of cluster guids that have no pattern yet.
    *
    * @param offset
    * @param limit
    * @return a list of cluster guids
    * @throws SpockException if there is a problem reading the database
    */
   Collection<LeoGuid> getOrphanClusters(long offset, long limit) throws SpockException;

   /**
    * Returns a list of patterns that have no clusters.
    *
    * @return a list of patterns
    * @throws SpockException if there is a problem reading the database
    */
   Collection<String> getOrphanPatterns() throws SpockException;

   /**
    * Permanently delete a cluster.
    *
    * @param guid of the cluster to remove
    * @throws SpockException
    */
   void deleteCluster(LeoGuid guid) throws SpockException;

   /**
    * Permanently delete a pattern.
    *
    * @param pattern pattern text
    * @throws SpockException
    */
   void deletePattern(String pattern) throws SpockException;

   /**
    * Mark the pattern for relearning.
    *
    * @param pattern pattern text
    * @throws SpockException
    */
   void markPatternForRelearning(String pattern) throws SpockException;

   /**
    * Take out a lease on the event type.
    *
    * @param guid guid of the event type
    * @param duration the lease time
    * @param unit the unit of the "duration" parameter
    * @throws SpockException
    */
   void leaseEventType(LeoGuid guid, long duration, TimeUnit unit) throws SpockException;

   /**
    * Returns if event type exists and is leased.
    * 
    * @param guid of the {@link LeoGuid} to check
    * @return true if event type is leased
    * @throws SpockException database exception
    */
   boolean isEventTypeLeased(LeoGuid guid) throws SpockException;

   /**
    * Returns if event type exists and its model is valid.
    * 
    * @param guid of the {@link LeoGuid} to check
    * @return true if the pattern is valid
    * @throws SpockException database exception
    */
   boolean validatePattern(LeoGuid guid) throws SpockException;

   /**
    * Release a lease.
    *
    * @param guid guid of the event type
    * @throws SpockException
    */
   void releaseEventType(LeoGuid guid) throws SpockException;

   /**
    * Fetch the expiration of the lease.
    *
    * @param guid of the event type
    * @return a time in System.currentTimeMillis() format, or null
    *   if field doesn't exist.
    * @throws SpockException
    */
   Long getLeaseExpiration(LeoGuid guid) throws SpockException;

   /**
    * Return a {@link TimeRange} of all samples associated with a guid.
    *
    * @param guid
    * {@link LeoGuid} value
    * @return a tuple with the first and last timestamps in the range.
    * @throws SpockException if there is a problem reading the database
    */
   TimeRange getEventTypeTimeRange(LeoGuid guid) throws SpockException;

   /**
    * Returns the number of sample messages an event type has.
    * 
    * @param guid
    *           of the pattern
    * @return count
    * @throws SpockException
    *            problem with db access
    */
   long getEventTypeCount(LeoGuid guid) throws SpockException;

   /**
    * Given the pattern of log text of an queried event type, this function returns a set of
    * {@link LeoGuid}s that may correspond to the event type. These guids can be
    * passed into {@link #getEventType} to get all information of the actual event type.
    * 
    * @param pattern
    *           pattern text
    * @return set of guids, which may be empty
    */
   Set<LeoGuid> getEventTypes(String pattern) throws SpockException;

   /**
    * Returns if an event type has at least one named field.
    * 
    * @param guid
    *           guid for event type
    * @return if event type has named fields
    * @throws SpockException
    *            problem with db access
    */
   boolean hasNamedFields(LeoGuid guid) throws SpockException;

   /**
    * Learning record of one pattern, as returned by getPatternLearningStatus and
    * getAllPatternLearningStatus.
    */
   public static class PatternLearningStatus {
      /**
       * Values are stored unchecked. savePatternLearningSuccess describes the same pair as the
       * time of the last operation and the last time covered.
       */
      public PatternLearningStatus(LeoGuid guid, long time, long lastTime, long failureCount, String newestFailure) {
         this.guid = guid;
         this.time = time;
         this.lastTime = lastTime;
         this.failureCount = failureCount;
         this.newestFailure = newestFailure;
      }

      public LeoGuid getGuid() {
         return guid;
      }

      public long getTime() {
         return time;
      }

      public long getLastTime() {
         return lastTime;
      }

      public long getFailureCount() {
         return failureCount;
      }

      /**
       * Judged from the failure text alone. A status with a nonzero failureCount still reports
       * false when that text is empty.
       */
      public boolean isFailure() {
         return !StringUtils.empty(newestFailure);
      }

      /**
       * Returned as stored; isFailure() tells whether it holds a failure.
       */
      public String getLastFailure() {
         return newestFailure;
      }

      /**
       * The identifier of the pattern.
       */
      private final LeoGuid guid;

      private final long time;

      private final long lastTime;

      /**
       * Number of learning failures.
       */
      private final long failureCount;

      /**
       * Gives a hint about what went wrong while the pattern was trying to be learned.
       */
      private final String newestFailure;
   }

   /**
    * Return the learning status of patterns.
    *
    * @param patterns set of patterns to lookup
    * @return a map of pattern statuses
    * @throws SpockException if there is a problem reading the database
    */
   Map<LeoGuid, PatternLearningStatus> getPatternLearningStatus(Set<LeoGuid> patterns) throws SpockException;

   /**
    * Return the learning status of all patterns.
    *
    * @return the pattern statuses
    * @throws SpockException if there is a problem reading the database
    */
   Iterable<PatternLearningStatus> getAllPatternLearningStatus() throws SpockException;

   /**
    * Record that a pattern was learned.
    *
    * @param guid the identifier for the pattern
    * @param time time of the last operation
    * @param lastTime last time covered
    * @throws SpockException
    */
   void savePatternLearningSuccess(LeoGuid guid, long time, long lastTime) throws SpockException;

   /**
    * Set a failure.
    * 
    * @param guid      the identifier for the pattern
    * @param time      time of the last success
    * @param leaseTime time of the failure
    * @param failure   description of why this pattern was not learned
    * @param clearInc  failure count increment
    * @throws SpockException
    */
   void savePatternLearningFailure(LeoGuid guid, long time, long leaseTime, String failure, long clearInc) throws SpockException;

   /** Count the number of clusters. */
   long countClusters() throws SpockException;

   /**
    * The two timeouts take different units, seconds and milliseconds, so keep them apart when
    * passing values through.
    */
   String acquireGlobalQuery(int timeoutSeconds, long timeoutMillis) throws SpockException;
   void releaseGlobalQuery(String queryString) throws SpockException;

   /**
    * Tries to acquire an exclusive lock for a task. Later {@code releaseExclusiveTask} can
    * be invoked to release the lock while it is still active.
    * 
    * @param threadId
    *           the identifier for the task within Leo
    * @param taskId
    *           the identifier for the task-instance within Leo
    * @param duration
    *           lease duration in milliseconds
    * @return if the task was able to obtain exclusive access
    * @throws SpockException
    *            problem with db access
    */
   boolean acquireExclusiveTask(String threadId, String taskId, long duration)
         throws SpockException;

   /**
    * Renews the lock on a pair of identifiers (see {@link #acquireExclusiveTask}).
    * 
    * @param threadId
    *           the identifier for the task within Leo
    * @param taskId
    *           the identifier for the task-instance within Leo
    * @param duration
    *           lease duration in milliseconds
    * @return if the task was able to obtain exclusive access
    * @throws SpockException
    *            problem with db access
    */
   boolean renewExclusiveTask(String threadId, String taskId, long duration)
         throws SpockException;

   /**
    * Gives up a task lease. This is specific to a pair of identifiers.
    *
    * @throws SpockException
    *    problem with db access
    */
   void releaseExclusiveTask(String threadId, String taskId) throws SpockException;
}

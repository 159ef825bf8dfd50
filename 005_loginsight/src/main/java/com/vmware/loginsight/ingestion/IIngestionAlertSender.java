package com.vmware.loginsight.ingestion;

import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.config.AlertsConfig;
import com.vmware.loginsight.ingestion.importer.IngestionHostInfo;

import java.util.Collection;
import java.util.List;

/**
 * This is the interface through which ingestion subsystem sends alerts. It is
 * independent of specific alert implementation.
 */
public interface IIngestionAlertSender {
   /**
    * @param availBytes
    *           number of available bytes on the storage
    * @param requiredBytes
    *           number of bytes required to write a full bucket
    */
   void raiseOutOfDiskAlert(long availBytes, long requiredBytes);

   /**
    * @param bucketIDs
    *           ids of corrupt buckets
    */
   void raiseCorruptBucketsAlert(Collection<BucketId> bucketIDs);

   /**
    * @param numPending
    *           number of buckets pending for archive
    */
   void raisePendingArchivesAlert(int numPending);

   /**
    * Raised when the repository uses more disk space than its configured
    * limit and data has been deleted to free up space.
    *
    * @param used
    *           storage size in bytes
    * @param spaceLimitBytes
    *           the configured quota for the storage
    * @param oldestDeletedDataTime
    *           timestamp of the oldest deleted data
    * @param oldestRetainedDataTime
    *           timestamp of the oldest retained data
    */
   void raiseRepositoryRetentionAlert(long used, long spaceLimitBytes, long oldestDeletedDataTime, long oldestRetainedDataTime);

   /**
    * Reports the given ingestion hosts as dormant. The alert configuration is passed in with each
    * call.
    */
   void raiseDormantHostAlert(List<IngestionHostInfo> ingestionHostInfos, AlertsConfig alertsConfig);

   /**
    * Hourly and daily values are paired with their SLA start marks: lastHour with
    * slaStartMarkHour, and lastDay with slaStartMarkDay.
    */
   void raiseBucketRotateAlert(long lastHour, long lastDay, long slaStartMarkHour, long slaStartMarkDay);

   /**
    * The DiskSpaceChangeAlert event is raised when disk size is detected as changed.
    *
    * @param lastDiskSize
    *           the last disk size before the size change was detected.
    * @param currentDiskSize
    *           the current disk size.
    */
   void raiseDiskSpaceChangeAlert(long lastDiskSize, long currentDiskSize);

   /**
    * The DroppedMessageAlert is raised when Log Insight drops messages.
    *
    * @param dropCount
    *           the total number of drops in this time window;
    * @param messageCount
    *           the total number of messages received in this time window.
    */
   void raiseDroppedMessageAlert(long dropCount, long messageCount);

   /**
    * The BadSyslogSSLCertificateAlert is raised when Log Insight cannot find or validate a CA certificate.
    *
    * @param reason
    * 		The reason that makes us fail to load the certificates.
    */
   void raiseBadSyslogSSLCertificateAlert(String reason);

   /**
    * The DiskSpaceExcessiveUsageAlert event is raised when the disk is using more space than
    * the configured disk space capacity limit.
    *
    * @param diskSize
    * 		the current disk size when this breach was detected
    * @param currentUsedSize
    * 		the space used by logInsight at the time of breach
    * @param diskSpaceCapacityReachedLimit
    * 		the limit that was breached
    * @param warningLevel
    * 		the type of breach detected(soft, hard etc..)
    */
   void raiseDiskSpaceExcessiveUsageAlert(long diskSize, long currentUsedSize,
                                          long diskSpaceCapacityReachedLimit, long warningLevel);
}

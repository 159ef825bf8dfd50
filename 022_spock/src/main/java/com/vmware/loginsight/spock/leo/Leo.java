/*
 * Clusters log messages by trying the field-based extractor first and, when it gives no vector,
 * the bag-of-words extractor. The resulting vector goes to a LeaderClusterer over the local
 * ClusterModel. Leaders received from elsewhere are merged into that model asynchronously through
 * a small thread pool. The bag-of-words extractor can be rebuilt with an optional random-token
 * detector loaded from a versioned model file.
 */
package com.vmware.loginsight.spock.leo;

import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.executor.NamedThreadFactory;
import com.vmware.loginsight.commons.logging.LogWarningSuppressor;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.spock.leo.smartfilter.RandomTokenDetector;
import com.vmware.loginsight.spock.util.FeatureVector;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

public class Leo
{
   public static final short VERSION = 4;

   public Leo(final ClusterModelUpdater clusterUpdater, int numFeatures, double threshold, ClusterModel<Long> localClusterModel)
   {
      this(clusterUpdater, numFeatures, threshold, 0, localClusterModel);
   }

   public Leo(final ClusterModelUpdater clusterUpdater, int numFeatures, double threshold, int filterVersion, ClusterModel<Long> localClusterModel)
   {
      resetBowExtractor(numFeatures, filterVersion);
      fieldsExtractor = new FieldsExtractor(numFeatures);
      clusterer = new LeaderClusterer(clusterUpdater, numFeatures, threshold, localClusterModel);
      // One core thread and up to four, with a queue of 8192. Extra threads start only once the
      // queue is full. When the pool is saturated, the oldest queued merge is discarded without
      // logging and the new one is retried.
      updateFunnel = new ThreadPoolExecutor(1, 4, 0L,
         TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(8192),
         new NamedThreadFactory("LeoClusterUpdater"), new ThreadPoolExecutor.DiscardOldestPolicy());
   }

   /**
    * Works like discard-oldest but logs every retry through a suppressor with a one-minute window.
    * It does nothing once the executor is shut down, so the task is then lost.
    */
   private static class VerboseDiscardOldestPolicy implements RejectedExecutionHandler
   {
      private final static LogWarningSuppressor suppressedLogger = new LogWarningSuppressor(logger, TimeUnit.MINUTES.toMillis(1));

      @Override
      public void rejectedExecution(Runnable r, ThreadPoolExecutor e)
      {
         if (!e.isShutdown())
         {
            Runnable evicted = e.getQueue().poll();
            if (evicted == null)
            {
               suppressedLogger.warn("Retrying " + r + " for " + e);
            } else
            {
               suppressedLogger.warn("Retrying " + r + " after evicting " + evicted + "from " + e);
            }
            e.execute(r);
         }
      }
   }

   public Pair<LeoLeader<Long>, Boolean> cluster(LogMessage logMessage)
   {
      final long timestamp = logMessage.getTimestamp();
      FeatureVector<Long> fieldFeatures;
      // Field features take precedence; FieldsExtractor returns null when no special fields match.
      if ((fieldFeatures = fieldsExtractor.extractFeatures(logMessage)) != null)
      {
         logger.debug("Leo cluster by fields.");
         return cluster(fieldFeatures, timestamp);
      } else
      {
         FeatureVector<Long> bowFeatureVector = bowExtractor.extractFeatures(logMessage);
         return cluster(bowFeatureVector, timestamp);
      }
   }

   protected Pair<LeoLeader<Long>, Boolean> cluster(final FeatureVector<Long> features, long timestamp)
   {
      return clusterer.clusterInstance(features, timestamp);
   }

   public ClusterModel<Long> getClusterModel()
   {
      return clusterer.getClusterModel();
   }

   /**
    * Returns at once and the merge runs later on a pool thread, so the model may not yet reflect
    * updatedLeaders when this returns. The list must stay unchanged until the merge has run.
    */
   public void updateLocalClusterModel(final List<LeoLeader<Long>> updatedLeaders)
   {
      updateFunnel.submit(new Callable<Void>()
      {
         @Override
         public Void call()
         {
            getClusterModel().addOrUpdateLeaders(updatedLeaders);
            return null;
         }
      });
   }

   public void resetBowExtractor(final int numFeatures, final int filterVersion)
   {
      RandomTokenDetector randomTokenDetector = null;
      // A version of 0 or below means no detector, so BowExtractor receives null.
      if (filterVersion > 0)
      {
         final String path = getModelPath(filterVersion);
         randomTokenDetector = new RandomTokenDetector(path);
      }
      bowExtractor = new BowExtractor(numFeatures, randomTokenDetector);
   }

   protected String getModelPath(final int filterVersion)
   {
      // Example: version 2 gives random_token_detector_v2.xml, resolved by FileManager under etc
      // in the application.
      final String modelName = String.format(SMART_FILTER_MODEL, filterVersion);
      return FileManager.getUnsafeLocationInApplication(FileUtils.join("etc", modelName));
   }

   private FeatureExtractor<Long> bowExtractor;
   private final FieldsExtractor fieldsExtractor;
   private final LeaderClusterer clusterer;
   protected final ThreadPoolExecutor updateFunnel;

   public static final String SMART_FILTER_MODEL = "random_token_detector_v%d.xml";

   private static Logger logger = CustomLogger.getLogger(Leo.class);
}

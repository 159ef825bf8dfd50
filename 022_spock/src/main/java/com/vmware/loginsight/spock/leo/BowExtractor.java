/*
 * Turns a log message into a bag-of-words feature vector. The LeoNormalizer feeds tokens to one
 * callback and CSV signals to another. Each kept token is hashed with 128-bit Murmur3 and padded
 * to a long, and the hashes are wrapped in a sorted BowFeatureVector. Messages flagged as CSV, and
 * messages that yield no usable token, map to fixed shared vectors instead of per-message ones.
 */
package com.vmware.loginsight.spock.leo;

import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.spock.leo.smartfilter.RandomTokenDetector;
import com.vmware.loginsight.spock.util.FeatureVector;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.hsqldb.lib.StringUtil;

public class BowExtractor  implements FeatureExtractor<Long>
{
   public BowExtractor(final int maxFeatures)
   {
      this(maxFeatures, null);
   }

   public BowExtractor(final int maxFeatures, final RandomTokenDetector randomTokenDetector)
   {
      this.maxFeatures = maxFeatures;
      leoNormalizer = new LeoNormalizer(maxFeatures, randomTokenDetector);
   }

   /**
    * These hashes stand for "no token" and "CSV", letting all such messages land in one shared
    * cluster each.
    */
   private static final Long[] empty = new Long[] { generateHashCode("LEO_FOUND_NO_TOKEN") };
   private static final BowFeatureVector emptyFeatures = new BowFeatureVector(empty);

   private static final Long[] csv = new Long[] { generateHashCode("LEO_CSV_TOKEN")};
   private static final BowFeatureVector csvFeatures = new BowFeatureVector(csv);

   private final int maxFeatures;

   private LeoNormalizer leoNormalizer;

   @Override
   public FeatureVector<Long> extractFeatures(final LogMessage message)
   {
      // The lambdas below can only capture effectively final locals, so AtomicIntegers serve as
      // the mutable counters.
      final AtomicInteger featureCount = new AtomicInteger(0);
      final AtomicInteger csvCount = new AtomicInteger(0);
      final Long[] features = new Long[maxFeatures];
      leoNormalizer.normalize(message,
         token -> addToFeatures(features, featureCount, token),
         () -> incrementAndFalse(csvCount));
      // Any CSV signal takes precedence over the tokens collected, even when tokens were also
      // added.
      if (csvCount.get()> 0)
      {
         return csvFeatures;
      }

      if (featureCount.get() == 0)
      {
         return emptyFeatures;
      }

      // Trims the buffer to its filled part. For example, maxFeatures 20 with 7 tokens kept yields
      // a vector of 7 hashes.
      return new BowFeatureVector(Arrays.copyOf(features, featureCount.get()));
   }

   private boolean addToFeatures(final Long[] features, final AtomicInteger featureCount, final String token)
   {
      // Empty tokens are skipped and, once the buffer is full, every further token is refused. At
      // most maxFeatures hashes are ever stored.
      if (StringUtil.isEmpty(token) || featureCount.get() >= maxFeatures)
      {
         return false;
      }
      features[featureCount.getAndIncrement()] = generateHashCode(token);
      return true;
   }

   /**
    * Always answers false after counting, so the normalizer gets the same reply for every CSV
    * signal.
    */
   private boolean incrementAndFalse(final AtomicInteger ai)
   {
      ai.incrementAndGet();
      return false;
   }

   private static HashFunction getHashFunction()
   {
      return Hashing.murmur3_128();
   }

   protected static long generateHashCode(final String token)
   {
      final HashFunction hash = getHashFunction();
      return hash.hashString(token, StandardCharsets.UTF_8).padToLong();
   }
}

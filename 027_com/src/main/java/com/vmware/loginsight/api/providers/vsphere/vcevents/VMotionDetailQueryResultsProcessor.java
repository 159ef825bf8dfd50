/*
 * Pulls vMotion identifiers and timing statistics out of raw vCenter log message text using
 * regular expressions. A caller first passes extractIdsUsingRegex a search result holding exactly
 * one message to get its opid and migid. It then passes that pair, together with a second search
 * result holding exactly two messages, to extractVMotionDetails. processItem parses each of those
 * messages as a source or destination result, reading each field through extractFieldUsingRegex,
 * and mergeResults sums the two and stamps the ids on the combined stats. The only shared state is
 * the logger and the two precompiled patterns.
 */
package com.vmware.loginsight.api.providers.vsphere.vcevents;

import com.vmware.loginsight.analytics.MessageIdTimestamp;
import com.vmware.loginsight.analytics.SearchResults;
import com.vmware.loginsight.api.providers.vsphere.vcevents.models.LIVMotionStats;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;

public class VMotionDetailQueryResultsProcessor {
   private static final Logger logger = CustomLogger.getLogger(VMotionDetailQueryResultsProcessor.class);

   /**
    * The lazy quantifiers capture the id after the first "opid=" that follows the first
    * "vpxd-main", and the id must be closed by "]"; for example "... vpxd-main ... opid=abc-12]
    * ..." yields "abc-12".
    */
   private static final Pattern patternOpId = Pattern.compile("^.*?vpxd-main.*?opid=([a-z0-9-:]+)].*$", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
   /**
    * Captures the token between "with migid " and " as operation:" after "vpxd-main"; callers
    * lowercase the input before matching.
    */
   private static final Pattern patternMigId = Pattern.compile("^.*?vpxd-main.*?with migid ([a-z0-9-:]+) as operation:.*$", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

   /**
    * Both ids come from the same single message, and either half of the returned pair is null when
    * its pattern finds nothing. A null msgIds collection, or any count other than one, throws
    * RuntimeException.
    */
   public static Pair<String, String> extractIdsUsingRegex(SearchResults searchResults) {
      if (searchResults.getMessageResults().getMsgIds() != null && searchResults.getMessageResults().getMsgIds().size() == 1) {
         MessageIdTimestamp mId = searchResults.getMessageResults().getMsgIds().stream().findFirst().orElse(null);
         assert mId != null;
         String opId = extractOpId(mId.getMsgContent().getOriginalText().toLowerCase());
         String migId = extractMigId(mId.getMsgContent().getOriginalText().toLowerCase());
         return new Pair(opId, migId);
      } else {
         throw new RuntimeException("Cannot proceed with Unexpected Log Results");
      }
   }

   private static String extractOpId(String inputStr) {
      Matcher matcher = patternOpId.matcher(inputStr);
      if (matcher.find()) {
         String value = matcher.group(1);
         if (value != null && !value.isEmpty()) {
            logger.debug("Extracted Value of opID: {}", value);
            return value;
         }
      } else {
         logger.warn("extractOpId: opID was not found in the input.");
      }

      return null;
   }

   private static String extractMigId(String inputStr) {
      Matcher matcher = patternMigId.matcher(inputStr);
      if (matcher.find()) {
         String value = matcher.group(1);
         if (value != null && !value.isEmpty()) {
            logger.debug("Value of migId: {}", value);
            return value;
         }
      } else {
         logger.warn("extractOpId: migId was not found in the input.");
      }

      return null;
   }

   /**
    * pairedData.first is the id pair that ends up on the result, and pairedData.second must hold
    * exactly two messages or a RuntimeException is thrown. With two items the reduce calls
    * mergeResults exactly once, so only the merged object carries the ids.
    */
   public static LIVMotionStats extractVMotionDetails(Pair<Pair<String, String>, SearchResults> pairedData) {
      if (pairedData != null && pairedData.second != null && pairedData.second.getMessageResults().getMsgIds() != null && pairedData.second.getMessageResults().getMsgIds().size() == 2) {
         return pairedData.second.getMessageResults().getMsgIds().stream().map(VMotionDetailQueryResultsProcessor::processItem).reduce((a, b) -> {
            return mergeResults(a, b, (Pair)pairedData.first);
         }).orElse(new LIVMotionStats());
      } else {
         throw new RuntimeException("Cannot proceed with Unexpected Log Results");
      }
   }

   /**
    * Fields are added pairwise. A field the destination parser never sets (bandwidth, memory and
    * disk pre-copy) keeps its constructor 0, so the sum is just the source value. For example,
    * source downtime 300 plus destination downtime 200 gives 500. Stuntime combines the source
    * vmprecopystuntime with the destination vmstuntime.
    */
   private static LIVMotionStats mergeResults(LIVMotionStats a, LIVMotionStats b, Pair<String, String> idPair) {
      LIVMotionStats stats = new LIVMotionStats();
      stats.setBandwidth(a.getBandwidth() + b.getBandwidth());
      stats.setDowntime(a.getDowntime() + b.getDowntime());
      stats.setStuntime(a.getStuntime() + b.getStuntime());
      stats.setDiskPreCopyTime(a.getDiskPreCopyTime() + b.getDiskPreCopyTime());
      stats.setMemoryPreCopyTime(a.getMemoryPreCopyTime() + b.getMemoryPreCopyTime());
      stats.setTotalMigrationTime(a.getTotalMigrationTime() + b.getTotalMigrationTime());
      stats.setOpId(idPair != null ? idPair.first : null);
      stats.setMigrationId(idPair != null ? idPair.second : null);
      return stats;
   }

   /**
    * Any null, empty or unrecognised message aborts the whole extraction with RuntimeException
    * rather than being skipped.
    */
   private static LIVMotionStats processItem(MessageIdTimestamp mId) {
      if (mId != null && mId.getMsgContent() != null && StringUtils.notEmpty(mId.getMsgContent().getOriginalText()) && (mId.getMsgContent().getOriginalText().toLowerCase().contains("srcvmotionresult") || mId.getMsgContent().getOriginalText().toLowerCase().contains("dstvmotionresult"))) {
         String inputStr = mId.getMsgContent().getOriginalText().toLowerCase();
         // A message containing both markers is treated as a source result.
         return inputStr.contains("srcvmotionresult") ? handleSrcVMotionResults(inputStr) : handleDstVMotionResults(inputStr);
      } else {
         throw new RuntimeException("Bad Log Result encountered. Aborting vMotion detail processing");
      }
   }

   private static LIVMotionStats handleSrcVMotionResults(String inputStr) {
      LIVMotionStats vMotionStats = new LIVMotionStats();
      String stuntime = extractFieldUsingRegex("vmprecopystuntime", inputStr);
      String bandwidth = extractFieldUsingRegex("vmprecopybandwidth", inputStr);
      String downtime = extractFieldUsingRegex("vmdowntime", inputStr);
      String memoryprecopytime = extractFieldUsingRegex("memprecopytime", inputStr);
      String diskprecopytime = extractFieldUsingRegex("diskprecopytime", inputStr);
      String totalMigrationTime = extractFieldUsingRegex("srcmigrationtime", inputStr);
      // A field missing from the log falls back to 0, so the later sum still works.
      vMotionStats.setStuntime(stuntime != null ? Long.parseLong(stuntime) : 0L);
      vMotionStats.setBandwidth(bandwidth != null ? Long.parseLong(bandwidth) : 0L);
      vMotionStats.setMemoryPreCopyTime(memoryprecopytime != null ? Long.parseLong(memoryprecopytime) : 0L);
      vMotionStats.setDiskPreCopyTime(diskprecopytime != null ? Long.parseLong(diskprecopytime) : 0L);
      vMotionStats.setDowntime(downtime != null ? Long.parseLong(downtime) : 0L);
      vMotionStats.setTotalMigrationTime(totalMigrationTime != null ? Long.parseLong(totalMigrationTime) : 0L);
      return vMotionStats;
   }

   private static LIVMotionStats handleDstVMotionResults(String inputStr) {
      LIVMotionStats vMotionStats = new LIVMotionStats();
      String stuntime = extractFieldUsingRegex("vmstuntime", inputStr);
      String downtime = extractFieldUsingRegex("vmdowntime", inputStr);
      String totalMigrationTime = extractFieldUsingRegex("dstmigrationtime", inputStr);
      vMotionStats.setStuntime(stuntime != null ? Long.parseLong(stuntime) : 0L);
      vMotionStats.setDowntime(downtime != null ? Long.parseLong(downtime) : 0L);
      vMotionStats.setTotalMigrationTime(totalMigrationTime != null ? Long.parseLong(totalMigrationTime) : 0L);
      return vMotionStats;
   }

   /**
    * Builds and compiles the pattern on every call, and the logged elapsed time covers both
    * compiling and matching.
    */
   private static String extractFieldUsingRegex(String patternStr, String inputString) {
      long start = System.currentTimeMillis();
      // Fields appear after an escaped "\n-->" sequence in the log text, as "name = value,"
      String regexPattern = "^.*\\\\n-->\\s+" + patternStr + "\\s+=\\s+(\\d+)[\\d.]*,.*}$";
      // Without DOTALL, "." does not match real line breaks, so the text must run on one line up
      // to its closing "}". The greedy leading ".*" picks the last occurrence of the field; for
      // example "...\n--> vmdowntime = 300, ...}" yields "300".
      Pattern pattern = Pattern.compile(regexPattern, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
      Matcher matcher = pattern.matcher(inputString);
      if (matcher.find()) {
         String value = matcher.group(1);
         if (value != null && !value.isEmpty()) {
            long end = System.currentTimeMillis();
            logger.debug("Value of {}: {} found in {}ms", new Object[]{patternStr, value, end - start});
            return value;
         }
      } else {
         logger.warn("extractUsingRegex: The field '{}' was not found in the log.", patternStr);
      }

      return null;
   }
}

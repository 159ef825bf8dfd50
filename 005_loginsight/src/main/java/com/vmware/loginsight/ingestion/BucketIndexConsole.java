/*
 * Command-line tool that shows, adds, deletes and modifies entries in the bucket index, along with
 * the matching bucket directories on disk. main registers the four subcommands, loads the
 * repository configuration and then hands the arguments to the category. The add and modify tasks
 * parse comma-separated option lists into parallel per-bucket lists and check them against the
 * current index with sanityCheck. They then ask for confirmation unless forced, write through a
 * BucketIndex opened with true, and commit. The static expectedActiveBuckets is set from
 * configuration in main and caps how many buckets may end up active.
 */
package com.vmware.loginsight.ingestion;

import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.commons.ConsoleUtils;
import com.vmware.loginsight.commons.EnumUtils;
import com.vmware.loginsight.commons.Errors;
import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.actions.FieldsDb;
import com.vmware.loginsight.commons.actions.commandline.AbstractCategorizableCommandLineAction;
import com.vmware.loginsight.commons.actions.commandline.AbstractCommandLineCategory;
import com.vmware.loginsight.commons.actions.commandline.CliArgument;
import com.vmware.loginsight.commons.actions.commandline.CliOption;
import com.vmware.loginsight.commons.actions.commandline.CommandLineCategory;
import com.vmware.loginsight.commons.actions.commandline.CommandLineOptionsException;
import com.vmware.loginsight.commons.actions.commandline.EmptyConfiguration;
import com.vmware.loginsight.config.ConfigReader;
import com.vmware.loginsight.config.RepositoryConfig;
import com.vmware.loginsight.repository.RepositoryAccessUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BucketIndexConsole {
   /**
    * Options shared by the bucket-changing commands; the subclasses add parallel lists in which
    * the n-th entry of each list applies to the n-th bucket ID.
    */
   public static class BucketIdsOptions {
      @CliOption(shortOption = "f", longOption = "force", description = "Proceed without confirmation",
            hasArg = false, isRequired = false)
      public boolean force;

      @CliArgument(description = "Commad separated list of bucket IDs to operate on.", name = "bucket-ids")
      public String bucketIds;
   }

   /**
    * Unlike the add options, an omitted list here keeps the stored size and creation time, while
    * an omitted statuses list gives each bucket a null status.
    */
   public static class ModifyBucketsOptions extends BucketIdsOptions {
      @CliOption(shortOption = "s", longOption = "statuses", hasArg = true, isRequired = false,
            description = "Comma separated list of statuses of the buckets to be modified.")
      public String statuses;
      @CliOption(shortOption = "S", longOption = "sizes", hasArg = true, isRequired = false,
            description = "Comma separated list of sizes (in bytes) of the buckets.")
      public String sizes;
      @CliOption(shortOption = "t", longOption = "creation-time", hasArg = true, isRequired = false,
            description = "Comma separated list of creation time (epoch in millis).")
      public String creationTime;
   }

   public static class AddBucketsOptions extends BucketIdsOptions {
      @CliOption(shortOption = "s", longOption = "statuses", hasArg = true, isRequired = false,
            description = "Comma separated list of statuses of the buckets to be added. If not set, all added buckets will be set to 'inactive'.")
      public String statuses;
      @CliOption(shortOption = "S", longOption = "sizes", hasArg = true, isRequired = false,
            description = "Comma separated list of sizes (in bytes) of the buckets. If not set, on-disk size will be used.")
      public String sizes;
      @CliOption(shortOption = "t", longOption = "creation-time", hasArg = true, isRequired = false,
            description = "Comma separated list of creation time (epoch in millis)  of the buckets. If not set, currnet time will be used.")
      public String creationTime;
   }

   /**
    * Upper limit on active buckets that sanityCheck enforces; it starts at 1, and main replaces it
    * with the configured writers per partition before any command runs.
    */
   private static int expectedActiveBuckets = 1;

   public static void main(String[] args) throws Exception {
      CommandLineCategory category = new CommandLineCategory("bucket-index",
            "Utility that inspects and fixes up bucket index.\nWARNING:\n"
                  + " * THIS UTILITY IS FOR EXPERT USE ONLY.\n" + " * Log Insight MUST be stopped before running this utility.");
      new AddBucketsTask(category);
      new DeleteBucketsTask(category);
      new ModifyBucketsTask(category);
      new ShowBucketsTask(category);

      // Configuration is applied before handle because the tasks read store locations through
      // RepositoryAccessUtils and sanityCheck reads expectedActiveBuckets.
      RepositoryConfig repoConfig = ConfigReader.getConfigSection(RepositoryConfig.class);
      RepositoryAccessUtils.configure(repoConfig);
      expectedActiveBuckets = repoConfig.getWritersPerPartition();

      category.handle(args);
   }

   private static class AddBucketsTask extends AbstractCategorizableCommandLineAction<AddBucketsOptions> {
      public AddBucketsTask(AbstractCommandLineCategory parent) {
         super(AddBucketsOptions.class, parent);
      }

      @Override
      public String name() {
         return "add";
      }

      @Override
      public String oneLineHelp() {
         return "Add bucket(s)";
      }

      @Override
      public void process(AddBucketsOptions options, FieldsDb fieldsDb) throws CommandLineOptionsException {
         // Defaults are INACTIVE status, the same current time as every bucket's creation time,
         // and a null size meaning "compute it". A list whose count differs from the ID count
         // throws before the index is opened.
         List<BucketId> buckets = parseBucketIds(options.bucketIds);
         List<BucketStatus> statuses = parseBucketStatuses(options.statuses, BucketStatus.INACTIVE, buckets.size());
         long now = System.currentTimeMillis();
         List<Long> createTimes = parseCreationTime(options.creationTime, now, buckets.size());
         List<Long> sizes = parseBucketSizes(options.sizes, null, buckets.size());

         try {
            BucketIndex index = new BucketIndex(false);
            List<BucketInfo> info = new ArrayList<>(buckets.size());
            for (int i = 0; i < buckets.size(); ++i) {
               BucketId b = buckets.get(i);
               BucketStatus s = statuses.get(i);
               b.setCreateTime(createTimes.get(i));
               // An explicit size always wins; otherwise an active bucket gets 0, which
               // sanityCheck requires, and any other status gets its summed on-disk size. For
               // example, an inactive bucket with no size and 4096 bytes across its store
               // directories records 4096.
               long size = 0;
               if (sizes.get(i) == null) {
                  if (s != BucketStatus.ACTIVE) {
                     size = calculateOnDiskSize(b);
                  }
               } else {
                  size = sizes.get(i);
               }
               info.add(new BucketInfo(b, s, size, null));
            }

            // The checks run against the index opened with false, which is closed before reopening
            // with true for the writes; confirmation comes only after the checks pass, so invalid
            // input exits without a prompt.
            sanityCheck(index, info, true);
            index.close();

            // now write to the bucket index
            index = new BucketIndex(true);
            confirmOrExit(options.force);
            // Each bucket is added and then given its status and size; nothing is committed until
            // every bucket is set.
            for (BucketInfo b : info) {
               index.addNewBucket(b.bucketId);
               index.setBucketStatus(b.bucketId, b.status, b.size);
            }
            index.commit();
            index.close();
         } catch (Exception e) {
            // Rule violations from sanityCheck print only their message, while any other failure
            // prints full details.
            if (e instanceof CommandLineOptionsException) {
               Errors.printExceptionAndExit(Errors.UNKNOWN_ERROR, e);
            } else {
               Errors.printExceptionDetailsAndExit(e);
            }
         }
      }

   }

   private static class DeleteBucketsTask extends AbstractCategorizableCommandLineAction<BucketIdsOptions> {
      public DeleteBucketsTask(AbstractCommandLineCategory parent) {
         super(BucketIdsOptions.class, parent);
      }

      @Override
      public String name() {
         return "delete";
      }

      @Override
      public String oneLineHelp() {
         return "Delete bucket(s)";
      }

      @Override
      public void process(BucketIdsOptions options, FieldsDb fieldsDb) throws CommandLineOptionsException {
         // Confirmation comes before parsing here. IDs are parsed by parseBucketIds, and empty
         // entries are skipped.
         confirmOrExit(options.force);
         List<BucketId> remove = parseBucketIds(options.bucketIds);
         // For example, "a,,b" yields an empty second ID, and an empty argument yields a single
         // empty ID.
         remove.removeIf(b -> b.getUuid().isEmpty());

         try {
            BucketIndex index = new BucketIndex(true);
            // Disk directories are removed before the index entries, and no check is made here
            // that an ID exists in the index.
            removeDiskFiles(remove);
            for (BucketId b : remove) {
               index.removeBucketId(b);
            }
            index.commit();
            index.close();
         } catch (IOException e) {
            Errors.printExceptionDetailsAndExit(e);
         }
      }

   }

   private static class ModifyBucketsTask extends AbstractCategorizableCommandLineAction<ModifyBucketsOptions> {
      public ModifyBucketsTask(AbstractCommandLineCategory parent) {
         super(ModifyBucketsOptions.class, parent);
      }

      @Override
      public String name() {
         return "modify";
      }

      @Override
      public String oneLineHelp() {
         return "Modify bucket(s)";
      }

      @Override
      public void process(ModifyBucketsOptions options, FieldsDb fieldsDb) throws CommandLineOptionsException {
         List<BucketId> buckets = parseBucketIds(options.bucketIds);
         // Statuses and sizes default to null, and creation times default to the sentinel -1,
         // which means "keep the stored time".
         List<BucketStatus> statuses = parseBucketStatuses(options.statuses, null, buckets.size());
         List<Long> sizes = parseBucketSizes(options.sizes, null, buckets.size());
         long invalidTime = -1;
         List<Long> createTimes = parseCreationTime(options.creationTime, invalidTime, buckets.size());

         try {
            BucketIndex index = new BucketIndex(false);
            List<BucketInfo> existing = getAllBuckets(index);

            List<BucketInfo> info = new ArrayList<>();
            for (int i = 0; i < buckets.size(); ++i) {
               boolean found = false;
               BucketId b = buckets.get(i);
               Long size = sizes.get(i);
               BucketStatus s = statuses.get(i);
               // Matching is by UUID against the sorted index snapshot; the stored creation time,
               // and the stored size when none was given, are carried over.
               for (BucketInfo e : existing) {
                  if (b.getUuid().equals(e.bucketId.getUuid())) {
                     b.setCreateTime(e.bucketId.getCreateTime());
                     if (size == null) {
                        size = e.size;
                     }
                     found = true;
                     break;
                  }
               }

               if (found) {
                  // With -t omitted every entry is -1, so the stored creation time stays; with -t
                  // 5000 the creation time becomes 5000.
                  if (createTimes.get(i) != invalidTime) {
                     b.setCreateTime(createTimes.get(i));
                  }
                  info.add(new BucketInfo(b, s, size, null));
               } else {
                  // Unknown IDs are reported and dropped, so sanityCheck and the writes see only
                  // buckets already in the index.
                  System.out.println("Ignored non-existing bucket " + b.getUuid());
               }
            } // end outer for

            // Unlike add, modify reopens with true before sanityCheck, so the checks read through
            // the same instance that performs the writes.
            index.close();
            index = new BucketIndex(true);

            // Passing false skips the duplicate check, but the active-count and zero-size rules
            // still apply.
            sanityCheck(index, info, false);

            confirmOrExit(options.force);

            for (BucketInfo b : info) {
               index.setBucketStatus(b.bucketId, b.status, b.size);
            }
            index.commit();
            index.close();
         } catch (Exception e) {
            if (e instanceof CommandLineOptionsException) {
               Errors.printExceptionAndExit(Errors.UNKNOWN_ERROR, e);
            } else {
               Errors.printExceptionDetailsAndExit(e);
            }
         }
      }

   }

   private static class ShowBucketsTask extends AbstractCategorizableCommandLineAction<EmptyConfiguration> {
      public ShowBucketsTask(AbstractCommandLineCategory parent) {
         super(EmptyConfiguration.class, parent);
      }

      @Override
      public String name() {
         return "show";
      }

      @Override
      public String oneLineHelp() {
         return "Show existing buckets.";
      }

      @Override
      public void process(EmptyConfiguration options, FieldsDb fieldsDb) throws CommandLineOptionsException {
         try {
            BucketIndex index = new BucketIndex(false);
            // Buckets print oldest first, one BucketInfo string per line.
            List<BucketInfo> allBuckets = getAllBuckets(index);
            if (allBuckets.isEmpty()) {
               System.out.println("No bucket.");
            } else {
               System.out.println("All buckets:\n" + StringUtils.join(allBuckets, "\n"));
            }
            index.close();
         } catch (IOException e) {
            Errors.printExceptionDetailsAndExit(e);
         }
      }

   }

   // ////////////////////////////////////////////////////////////////////////////////////////////
   // helpers

   private static List<BucketInfo> getAllBuckets(BucketIndex index) throws IOException {
      // Returns every index entry sorted by ascending creation time. The comparator maps the long
      // difference to its sign instead of casting it to int: comparing 1000 with 2500 gives d =
      // -1500 and returns -1.
      List<BucketInfo> allBuckets = index.getBucketsInfo(BucketIndex.ALL_BUCKETS);
      Collections.sort(allBuckets, new Comparator<BucketInfo>() {
         @Override
         public int compare(BucketInfo a, BucketInfo b) {
            long d = a.bucketId.getCreateTime() - b.bucketId.getCreateTime();
            return d > 0 ? 1 : (d < 0 ? -1 : 0);
         }
      });
      return allBuckets;
   }

   /**
    * When force is false, a declined prompt ends the process with status 0 before the calling task
    * writes anything.
    */
   private static void confirmOrExit(boolean force) {
      if (!force) {
         if (!ConsoleUtils
               .confirm("You must make sure that Log Insight has been stopped before proceeding. Otherwise you may risk corrupting/losing your data")) {
            System.exit(0);
         }
      }
   }

   /**
    * Trims the whole string, splits it on commas, then trims and lowercases each part.
    * String.split drops trailing empty parts, so "A, b," gives a and b, while an inner blank such
    * as "a,,b" keeps an empty ID.
    */
   private static List<BucketId> parseBucketIds(String buckets) {
      List<BucketId> bucketIds = new ArrayList<>();
      for (String i : buckets.trim().split(",")) {
         bucketIds.add(new BucketId().setUuid(i.trim().toLowerCase()));
      }
      return bucketIds;
   }

   /**
    * Either parses one status per comma-separated entry, rejecting unknown names or a count that
    * differs from expectedSize, or, for an empty str, returns expectedSize copies of
    * valueIfMissing. Entries reach enumFromStr untrimmed.
    */
   private static List<BucketStatus> parseBucketStatuses(String str, BucketStatus valueIfMissing, int expectedSize)
         throws CommandLineOptionsException {
      List<BucketStatus> statuses = new ArrayList<>();
      if (StringUtils.notEmpty(str)) {
         for (String s : str.trim().split(",")) {
            try {
               statuses.add(EnumUtils.enumFromStr(BucketStatus.class, s));
            } catch (IllegalArgumentException e) {
               throw new CommandLineOptionsException("Invalid bucket status: '" + s + "'");
            }
         }
         if (statuses.size() != expectedSize) {
            throw new CommandLineOptionsException("Mismatching size of bucket IDs and statuses");
         }
      } else {
         for (int i = 0; i < expectedSize; ++i) {
            statuses.add(valueIfMissing);
         }
      }

      return statuses;
   }

   /**
    * Follows the same contract for sizes. Entries reach Long.parseLong untrimmed, so "10, 20"
    * fails on " 20", and an omitted list yields copies of valueIfMissing, which may be null.
    */
   private static List<Long> parseBucketSizes(String str, Long valueIfMissing, int expectedSize)
         throws CommandLineOptionsException {
      List<Long> sizes = new ArrayList<>();
      if (StringUtils.notEmpty(str)) {
         for (String s : str.trim().split(",")) {
            try {
               sizes.add(Long.parseLong(s));
            } catch (NumberFormatException e) {
               throw new CommandLineOptionsException("Invalid bucket size: '" + s + "'");
            }
         }
         if (sizes.size() != expectedSize) {
            throw new CommandLineOptionsException("Mismatching size of bucket IDs and statuses");
         }
      } else {
         for (int i = 0; i < expectedSize; ++i) {
            sizes.add(valueIfMissing);
         }
      }

      return sizes;
   }

   /**
    * Follows the same contract with a primitive default, which add sets to the current time and
    * modify sets to the -1 sentinel.
    */
   private static List<Long> parseCreationTime(String str, long valueIfMissing, int expectedSize)
         throws CommandLineOptionsException {
      List<Long> times = new ArrayList<>();
      if (StringUtils.notEmpty(str)) {
         for (String s : str.trim().split(",")) {
            try {
               times.add(Long.parseLong(s));
            } catch (NumberFormatException e) {
               throw new CommandLineOptionsException("Invalid timestamp: '" + s + "'");
            }
         }
         if (times.size() != expectedSize) {
            throw new CommandLineOptionsException("Mismatching size of bucket IDs and statuses");
         }
      } else {
         for (int i = 0; i < expectedSize; ++i) {
            times.add(valueIfMissing);
         }
      }

      return times;
   }

   /**
    * Rejects planned entries that would break the index rules: for add, a UUID already present;
    * for both callers, more active buckets than expectedActiveBuckets, or an active bucket with a
    * nonzero size.
    */
   private static void sanityCheck(BucketIndex bucketIndex, List<BucketInfo> buckets, boolean forAdd) throws Exception {
      List<BucketInfo> existing = getAllBuckets(bucketIndex);

      // make sure the buckets do not already exist
      if (forAdd) {
         for (BucketInfo b : buckets) {
            for (BucketInfo e : existing) {
               if (b.bucketId.getUuid().equals(e.bucketId.getUuid())) {
                  throw new CommandLineOptionsException("Bucket " + b.bucketId.getUuid() + " already exists.");
               }
            }
         }
      }

      // make sure there are no more active buckets than expected
      List<BucketId> actives = new ArrayList<>();
      // The active count combines the planned active buckets with the existing active ones that no
      // planned entry with a non-null status overrides.
      for (BucketInfo b : buckets) {
         if (b.status == BucketStatus.ACTIVE) {
            actives.add(b.bucketId);
         }
      }

      {
         for (BucketInfo b : existing) {
            boolean listed = false;
            for (BucketInfo n : buckets) {
               // Example with a limit of 1: if A is active and B is modified to active, actives
               // becomes [B, A] and is rejected. Modifying A to inactive and B to active together
               // lists A, leaving actives as [B], which is accepted. Listing A with a null status
               // still counts it.
               if (n.status != null && n.bucketId.getUuid().equals(b.bucketId.getUuid())) {
                  listed = true;
                  break;
               }
            }
            if (b.status == BucketStatus.ACTIVE && !listed) {
               actives.add(b.bucketId);
            }
         }

         if (actives.size() > expectedActiveBuckets) {
            throw new CommandLineOptionsException("There cannot be more than one bucket with 'active' status: "
                  + actives);
         }
      }

      // an active bucket must have a size of 0
      for (BucketInfo b : buckets) {
         // An explicit -S value, or a stored size carried over by modify, can fail this check.
         if (b.status == BucketStatus.ACTIVE && b.size != 0) {
            throw new CommandLineOptionsException("An active bucket must has a size of 0: " + b);
         }
      }
   }

   /**
    * Adds up the size of the bucket's UUID-named directory under every store location; locations
    * without such a directory add nothing, so a bucket found nowhere measures 0.
    */
   private static long calculateOnDiskSize(BucketId bucketId) {
      List<String> storeLocations = RepositoryAccessUtils.getBucketStoreLocations();

      long size = 0;
      for (String loc : storeLocations) {
         File l = new File(FileUtils.join(loc, bucketId.getUuid()));
         if (l.exists() && l.isDirectory()) {
            size += org.apache.commons.io.FileUtils.sizeOfDirectory(l);
         }
      }

      return size;
   }

   /**
    * Deletes the UUID-named path under every store location for each bucket, without first
    * checking whether that path exists.
    */
   private static void removeDiskFiles(List<BucketId> buckets) {
      List<String> storeLocations = RepositoryAccessUtils.getBucketStoreLocations();

      for (BucketId b : buckets) {
         System.out.println("Removing disk files for bucket " + b.getUuid() + ".");
         for (String loc : storeLocations) {
            String path = FileUtils.join(loc, b.getUuid());
            FileUtils.deleteFile(new File(path));
         }
      }
   }
}

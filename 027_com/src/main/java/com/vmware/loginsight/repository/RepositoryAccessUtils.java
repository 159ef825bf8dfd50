/*
 * Holds repository settings in static state. configure stores the config and rebuilds the absolute
 * list of bucket store locations, which the getters then expose. Paths for the main store,
 * per-bucket repositories and the bucket index are built by joining names onto these locations.
 */
package com.vmware.loginsight.repository;

import com.vmware.loginsight.commons.BucketId;
import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.config.RepositoryConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RepositoryAccessUtils {
  private static final String BUCKET_ID_INDEX_DIR = "buckets";

  /**
   * Returned directly by getBucketStoreLocations, so callers see it change whenever configure runs
   * again.
   */
  private static final List<String> bucketStoreLocations = new ArrayList<>();
  private static RepositoryConfig repoConfig = null;

  private RepositoryAccessUtils() {}

  public static void configure(RepositoryConfig config) {
    repoConfig = config;
    bucketStoreLocations.clear();
    for (String p : config.getStoreLocations()) {
      bucketStoreLocations.add(new File(p).getAbsolutePath());
    }

    // With no configured locations, the main store becomes the only one.
    if (bucketStoreLocations.isEmpty()) {
      bucketStoreLocations.add(mainStoreLocation());
    }
  }

  public static RepositoryConfig getRepositoryConfig() {
    return repoConfig;
  }

  public static List<String> getBucketStoreLocations() {
    return bucketStoreLocations;
  }

  public static String mainStoreLocation() {
    return FileManager.getUnsafeLocationInData("store");
  }

  public static String repositoryLocationInStore(String store, BucketId bucketId) {
    // Gives store/<bucket uuid>/repository.
    return FileUtils.join(store, bucketId.getUuid(), "repository");
  }

  public static String getBucketIndexDir() {
    return FileUtils.join(mainStoreLocation(), BUCKET_ID_INDEX_DIR);
  }

}

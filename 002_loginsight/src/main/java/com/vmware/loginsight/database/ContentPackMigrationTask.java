/*
 * Brings content packs found on disk into the Cassandra content pack store during an upgrade.
 * loadContentPacksFromDisk reads each subdirectory's content.json, validates it, and returns the
 * valid packs keyed by directory name, renaming invalid files to content.bak at once.
 * migrationTask runs inside a retryable operation and only on the master. It saves each pack whose
 * namespace is absent, or whose stored content version isNewerVersion judges older. It then
 * renames every loaded pack's file so later runs skip it. Failures are logged rather than thrown.
 */
package com.vmware.loginsight.database;

import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.upgrade.CassandraMigrationTask;
import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.RetryableOperation;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.contentpack.ContentPack;
import com.vmware.loginsight.commons.contentpack.ContentPackUtil;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.environment.IInstallationNames;
import com.vmware.loginsight.database.dao.ContentPackDAO;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;

/**
 * Migration task for Content Packs.
 *
 * <p>This migration task will go over the content packs extracted from "content.json" on disk
 * and compare them with the ones in the content_packs table of C*.
 * A content pack that is missing in C*, or whose version on disk is newer, is saved to C*.
 * Migrated and invalid content packs get their "content.json" renamed to "content.bak".</p>
 * <p>For the version comparison between the versions in C* and the versions on disk,
 * we will compare all sections between '.' by integer value.
 * For example, "2.5.1" > "2.4.9" > "2.4" > "2.3.10" > "1.9.10" > "1".</p>
 */
public class ContentPackMigrationTask extends CassandraMigrationTask {

    /**
     * One DAO instance serves as the client handed to migrationTask, which casts it back to
     * ContentPackDAO.
     */
    private final ContentPackDAO cassandraClient = new ContentPackDAO();

    @Override
    protected CassandraClient getCassandraClient() {
        return cassandraClient;
    }

    /**
     * Returns true only when newer is strictly later than older, comparing dot-separated parts as
     * integers from the left; an empty newer gives false, and an empty older with a non-empty
     * newer gives true. Example: older "2.4.9", newer "2.5.1": part 0 is 2 vs 2, part 1 is 4 < 5,
     * so true.
     */
    protected boolean isNewerVersion(String older, String newer) {
        if (StringUtils.empty(newer)) {
            return false;
        }
        if (StringUtils.empty(older)) {
            return true;
        }
        String[] oldComponents = older.split("\\.");
        String[] newComponents = newer.split("\\.");

        for (int i = 0; i < newComponents.length; i++) {
            if (i >= oldComponents.length) {
                // E.g: comparing "3.1" and "3.1.0".
                // The older one does not contain the component at this index,
                // so the longer one is treated as newer.
                return true;
            }

            // NumberUtils.toInt yields 0 for a part that is not a number, so "2.x" compares like
            // "2.0".
            int oldSubVer = NumberUtils.toInt(oldComponents[i]);
            int newSubVer = NumberUtils.toInt(newComponents[i]);
            if (oldSubVer < newSubVer) {
                return true;
            } else if (oldSubVer > newSubVer) {
                return false;
            }
        }
        // Reached when every part of newer matches; equal versions, and a shorter newer such as
        // "3.1" against "3.1.0", both give false.
        return false;
    }

    @Override
    protected void migrationTask(final CassandraClient client) {
        try {
            new RetryableOperation<Void>("Migrate new content packs") {
                @Override
                protected Void call() throws Exception {
                    // Non-master nodes skip the whole migration.
                    if (!isMaster()) {
                        return null;
                    }

                    int count = 0;
                    long start = System.currentTimeMillis();

                    Map<String, ContentPack> contentPackMap = loadContentPacksFromDisk();
                    if (contentPackMap.isEmpty()) {
                        return null;
                    }

                    // The cast throws ClassCastException unless the client passed in is a
                    // ContentPackDAO, such as the one getCassandraClient returns.
                    ContentPackDAO dao = (ContentPackDAO) client;
                    // Iterates HashMap values, so the save order does not follow the sorted
                    // directory order.
                    for (ContentPack cp : contentPackMap.values()) {
                        String namespace = cp.getNamespace();
                        ContentPack existing = dao.getContentPack(namespace);
                        if (existing == null) {
                            logger.info(String.format("Found new content pack: %s of version %s. Install the new one.",
                                    namespace, cp.getContentVersion()));
                            dao.saveOrUpdateContentPack(namespace, cp.toContentPackJsonString(true), true);
                            ++count;
                        } else {
                            // Example: stored "2.0" and disk "2.5" saves the disk pack; stored
                            // "2.5" and disk "2.5" does not, and the else branch only logs it.
                            if (isNewerVersion(existing.getContentVersion(), cp.getContentVersion())) {
                                logger.info(String.format(
                                        "Found updated version for %s. %s > %s. Upgrade to new version.",
                                        namespace, cp.getContentVersion(), existing.getContentVersion()));
                                dao.saveOrUpdateContentPack(namespace, cp.toContentPackJsonString(true), true);
                                ++count;
                            } else {
                                logger.info(String.format(
                                        "Found updated version for %s. %s < %s. Do not upgrade.",
                                        namespace, cp.getContentVersion(), existing.getContentVersion()));
                            }
                        }
                    }

                    long duration = System.currentTimeMillis() - start;
                    logger.info("Migration task for ContentPack succeeded. Migrated " + count + " records in "
                            + duration + " msec.");
                    // Every loaded directory is renamed, including those not upgraded, so later
                    // runs do not load them again; this only happens after the loop finishes
                    // without an exception.
                    renameMigratedContentPack(contentPackMap.keySet()
                            .toArray(new String[contentPackMap.size()]));
                    return null;
                }
            }.run();
        } catch (Exception e) {
            // Errors escaping the retryable operation are logged, not rethrown.
            logger.error("Failed to migrate new content packs: " + e.getMessage(), e);
        }
    }

    // Examines all the subdirectories of the content packs directory,
    // and returns the valid content packs keyed by directory name
    protected Map<String, ContentPack> loadContentPacksFromDisk() {
        Map<String, ContentPack> contentPackMap = new HashMap<>();

        try {
            File dir = FileManager.getFileInApplication(IInstallationNames.CONTENT_PACKS);
            // listFiles returns null when the path is not a directory or cannot be read, and the
            // empty map is returned then.
            File[] contentPackDirs = dir.listFiles();

            if (contentPackDirs == null) {
                return contentPackMap;
            }

            // Sorting fixes the order in which directories are examined and invalid ones renamed.
            Arrays.sort(contentPackDirs);
            for (File contentPackDir : contentPackDirs) {
                if (!contentPackDir.isDirectory())
                    continue;

                File file = new File(contentPackDir, "content.json");
                String cpName = contentPackDir.getName();

                // Directories without content.json, such as ones already renamed to content.bak,
                // are skipped.
                if (!file.exists())
                    continue;

                String contentJson = FileUtils.getFileAsString(file);
                Pair<ContentPackUtil.ValidateCode, String> validateResult = ContentPackUtil
                        .isValidContentPack(contentJson, true);

                // Only a SUCCESS code loads the pack; for any other code, the pair's second
                // element goes into the warning.
                if (validateResult.getFirst().equals(ContentPackUtil.ValidateCode.SUCCESS)) {
                    ContentPack contentPack = ContentPack.fromJsonString(contentJson);
                    contentPackMap.put(cpName, contentPack);
                } else {
                    logger.warn("Failed to load content pack: " + cpName + " because "
                            + validateResult.getSecond());
                    logger.info("Renaming invalid content pack: " + cpName + ", so that we do not try again next time.");
                    // Renamed at once so the invalid file is not validated again on a later run.
                    renameMigratedContentPack(cpName);
                }

            }

        } catch (Exception e) {
            // Any failure ends the scan but keeps the packs already loaded in the returned map.
            logger.warn("Failed to load content packs: " + e.getMessage(), e);
        }

        return contentPackMap;
    }

    /**
     * Moves content.json to content.bak in each named directory, replacing an existing
     * content.bak. Because the catch is outside the loop, the first failure stops the remaining
     * renames and is only logged.
     */
    private void renameMigratedContentPack(String... contentpackNames) {
        try {
            File dir = FileManager.getFileInApplication(IInstallationNames.CONTENT_PACKS);

            for (String cpName : contentpackNames) {
                logger.info("Renaming content pack: " + cpName);
                Path cpPath = Paths.get(FileUtils.join(dir.getAbsolutePath(), cpName, "content.json"));
                Path cpBakPath = Paths.get(FileUtils.join(dir.getAbsolutePath(), cpName, "content.bak"));
                Files.move(cpPath, cpBakPath, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e) {
            logger.error("Failed to rename content packs: " + e.getMessage(), e);
        }
    }
}

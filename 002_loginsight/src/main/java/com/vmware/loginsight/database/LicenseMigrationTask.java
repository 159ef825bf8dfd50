/*
 * Imports license keys from a file on disk into Cassandra during upgrade, then moves the file to
 * its backup name. migrationTask does the work inside a RetryableOperation, and only when
 * isMaster() is true. It reads trimmed non-blank keys, collects the keys already stored through
 * LicenseDAO, saves the missing ones and renames the file once any key was read. An exception
 * escaping run() is logged and not rethrown, so the migration itself does not fail.
 */
package com.vmware.loginsight.database;

import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.upgrade.CassandraMigrationTask;
import com.vmware.loginsight.commons.RetryableOperation;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.environment.IInstallationNames;
import com.vmware.loginsight.database.dao.LicenseDAO;
import com.vmware.loginsight.database.dao.LicenseDO;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LicenseMigrationTask extends CassandraMigrationTask {

    /**
     * Files.readAllLines throws on bytes that are not valid UTF-8, and readLicenseKeysFromDisk
     * rethrows that as an IOException naming the path.
     */
    public static final Charset LICENSE_FILE_ENCODING = StandardCharsets.UTF_8;

    private final LicenseDAO cassandraClient = new LicenseDAO(true);

    @Override
    protected CassandraClient getCassandraClient() {
        return cassandraClient;
    }

    @Override
    protected void migrationTask(CassandraClient client) {
        try {
            new RetryableOperation<Void>("Migrate new license file") {
                @Override
                protected Void call() throws Exception {
                    // On any other node the call returns null without reading the file or touching
                    // the table.
                    if (isMaster()) {
                        int count = 0;
                        long start = System.currentTimeMillis();
                        List<String> newKeys = readLicenseKeysFromDisk();
                        // A missing file, or one with only blank lines, gives no keys, so nothing
                        // is saved and the file is not renamed.
                        if (newKeys.isEmpty()) {
                            return null;
                        }
                        Set<String> existingKeys = new HashSet<>();
                        LicenseDAO dao = (LicenseDAO) client;
                        // Stored keys are gathered into a set first so a key already in the table
                        // is not saved again when the import reruns.
                        for (LicenseDO licenseDO : dao.loadAllLicenses()) {
                            existingKeys.add(licenseDO.key);
                        }
                        for (String key : newKeys) {
                            if (!(existingKeys.contains(key))) {
                                dao.saveLicense(key);
                            }
                            // count grows for every key read, stored or not. For example, three
                            // keys with two already stored still give count 3 and trigger the
                            // rename.
                            ++count;
                        }
                        long duration = System.currentTimeMillis() - start;
                        if (count > 0) {
                            logger.info("Successfully imported " + count + " licenses from file to Cassandra in " + duration + " msec.");
                            // The rename comes only after every save returned. An exception from
                            // saveLicense skips it, leaving the file in place for the next
                            // attempt.
                            renameLicenseFile();
                        }
                    }
                    return null;
                }
            }.run();
        } catch (Exception e) {
            // The full exception is logged with its stack trace; whatever was saved before the
            // failure stays saved.
            logger.error("Failed to migrate new license file: " + e.getMessage(), e);
        }
    }

    /**
     * Trims each line and drops empty ones; a missing file gives an empty list rather than an
     * error. For example, the lines "ABC ", "" and "  DEF" give [ABC, DEF].
     */
    protected List<String> readLicenseKeysFromDisk() throws IOException {
        Path path = Paths.get(getLicenseKeyLocation());
        List<String> licenseKeys = new ArrayList<>();
        try {
            if (Files.exists(path)) {
                for (String rawLicenseKey : Files.readAllLines(path, LICENSE_FILE_ENCODING)) {
                    String key = rawLicenseKey.trim();
                    if (StringUtils.notEmpty(key)) {
                        licenseKeys.add(key);
                    }
                }
            }
            return licenseKeys;
        } catch (IOException e) {
            logger.error("IO Exception reading license key file: " + path, e);
            throw new IOException("IO Exception reading license key file: " + path, e);
        }
    }

    // called once the keys have been saved to Cassandra; moves the license file
    // to its backup location so it is not imported again
    private void renameLicenseFile() {
        // REPLACE_EXISTING overwrites a backup left by an earlier import. A move failure is only
        // logged, so the file is read again on a later run, where its already stored keys are
        // skipped.
        try {
            Path licensePath = Paths.get(getLicenseKeyLocation());
            Path bakPath = Paths.get(getLicenseKeyBackupLocation());
            Files.move(licensePath, bakPath, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.error("IO Exception while renaming license file: " + e.getMessage());
        }
    }

    private String getLicenseKeyLocation() {
        return FileManager.getUnsafeLocationInApplication(IInstallationNames.LICENSE_KEY_FILE_NAME);
    }

    private String getLicenseKeyBackupLocation() {
        return FileManager.getUnsafeLocationInApplication(IInstallationNames.LICENSE_KEY_BAK_FILE_NAME);
    }
}

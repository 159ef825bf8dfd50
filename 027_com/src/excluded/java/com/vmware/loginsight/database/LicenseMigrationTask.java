/*
 * Imports license keys from a file on disk into Cassandra during migration. Inside a
 * RetryableOperation, only the master node does the work. It reads the file, loads the stored
 * licenses through LicenseDAO, and saves each file key that is not already stored. Any exception
 * left after the retries is logged and swallowed, so this step never fails the migration and the
 * inherited execute never receives an exception from it.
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
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LicenseMigrationTask extends CassandraMigrationTask {

    /**
     * The license file's lines are decoded with this charset.
     */
    public static final Charset LICENSE_FILE_ENCODING = StandardCharsets.UTF_8;

    @Override
    protected CassandraClient getCassandraClient() {
        return cassandraClient;
    }

    /**
     * A LicenseDAO, returned as the client so that the cast in migrationTask succeeds on the
     * client that execute passes in.
     */
    private final LicenseDAO cassandraClient = new LicenseDAO(true);

    @Override
    protected void migrationTask(final CassandraClient client) {
        try {
            new RetryableOperation<Void>("Migrate new license file") {
                @Override
                protected Void call() throws Exception {
                    // During migration, only master node should attempt writing to cassandra.
                    if (isMaster()) {
                        int count = 0;
                        long start = System.currentTimeMillis();

                        // Read license file from disk.
                        List<String> newKeys = readLicenseKeysFromDisk();
                        // A missing or blank-only file ends the work here with nothing logged.
                        if (newKeys.isEmpty()) {
                            return null;
                        }

                        // Keys compare as exact trimmed strings, so the same key with different
                        // letter case counts as new.
                        Set<String> existingKeys = new HashSet<String>();

                        // Read keys in cassandra
                        LicenseDAO dao = (LicenseDAO) client;
                        for (LicenseDO licenseDO : dao.loadAllLicenses()){
                            existingKeys.add(licenseDO.key);
                        }

                        // Write any new keys to cassandra
                        for (String key : newKeys) {
                            if (!existingKeys.contains(key)) {
                                dao.saveLicense(key);
                            }
                            // count covers every key in the file, whether or not it was already
                            // stored; e.g. three keys in the file with one already stored saves
                            // two keys and logs 3.
                            ++count;
                        }

                        long duration = System.currentTimeMillis() - start;
                        if (count > 0) {
                            logger.info("Successfully imported " + count + " licenses from file to Cassandra in " + duration + " msec.");
                        }
                    }
                    return null;
                }
            }.run();
        } catch (Exception e) {
            logger.error("Failed to migrate new license file: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the trimmed non-blank lines in file order, or an empty list if the file does not
     * exist. A read error is logged and thrown as a new IOException with the path in its message.
     * The method is protected, so a subclass can supply keys from elsewhere.
     */
    protected List<String> readLicenseKeysFromDisk() throws IOException {
        Path path = Paths.get(getLicenseKeyLocation());
        List<String> licenseKeys = new ArrayList<>();
        try {
            if (Files.exists(path)) {
                List<String> list = Files.readAllLines(path, LICENSE_FILE_ENCODING);

                for (String rawLicenseKey : list) {
                    String key = rawLicenseKey.trim();
                    if (StringUtils.notEmpty(key)) {
                        licenseKeys.add(key);
                    }
                }
            }
        } catch (IOException e) {
            logger.error("IO Exception reading license key file: "+ path, e);
            throw new IOException("IO Exception reading license key file: "+ path, e);
        }
        return licenseKeys;
    }

    private String getLicenseKeyLocation() {
        return FileManager.getUnsafeLocationInApplication(IInstallationNames.LICENSE_KEY_FILE_NAME);
    }
}

/*
 * Records a change set from a Liquibase change log as executed without running its changes.
 * markExecuted parses the change log file and looks up the change set by file name, author and id.
 * It then sets the change set's comment to "Mock execution" and asks the database to mark it
 * EXECUTED. Paths are kept relative and are resolved against the migration root directory only
 * when used.
 */
package com.vmware.loginsight.database;

import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.environment.IInstallationNames;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.File;

import liquibase.changelog.ChangeLogParameters;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.database.Database;
import liquibase.exception.CustomChangeException;
import liquibase.parser.ChangeLogParser;
import liquibase.parser.ChangeLogParserFactory;
import liquibase.resource.DirectoryResourceAccessor;

import org.apache.logging.log4j.Logger;

/**
 * Mock change set entries in the liquibase change log. Call markExecuted to force an existing ChangeSet
 * to be marked as executed.
 */
public class MockChangeSetEntry {

    private static Logger logger = CustomLogger.getLogger(MockChangeSetEntry.class);

    private final String id;
    private final String author;
    /**
     * Relative path of the file that owns the change set; its file name is used when looking up
     * the change set, and it may differ from the change log path.
     */
    private final String relativeChangeSetPath;
    private final String relativeChangeLogPath;
    /**
     * The base path for the migration directory.
     */
    private final String migrationRootDirectory;

    /**
     * Uses IInstallationNames.MIGRATION_DIRECTORY as the root.
     */
    public MockChangeSetEntry(String id, String author, String relativeChangeLogPath, String relativeChangeSetPath) {
        this(id, author, relativeChangeLogPath, relativeChangeSetPath, IInstallationNames.MIGRATION_DIRECTORY);
    }

    /**
     * For a change set declared directly in the change log itself, so both relative paths are the
     * same.
     */
    public MockChangeSetEntry(String id, String author, String relativeChangeLogPath) {
        this(id, author, relativeChangeLogPath, relativeChangeLogPath);
    }

    public MockChangeSetEntry(String id, String author, String relativeChangeLogPath, String relativeChangeSetPath,
                              String migrationRootDirectory) {
        this.id = id;
        this.author = author;
        this.relativeChangeLogPath = relativeChangeLogPath;
        this.relativeChangeSetPath = relativeChangeSetPath;
        this.migrationRootDirectory = migrationRootDirectory;
    }

    private String getChangeLogPath() {
        return FileUtils.join(this.migrationRootDirectory, this.relativeChangeLogPath);
    }

    private String getChangeSetPath() {
        return FileUtils.join(this.migrationRootDirectory, this.relativeChangeSetPath);
    }

    public void markExecuted(Database database) throws CustomChangeException {

        try {

            // The parser is chosen from the relative path's file name only; the file that is
            // actually parsed is the rooted path below.
            ChangeLogParser parser = ChangeLogParserFactory.getInstance().getParser(FileUtils.convertPathToFilename
                    (this.relativeChangeLogPath), new DirectoryResourceAccessor(new File(FileUtils.getParentPath(
                    this.getChangeLogPath()))));
            DatabaseChangeLog changeLog = parser.parse(FileUtils.convertPathToFilename(this.getChangeLogPath()), new
                    ChangeLogParameters(), new DirectoryResourceAccessor(new File(FileUtils.getParentPath(this
                    .getChangeLogPath()))));

            // Lookup uses file name, author and id together, so all three must match the change
            // set's declared values.
            ChangeSet changeSet = changeLog.getChangeSet(FileUtils.convertPathToFilename(this.getChangeSetPath()),
                    this.author, this.id);
            changeSet.setComments("Mock execution");
            logger.info("Mark Executed: " + changeSet.toString(true));
            // Only the execution status in the database is written; none of the change set's
            // changes run.
            database.markChangeSetExecStatus(changeSet, ChangeSet.ExecType.EXECUTED);
        }
        catch (Exception e) {
            // Any failure, including a parse error, surfaces as CustomChangeException.
            throw new CustomChangeException(e);
        }

    }

    @Override
    public String toString() {
        // Shows only the relative change log path, not the change set path or the root.
        return String.format("id: %s author: %s path: %s", this.id, this.author, this.relativeChangeLogPath);
    }
}

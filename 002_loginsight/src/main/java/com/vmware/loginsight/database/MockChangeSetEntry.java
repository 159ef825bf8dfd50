/*
 * Identifies one Liquibase change set by id, author and file paths, and writes it into the
 * database's change history as executed without running its changes. markExecuted parses the
 * change log, finds the change set under its full path, author and id, adds a comment and records
 * it as EXECUTED. Both paths are stored relative and joined under a migration root directory.
 */
package com.vmware.loginsight.database;

import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.environment.IInstallationNames;
import com.vmware.loginsight.lib.CustomLogger;

import liquibase.changelog.ChangeLogParameters;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.database.Database;
import liquibase.exception.CustomChangeException;
import liquibase.parser.ChangeLogParser;
import liquibase.parser.ChangeLogParserFactory;
import liquibase.resource.FileSystemResourceAccessor;

import org.apache.logging.log4j.Logger;

public class MockChangeSetEntry {
	private static Logger logger = CustomLogger.getLogger(MockChangeSetEntry.class);

	/**
	 * Paths are kept relative; getChangeLogPath and getChangeSetPath prefix them with
	 * migrationRootDirectory.
	 */
	private final String id, author, relativeChangeSetPath, relativeChangeLogPath, migrationRootDirectory;

	/**
	 * For change sets declared in the change log file itself, so the change set path equals the
	 * change log path.
	 */
	public MockChangeSetEntry(String id, String author, String relativeChangeLogPath) {
		this(id, author, relativeChangeLogPath, relativeChangeLogPath);
	}

	/**
	 * Uses IInstallationNames.MIGRATION_DIRECTORY as the root. For example,
	 * "1.5/changelog-1.5.xml" with "1.5/changelog-base-schema.sql" both resolve to files under
	 * that directory.
	 */
	public MockChangeSetEntry(String id, String author, String relativeChangeLogPath, String relativeChangeSetPath) {
		this(id, author, relativeChangeLogPath, relativeChangeSetPath, IInstallationNames.MIGRATION_DIRECTORY);
	}

	/**
	 * Instantiate a MockChangeSetEntry for marks executed.
	 * 
	 * @param relativeChangeSetPath the path to the change set file relative to the migrationRootDirectory, like {@code "1.5/changelog-*.sql"}.
	 * @param relativeChangeLogPath the path to the change log relative to the migrationRootDirectory, like {@code "1.5/changelog.xml"}.
	 * @param migrationRootDirectory the root directory of the migration scripts, like {@link IInstallationNames#MIGRATION_DIRECTORY}
	 */
	public MockChangeSetEntry(String id, String author, String relativeChangeLogPath,
			String relativeChangeSetPath, String migrationRootDirectory) {
		this.id = id;
		this.author = author;
		this.relativeChangeLogPath = relativeChangeLogPath;
		this.relativeChangeSetPath = relativeChangeSetPath;
		this.migrationRootDirectory = migrationRootDirectory;
	}

	private String getChangeLogPath() {
		return FileUtils.join(new String[] { migrationRootDirectory, relativeChangeLogPath });
	}

	private String getChangeSetPath() {
		return FileUtils.join(new String[] { migrationRootDirectory, relativeChangeSetPath });
	}

	public void markExecuted(Database database) throws CustomChangeException {
		try {
			// The parser is picked from the relative change log path, while parsing below reads
			// the full path.
			ChangeLogParser parser = ChangeLogParserFactory.getInstance().getParser(relativeChangeLogPath,
					new FileSystemResourceAccessor());
			DatabaseChangeLog changeLog = parser.parse(getChangeLogPath(), new ChangeLogParameters(),
					new FileSystemResourceAccessor());
			// The change set must be registered under exactly this full path, author and id. A
			// mismatch leaves nothing to update, and the error surfaces as CustomChangeException.
			ChangeSet changeSet = changeLog.getChangeSet(getChangeSetPath(), author, id);
			changeSet.setComments("Mock execution");
			logger.info("Mark Executed: " + changeSet.toString(true));
			// Only the history entry is written; none of the change set's statements run.
			database.markChangeSetExecStatus(changeSet, ChangeSet.ExecType.EXECUTED);
		} catch (Exception e) {
			throw new CustomChangeException(e);
		}
	}

	@Override
	public String toString() {
		return String.format("id: %s author: %s path: %s", id, author, relativeChangeLogPath);
	}
}

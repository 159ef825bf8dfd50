/*
 * Base for JUnit tests that need a running Cassandra. The first setUp in the JVM starts an
 * embedded server in temporary directories, collects the Liquibase custom tasks of the cassandra
 * context and runs them once. It also registers a shutdown hook that stops the server and deletes
 * those directories. Each test gets a fresh CassandraClient in setUp, and tearDown truncates all
 * non-system tables, so the schema stays but data does not carry over between tests. Because the
 * server state lives in static fields, all subclasses in one JVM share one server.
 */
package com.vmware.loginsight.cassandra;

import com.datastax.oss.driver.api.core.cql.ResultSet;
import com.datastax.oss.driver.api.core.cql.Row;
import com.datastax.oss.driver.api.core.time.TimestampGenerator;
import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.environment.IInstallationNames;
import com.vmware.loginsight.config.CassandraConfig;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.LogImporterConfig;
import com.vmware.loginsight.config.distributed.DaemonInfo;
import com.vmware.loginsight.database.BaseMigrationTask;
import com.vmware.loginsight.services.EmbeddedServiceResult;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import liquibase.Contexts;
import liquibase.Scope;
import liquibase.change.Change;
import liquibase.change.ChangeFactory;
import liquibase.change.custom.CustomChangeWrapper;
import liquibase.change.custom.CustomTaskChange;
import liquibase.changelog.ChangeLogParameters;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.database.Database;
import liquibase.exception.CustomChangeException;
import liquibase.parser.ChangeLogParser;
import liquibase.parser.ChangeLogParserFactory;
import liquibase.resource.DirectoryResourceAccessor;

import org.junit.After;
import org.junit.Before;

public class CassandraTestBase {

	/**
	 * Generates write timestamps in microseconds rounded down to a coarse resolution, so writes
	 * made within the same interval share one timestamp.
	 */
	public static class LowResolutionTimestampGenerator implements TimestampGenerator {
		public long resolutionMillis;

		public LowResolutionTimestampGenerator(long resolution, TimeUnit timeUnit) {
			resolutionMillis = timeUnit.toMillis(resolution);
		}

		@Override
		public long next() {
			// Truncates milliseconds to the resolution, then scales to microseconds: with a 1
			// second resolution, resolutionMillis is 1000 and a clock of 12,345 ms gives 12 *
			// 1,000,000 = 12,000,000.
			return (System.currentTimeMillis() / resolutionMillis) * (resolutionMillis * 1000);
		}

		@Override
		public void close() throws Exception {
		}
	}

	/**
	 * Custom task instances taken from the changelog in file order with their parameters injected;
	 * filled by setUpCassandra and run by runAllMigrations.
	 */
	private static List<CustomTaskChange> migrations;

	protected CassandraClient cassandraClient;
	/**
	 * Set once the server has started and the changelog has been parsed, and cleared by
	 * tearDownCassandra; setUp uses it to start the server at most once per JVM.
	 */
	private static volatile boolean cassandraAvailable = false;

	protected static volatile File configDirectory = null;
	protected static File storageDirectory = null;
	protected static volatile CassandraServerController serverController;
	protected static final String KEYSTORE_PASSWORD = "KEYSTORE_PASSWORD_PLACEHOLDER";

	/**
	 * Falls back to a dummy migration task when the custom change class cannot be set.
	 */
	public static class SafeCustomChangeWrapper extends CustomChangeWrapper {

		@Override
		public CustomChangeWrapper setClass(String className) throws CustomChangeException {
			try {
				return super.setClass(className);
			} catch (CustomChangeException e) {
				// Any change class rejected by setClass becomes a no-op task, so one unusable
				// entry does not stop the whole changelog from parsing.
				return super.setClass(DummyMigrationTask.class.getName());
			}
		}
	}

	public static class DummyMigrationTask extends BaseMigrationTask {

		@Override
		public void execute(Database database) throws CustomChangeException {
		}
	}

	private static String getChangeLogFile() {
		return FileManager.getUnsafeLocationInInstallationRoot(IInstallationNames.ROOT_MIGRATION_CHANGELOG);
	}

	private static void setUpCassandra() throws Exception {
		FileManager.resetInstallationRootDirLocation(System.getProperty("LOGINSIGHT_HOME"));
		// Replaces the registered custom change wrapper with SafeCustomChangeWrapper under the
		// same change name, so the parser below creates wrappers that can fall back.
		ChangeFactory changeFactory = Scope.getCurrentScope().getSingleton(ChangeFactory.class);
		String custonChangeWrapperName = changeFactory.getChangeMetaData(new SafeCustomChangeWrapper()).getName();
		changeFactory.unregister(custonChangeWrapperName);
		changeFactory.register(new SafeCustomChangeWrapper());
		DistributedConfig distributedConfig = new DistributedConfig();
		distributedConfig.setDaemons(
				Arrays.asList(new DaemonInfo("localhost", 12345, "token", new ArrayList<>())));
		CassandraConfig cassandraConfig = new CassandraConfig();
		cassandraConfig.setLogWriteQueryType(true);
		cassandraConfig.setCassandraYamlOverride("{auto_snapshot: false}");
		serverController = (CassandraServerController) FailureTolerantCassandraServerController.getServiceInstance();
		configDirectory = Files.createTempDirectory("test-cassandra-config").toFile();
		storageDirectory = Files.createTempDirectory("test-cassandra-storage").toFile();
		LogImporterConfig logImporterConfig = new LogImporterConfig();
		logImporterConfig.setSyslogSslKeystorePassword(KEYSTORE_PASSWORD);
		serverController.configure(new TinySet<>(new IConfigSectionHandler[]{cassandraConfig, distributedConfig, logImporterConfig}));
		CassandraUtil.instance().setConfigs(cassandraConfig, logImporterConfig);
		serverController.setCassandraConfigDirectory(configDirectory);
		serverController.setCassandraStorageDirectory(storageDirectory);
		EmbeddedServiceResult result = serverController.startService(null);
		if (!result.OK) {
			throw new Exception("Failed to start Cassandra: " + result.errorMessage);
		}
		migrations = new ArrayList<>();
		String changeLogFile = getChangeLogFile();
		ChangeLogParser parser = ChangeLogParserFactory.getInstance().getParser(FileUtils.convertPathToFilename(changeLogFile), new DirectoryResourceAccessor(new File(FileUtils.getParentPath(  changeLogFile))));
		ChangeLogParameters changeLogParameters = new ChangeLogParameters();
		changeLogParameters.setContexts(new Contexts("cassandra"));
		DatabaseChangeLog changeLog = parser.parse(FileUtils.convertPathToFilename(changeLogFile), changeLogParameters, new DirectoryResourceAccessor(new File(FileUtils.getParentPath(  changeLogFile))));
		for (ChangeSet changeSet : changeLog.getChangeSets()) {
			// Keeps change sets whose contexts mention cassandra but not no-test; the check is a
			// substring match on the contexts' string form.
			if (changeSet.getContexts().toString().contains("cassandra") && !changeSet.getContexts().toString().contains("no-test")) {
				for (Change change : changeSet.getChanges()) {
					// Every change in a selected set must be a custom change wrapping a
					// CustomTaskChange; any other change type fails the cast.
					CustomChangeWrapper wrapper = (CustomChangeWrapper) change;
					CustomTaskChange customTaskChange = (CustomTaskChange) wrapper.getCustomChange();
					for (String param : ((CustomChangeWrapper) change).getParams()) {
						Field field = null;
						Class<?> cls = customTaskChange.getClass();
						// Walks up the class hierarchy so parameters declared on a superclass of
						// the task are found; a parameter with no matching field anywhere is
						// ignored.
						while (field == null && cls != Object.class) {
							try {
								field = cls.getDeclaredField(param);
							} catch (NoSuchFieldException e) {
								cls = cls.getSuperclass();
							}
						}
						if (field != null) {
							field.setAccessible(true);
							// Sets the parameter's string value straight into the field by
							// reflection, bypassing any setter, so the field must accept a String.
							field.set(customTaskChange, ((CustomChangeWrapper) change).getParamValue(param));
						}
					}
					migrations.add(customTaskChange);
				}
			}
		}
		cassandraAvailable = true;
	}

	@Before
	public void setUp() throws Exception {
		if (!cassandraAvailable) {
			setUpCassandra();
			// Migrations run only on this first setup, not per test, so later tests see the schema
			// and rely on tearDown to clear data.
			runAllMigrations();
			// The hook stops the server when the JVM exits, since no per-class teardown does so.
			Runtime.getRuntime().addShutdownHook(new Thread() {

				@Override
				public void run() {
					try {
						tearDownCassandra();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
		cassandraClient = new CassandraClient();
	}

	protected void truncateTables(CassandraClient cassandraClient) throws Exception {
		if (cassandraClient == null) {
			return;
		}
		ResultSet resultSet = cassandraClient.execute("select keyspace_name, table_name from system_schema.tables");
		cassandraClient.setSchemaMetadataEnabled(false);
		for (Row row : resultSet) {
			String keyspace = row.getString(0);
			// Skips every keyspace whose name starts with system, such as system_schema itself, so
			// only application tables are emptied.
			if (keyspace.startsWith("system")) {
				continue;
			}
			String tableName = row.getString(1);
			CassandraDSL.Table table = new CassandraDSL.Table(keyspace + "." + tableName);
			cassandraClient.truncate(table).exec();
		}
		cassandraClient.setSchemaMetadataEnabled(true);
		Thread.sleep(1000);
	}

	// migrations run once; tables are truncated after each test method instead
	protected void runAllMigrations() throws CustomChangeException {
		long startTime = System.currentTimeMillis();
		for (CustomTaskChange customTaskChange : migrations) {
			// Tasks are run with a null Database, so each must reach Cassandra through its own
			// client rather than the argument.
			customTaskChange.execute(null);
		}
		long milliseconds = System.currentTimeMillis() - startTime;
		System.out.println(String.format("Cassandra migrations took %d min %d sec",
				TimeUnit.MILLISECONDS.toMinutes(milliseconds),
				TimeUnit.MILLISECONDS.toSeconds(milliseconds) % 60));
	}

	@After
	public void tearDown() throws Exception {
		truncateTables(cassandraClient);
	}

	private static void tearDownCassandra() throws Exception {
		// Waits up to ten minutes for a clean stop before forcing one; the directories are deleted
		// only after the server has stopped.
		if (!serverController.stopAndWait(TimeUnit.MINUTES.toMillis(10))) {
			System.err.println("Cassandra failed to shut down within 10 minutes. Try to stop forcibly.");
			serverController.stopForcibly();
		}
		if (configDirectory != null) {
			System.err.println("Remove " + configDirectory.getAbsolutePath());
			FileUtils.deleteFile(configDirectory);
			configDirectory = null;
		}
		if (storageDirectory != null) {
			System.err.println("Remove " + storageDirectory.getAbsolutePath());
			FileUtils.deleteFile(storageDirectory);
			storageDirectory = null;

		}
		serverController = null;
		cassandraAvailable = false;
	}

	/**
	 * An assertion block that may throw AssertionError until asynchronous state catches up; any
	 * other exception ends the retries at once.
	 */
	public interface EventualAssert {

		void run() throws AssertionError, Exception;

	}

	// Calls eventualAssert.run() up to 10 times, at 1 sec intervals;
	// if none of the runs finish without throwing AssertionError,
	// we throw the exception from the last run

	public void eventually(EventualAssert eventualAssert) throws Exception {
		assertEventually(eventualAssert, 1000, 10);
	}

	public void assertEventually(EventualAssert eventualAssert, long delayMillis, int tries) throws Exception {
		// Sleeps delayMillis after each failure, including the last; with 1000 and 10, a block
		// that never passes takes about ten seconds and then its last AssertionError is rethrown.
		boolean passed = false;
		AssertionError toThrow = null;
		for (int i=1; i <= tries; ++i) {
			try {
				eventualAssert.run();
				passed = true;
			} catch (AssertionError e) {
				toThrow = e;
			}
			if (passed) {
				return;
			}
			Thread.sleep(delayMillis);
		}
		throw toThrow;
	}

}

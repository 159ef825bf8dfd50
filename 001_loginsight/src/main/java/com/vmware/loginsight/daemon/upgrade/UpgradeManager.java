/*
 * Runs Liquibase schema migrations for several contexts against local HSQLDB file databases, and
 * relays PAK download, upgrade and status commands to worker daemons over Thrift. Local contexts
 * migrate a file database in the data directory's migration folder. Cluster-synced contexts first
 * pull that database's log, properties and script text from a Cassandra table into the files, then
 * migrate, then write the files back, so every node starts from the same migration state. Remote
 * command handles are kept per node token, so that a later STATUS request can poll the worker
 * under a timeout.
 */
package com.vmware.loginsight.daemon.upgrade;

import com.datastax.driver.core.Row;
import com.datastax.driver.core.exceptions.InvalidQueryException;
import com.vmware.loginsight.cassandra.CassandraClient;
import com.vmware.loginsight.cassandra.CassandraDSL;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.ExceptionUtils;
import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.environment.IInstallationNames;
import com.vmware.loginsight.commons.rpc.clientconnpool.DaemonCommandsClientPools;
import com.vmware.loginsight.config.Configurable;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.LogUiConfig;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.config.UpgradeConfig;
import com.vmware.loginsight.config.distributed.DaemonInfo;
import com.vmware.loginsight.config.distributed.DistributedConfigException;
import com.vmware.loginsight.daemon.protocol.commands.CommandStatus;
import com.vmware.loginsight.daemon.protocol.commands.DaemonCommands;
import com.vmware.loginsight.daemon.protocol.commands.MakeCommand;
import com.vmware.loginsight.daemon.protocol.commands.PakUpgradeCommand;
import com.vmware.loginsight.daemon.protocol.commands.RemotePakDownloadCommand;
import com.vmware.loginsight.daemon.protocol.commands.StrataNodeType;
import com.vmware.loginsight.daemon.shared.protocol.commands.CommandHandle;
import com.vmware.loginsight.daemon.shared.protocol.commands.CommandStatusType;
import com.vmware.loginsight.daemon.shared.protocol.status.StatusUpdate;
import com.vmware.loginsight.i18n.I18nUtil;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.File;
import java.net.MalformedURLException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import liquibase.Liquibase;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;
import liquibase.integration.commandline.CommandLineUtils;
import liquibase.integration.commandline.Main;
import liquibase.lockservice.LockServiceFactory;
import liquibase.resource.DirectoryResourceAccessor;
import liquibase.statement.SqlStatement;
import liquibase.statement.core.RawSqlStatement;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;
import org.apache.thrift.transport.TTransportException;

public class UpgradeManager implements Configurable{

   private static final CassandraDSL.Column MIGRATION_LOG = new CassandraDSL.Column("log");
   private static final CassandraDSL.Column MIGRATION_PROPERTIES = new CassandraDSL.Column("properties");
   private static final CassandraDSL.Column MIGRATION_SCRIPT = new CassandraDSL.Column("script");
   private static final CassandraDSL.Column MIGRATION_CONTEXT = new CassandraDSL.Column("context");
   /**
    * Cassandra table keyed by migration context, holding the text of one HSQLDB database's files
    * so the database can be rebuilt on any node.
    */
   private static final CassandraDSL.Table MIGRATION_DATA = new CassandraDSL.Table("migration_data",
         MIGRATION_CONTEXT, MIGRATION_LOG, MIGRATION_PROPERTIES, MIGRATION_SCRIPT);

   /** Directory prefix for migration db, used to store Liquibase changelog info */
   private static final String MIGRATION_DB_FILE = "migrationdb";

   /**
    * Base names of the HSQLDB file databases, one per context, each placed in the migration folder
    * under the data directory.
    */
   private static final String INGESTION_DB_FILE = "ingestiondb";
   private static final String CASSANDRA_DB_FILE = "cassandradb";
   private static final String CASSANDRA_LOCAL_DB_FILE = "cassandralocaldb";
   private static final String POST_UPGRADE_DB_FILE = "postupgradedb";

   /**
    * Suffixes of the files HSQLDB keeps next to a database base name; the .log, .properties and
    * .script files are copied to and from Cassandra, and the .tmp file is deleted.
    */
   private static final String DB_LOG_FILE = ".log";
   private static final String DB_SCRIPT_FILE = ".script";
   private static final String DB_PROPERTIES_FILE = ".properties";
   private static final String DB_TMP_FILE = ".tmp";

   private static final String SPOCK_DB_FILE = "spockdb";

   private static final String HSQLDB_SYSTEM_USER = "SA";
   private static final String HSQLDB_PASSWORD = "";

   /** Contexts (in liquibase parlance) for the migration scripts */
   private static final String DAEMON_UPGRADE_CONTEXT = "daemon";
   private static final String INGESTION_UPGRADE_CONTEXT = "ingestion";
   private static final String CASSANDRA_UPGRADE_CONTEXT = "cassandra";
   private static final String CASSANDRA_LOCAL_UPGRADE_CONTEXT = "cassandralocal";
   private static final String POST_UPGRADE_CONTEXT = "postupgrade";

   //Additional DB context for spock.
   private static final String SPOCK_UPGRADE_CONTEXT = "spock";

   /**
    * Upper bound of sixteen seconds on a single status poll of a worker, enforced by
    * getCommandStatusWithTimeout.
    */
   private static long REMOTE_UPGRADE_COMMAND_STATUS_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(16);

   private static final Logger logger = CustomLogger.getLogger(UpgradeManager.class);

   /**
    * Runs each status RPC so the caller can stop waiting after the timeout. future.get is not
    * followed by a cancel, so a timed-out call keeps one of the 32 threads until the RPC itself
    * returns.
    */
   private final ExecutorService remoteUpgradeCommandStatusExecutor = Executors.newFixedThreadPool(32);

   /**
    * Only checks whether a "database" entry exists in the data directory: present gives
    * STANDALONE, absent gives UNKNOWN.
    */
   public static StrataNodeType inferLegacyNodeType() {
      if (FileManager.getUnsafeFileInData("database").exists()) {
         return StrataNodeType.STANDALONE;
      }
      return StrataNodeType.UNKNOWN;
   }

   /**
    * The parent directory of this path becomes the resource root from which Liquibase loads the
    * changelog in SafeLiquibaseUpdater.run.
    */
   protected static String getChangeLogFile() {
      return FileManager.getUnsafeLocationInInstallationRoot(IInstallationNames.ROOT_MIGRATION_CHANGELOG);
   }

   public static void ensureDaemonUpToDate() throws Exception {
      ensureLocalDataUpToDate(DAEMON_UPGRADE_CONTEXT, MIGRATION_DB_FILE);
   }

   public static void ensureIngestionUpToDate() throws Exception {
      ensureLocalDataUpToDate(INGESTION_UPGRADE_CONTEXT, INGESTION_DB_FILE);
   }

   public static void ensurePostUpgradeUpToDate() throws Exception {
      ensureClusterSyncedDataUpToDate(POST_UPGRADE_CONTEXT, POST_UPGRADE_DB_FILE);
   }

   /**
    * The cluster-wide cassandra context is migrated before the per-node cassandralocal context,
    * and each uses its own database file.
    */
   public static void ensureCassandraUpToDate() throws Exception {
      ensureClusterSyncedDataUpToDate(CASSANDRA_UPGRADE_CONTEXT, CASSANDRA_DB_FILE);
      ensureLocalDataUpToDate(CASSANDRA_LOCAL_UPGRADE_CONTEXT, CASSANDRA_LOCAL_DB_FILE);
   }

   /**
    * Makes the cluster's stored migration state the starting point for the local migration, then
    * publishes the result. If the default keyspace is missing, the context row is absent, or the
    * table query is invalid, the local files are used unchanged. Any other Cassandra failure is
    * rethrown before any migration runs.
    */
   private static void ensureClusterSyncedDataUpToDate(String context, String dbFile) throws Exception {
      File logFile = FileManager.getUnsafeFileInData(FileUtils.join("migration", dbFile + DB_LOG_FILE));
      File propertiesFile = FileManager.getUnsafeFileInData(FileUtils.join("migration", dbFile + DB_PROPERTIES_FILE));
      File scriptFile = FileManager.getUnsafeFileInData(FileUtils.join("migration", dbFile + DB_SCRIPT_FILE));
      File tmpFile = FileManager.getUnsafeFileInData(FileUtils.join("migration", dbFile + DB_TMP_FILE));

      CassandraClient cassandraClient = new CassandraClient();
      try{
          //Migration state is only read from cassandra once the default keyspace exists.
         if(cassandraClient.defaultKeyspaceExists()){
             Row row = cassandraClient
                 .select(MIGRATION_LOG, MIGRATION_PROPERTIES, MIGRATION_SCRIPT)
                 .from(MIGRATION_DATA)
                 .where(MIGRATION_CONTEXT.eq(context))
                 .one();

             //Write the stored row data to the local files, so the local migration runs on the cluster's state.
             if (row != null) {
                 // The old .log is deleted before anything else because the stored log may be
                 // null. Otherwise HSQLDB would replay changes from this node on top of the
                 // restored script.
                 FileUtils.deleteFile(logFile);

                 String logData = row.getString(0);
                 if (logData != null) {
                     FileUtils.writeStringToFile(logData, logFile);
                 }

                 FileUtils.writeStringToFile(row.getString(1), propertiesFile);
                 FileUtils.writeStringToFile(row.getString(2), scriptFile);
                 // Removes any .tmp file left by an earlier local run, so only the restored files
                 // describe the database.
                 FileUtils.deleteFile(tmpFile);
             } else {
                 // Reached when the table exists but holds no row for this context; the local
                 // files are left as they are.
                 logger.warn("Migration table exists but no database found. Assuming that the previous migration attempt failed. Running all migrations.");
             }
         }
         else{
             logger.info("Default keyspace has not yet been created, not using cassandra for migration state");
         }

      }
      catch (CassandraException e) {
         //An invalid query means the migration table doesn't exist yet
         if (!ExceptionUtils.isCaused(e, InvalidQueryException.class)) {
            // Any cause other than an invalid query is wrapped again and propagates, so the
            // migration does not run.
            throw new CassandraException(e);
         } else {
            logger.info("Migration table not yet configured. Running all migrations.");
         }
      }
      catch (InvalidQueryException e){
          logger.info("Migration table not yet configured. Running all migrations.");
      }

      ensureLocalDataUpToDate(context, dbFile);

      // Stays null when HSQLDB left no .log file, which mirrors the null log accepted when
      // restoring.
      String logData = null;
      if (logFile.exists()) {
         logData = FileUtils.getFileAsString(logFile);
      }

      // Writes the row for this context after every successful local migration, whichever branch
      // was taken above. It reads the properties and script files that the migration left on disk.
      cassandraClient
          .update(MIGRATION_DATA)
          .set(MIGRATION_LOG.eq(logData))
          .set(MIGRATION_PROPERTIES.eq(FileUtils.getFileAsString(propertiesFile)))
          .set(MIGRATION_SCRIPT.eq(FileUtils.getFileAsString(scriptFile)))
          .where(MIGRATION_CONTEXT.eq(context))
          .exec();
   }

   /**
    * Each call opens a new JDBC connection to the HSQLDB file database, because updater.run shuts
    * the database down and closes it. With write_delay=false, each commit reaches the file
    * immediately.
    */
   private static void ensureLocalDataUpToDate(String context, String dbFile) throws Exception {
      logger.info("Starting Liquibase for context " + context);
      SafeLiquibaseUpdater updater = new SafeLiquibaseUpdater();
      updater.initialize();
      File migrationDB = FileManager.getUnsafeFileInData(FileUtils.join("migration", dbFile));
      // Creates the migration folder on first use; the result is ignored because the folder may
      // already exist.
      migrationDB.getParentFile().mkdirs();
      Connection connection = DriverManager.getConnection("jdbc:hsqldb:file:" + migrationDB.getPath() + ";hsqldb.write_delay=false", HSQLDB_SYSTEM_USER, HSQLDB_PASSWORD);
      Database database =  DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(connection));
      updater.run(getChangeLogFile(), context, database);
      logger.info("Liquibase change log up to date for context " + context);
   }

   /**
    * Holds the upgrade, distributed and web UI sections read by runRemoteUpgradeCommand; configure
    * and reconfigure only forward to it.
    */
   private ConfigurationHolder configurationHolder = new ConfigurationHolder()
      .addSectionInterestedByItself(UpgradeConfig.class)
      .addSectionInterestedByItself(DistributedConfig.class)
      .addSectionInterestedByItself(LogUiConfig.class);

   /**
    * Keyed by worker node token, so each node has at most one tracked DOWNLOAD_PAK or UPGRADE, and
    * a new request replaces the earlier handle. An entry is removed when the worker reports the
    * command exited, or when a non-transport error occurs.
    */
   private Map<String, Pair<CommandHandle, RemoteUpgradeCommandType>> activeCommands = new ConcurrentHashMap<String, Pair<CommandHandle, RemoteUpgradeCommandType>>();

   @Override
   public void configure(Collection<IConfigSectionHandler> configs) throws ConfigurationException {
      configurationHolder.configure(configs);
   }

   @Override
   public boolean reconfigure(Collection<IConfigSectionHandler> configs, boolean checkOnly) throws ConfigurationException {
      return configurationHolder.reconfigure(configs, checkOnly);
   }

   @Override
   public Set<Class<? extends IConfigSectionHandler>> sectionsInterestedIn() {
      return configurationHolder.sectionsInterestedIn();
   }

   /**
    * Starts from a successful RUNNING result and lowers it on failure; errors are returned in the
    * result and never thrown. Transport failures, including a status timeout, give OFFLINE and
    * keep the tracked handle so a later STATUS can poll again. Other failures give ERROR and drop
    * the handle.
    */
   public RemoteUpgradeResult runRemoteUpgradeCommand(RemoteUpgradeCommand remoteUpgradeCommand) {
      RemoteUpgradeResult result = new RemoteUpgradeResult()
            .setNodeToken(remoteUpgradeCommand.nodeToken)
            .setCommandType(remoteUpgradeCommand.commandType)
            .setSuccess(true)
            .setStatus(RemoteUpgradeStatus.RUNNING);
      try {
         DistributedConfig distributedConfig = (DistributedConfig) configurationHolder.getConfiguration(DistributedConfig.class);
         DaemonInfo daemonInfo = distributedConfig.getDaemonForCurrentHost();
         DaemonInfo workerInfo = distributedConfig.getDaemonForToken(remoteUpgradeCommand.nodeToken);
         DaemonCommands.Iface thriftClient = DaemonCommandsClientPools.getInstance().getClientStub(
               workerInfo.getSocket().getAddress().getHostAddress(), workerInfo.getSocket().getPort());
         CommandHandle handle;

         // A command type not listed here returns the initial RUNNING result with no message.
         switch (remoteUpgradeCommand.commandType) {
            case DOWNLOAD_PAK:
               RemotePakDownloadCommand remotePakDownloadCommand = new RemotePakDownloadCommand();
               LogUiConfig logUiConfig = (LogUiConfig)configurationHolder.getConfiguration(LogUiConfig.class);
               int webUiPort =  logUiConfig.getWebuiPort();
               // Port 80 uses the host-only form of NetUtils.httpURL, and any other port, say
               // 8080, is passed explicitly. The worker fetches the PAK from this base URL plus
               // requestPath, which points back at this node's web UI.
               String baseUrl = webUiPort == 80 ?
                       NetUtils.httpURL(distributedConfig.getDaemonForCurrentHost().getHost()) :
                       NetUtils.httpURL(distributedConfig.getDaemonForCurrentHost().getHost(), webUiPort);
               remotePakDownloadCommand.setFileName(remoteUpgradeCommand.fileName);
               remotePakDownloadCommand.setRequestUrl(baseUrl + remoteUpgradeCommand.requestPath);
               remotePakDownloadCommand.setSourceNodeToken(daemonInfo.getToken());
               handle = thriftClient.requestCommand(MakeCommand.makeCommand(remotePakDownloadCommand));
               activeCommands.put(remoteUpgradeCommand.nodeToken, new Pair<CommandHandle, RemoteUpgradeCommandType>(handle, remoteUpgradeCommand.commandType));
               result.setMessage(I18nUtil.encodeKey("com.vmware.loginsight.daemon.upgrade.UpgradeManager.transferringPAKFile"));
               break;
            case UPGRADE:
               PakUpgradeCommand pakUpgradeCommand = new PakUpgradeCommand();
               pakUpgradeCommand.setFileName(remoteUpgradeCommand.fileName);
               // Force install follows UpgradeConfig, and eulaOnly is false, so the worker
               // performs the install rather than only the EULA step.
               pakUpgradeCommand.setForceInstall(((UpgradeConfig)configurationHolder.getConfiguration(UpgradeConfig.class)).isForceUpgradeEnabled());
               pakUpgradeCommand.setEulaOnly(false);
               handle = thriftClient.requestCommand(MakeCommand.makeCommand(pakUpgradeCommand));
               activeCommands.put(remoteUpgradeCommand.nodeToken, new Pair<CommandHandle, RemoteUpgradeCommandType>(handle, remoteUpgradeCommand.commandType));
               result.setMessage(I18nUtil.encodeKey("com.vmware.loginsight.daemon.upgrade.UpgradeManager.upgradingWorker"));
               break;
            case STATUS:
               // Only the handle stored by an earlier DOWNLOAD_PAK or UPGRADE for the same token
               // can be polled. The result's command type is replaced by the type of that earlier
               // command.
               Pair<CommandHandle, RemoteUpgradeCommandType> activeCommand = activeCommands.get(remoteUpgradeCommand.nodeToken);
               if (activeCommand == null) {
                  logger.info("No active command for node: " + remoteUpgradeCommand.nodeToken);
                  result.setSuccess(false);
                  result.setMessage("No active command for node");
                  result.setStatus(RemoteUpgradeStatus.ERROR);
               } else {
                  result.setCommandType(activeCommand.getSecond());
                  handle = activeCommand.getFirst();
                  if (handle == null) {
                     // Thrown inside the try, so it is caught below and ends as an ERROR result
                     // with the entry removed.
                     throw new RemoteUpgradeException("No active command found for node " + remoteUpgradeCommand
                           .nodeToken);
                  }
                  // A timeout here surfaces as TTransportException, so a slow worker is reported
                  // as OFFLINE and keeps its entry.
                  CommandStatus status = getCommandStatusWithTimeout(thriftClient, handle, REMOTE_UPGRADE_COMMAND_STATUS_TIMEOUT_MILLIS);
                  switch (status.getCommandStatusType()) {
                     case RUNNING_COMMAND_STATUS:
                        StatusUpdate update = status.getRunningCommandStatus().getLastStatusUpdate();
                        if (update != null) {
                           result.setMessage(update.getStatusMessage());
                        }
                        break;
                     case QUEUED_COMMAND_STATUS:
                        result.setMessage(I18nUtil.encodeKey("com.vmware.loginsight.daemon.upgrade.UpgradeManager.Queued"));
                        break;
                     // Exited counts as FINISHED unless the last update is marked as an error.
                     // With no last update, the result stays FINISHED with no message.
                     case EXITED_COMMAND_STATUS:
                        result.setStatus(RemoteUpgradeStatus.FINISHED);
                        update = status.getExitedCommandStatus().getLastStatusUpdate();
                        if (update == null) {
                           break;
                        }
                        if (update.isError()) {
                           result.setStatus(RemoteUpgradeStatus.ERROR);
                        }
                        result.setMessage(update.getStatusMessage());

                        break;
                  }
                  // The handle is dropped once the worker reports exit, whether the command
                  // succeeded or failed, so the next STATUS for this node reports no active
                  // command.
                  if (status.commandStatusType == CommandStatusType.EXITED_COMMAND_STATUS) {
                     activeCommands.remove(remoteUpgradeCommand.nodeToken);
                  }
               }
         }
      } catch (TTransportException e) {
         if (logger.isDebugEnabled()) {
            logger.debug("Worker offline", e);
         } else {
            logger.info("Worker offline");
         }
         result.setSuccess(false);
         result.setMessage(I18nUtil.encodeKey("com.vmware.loginsight.daemon.upgrade.UpgradeManager.workerOffline"));
         // The entry in activeCommands is kept, so a STATUS poll after the worker returns can
         // still read the same handle.
         result.setStatus(RemoteUpgradeStatus.OFFLINE);
      } catch (MalformedURLException | RemoteUpgradeException | TException | DistributedConfigException | MissingConfigurationException e) {
         logger.error("Remote upgrade command failed", e);
         result.setSuccess(false);
         result.setMessage(e.getMessage());
         result.setStatus(RemoteUpgradeStatus.ERROR);
         // After an ERROR, a later STATUS for this node reports no active command rather than
         // polling again.
         activeCommands.remove(remoteUpgradeCommand.nodeToken);
      }
      return result;
   }

   /**
    * Reuses the Liquibase command-line Main for its default settings and class loader. initialize
    * must run before the URL overload of run, which reads classLoader and the default fields it
    * sets.
    */
   public static class SafeLiquibaseUpdater extends Main {
      public void initialize() throws Exception {
         applyDefaults();
         configureClassLoader();
      }

      /**
       * Builds a Database from the URL, driver and credentials plus Main's default catalog, schema
       * and table settings, then hands it to the other overload.
       */
      public void run(String changeLogFile, String contexts, String databaseUrl, String driver, String username, String password) throws Exception {
         Database database = CommandLineUtils.createDatabaseObject(classLoader, databaseUrl, username, password, driver,
               defaultCatalogName, defaultSchemaName, Boolean.parseBoolean(outputDefaultCatalog),
               Boolean.parseBoolean(outputDefaultSchema), databaseClass, driverPropertiesFile, propertyProviderClass,
               liquibaseCatalogName, liquibaseSchemaName, databaseChangeLogTableName, databaseChangeLogLockTableName);
         run(changeLogFile, contexts, database);
      }

      public void run(String changeLogFile, String contexts, Database database) throws Exception
      {
         // The changelog is loaded by its file name through a resource accessor rooted at the
         // changelog's parent directory.
         Liquibase liquibase = new Liquibase(FileUtils.convertPathToFilename(changeLogFile), new DirectoryResourceAccessor(new File(FileUtils.getParentPath(changeLogFile))), database);
         // release any lock left behind by a previous migration
         LockServiceFactory.getInstance().getLockService(database).forceReleaseLock();
         try {
               // always write the db out immediately so we don't lose data on a crash
               database.execute(new SqlStatement[] { new RawSqlStatement("SET WRITE_DELAY 0") }, new ArrayList<>());
               // Only changesets whose context matches the given context string run, so each
               // database file records only its own context's changes.
               liquibase.update(contexts);
               // SHUTDOWN closes HSQLDB and writes its state to the .script file that the cluster
               // sync reads afterwards. It is skipped if update throws, and then only the finally
               // block runs.
               database.execute(new SqlStatement[] { new RawSqlStatement("SHUTDOWN") }, new ArrayList<>());
         }
         finally {
            try {
               // A DatabaseException from rollback or close is only logged, so it does not replace
               // an exception thrown from the try block.
               database.rollback();
               database.close();
            } catch (DatabaseException e) {
               logger.warn("Problem closing connection.", e);
            }
         }
      }
   }

   /**
    * Waits at most timeoutMillis for the pooled status call. A timeout, an interruption or a
    * failure all become a TTransportException, which runRemoteUpgradeCommand reports as the worker
    * being offline.
    */
   private CommandStatus getCommandStatusWithTimeout(DaemonCommands.Iface thriftClient, CommandHandle handle, long timeoutMillis) throws TTransportException {
      try {
         Future<CommandStatus> future = remoteUpgradeCommandStatusExecutor.submit(() -> getCommandStatus(thriftClient, handle));
         return future.get(timeoutMillis, TimeUnit.MILLISECONDS);
      } catch (TimeoutException e) {
         throw new TTransportException("The RPC call for obtaining the command status timed out.", e);
      } catch (InterruptedException e) {
         // Restores the interrupt flag cleared by the wait, so callers further up can still see
         // it.
         Thread.currentThread().interrupt();
         throw new TTransportException("The process of obtaining the command status was interrupted.", e);
      } catch (ExecutionException e) {
         throw new TTransportException("Error obtaining the command status.", e);
      }
   }

   /**
    * Wraps every Throwable, including the RPC's own TException, as a TTransportException. The
    * caller receives it inside an ExecutionException, so a failed call also ends as OFFLINE.
    */
   private CommandStatus getCommandStatus(DaemonCommands.Iface thriftClient, CommandHandle handle) throws TTransportException {
      try {
         return  thriftClient.getCommandStatus(handle);
      } catch (Throwable t) {
         throw new TTransportException("Error obtaining the command status.", t);
      }
   }
}

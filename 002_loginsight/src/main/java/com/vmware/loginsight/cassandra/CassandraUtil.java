/*
 * Keeps one lazily built driver Cluster, plus caches of sessions by keyspace and of prepared
 * statements by keyspace and query. Changing the connection settings through setCassandraConfig,
 * or through setConfigIfNew when a field the connection uses differs, calls disconnect. That
 * clears both caches and closes the cluster, so the next query rebuilds everything. Queries that
 * take no keyspace run through execute on the no-keyspace session. Node commands build a
 * MaskedCommand from the install root with the current user and password. The snapshot helpers
 * find table folders from the node's data_file_directories setting and its table ids.
 */
package com.vmware.loginsight.cassandra;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Host;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.ProtocolVersion;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Session;
import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.environment.IInstallationNames;
import com.vmware.loginsight.commons.environment.InvalidInstallationRootDirException;
import com.vmware.loginsight.commons.exceptions.ProcessExecutionFailure;
import com.vmware.loginsight.commons.executor.MaskedCommand;
import com.vmware.loginsight.commons.executor.ProcessExecutor;
import com.vmware.loginsight.config.CassandraConfig;
import com.vmware.loginsight.config.LogImporterConfig;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.apache.logging.log4j.Logger;

/**
 * Holds the driver's connection to the local Cassandra node: one session per keyspace and one
 * prepared statement per keyspace and query. Runs nodetool, sstableloader and snapshot file
 * copies for the node it was configured with.
 */
public class CassandraUtil {

    private static final Logger logger = CustomLogger.getLogger(CassandraUtil.class);

    /** Sign-in used by nodes set up before credentials came from the configuration. */
    private static final String LI48_USER = "cassandra";
    private static final String LI48_PASSWORD = "cassandra";

    /**
     * Pause between attempts in waitUntilCassandraClusterReady.
     */
    private static final long READY_POLL_MILLIS = 1000;

    /**
     * Created eagerly, so every caller of instance() shares the same connection and caches.
     */
    private static final CassandraUtil INSTANCE = new CassandraUtil();

    /**
     * Static and read on each call: it changes the credentials of every later nodetool and
     * sstableloader run, but an already built Cluster keeps the ones it was built with until
     * disconnect.
     */
    private static volatile boolean useLI48Credentials = false;

    /**
     * Replaced as a whole rather than changed in place; volatile so other threads see the new
     * object.
     */
    private volatile CassandraConfig cassandraConfig = new CassandraConfig();
    /**
     * When set, this host is used in place of the configured one; setting it does not reconnect,
     * so it applies only to the next Cluster built.
     */
    private volatile String localHost = null;
    /**
     * Read and written only under this object's monitor, through getCluster and disconnect.
     */
    private Cluster cluster = null;
    /**
     * Keyed by keyspace name, with "" for the session on no keyspace.
     */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /**
     * Keyed by keyspace, a newline and the query text.
     */
    private final Map<String, PreparedStatement> preparedStatements = new ConcurrentHashMap<>();

    public static CassandraUtil instance() {
        return INSTANCE;
    }

    public static void setUseLI48Credentials(boolean useLI48) {
        useLI48Credentials = useLI48;
    }

    public void setLocalHost(String localHost) {
        this.localHost = localHost;
    }

    public void setCassandraConfig(CassandraConfig cassandraConfig) {
        // Dropping the connection means the next use reconnects with the new settings.
        this.cassandraConfig = cassandraConfig;
        disconnect();
    }

    public void setConfigs(CassandraConfig cassandraConfig, LogImporterConfig logImporterConfig) {
        setCassandraConfig(cassandraConfig);
    }

    /**
     * Reconnects only when the settings the connection is made with have changed.
     */
    public void setConfigIfNew(CassandraConfig cassandraConfig, LogImporterConfig logImporterConfig) {
        CassandraConfig current = this.cassandraConfig;
        if (current == null || !current.getHost().equals(cassandraConfig.getHost())
                || current.getCqlPort() != cassandraConfig.getCqlPort()
                || !current.getUser().equals(cassandraConfig.getUser())
                || !current.getPassword().equals(cassandraConfig.getPassword())
                || current.getClientSSLEncryption() != cassandraConfig.getClientSSLEncryption()) {
            setConfigs(cassandraConfig, logImporterConfig);
        } else {
            this.cassandraConfig = cassandraConfig;
        }
    }

    /**
     * localHost, when set, wins over the configured host.
     */
    private String getHost() {
        return (localHost != null) ? localHost : cassandraConfig.getHost();
    }

    private String getUser() {
        return useLI48Credentials ? LI48_USER : cassandraConfig.getUser();
    }

    private String getPassword() {
        return useLI48Credentials ? LI48_PASSWORD : cassandraConfig.getPassword();
    }

    /**
     * Synchronized so that concurrent callers build a single Cluster; a cluster closed by
     * disconnect or elsewhere is rebuilt here.
     */
    private synchronized Cluster getCluster() {
        if (cluster == null || cluster.isClosed()) {
            Cluster.Builder builder = Cluster.builder()
                    .addContactPoint(getHost())
                    .withPort(cassandraConfig.getCqlPort())
                    .withCredentials(getUser(), getPassword())
                    .withoutJMXReporting();
            // SSL is turned on only when client encryption is set in the settings.
            if (cassandraConfig.getClientSSLEncryption()) {
                builder.withSSL();
            }
            cluster = builder.build();
        }
        return cluster;
    }

    /**
     * A new session on no keyspace; the caller closes it.
     */
    public Session createSession() throws CassandraException {
        try {
            // The session is not stored in sessions, so it is not reused; it still belongs to the
            // cluster that disconnect closes.
            return getCluster().connect();
        } catch (RuntimeException e) {
            throw new CassandraException("Cannot connect to Cassandra at " + getHost() + ":" + cassandraConfig.getCqlPort(), e);
        }
    }

    /**
     * The shared session on the keyspace, opened on first use; a null keyspace gives a session on
     * none.
     */
    public Session getSession(String keyspace) throws CassandraException {
        // ConcurrentHashMap rejects null keys, so the no-keyspace session is stored under "".
        String key = (keyspace == null) ? "" : keyspace;
        // Lock-free fast path; the check is repeated under the lock so two threads cannot both
        // open a session for the same key.
        Session session = sessions.get(key);
        if (session != null && !session.isClosed()) {
            return session;
        }
        synchronized (this) {
            session = sessions.get(key);
            if (session == null || session.isClosed()) {
                try {
                    session = (keyspace == null) ? getCluster().connect() : getCluster().connect(keyspace);
                } catch (RuntimeException e) {
                    throw new CassandraException("Cannot connect to keyspace " + keyspace, e);
                }
                sessions.put(key, session);
            }
            return session;
        }
    }

    public PreparedStatement getPreparedStatement(String keyspace, String query) throws CassandraException {
        // For keyspace "ks" and query "select x" the key is "ks\nselect x"; a null keyspace gives
        // "null\n" followed by the query.
        String key = keyspace + "\n" + query;
        PreparedStatement statement = preparedStatements.get(key);
        // Not locked: two threads may both prepare the same query, and the later put replaces the
        // earlier entry.
        if (statement == null) {
            try {
                statement = getSession(keyspace).prepare(query);
            } catch (RuntimeException e) {
                throw new CassandraException("Cannot prepare query: " + query, e);
            }
            preparedStatements.put(key, statement);
        }
        return statement;
    }

    /**
     * Runs a query with bound values on a session that has no keyspace.
     */
    public ResultSet execute(String query, Object... values) throws CassandraException {
        // CassandraException from getSession passes through unchanged; only driver runtime errors
        // are wrapped here.
        try {
            return getSession(null).execute(query, values);
        } catch (RuntimeException e) {
            throw new CassandraException("Exception while executing " + query, e);
        }
    }

    public ProtocolVersion getProtocolVersion() {
        // Builds the Cluster if none is open.
        return getCluster().getConfiguration().getProtocolOptions().getProtocolVersion();
    }

    public boolean keyspaceExists(String keyspace) throws CassandraException {
        // one() returns null when no row matches, so a missing keyspace gives false.
        return execute("select keyspace_name from system_schema.keyspaces where keyspace_name = ?", keyspace).one() != null;
    }

    public boolean tableExistsInKeyspace(String keyspace, String table) throws CassandraException {
        return execute("select table_name from system_schema.tables where keyspace_name = ? and table_name = ?", keyspace, table).one() != null;
    }

    public int getReplicationFactor(String keyspace) throws CassandraException {
        Row row = execute("select replication from system_schema.keyspaces where keyspace_name = ?", keyspace).one();
        if (row == null) {
            throw new CassandraException("Keyspace " + keyspace + " does not exist");
        }
        // Only replication maps with a replication_factor key give a number, as SimpleStrategy
        // keyspaces have; per-data-center maps lead to the exception below.
        String replicationFactor = row.getMap("replication", String.class, String.class).get("replication_factor");
        if (replicationFactor == null) {
            throw new CassandraException("Keyspace " + keyspace + " has no single replication factor");
        }
        return Integer.parseInt(replicationFactor);
    }

    /**
     * Schema statements take no bound values, so the keyspace is quoted as an identifier and the
     * factor is a number.
     */
    public void setReplicationFactor(String keyspace, int replicationFactor) throws CassandraException {
        // Doubling quotes escapes the name inside a CQL quoted identifier: a"b becomes "a""b".
        execute(String.format("alter keyspace \"%s\" with replication = {'class': 'SimpleStrategy', 'replication_factor': %d}",
                keyspace.replace("\"", "\"\""), replicationFactor));
    }

    /**
     * Waits until a session opens and every node the driver knows of is up, for at most the
     * configured startup wait.
     */
    public void waitUntilCassandraClusterReady() throws CassandraException, InterruptedException {
        // With a startup wait of zero or less the loop never runs, and the exception below has a
        // null cause.
        long deadline = System.currentTimeMillis() + cassandraConfig.getMaxStartupWait();
        Exception last = null;
        while (System.currentTimeMillis() < deadline) {
            try {
                // A successful query shows a session can be opened.
                execute("select release_version from system.local");
                boolean allUp = true;
                for (Host host : getCluster().getMetadata().getAllHosts()) {
                    // Every host is visited; a single host that is down makes the whole check
                    // fail.
                    allUp &= host.isUp();
                }
                if (allUp) {
                    return;
                }
                logger.info("Waiting for all Cassandra nodes to be up.");
            } catch (CassandraException e) {
                last = e;
                logger.info("Waiting for Cassandra to accept connections: " + e);
            }
            // The pause also follows a round in which the query worked but some node was down.
            Thread.sleep(READY_POLL_MILLIS);
        }
        throw new CassandraException("Cassandra cluster not ready after " + cassandraConfig.getMaxStartupWait() + " ms", last);
    }

    /**
     * Closes the connection; the next call opens a new one with the current settings.
     */
    public synchronized void disconnect() {
        // The caches are cleared before the cluster is closed, so no cached session or statement
        // from the old cluster is handed out.
        preparedStatements.clear();
        sessions.clear();
        if (cluster != null) {
            cluster.close();
            cluster = null;
        }
    }

    //
    // nodetool
    //

    private String nodetool(String... args) throws InvalidInstallationRootDirException, IOException, ProcessExecutionFailure {
        MaskedCommand command = new MaskedCommand();
        // The nodetool path is resolved under the install root, so a missing root fails before any
        // process starts.
        command.add(FileUtils.join(FileManager.installationRootLocation(), IInstallationNames.CASSANDRA_NODETOOL_PATH));
        command.add("-u");
        command.add(getUser());
        command.add("-pw");
        // The password goes in through addMasked, while every other argument uses add.
        command.addMasked(getPassword());
        for (String arg : args) {
            command.add(arg);
        }
        // The command's output is returned; getClusterStatus parses it into node statuses.
        return ProcessExecutor.executeCommand(command);
    }

    public ClusterStatus getClusterStatus() throws CassandraException {
        try {
            return new ClusterStatus(NodeStatus.getStatuses(nodetool("status")));
        } catch (InvalidInstallationRootDirException | IOException | ProcessExecutionFailure e) {
            throw new CassandraException("Cannot read the cluster status", e);
        }
    }

    public void removeNode(String hostId) throws InvalidInstallationRootDirException, IOException, ProcessExecutionFailure {
        nodetool("removenode", hostId);
    }

    public void decommissionNode() throws InvalidInstallationRootDirException, IOException, ProcessExecutionFailure {
        nodetool("decommission");
    }

    public void assassinateNode(String host) throws InvalidInstallationRootDirException, IOException, ProcessExecutionFailure {
        nodetool("assassinate", host);
    }

    /**
     * A null keyspace snapshots every keyspace; a null table the whole keyspace.
     */
    public void createSnapshot(String snapshotName, String keyspace, String table) throws InvalidInstallationRootDirException, IOException, ProcessExecutionFailure {
        // List.of gives an immutable list, so it is copied into an ArrayList that can take more
        // arguments.
        List<String> args = new ArrayList<>(List.of("snapshot", "-t", snapshotName));
        // A table is used only together with a keyspace: ("s1", "ks", "t") gives snapshot -t s1
        // -cf t ks, and a table without a keyspace is ignored.
        if (keyspace != null && table != null) {
            args.add("-cf");
            args.add(table);
        }
        if (keyspace != null) {
            args.add(keyspace);
        }
        nodetool(args.toArray(new String[0]));
    }

    public void clearSnapshot(String snapshotName, String keyspace) throws InvalidInstallationRootDirException, IOException, ProcessExecutionFailure {
        if (keyspace == null) {
            nodetool("clearsnapshot", "-t", snapshotName);
        } else {
            nodetool("clearsnapshot", "-t", snapshotName, keyspace);
        }
    }

    /**
     * The node's data directories, as its settings report them.
     */
    private List<File> getDataDirectories() throws CassandraException {
        // Reads the node's setting from the system_views.settings virtual table, so the node must
        // expose that table.
        Row row = execute("select value from system_views.settings where name = ?", "data_file_directories").one();
        if (row == null || row.getString(0) == null) {
            throw new CassandraException("Cannot read the data directories of the Cassandra node");
        }
        List<File> directories = new ArrayList<>();
        // A value such as "[/a, /b]" loses its brackets, is split on commas and trimmed, which
        // gives /a and /b.
        for (String directory : row.getString(0).replaceAll("[\\[\\]]", "").split(",")) {
            directories.add(new File(directory.trim()));
        }
        return directories;
    }

    /**
     * The directory of the table: its name followed by its id without dashes.
     */
    private File getTableDirectory(String keyspace, String table) throws CassandraException {
        Row row = execute("select id from system_schema.tables where keyspace_name = ? and table_name = ?", keyspace, table).one();
        if (row == null) {
            throw new CassandraException("Table " + keyspace + "." + table + " does not exist");
        }
        // A table t whose id is a1b2-c3d4 lives in a folder named t-a1b2c3d4.
        String directoryName = table + "-" + row.getUUID(0).toString().replace("-", "");
        // The first data directory that already holds the table folder wins.
        for (File dataDirectory : getDataDirectories()) {
            File tableDirectory = new File(new File(dataDirectory, keyspace), directoryName);
            if (tableDirectory.isDirectory()) {
                return tableDirectory;
            }
        }
        // If no folder exists yet, the path under the first data directory is returned; the
        // directory list is read a second time for this.
        return new File(new File(getDataDirectories().get(0), keyspace), directoryName);
    }

    public File getSnapshotDirectory(String snapshotName, String keyspace, String table) throws CassandraException {
        // The path is built without checking that the snapshot exists.
        return new File(new File(getTableDirectory(keyspace, table), "snapshots"), snapshotName);
    }

    /**
     * Copies every table's snapshot of that name to destination/keyspace/table directory.
     */
    public void copySnapshot(String snapshotName, File destination) throws CassandraException, IOException {
        for (File dataDirectory : getDataDirectories()) {
            // listFiles returns null when the path is not a readable folder, so such entries are
            // skipped.
            File[] keyspaces = dataDirectory.listFiles(File::isDirectory);
            if (keyspaces == null) {
                continue;
            }
            for (File keyspace : keyspaces) {
                File[] tables = keyspace.listFiles(File::isDirectory);
                if (tables == null) {
                    continue;
                }
                for (File table : tables) {
                    File snapshot = new File(new File(table, "snapshots"), snapshotName);
                    if (snapshot.isDirectory()) {
                        // Table folder names keep their id suffix, so the copy mirrors the
                        // keyspace/table layout. When several data directories hold the same
                        // table, their files are merged into one target.
                        copyDirectory(snapshot.toPath(), new File(new File(destination, keyspace.getName()), table.getName()).toPath());
                    }
                }
            }
        }
    }

    private static void copyDirectory(Path source, Path destination) throws IOException {
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                // The snapshot root has an empty relative path, so its target is the destination
                // folder itself.
                Path target = destination.resolve(source.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    // REPLACE_EXISTING lets a repeated copy overwrite files from an earlier run.
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Loads the SSTables of a snapshot into the given table of the local node.
     */
    public void restoreSnapshot(File snapshotDirectory, String keyspace, String table) throws InvalidInstallationRootDirException, IOException, ProcessExecutionFailure {
        // --copy-data makes nodetool import copy the files rather than move them, so the snapshot
        // folder stays as it was.
        nodetool("import", "--copy-data", keyspace, table, snapshotDirectory.getAbsolutePath());
    }

    /**
     * Streams the SSTables under the directory (keyspace/table layout) to the node at host.
     */
    public void loadSSTables(String directory, String host) throws InvalidInstallationRootDirException, IOException, ProcessExecutionFailure {
        // Built like the nodetool commands, with -d naming the target host and the password again
        // added through addMasked.
        MaskedCommand command = new MaskedCommand();
        command.add(FileUtils.join(FileManager.installationRootLocation(), IInstallationNames.CASSANDRA_SSTABLELOADER_PATH));
        command.add("-d");
        command.add(host);
        command.add("-u");
        command.add(getUser());
        command.add("-pw");
        command.addMasked(getPassword());
        command.add(directory);
        ProcessExecutor.executeCommand(command);
    }

    /**
     * Writes the certificates of the keystore as PEM to cacertPath, for cqlsh to trust the node.
     */
    public void generateCqlshrcCertificates(String keystorePath, String keystorePass, String cacertPath) throws IOException {
        StringBuilder pem = new StringBuilder();
        try (InputStream is = new FileInputStream(keystorePath)) {
            // Uses the JVM's default keystore type, so the file must be in that format.
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(is, keystorePass.toCharArray());
            // Aliases without a certificate, for which getCertificate returns null, are skipped.
            for (String alias : Collections.list(keyStore.aliases())) {
                Certificate certificate = keyStore.getCertificate(alias);
                if (certificate != null) {
                    pem.append("-----BEGIN CERTIFICATE-----\n")
                       .append(Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(certificate.getEncoded()))
                       .append("\n-----END CERTIFICATE-----\n");
                }
            }
        } catch (IOException e) {
            // IOException is rethrown as it is, so only the keystore and certificate errors are
            // wrapped below.
            throw e;
        } catch (Exception e) {
            throw new IOException("Cannot read certificates from " + keystorePath, e);
        }
        // Written only after every certificate was read, and it replaces any existing file; a
        // keystore with no certificates leaves the file empty.
        Files.write(new File(cacertPath).toPath(), pem.toString().getBytes(StandardCharsets.US_ASCII));
    }
}

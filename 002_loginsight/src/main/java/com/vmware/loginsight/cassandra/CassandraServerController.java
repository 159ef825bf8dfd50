/*
 * Runs a Cassandra server as a child process under a leader-aware embedded service. On start it
 * rebuilds the config directory from the installation templates. It writes cassandra.yaml,
 * cassandra-env.sh, the JMX password and access files and log4j2.xml, and edits cqlshrc when
 * client TLS is on, all from the CassandraConfig and DistributedConfig sections. It then launches
 * the cassandra script and polls until a CQL session opens. Next it hands the cluster to
 * CassandraClusterConfigurator and registers the node in the service registry. Reconfiguration
 * compares the wanted listen address and YAML overrides with the file on disk and restarts the
 * process when they differ. The process handle, listen address, registry and observers are shared
 * by start, stop and restart, so start must run first.
 */
package com.vmware.loginsight.cassandra;

import com.datastax.driver.core.Session;
import com.datastax.driver.core.exceptions.AuthenticationException;
import com.datastax.driver.core.exceptions.NoHostAvailableException;
import com.vmware.loginsight.cluster.services.LeaderBasedEmbeddedService;
import com.vmware.loginsight.commons.ExceptionUtils;
import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.VirtualApplianceUtils;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.environment.IInstallationNames;
import com.vmware.loginsight.commons.environment.InvalidInstallationRootDirException;
import com.vmware.loginsight.commons.exceptions.ProcessExecutionFailure;
import com.vmware.loginsight.commons.executor.IProcessObserver;
import com.vmware.loginsight.commons.executor.MaskedCommand;
import com.vmware.loginsight.commons.executor.ProcessExecutor;
import com.vmware.loginsight.commons.security.FIPS;
import com.vmware.loginsight.config.CassandraConfig;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.LogImporterConfig;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.config.distributed.DaemonInfo;
import com.vmware.loginsight.config.distributed.DistributedConfigException;
import com.vmware.loginsight.daemon.shared.protocol.commands.StartupException;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.services.EmbeddedService;
import com.vmware.loginsight.services.ServiceName;
import com.vmware.loginsight.services.registry.RegistryUtils;
import com.vmware.loginsight.services.registry.ServiceInstanceType;
import com.vmware.loginsight.services.registry.ServiceRegistryClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.http.conn.util.InetAddressUtils;
import org.apache.logging.log4j.Logger;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.yaml.snakeyaml.Yaml;

/**
 * Cassandra server controller. Tied into the LeaderBasedEmbeddedService for tracking/promoting leadership.
 * Creates the cassandra.yaml files based on the values from the persisted configuration faculties (upon startup). Spawns
 * an invocation of cassandra using command-line parameters.
 */
public class CassandraServerController extends LeaderBasedEmbeddedService {
    private final static Logger logger = CustomLogger.getLogger(CassandraServerController.class);

    /**
     * Fallback host passed to the current daemon's getHost when choosing the listen address.
     */
    private static final String DEFAULT_LISTEN_ADDRESS = NetUtils.LOCALHOST;

    private static final String pattern = "%-5level [%thread] %date{ISO8601, UTC} %F:%L - %msg%n";

    /**
     * Token in the copied cqlshrc that adjustCqlshrcCacertPath replaces with the path of
     * cacert.pem.
     */
    private static final String CASSANDRA_CACERTFILE_TEMPLATE = "XX_CASSANDRA_CACERTFILE_XX";


    /**
     * List of cipher suites we're okay with. Prefer Perfect Forward Secrecy for SSL.
     */
    static final String [] DEFAULT_SSL_CIPHER_SUITES = new String [] {
        "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
        "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"
    };

    /**
     * Handle to the cassandra child. It is null before the first start and after stop, which is
     * how stop, registerFailureObserver and reconfigureItself tell whether a server exists.
     */
    private ProcessExecutor process;

    /**
     * Shared singleton configurator; start hands it the live cluster, and stop and unbootstrap
     * shut it down.
     */
    private CassandraClusterConfigurator clusterConfigurator;

    /**
     * Address used both to register and to deregister the node: the wildcard local address with
     * the inter-node port, set on each launch attempt.
     */
    private InetSocketAddress mainAddress;
    /**
     * Written as listen_address and broadcast_rpc_address. updateConfiguration sets it and start
     * reads it with get(), so updateConfiguration must run before start's wait loop.
     */
    private Optional<String> listenAddress = Optional.empty();

    /**
     * Counts restarts that reconfigureItself triggers because the file on disk no longer matched
     * the configuration.
     */
    private int configurationInitiatedRestartCount = 0;

    /**
     * Registry from the last start, kept so startQuietly and stopAndWait can reuse it without a
     * caller passing it in.
     */
    private ServiceRegistryClient registry;
    /**
     * Observers remembered so startQuietly can attach them again to the new ProcessExecutor that
     * each restart creates.
     */
    private List<IProcessObserver> processObservers = new ArrayList<>();

    /**
     * When false, updateConfiguration appends -Dcassandra.consistent.rangemovement=false to
     * cassandra-env.sh.
     */
    private boolean consistentRangeMovementEnabled = false;
    /**
     * Set while stop runs and cleared at the top of start; isStoppingOrStopped reads it together
     * with isStarted.
     */
    private boolean stopping;

    /**
     * Registers interest in the Cassandra and distributed sections, which start and
     * isConfigurationCurrent read from the holder.
     */
    public CassandraServerController() {
        super(CassandraServerController.class.getName());
        this.clusterConfigurator = CassandraClusterConfigurator.instance();
        configurationHolder.addSectionInterestedByItself(CassandraConfig.class);
        configurationHolder.addSectionInterestedByItself(DistributedConfig.class);
    }

    /**
     * Static, so every instance and the static getCassandraCqlshCaCertFile share one directory;
     * setCassandraConfigDirectory changes it for all of them.
     */
    private static File cassandraConfigDirectory = FileManager.getUnsafeFileInData(FileUtils.join("cassandra", "config"));
    /**
     * Root for the data, commitlog and saved_caches directories written into cassandra.yaml.
     */
    private File cassandraStorageDirectory = FileManager.getUnsafeFileInData("cassandra");

    /**
     * Pause between connection attempts while waiting for the server to come up.
     */
    private static final long START_WAIT_MSEC = 1000L;

    /**
     * Kills the child without a graceful stop. It needs a process that start created and stop has
     * not yet cleared.
     */
    public void stopForcibly() {
        process.destroyForcibly();
    }

    /**
     * Location of the cassandra.yaml file that cassandra uses.
     */
    public File getCassandraConfigFile() {
        return new File(getCassandraConfigDirectory(), "cassandra.yaml");
    }

    /**
     * Location where the cqlsh CA certificate file is stored.
     */
    public static File getCassandraCqlshCaCertFile() {
        // updateConfiguration generates this file only when it does not exist yet, so an existing
        // certificate is kept across restarts.
        return new File(getCassandraConfigDirectory(), "cacert.pem");
    }

    /**
     * Location of the RC file where cqlsh CA cert is defined.
     */
    public File getCassandraCqlshrcFile() {
        return new File(getCassandraConfigDirectory(), "cqlshrc");
    }

    /**
     * Location of the directory expected to be used for cassandra configuration files.
     */
    public static File getCassandraConfigDirectory() {
        return cassandraConfigDirectory;
    }

    public void setCassandraConfigDirectory(File configDir) {
        cassandraConfigDirectory = configDir;
    }

    /**
     * Location of the directory that cassandra is expected to store data files in.
     */
    public File getCassandraStorageDirectory() {
        return cassandraStorageDirectory;
    }

    public void setCassandraStorageDirectory(File dataDirectory) {
        cassandraStorageDirectory = dataDirectory;
    }

    public void setConsistentRangeMovementEnabled(boolean consistentRangeMovementEnabled) {
        this.consistentRangeMovementEnabled = consistentRangeMovementEnabled;
    }

    public boolean isConsistentRangeMovementEnabled() {
        return consistentRangeMovementEnabled;
    }

    protected int getConfigurationInitiatedRestartCount() {
        return this.configurationInitiatedRestartCount;
    }

    protected CassandraClusterConfigurator getClusterConfigurator() {
        return this.clusterConfigurator;
    }

    /**
     * Each of these three paths lies under the storage directory. updateConfiguration creates them
     * and writes their absolute paths into cassandra.yaml.
     */
    public File getDataDir() {
        return new File(getCassandraStorageDirectory(), "data");
    }

    public File getCommitLogDir() {
        return new File(getCassandraStorageDirectory(), "commitlog");
    }

    public File getSavedCachesDir() {
        return new File(getCassandraStorageDirectory(), "saved_caches");
    }

    /**
     * Unlike the other paths, hints live under the installation root, so changing the storage
     * directory does not move them. checkCassandraHitsCorruptions deletes this directory.
     */
    public File getHintsDir() throws InvalidInstallationRootDirException {
        return new File(FileUtils.join(FileManager.installationRootLocation(), IInstallationNames.CASSANDRA_HINTS_PATH));
    }

    /**
     * Writes the JMX password and access files.
     */
    public void setJmxCredentials(String username, String password) throws IOException {

        // Rights for the JMX user: read-write, plus creating monitor and timer MBeans and
        // unregistering. The backslash-newlines continue one entry across lines of the access
        // file.
        String jmxUserAcessPermisions = "readwrite \\\n" +
                "              create javax.management.monitor.*,javax.management.timer.* \\\n" +
                "              unregister";

        // Both files are written read-only. updateConfiguration then points cassandra-env.sh at
        // these paths in the config directory.
        FileUtils.writeStringToFileWithReadOnlyPermission(username + " " + password, new File(cassandraConfigDirectory, "jmxremote.password"));
        FileUtils.writeStringToFileWithReadOnlyPermission(username + " " + jmxUserAcessPermisions, new File(cassandraConfigDirectory, "jmxremote.access"));
    }

    /**
     * Lowers the default maximum heap calculation in cassandra-env.sh from 1/4 to 1/8 of the system memory.
     */
    private String configureHeapSize(String env) {
        // Pairs of template text and replacement. Together they change the shell calculation so it
        // divides half of RAM by 4 instead of 2 and renames the variable to match.
        final String updates[][] = {
            {
                "# max(min(1/2 ram, 1024MB), min(1/4 ram, 8GB))",
                "# max(min(1/2 ram, 1024MB), min(1/8 ram, 8GB))"
            },
            {
                "# calculate 1/4 ram and cap to 8192MB", 
                "# calculate 1/8 ram and cap to 8192MB"
            },
            {
                "quarter_system_memory_in_mb=`expr $half_system_memory_in_mb / 2`", 
                "eighth_system_memory_in_mb=`expr $half_system_memory_in_mb / 4`"
            },
            {
                "if [ \"$quarter_system_memory_in_mb\" -gt \"8192\" ]",
                "if [ \"$eighth_system_memory_in_mb\" -gt \"8192\" ]"
            },
            {
                "quarter_system_memory_in_mb=\"8192\"",
                "eighth_system_memory_in_mb=\"8192\""
            },
            {
                "if [ \"$half_system_memory_in_mb\" -gt \"$quarter_system_memory_in_mb\" ]",
                "if [ \"$half_system_memory_in_mb\" -gt \"$eighth_system_memory_in_mb\" ]"
            },
            {
                "max_heap_size_in_mb=\"$quarter_system_memory_in_mb\"",
                "max_heap_size_in_mb=\"$eighth_system_memory_in_mb\""
            }

        };

        String result = env;

        // Each check runs against the unmodified env, but replacements build up in result.
        // Example: if only the 'quarter_system_memory_in_mb="8192"' line is missing, the earlier
        // replacements are thrown away and env returns unchanged, so the heap size stays as the
        // template computes it.
        for (int i = 0; i < updates.length; ++i) {

            if (!env.contains(updates[i][0])) return env; // leave the file untouched if an expected line is missing
            result = result.replace(updates[i][0], updates[i][1]);
        }

        return result;
    }

    /*
     * Configure logging output; prepare the default output location and log level.
     */
    private void configureLogging(CassandraConfig cassandraConfig) throws IOException, JDOMException {
        // Prepare the logger
        File loggerConfig = new File(getCassandraConfigDirectory(), "log4j2.xml");
        Element loggerConfigXml = null;
        // Reads the log4j2.xml that updateConfiguration has just copied from the templates; an
        // absent file fails here with an IOException.
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(loggerConfig));) {
            SAXBuilder sb = new SAXBuilder();
            loggerConfigXml = sb.build(reader).getRootElement();
        }

        // Setup the log directory
        Element properties = loggerConfigXml.getChild("Properties");
        // JDOM's getChildren returns a live list, so setText and removeIf on it edit the document
        // that is written back below. Each name search stops at its first match.
        List<Element> properyList = properties.getChildren("Property");
        for (Element property : properyList) {
            if (property.getAttribute("name").getValue().equals("logdir")) {
                // Cassandra's logs go to the var directory under the projects root rather than the
                // template's log directory.
                property.setText(FileManager.getUnsafeFileInProjectsRoot("var").getAbsolutePath());
                break;
            }
        }

        // Switch log level to debug if requested
        if (cassandraConfig.isDebugLoggingEnabled()) {
            for (Element property : properyList) {
                if (property.getAttribute("name").getValue().equals("loglevel")) {
                    property.setText("debug");
                    break;
                }
            }
        }

        // Set the syslog host if requested
        if (cassandraConfig.isSyslogHostSet()) {
            for (Element property : properyList) {
                if (property.getAttribute("name").getValue().equals("sysloghost")) {
                    property.setText(cassandraConfig.getSyslogHost());
                    break;
                }
            }
        } else {

            // Remove property
            properyList.removeIf(property -> property.getAttribute("name").getValue().equals("sysloghost"));

            // Remove Appender
            Element appenders = loggerConfigXml.getChild("Appenders");
            // The Syslog appender is removed together with its SYSLOG AppenderRef under Root, so
            // Root names no appender that was dropped.
            appenders.removeChild("Syslog");

            // Remove AppenderRef if it exists
            Element loggers = loggerConfigXml.getChild("Loggers");
            Element rootLogger = loggers.getChild("Root");
            List<Element> appenderList = rootLogger.getChildren("AppenderRef");
            appenderList.removeIf(appenderRef -> appenderRef.getAttribute("ref").getValue().equals("SYSLOG"));
        }

        // Export the log4j2.xml file
        try (OutputStreamWriter outputWriter = new OutputStreamWriter(new FileOutputStream(loggerConfig))) {
            // Pretty-printed with the platform line separator, overwriting the template copy in
            // place.
            XMLOutputter xmlOutputter = new XMLOutputter(Format.getPrettyFormat().setLineSeparator(System.getProperty("line.separator")));
            xmlOutputter.output(loggerConfigXml, outputWriter);
        }

    }

    /*
     * Update cassandra configurations.
     */
    private void updateConfiguration(CassandraConfig cassandraConfig, DistributedConfig distributedConfig,
            LogImporterConfig logImporterConfig) throws IOException, DistributedConfigException, JDOMException {

        logger.info("Writing cassandra configuration.");

        // With rewriting disabled, nothing is written and listenAddress is only detected here,
        // because start reads it afterwards.
        if (!cassandraConfig.getRewriteCassandraYaml()) {

            listenAddress = detectListenAddress(distributedConfig);

            logger.warn("Cassandra yaml rewriting disabled. Skipping the process.");
            return;
        }

        // getDataDir and the other paths resolve against the current storage directory, which
        // setCassandraStorageDirectory may have changed.
        File dataDir = getDataDir();

        String configDir = IInstallationNames.CASSANDRA_CONFIG_DIR;
        logger.info("Config dir: " + configDir);
        // Each start begins from the installation's template config directory. The string
        // replacements below search for template text, so they depend on this copy restoring those
        // files.
        if (!FileUtils.copyFiles(FileManager.getUnsafeFileInInstallationRoot(configDir), getCassandraConfigDirectory())) {

            logger.error(String.format("Failed to copy Cassandra config from %s to %s",
                    FileManager.getUnsafeFileInInstallationRoot(configDir).getAbsolutePath(),
                    getCassandraConfigDirectory().getAbsolutePath()));

            throw new IOException("Failed to copy Cassandra config.");
        }

        File commitLogDir = getCommitLogDir();
        File cachesDir = getSavedCachesDir();


        // Created before Cassandra starts so the paths written into cassandra.yaml exist; the
        // return values are not checked.
        dataDir.mkdirs();
        commitLogDir.mkdirs();
        cachesDir.mkdirs();

        Map<String, Object> configYaml;

        try (InputStream is = new FileInputStream(getCassandraConfigFile())) {
            // The cast expects a mapping at the top of cassandra.yaml.
            configYaml = (Map<String, Object>)new Yaml().load(is);
        }

        // Values from CassandraConfig overwrite the template keys of the same name; keys the
        // template lacks are added.
        configYaml.put("cluster_name", cassandraConfig.getClusterName());
        configYaml.put("storage_port", cassandraConfig.getInterNodePort());
        configYaml.put("ssl_storage_port", cassandraConfig.getSslInterNodePort());
        configYaml.put("native_transport_port", cassandraConfig.getCqlPort());
        configYaml.put("commitlog_segment_size_in_mb", cassandraConfig.getCommitLogSegmentSize());
        configYaml.put("commitlog_total_space_in_mb", cassandraConfig.getCommitLogTotalSize());

        // Set the authentication information in cassandra.yaml
        configYaml.put("authenticator", cassandraConfig.getAuthenticator());
        configYaml.put("authorizer", cassandraConfig.getAuthorizer());
        configYaml.put("roles_validity_in_ms", cassandraConfig.getRolesValidityTimeMs());
        configYaml.put("permissions_validity_in_ms", cassandraConfig.getPermissionsValidityTimeMs());
        configYaml.put("credentials_validity_in_ms", cassandraConfig.getCredentialsValidityTimeMs());
        // Store paths come from what FIPS reports and are resolved under the application
        // directory, so they follow the FIPS-selected store type.
        File truststore = FileManager.getUnsafeFileInApplication(FIPS.getInstance().getTrustStorePath());
        File keystore = FileManager.getUnsafeFileInApplication(FIPS.getInstance().getKeyStorePath());
        // Internode TLS covers all internode traffic, and with require_client_auth set each node
        // must present a certificate to its peers.
        if (cassandraConfig.getServerInternodeSSLEncryption()) {

            Map<String, Object> server_encryption_options = new HashMap<String, Object>();
            server_encryption_options.put("internode_encryption", "all");
            server_encryption_options.put("keystore", keystore.toString());
            server_encryption_options.put("keystore_password", "KEYSTORE_PASSWORD_PLACEHOLDER");
            server_encryption_options.put("truststore", truststore.toString());
            server_encryption_options.put("truststore_password", "KEYSTORE_PASSWORD_PLACEHOLDER");
            server_encryption_options.put("store_type", FIPS.getInstance().getKeyStoreType());
            server_encryption_options.put("algorithm", FIPS.getInstance().getKeyAlgorithm());
            server_encryption_options.put("cipher_suites", Arrays.asList(DEFAULT_SSL_CIPHER_SUITES));
            // Nodes must present certificates to each other
            server_encryption_options.put("require_client_auth", true);
            configYaml.put("server_encryption_options", server_encryption_options);
        }
        // Client TLS is mandatory (optional false) but needs no client certificate. cqlshrc is
        // pointed at a CA certificate made from the same keystore so cqlsh can verify the server.
        if (cassandraConfig.getClientSSLEncryption()) {

            Map<String, Object> server_encryption_options = new HashMap<>();
            server_encryption_options.put("enabled", "true");
            server_encryption_options.put("optional", "false");
            server_encryption_options.put("keystore", keystore.toString());
            server_encryption_options.put("keystore_password", "KEYSTORE_PASSWORD_PLACEHOLDER");
            server_encryption_options.put("require_client_auth", false);
            server_encryption_options.put("protocol", "ssl");
            server_encryption_options.put("algorithm", FIPS.getInstance().getKeyAlgorithm());
            server_encryption_options.put("store_type", FIPS.getInstance().getKeyStoreType());
            server_encryption_options.put("cipher_suites", Arrays.asList(DEFAULT_SSL_CIPHER_SUITES));
            configYaml.put("client_encryption_options", server_encryption_options);
            adjustCqlshrcCacertPath(keystore.toString(), "KEYSTORE_PASSWORD_PLACEHOLDER");
        }

        // Clients connect on the configured host, while broadcast_rpc_address is set below to the
        // listen address.
        configYaml.put("rpc_address", cassandraConfig.getHost());

        // Expects the template to have a seed_provider list whose first entry holds a parameters
        // list; the first parameters map receives the seeds.
        List<Map<String, Object>> providers = (List<Map<String,Object>>) configYaml.get("seed_provider");
        List<Map<String, Object>> parameters = (List<Map<String, Object>>) providers.get(0).get("parameters");

        List<String> seeds = new ArrayList<>();

        // A non-distributed virtual appliance uses the node's own address. Anything else,
        // including a non-appliance install outside distributed mode, takes the cluster branch.
        if (!distributedConfig.getIsDistributedMode() && VirtualApplianceUtils.isVirtualAppliance()) {

            logger.info("Configuring standalone Cassandra server.");

            listenAddress = NetUtils.findNodeAddress();

            if (listenAddress.isPresent()) {

                logger.info("Use virtual appliance IP as Cassandra listen address: " + listenAddress.get());
            }  else {

                // If no node address is found, fall back to this host's daemon address, as the
                // cluster branch does.
                listenAddress = Optional.of(NetUtils.findRemoteAddress(distributedConfig.getDaemonForCurrentHost().getHost(DEFAULT_LISTEN_ADDRESS)));

                logger.info("Failed to find virtual appliance IP. Using as Cassandra listen address: " + listenAddress.get());
            }

            // A standalone node lists only itself as seed.
            seeds.add(listenAddress.get());

        } else {

            logger.info("Configuring Cassandra cluster.");

            listenAddress = Optional.of(NetUtils.findRemoteAddress(distributedConfig.getDaemonForCurrentHost().getHost(DEFAULT_LISTEN_ADDRESS)));

            logger.info("Use LI daemon IP as Cassandra listen address: " + listenAddress.get());

            DaemonInfo localDaemon = distributedConfig.getDaemonForCurrentHost();

            // Every daemon whose host resolves becomes a seed, except the local daemon when it is
            // not the master. Example: daemons A (master), B (local, not master) and C give seeds
            // A and C. If B were master, all three would be seeds.
            for (DaemonInfo daemon : distributedConfig.getDaemons()) {

                String host = NetUtils.findRemoteAddress(daemon.getHost());

                if (StringUtils.empty(host) || (daemon.equals(localDaemon) && !daemon.getIsMaster())) {
                    continue;
                }
                logger.info("adding seed: " + host);
                seeds.add(host);
            }
        }

        logger.info("setting listen address: " + listenAddress.get());

        configYaml.put("listen_address", listenAddress.get());
        configYaml.put("broadcast_rpc_address", listenAddress.get());
        // The seed list goes in as one joined string under the seeds key of the provider's
        // parameters.
        parameters.get(0).put("seeds", StringUtils.join(seeds));

        // Cassandra gets exactly one data directory.
        List<String> dataDirs = new ArrayList<>();
        dataDirs.add(dataDir.getAbsolutePath());
        configYaml.put("data_file_directories", dataDirs);
        configYaml.put("commitlog_directory", commitLogDir.getAbsolutePath());
        configYaml.put("saved_caches_directory", cachesDir.getAbsolutePath());
        // Override YAML is applied after all computed values, so any key in it wins, including
        // listen_address and the directory paths. A null load result is skipped.
        Map<String, Object> overrideYaml = (Map<String, Object>) new Yaml().load(cassandraConfig.getCassandraYamlOverride());

        if (overrideYaml != null) {

            for (Map.Entry<String,Object> entry : overrideYaml.entrySet()) {
                configYaml.put(entry.getKey(), entry.getValue());
            }
        }

        // Overwrites the copied cassandra.yaml with the merged map.
        try (OutputStreamWriter fileWriter = new OutputStreamWriter(new FileOutputStream(getCassandraConfigFile()))) {

            new Yaml().dump(configYaml, fileWriter);
        }

        // JMX files are rewritten on every start, so credential changes in CassandraConfig reach
        // the server on restart.
        setJmxCredentials(cassandraConfig.getUser(), cassandraConfig.getPassword());

        // Tweak JVM memory calculation
        String environmentData = FileUtils.getFileAsString(new File(cassandraConfigDirectory, "cassandra-env.sh"));
        environmentData = configureHeapSize(environmentData);
        // Uncomments the RMI hostname option and sets it to the listen address, so JMX stubs carry
        // the address Cassandra listens on.
        environmentData = environmentData.replace(
                "# JVM_OPTS=\"$JVM_OPTS -Djava.rmi.server.hostname=<public name>\"",
                String.format("JVM_OPTS=\"$JVM_OPTS -Djava.rmi.server.hostname=%s\"", listenAddress.get()));

        // These three replacements point the JMX password and access options at the files written
        // by setJmxCredentials and turn JMX authentication on. Each is a no-op if the template
        // text is absent.
        environmentData = environmentData.replace("JVM_OPTS=\"$JVM_OPTS -Dcom.sun.management.jmxremote.password.file=/etc/cassandra/jmxremote.password\"",
                String.format("JVM_OPTS=\"$JVM_OPTS -Dcom.sun.management.jmxremote.password.file=%s/jmxremote.password\"", cassandraConfigDirectory.getAbsolutePath()));

        environmentData = environmentData.replace("JVM_OPTS=\"$JVM_OPTS -Dcom.sun.management.jmxremote.access.file=/etc/cassandra/jmxremote.access\"",
                String.format("JVM_OPTS=\"$JVM_OPTS -Dcom.sun.management.jmxremote.access.file=%s/jmxremote.access\"", cassandraConfigDirectory.getAbsolutePath()));

        environmentData = environmentData.replace("JVM_OPTS=\"$JVM_OPTS -Dcom.sun.management.jmxremote.authenticate=false\"",
                "JVM_OPTS=\"$JVM_OPTS -Dcom.sun.management.jmxremote.authenticate=true\"");

        if (!isConsistentRangeMovementEnabled()) {
            // Appended after the template's own options, so this setting follows any earlier
            // JVM_OPTS entry.
            environmentData += "\nJVM_OPTS=\"$JVM_OPTS -Dcassandra.consistent.rangemovement=false\"\n";
        }

        // Prefer IPv6 when the listen address is an IPv6 address
        if (InetAddressUtils.isIPv6Address(listenAddress.get())) {
            environmentData += "\nJVM_OPTS=\"$JVM_OPTS -Djava.net.preferIPv4Stack=false -Djava.net.preferIPv6Addresses=true\"\n";
        }

        // Write the GC log under the projects root
        environmentData = environmentData.replace(
                "JVM_OPTS=\"$JVM_OPTS -Xloggc:${CASSANDRA_HOME}/logs/gc.log\"",
                String.format("JVM_OPTS=\"$JVM_OPTS -Xloggc:%s\"", FileManager.getUnsafeFileInProjectsRoot(IInstallationNames.DEFAULT_CASSANDRA_GC_LOG_FILE).getAbsolutePath())
        );
        FileUtils.writeStringToFile(environmentData, new File(cassandraConfigDirectory, "cassandra-env.sh"));


        // Logging is configured last; an exception here comes after cassandra.yaml and
        // cassandra-env.sh are already written.
        configureLogging(cassandraConfig);

    }

    /**
     * Points the copied cqlshrc at cacert.pem, creating that certificate from the keystore first
     * if it is absent. replaceAll reads the token as a regex, which matches it literally because
     * it holds no special characters.
     */
    private void adjustCqlshrcCacertPath(String keystorePath, String keystorePass) throws IOException {

        File cacertPath = getCassandraCqlshCaCertFile();

        if (!cacertPath.exists()) {

            CassandraUtil.instance().generateCqlshrcCertificates(keystorePath, keystorePass, cacertPath.toString());
        }

        String cqlshrc = FileUtils.getFileAsString(getCassandraCqlshrcFile());
        cqlshrc = cqlshrc.replaceAll(CASSANDRA_CACERTFILE_TEMPLATE, String.valueOf(cacertPath));

        FileUtils.writeStringToFile(cqlshrc, getCassandraCqlshrcFile());
    }

    /**
     * Writes the configuration, then launches cassandra and waits for a CQL session. The loop
     * allows up to four launches. The first death during the wait removes saved_caches if present,
     * the next one moves the commitlog aside, and a death after both throws CassandraException. A
     * process already dead right after launch throws StartupException without a retry.
     */
    protected void start(ServiceRegistryClient registry) throws Exception {
        stopping = false;
        this.registry = registry;
        final CassandraConfig cassandraConfig = configurationHolder.getConfiguration(CassandraConfig.class);
        DistributedConfig distributedConfig = configurationHolder.getConfiguration(DistributedConfig.class);
        LogImporterConfig logImporterConfig = configurationHolder.getConfiguration(LogImporterConfig.class);

        updateConfiguration(cassandraConfig, distributedConfig, logImporterConfig);

        // -f keeps cassandra in the foreground so the executor owns the process, and -R is the
        // script's flag for running as root.
        MaskedCommand command = new MaskedCommand();
        command.add(FileUtils.join(FileManager.installationRootLocation(), IInstallationNames.CASSANDRA_PATH));
        command.add("-f");
        command.add("-R");
        boolean clearedSavedCaches = false;
        boolean clearedCommitLog = false;

        // Start the cassandra process; if it dies while starting, clear the saved caches or move the commit log away and try again.
        for (int i = 0; i < 4; ++i) {

            // A new buffer for each launch, so the hints check sees only this launch's output.
            final ByteArrayOutputStream stdout = new ByteArrayOutputStream();

            process = new ProcessExecutor(new PrintStream(stdout), null, command, true, true);

            // CASSANDRA_CONF makes the script read the rewritten directory instead of its default
            // one.
            process.addEnvironmentVar("CASSANDRA_CONF", cassandraConfigDirectory.getAbsolutePath());
            process.addEnvironmentVar("JVM_OPTS", System.getenv("CASSANDRA_JAVA_OPTS"));

            process.startDaemonProcessAndCheck();

            if (!process.isRunning()) {
                // A hints CRC mismatch in the output removes the hints directory before failing,
                // so the next start does not replay the corrupt files.
                checkCassandraHitsCorruptions(stdout);
                throw new StartupException("Cassandra server process died unexpectedly.");
            }

            // A separate CassandraUtil probes the new node. The shared instance gets the address
            // and configs only after a session opens.
            CassandraUtil startupUtil = new CassandraUtil();
            startupUtil.setLocalHost(listenAddress.get());
            startupUtil.setConfigs(cassandraConfig, logImporterConfig);

            Exception exception = null;
            boolean succeeded = false;

            mainAddress = new InetSocketAddress(NetUtils.ANY_LOCAL, cassandraConfig.getInterNodePort());

            final long start = System.currentTimeMillis();
            logger.info("Waiting for Cassandra server to start.");

            int loginFailCounts = 0;

            // Polls until a session opens, the process dies or the maximum startup wait runs out.
            while (true) {
                if (!process.isRunning()) {

                    checkCassandraHitsCorruptions(stdout);
                    logger.error(String.format("Cassandra server process died unexpectedly after %d ms wait.", System.currentTimeMillis() - start));

                    File savedCaches = getSavedCachesDir();
                    // Recovery order: saved_caches is removed once, then the commitlog is moved
                    // once, and nothing else is tried.
                    if (!clearedSavedCaches && savedCaches.exists()) {

                        logger.warn("Cassandra failed to start. Removing saved_caches and trying again.");
                        FileUtils.deleteFile(savedCaches);
                        clearedSavedCaches = true;
                    } else {
                        File commitLogDir = getCommitLogDir();
                        if (clearedCommitLog || !commitLogDir.exists()) {

                            // Cassandra failed to start, no recourse left.
                            throw new CassandraException("Cassandra failed to start.");
                        }

                        // The commitlog is renamed to commitlog.<current millis> next to it, so
                        // its data is kept, not deleted.
                        File backupCommitLog = new File(commitLogDir.getAbsolutePath() + "." + System.currentTimeMillis());
                        logger.warn("Cassandra failed to start. Moving commitlog to " + backupCommitLog + " and trying again.");
                        commitLogDir.renameTo(backupCommitLog);
                        clearedCommitLog = true;
                    }

                    // Leaves the wait loop so the outer loop launches a new process with a fresh
                    // wait clock.
                    break;
                }

                Thread.sleep(START_WAIT_MSEC);

                // Try to connect until the configured maximum startup wait has passed.
                // After repeated login failures, alternate between the default and the LI48 credentials.
                if (loginFailCounts >= 2) CassandraUtil.setUseLI48Credentials((loginFailCounts % 2) == 0);

                // Success means a session opened and the cluster configurator accepted the current
                // configurations. The session is closed again by try-with-resources.
                try (Session session = startupUtil.createSession()) {

                    CassandraUtil.instance().setLocalHost(listenAddress.get());
                    CassandraUtil.instance().setConfigs(cassandraConfig, logImporterConfig);

                    clusterConfigurator.configure(configurationHolder.currentConfigurations());

                    succeeded = true;

                } catch (NoHostAvailableException | CassandraException e) {

                    // Login failures only bump the counter and leave exception unset, so a timeout
                    // after them reports a null cause.
                    if (e.getCause() instanceof AuthenticationException) {

                        logger.warn(e);

                        // Only count login failures with the default credentials.
                        if (cassandraConfig.isDefaultCassandraCredentials()) {

                            ++loginFailCounts;
                        }

                    } else {

                        exception = e;

                        if (ExceptionUtils.isCaused(e, NoHostAvailableException.class)) {

                            logger.info(String.format("No cassandra hosts available after %s ms wait", System
                                    .currentTimeMillis() - start));
                        } else {

                            logger.error(String.format("Exception after %s ms waiting for cassandra to start", System
                                    .currentTimeMillis() - start), e);
                        }
                    }


                    // Within the maximum startup wait the loop retries; past it, control falls
                    // through to the failure branch.
                    if (System.currentTimeMillis() - start < cassandraConfig.getMaxStartupWait()) {

                        continue;
                    }
                }

                // Any other exception type from createSession or configure propagates out of start
                // unchanged.
                if (succeeded) {

                    logger.info(String.format("Cassandra server is now accepting connections after %d ms wait.", System
                            .currentTimeMillis() - start));
                    // Only register it if it's up successfully
                    if (registry != null) {
                        registry.registerInstance(RegistryUtils.serviceRegisterRequest(registry, mainAddress, ServiceName.CASSANDRA_SERVER
                                .getInternalName(), ServiceInstanceType.CASSANDRA));
                    }

                    return;
                }
                else {
                    // Reached once the deadline has passed without a session; the last non-login
                    // exception is put into the message.
                    logger.error(String.format("Cassandra server is not available after %d ms wait.", System.currentTimeMillis() - start));
                    throw new StartupException("Unable to connect to Cassandra node at " + cassandraConfig.getHost() + ":" +
                            cassandraConfig.getCqlPort() + ": " + exception);
                }
            }
        }
    }

    /**
     * Scans the captured output for the hints CRC mismatch text and, if found, deletes the hints
     * directory under the installation root. A failed delete is only logged.
     */
    private void checkCassandraHitsCorruptions(ByteArrayOutputStream stdout) throws InvalidInstallationRootDirException {
        if (stdout
                .toString()
                .contains(
                        "org.apache.cassandra.hints.ChecksumMismatchException: Hints Descriptor CRC Mismatch")) {
            logger.warn("Identified Hints file corruption. Hits directory is going to be cleaned up.");
            final File hintsDir = getHintsDir();

            if (hintsDir.exists()) {
                if (FileUtils.deleteFile(hintsDir)) {
                    logger.warn("Hint directory successfully removed.");
                } else {
                    logger.warn("Unable to remove Hint directory.");
                }
            }
        }
    }

    /**
     * True before the first start, after the service is marked stopped, and during stop.
     */
    public boolean isStoppingOrStopped() {
        return !isStarted() || stopping;
    }

    /**
     * Acts only when a process exists. It shuts the configurator down before stopping the child,
     * clears the handle, then deregisters with the same address that start registered.
     */
    protected void stop(ServiceRegistryClient registry) throws Exception {

        if (process != null) {

            this.stopping = true;
            clusterConfigurator.shutdown();
            process.stopProcess();
            process = null;
            if (registry != null) {
                registry.deregisterInstance(RegistryUtils.serviceRegisterRequest(registry, mainAddress, ServiceName.CASSANDRA_SERVER
                        .getInternalName(), ServiceInstanceType.CASSANDRA));
            }
        }
    }

    /**
     * An observer passed while no process exists is dropped, not remembered for a later start.
     */
    public void registerFailureObserver(IProcessObserver observer) {

        if (process != null) {

            processObservers.add(observer);
            process.registerObserver(observer);
        }
    }

    private static CassandraServerController instance;

    /**
     * Lazily creates one shared controller; synchronized so concurrent first calls do not create
     * two.
     */
    public synchronized static EmbeddedService getServiceInstance() {

        if (instance == null) {

            instance = new CassandraServerController();
        }

        return instance;
    }

    /**
     * Any configuration change while the server runs leads to a full restart, without comparing
     * against the file on disk.
     */
    protected void configureItself() throws ConfigurationException {

        logger.info("Config changed: " + configurationHolder.currentConfigurations());

        if (isStarted()) {

            logger.info("Configuration changed while cassandra is running. Restarting...");
            restart();
        }
    }

    /**
     * The node's own address on a standalone virtual appliance, otherwise this host's daemon
     * address with DEFAULT_LISTEN_ADDRESS as its default.
     */
    private Optional<String> detectListenAddress(DistributedConfig distributedConfig) throws DistributedConfigException {
        // Makes the same choice that updateConfiguration makes, so isConfigurationCurrent compares
        // like with like even when rewriting is disabled.
        Optional<String> address = Optional.empty();
        if (!distributedConfig.getIsDistributedMode() && VirtualApplianceUtils.isVirtualAppliance()) {
            address = NetUtils.findNodeAddress();
        }
        if (!address.isPresent()) {
            address = Optional.of(NetUtils.findRemoteAddress(distributedConfig.getDaemonForCurrentHost().getHost(DEFAULT_LISTEN_ADDRESS)));
        }
        return address;
    }

    /**
     * True when the written cassandra.yaml still matches. The expected listen address (the
     * override's listen_address if set, else the detected one) must equal the written one, and
     * each override key must equal its written value. An unreadable file counts as outdated.
     */
    private boolean isConfigurationCurrent() throws DistributedConfigException, MissingConfigurationException {

        DistributedConfig distributedConfig = configurationHolder.getConfiguration(DistributedConfig.class);

        Map<String, Object> configYaml;

        try (InputStream is = new FileInputStream(getCassandraConfigFile())) {

            configYaml = (Map<String, Object>)new Yaml().load(is);

        } catch (IOException e) {

            logger.error("Could not read cassandra configuration. Assuming update required.", e);

            return false;
        }

        Optional<String> listenIp = detectListenAddress(distributedConfig);

        CassandraConfig cassandraConfig = configurationHolder.getConfiguration(CassandraConfig.class);

        Map<String, Object> overrideYaml = (Map<String, Object>) new Yaml().load(cassandraConfig.getCassandraYamlOverride());
        if (overrideYaml != null && overrideYaml.get("listen_address") != null) {
            listenIp = Optional.of(String.valueOf(overrideYaml.get("listen_address")));
        }

        String configuredListenIp = String.valueOf(configYaml.get("listen_address"));

        // A loopback address detected while a non-loopback address is on file counts as current,
        // and the override comparison is skipped.
        if (NetUtils.equalIPs(listenIp.get(), NetUtils.LOCALHOST) && !NetUtils.equalIPs(configuredListenIp, NetUtils.LOCALHOST)) {

            return true;
        }

        if (!NetUtils.equalIPs(configuredListenIp, listenIp.get())) {

            logger.info(String.format("Cassandra listen address outdated. Expected %s, was %s. Restart required.", listenIp.get(), configYaml.get("listen_address")));
            return false;

        } else {

            logger.info("Cassandra listen address up to date: " + configYaml.get("listen_address"));
        }

        if (overrideYaml != null) {

            for (Map.Entry<String, Object> entry : overrideYaml.entrySet()) {

                // Values are compared as YAML parsed them, so types must match: an override of
                // 5000 against a written "5000" counts as a change. Keys absent from the file
                // compare as null.
                if (!Objects.equals(entry.getValue(), configYaml.get(entry.getKey()))) {

                    logger.info(String.format("Current value for key %s: %s does not match configured value %s.", entry.getKey(), configYaml.get(entry.getKey()), entry.getValue()));
                    return false;
                }
            }
        }

        return true;
    }


    /**
     * Observers are detached before this planned stop and attached again by startQuietly to the
     * new process. Waits up to 100 seconds for the child to exit.
     */
    protected void stopQuietly() {

        logger.info("Stopping Cassandra");
        if (process != null) {

            process.deregisterAllObservers();
        }
        stopAndWait(TimeUnit.SECONDS.toMillis(100));
    }

    protected void startQuietly() {

        logger.info("Starting Cassandra");
        // startService reuses the registry saved by the last start. The observer loop needs the
        // process that startService creates.
        startService(registry);
        for (IProcessObserver observer : processObservers) {
            process.registerObserver(observer);
        }
    }

    protected void restart() {
        stopQuietly();
        startQuietly();
    }

    /**
     * A dry run only asks the holder. Otherwise, while a process runs, the server restarts if
     * cassandra.yaml differs, and the cluster configurator's own restart need is or-ed into the
     * result.
     */
    protected boolean reconfigureItself(Collection<IConfigSectionHandler> current, boolean dryRun) throws ConfigurationException {

        logger.info("Reconfigure new configs: " + current);

        boolean needsRestart = configurationHolder.reconfigure(current, dryRun);

        if (!dryRun) {

            if (process != null && process.isRunning()) {

                logger.info("Verifying Cassandra configuration.");
                boolean restartCassandra = !isConfigurationCurrent();

                if (restartCassandra) {
                    configurationInitiatedRestartCount++;
                    logger.info("Cassandra restarting due to configuration change");
                    restart();
                }

                needsRestart |= this.clusterConfigurator.reconfigure(current, dryRun);
            }
        }

        return needsRestart;
    }

    public boolean stopAndWait(long timeoutMillis) {

        // Read before stopService because stop sets the field to null, and this copy is still
        // needed for polling.
        ProcessExecutor process = this.process;

        stopService(registry);

        if (process == null) return true;

        // Polls every 100 ms, so for example 100000 ms gives 1000 checks, and a final check
        // follows the loop.
        long iterations = timeoutMillis / 100;

        for (long i = 0; i < iterations; ++i) {

            if (process.isRunning()) {

                try {

                    Thread.sleep(100);

                } catch (InterruptedException e) {

                    // An interrupt is logged and polling goes on until the timeout.
                    logger.warn("Interrupted reconfiguration", e);
                }

            } else {

                return true;
            }
        }

        return !process.isRunning();
    }

    /**
     * Only forwards the leader flag to the cluster configurator; the running server is left as is.
     */
    protected void leadershipStatusUpdated(boolean isLeader) {

        logger.info("Leadership status changed to '" + isLeader + "'");

        this.clusterConfigurator.setLeader(isLeader);
    }

    @Override
    public void unbootstrap() {

        // The configurator is shut down before decommissioning. Decommission failures are only
        // logged, so the storage directory is deleted anyway.
        super.unbootstrap();

        clusterConfigurator.shutdown();

        try {

            logger.info("Decommissioning local Cassandra node.");

            CassandraUtil.instance().decommissionNode();

        } catch (InvalidInstallationRootDirException | IOException | ProcessExecutionFailure e) {

            logger.error("Failed to decommission Cassandra node.", e);
        }

        logger.info("Deleting Cassandra storage directory ' " + getCassandraStorageDirectory().getAbsolutePath() + "'");
        FileUtils.deleteFile(getCassandraStorageDirectory());
    }

    public void snapshot(String version, File snapshotDir, File scriptDir) throws Exception {

        // Clears any same-named snapshot first, so a repeated call for one version starts clean.
        // The finally block removes it again after the copy, whether or not the copy succeeded.
        String snapshotName = "upgrade-" + version;
        logger.info(String.format("Creating snapshot for the local Cassandra node named '%s'", snapshotName));

        try {

            CassandraUtil.instance().clearSnapshot(snapshotName, null);
            CassandraUtil.instance().createSnapshot(snapshotName, null, null);

            // The snapshot files are copied into a data directory under snapshotDir.
            File snapshotData = new File(snapshotDir, "data");

            logger.info("Backing up Cassandra snapshot.");
            CassandraUtil.instance().copySnapshot(snapshotName, snapshotData);
        } finally {

            CassandraUtil.instance().clearSnapshot(snapshotName, null);
        }
    }
}

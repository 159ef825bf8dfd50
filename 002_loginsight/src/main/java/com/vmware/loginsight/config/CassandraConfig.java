package com.vmware.loginsight.config;

import com.vmware.loginsight.commons.db.metadata.KeyspaceInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jdom.Element;

/**
 * The "cassandra" section: where the local Cassandra node listens, how the daemon signs in, the
 * keyspaces it keeps and their replication, and the timings of the cluster watchdog and repair.
 * Every field starts at its default, so loadElement only overrides the tags that are present.
 */
public class CassandraConfig extends SimpleWriteableSectionHandler {

    // XML tags
    public static final String CONFIG_SECTION = "cassandra";
    public static final String VALUE_ATT = "value";
    public static final String HOST_TAG = "host";
    public static final String CQL_PORT_TAG = "cql-port";
    public static final String THRIFT_PORT_TAG = "thrift-port";
    public static final String INTER_NODE_PORT_TAG = "inter-node-port";
    public static final String SSL_INTER_NODE_PORT_TAG = "ssl-inter-node-port";
    public static final String CLUSTER_NAME_TAG = "cluster-name";
    public static final String USER_TAG = "user";
    public static final String PASSWORD_TAG = "password";
    public static final String AUTHENTICATOR_TAG = "authenticator";
    public static final String AUTHORIZER_TAG = "authorizer";
    public static final String ROLES_VALIDITY_TAG = "roles-validity-ms";
    public static final String PERMISSIONS_VALIDITY_TAG = "permissions-validity-ms";
    public static final String CREDENTIALS_VALIDITY_TAG = "credentials-validity-ms";
    public static final String SERVER_INTERNODE_SSL_TAG = "server-internode-ssl-encryption";
    public static final String CLIENT_SSL_TAG = "client-ssl-encryption";
    public static final String COMMIT_LOG_SEGMENT_SIZE_TAG = "commitlog-segment-size-mb";
    public static final String COMMIT_LOG_TOTAL_SIZE_TAG = "commitlog-total-size-mb";
    public static final String REPAIR_DELAY_TAG = "repair-delay-ms";
    public static final String REPAIR_INTERVAL_TAG = "repair-interval-ms";
    public static final String UPDATE_INTERVAL_TAG = "update-interval-ms";
    public static final String STATUS_VALIDATION_INTERVAL_TAG = "status-validation-interval-ms";
    public static final String MAX_STARTUP_WAIT_TAG = "max-startup-wait-ms";
    public static final String MIN_PARALLEL_EXEC_THREADS_TAG = "min-parallel-exec-threads";
    public static final String PARALLEL_QUERY_COUNT_TAG = "parallel-query-count";
    public static final String LOG_WRITE_QUERY_TYPE_TAG = "log-write-query-type";
    public static final String DEBUG_LOGGING_TAG = "debug-logging";
    public static final String SYSLOG_HOST_TAG = "syslog-host";
    public static final String REWRITE_CASSANDRA_YAML_TAG = "rewrite-cassandra-yaml";
    public static final String CASSANDRA_YAML_OVERRIDE_TAG = "cassandra-yaml-override";
    public static final String KEYSPACES_TAG = "keyspaces";
    public static final String KEYSPACE_TAG = "keyspace";
    public static final String NAME_ATT = "name";
    public static final String REPLICATION_FACTOR_ATT = "replication-factor";
    public static final String DEFAULT_ATT = "default";
    public static final String REPAIR_ATT = "repair";

    // Default values
    public static final String DEFAULT_HOST = "localhost";
    public static final int DEFAULT_CQL_PORT = 9042;
    public static final int DEFAULT_THRIFT_PORT = 9160;
    public static final int DEFAULT_INTER_NODE_PORT = 7000;
    public static final int DEFAULT_SSL_INTER_NODE_PORT = 7001;
    public static final String DEFAULT_CLUSTER_NAME = "Cluster";
    public static final String DEFAULT_USER = "cassandra";
    public static final String DEFAULT_PASSWORD = "cassandra";
    public static final String DEFAULT_AUTHENTICATOR = "PasswordAuthenticator";
    public static final String DEFAULT_AUTHORIZER = "CassandraAuthorizer";
    public static final int DEFAULT_VALIDITY_MS = 2000;
    public static final boolean DEFAULT_SERVER_INTERNODE_SSL = false;
    public static final boolean DEFAULT_CLIENT_SSL = false;
    public static final int DEFAULT_COMMIT_LOG_SEGMENT_SIZE = 32;
    public static final int DEFAULT_COMMIT_LOG_TOTAL_SIZE = 1024;
    public static final long DEFAULT_REPAIR_DELAY = TimeUnit.MINUTES.toMillis(10);
    public static final long DEFAULT_REPAIR_INTERVAL = TimeUnit.DAYS.toMillis(7);
    public static final long DEFAULT_UPDATE_INTERVAL = TimeUnit.MINUTES.toMillis(5);
    public static final long DEFAULT_STATUS_VALIDATION_INTERVAL = TimeUnit.MINUTES.toMillis(1);
    public static final long DEFAULT_MAX_STARTUP_WAIT = TimeUnit.MINUTES.toMillis(10);
    public static final int DEFAULT_MIN_PARALLEL_EXEC_THREADS = 4;
    public static final int DEFAULT_PARALLEL_QUERY_COUNT = 16;
    public static final boolean DEFAULT_LOG_WRITE_QUERY_TYPE = false;
    public static final boolean DEFAULT_DEBUG_LOGGING = false;
    public static final boolean DEFAULT_REWRITE_CASSANDRA_YAML = true;
    public static final String DEFAULT_CASSANDRA_YAML_OVERRIDE = "{}";
    public static final String DEFAULT_KEYSPACE = "logdb";

    /**
     * The keyspaces the program keeps. A replication factor of 0 lets the cluster configurator
     * derive it from the node count.
     */
    private static List<KeyspaceInfo> defaultKeyspaces() {
        return new ArrayList<>(Arrays.asList(
                new KeyspaceInfo(DEFAULT_KEYSPACE, 0, true, true),
                new KeyspaceInfo("inventory", 0, false, true),
                new KeyspaceInfo("configuration", 0, false, true),
                new KeyspaceInfo("election", 0, false, false),
                new KeyspaceInfo("loadbalancer", 0, false, false),
                new KeyspaceInfo("machine_learning", 0, false, true)));
    }

    private String host;
    private int cqlPort;
    private int thriftPort;
    private int interNodePort;
    private int sslInterNodePort;
    private String clusterName;
    private String user;
    private String password;
    private String authenticator;
    private String authorizer;
    private int rolesValidityTimeMs;
    private int permissionsValidityTimeMs;
    private int credentialsValidityTimeMs;
    private boolean serverInternodeSSLEncryption;
    private boolean clientSSLEncryption;
    private int commitLogSegmentSize;
    private int commitLogTotalSize;
    private long repairDelay;
    private long repairInterval;
    private long updateInterval;
    private long statusValidationInterval;
    private long maxStartupWait;
    private int minParallelExecThreads;
    private int parallelQueryCount;
    private boolean logWriteQueryType;
    private boolean debugLoggingEnabled;
    private String syslogHost;
    private boolean rewriteCassandraYaml;
    private String cassandraYamlOverride;
    private List<KeyspaceInfo> keyspaces;

    public CassandraConfig() {
        setHost(DEFAULT_HOST);
        setCqlPort(DEFAULT_CQL_PORT);
        thriftPort = DEFAULT_THRIFT_PORT;
        interNodePort = DEFAULT_INTER_NODE_PORT;
        sslInterNodePort = DEFAULT_SSL_INTER_NODE_PORT;
        clusterName = DEFAULT_CLUSTER_NAME;
        user = DEFAULT_USER;
        password = DEFAULT_PASSWORD;
        authenticator = DEFAULT_AUTHENTICATOR;
        authorizer = DEFAULT_AUTHORIZER;
        rolesValidityTimeMs = DEFAULT_VALIDITY_MS;
        permissionsValidityTimeMs = DEFAULT_VALIDITY_MS;
        credentialsValidityTimeMs = DEFAULT_VALIDITY_MS;
        setServerInternodeSSLEncryption(DEFAULT_SERVER_INTERNODE_SSL);
        clientSSLEncryption = DEFAULT_CLIENT_SSL;
        commitLogSegmentSize = DEFAULT_COMMIT_LOG_SEGMENT_SIZE;
        commitLogTotalSize = DEFAULT_COMMIT_LOG_TOTAL_SIZE;
        repairDelay = DEFAULT_REPAIR_DELAY;
        repairInterval = DEFAULT_REPAIR_INTERVAL;
        updateInterval = DEFAULT_UPDATE_INTERVAL;
        statusValidationInterval = DEFAULT_STATUS_VALIDATION_INTERVAL;
        maxStartupWait = DEFAULT_MAX_STARTUP_WAIT;
        minParallelExecThreads = DEFAULT_MIN_PARALLEL_EXEC_THREADS;
        parallelQueryCount = DEFAULT_PARALLEL_QUERY_COUNT;
        setLogWriteQueryType(DEFAULT_LOG_WRITE_QUERY_TYPE);
        debugLoggingEnabled = DEFAULT_DEBUG_LOGGING;
        syslogHost = null;
        rewriteCassandraYaml = DEFAULT_REWRITE_CASSANDRA_YAML;
        setCassandraYamlOverride(DEFAULT_CASSANDRA_YAML_OVERRIDE);
        keyspaces = defaultKeyspaces();
    }

    @Override
    protected void loadElement(Element elmt) {
        host = XmlConfigReader.readStringAttribute(elmt, HOST_TAG, VALUE_ATT, host);
        cqlPort = XmlConfigReader.readIntAttribute(elmt, CQL_PORT_TAG, VALUE_ATT, cqlPort);
        thriftPort = XmlConfigReader.readIntAttribute(elmt, THRIFT_PORT_TAG, VALUE_ATT, thriftPort);
        interNodePort = XmlConfigReader.readIntAttribute(elmt, INTER_NODE_PORT_TAG, VALUE_ATT, interNodePort);
        sslInterNodePort = XmlConfigReader.readIntAttribute(elmt, SSL_INTER_NODE_PORT_TAG, VALUE_ATT, sslInterNodePort);
        clusterName = XmlConfigReader.readStringAttribute(elmt, CLUSTER_NAME_TAG, VALUE_ATT, clusterName);
        user = XmlConfigReader.readStringAttribute(elmt, USER_TAG, VALUE_ATT, user);
        password = XmlConfigReader.readStringAttribute(elmt, PASSWORD_TAG, VALUE_ATT, password);
        authenticator = XmlConfigReader.readStringAttribute(elmt, AUTHENTICATOR_TAG, VALUE_ATT, authenticator);
        authorizer = XmlConfigReader.readStringAttribute(elmt, AUTHORIZER_TAG, VALUE_ATT, authorizer);
        rolesValidityTimeMs = XmlConfigReader.readIntAttribute(elmt, ROLES_VALIDITY_TAG, VALUE_ATT, rolesValidityTimeMs);
        permissionsValidityTimeMs = XmlConfigReader.readIntAttribute(elmt, PERMISSIONS_VALIDITY_TAG, VALUE_ATT, permissionsValidityTimeMs);
        credentialsValidityTimeMs = XmlConfigReader.readIntAttribute(elmt, CREDENTIALS_VALIDITY_TAG, VALUE_ATT, credentialsValidityTimeMs);
        serverInternodeSSLEncryption = XmlConfigReader.readBooleanAttribute(elmt, SERVER_INTERNODE_SSL_TAG, VALUE_ATT, serverInternodeSSLEncryption);
        clientSSLEncryption = XmlConfigReader.readBooleanAttribute(elmt, CLIENT_SSL_TAG, VALUE_ATT, clientSSLEncryption);
        commitLogSegmentSize = XmlConfigReader.readIntAttribute(elmt, COMMIT_LOG_SEGMENT_SIZE_TAG, VALUE_ATT, commitLogSegmentSize);
        commitLogTotalSize = XmlConfigReader.readIntAttribute(elmt, COMMIT_LOG_TOTAL_SIZE_TAG, VALUE_ATT, commitLogTotalSize);
        repairDelay = XmlConfigReader.readLongAttribute(elmt, REPAIR_DELAY_TAG, VALUE_ATT, repairDelay);
        repairInterval = XmlConfigReader.readLongAttribute(elmt, REPAIR_INTERVAL_TAG, VALUE_ATT, repairInterval);
        updateInterval = XmlConfigReader.readLongAttribute(elmt, UPDATE_INTERVAL_TAG, VALUE_ATT, updateInterval);
        statusValidationInterval = XmlConfigReader.readLongAttribute(elmt, STATUS_VALIDATION_INTERVAL_TAG, VALUE_ATT, statusValidationInterval);
        maxStartupWait = XmlConfigReader.readLongAttribute(elmt, MAX_STARTUP_WAIT_TAG, VALUE_ATT, maxStartupWait);
        minParallelExecThreads = XmlConfigReader.readIntAttribute(elmt, MIN_PARALLEL_EXEC_THREADS_TAG, VALUE_ATT, minParallelExecThreads);
        parallelQueryCount = XmlConfigReader.readIntAttribute(elmt, PARALLEL_QUERY_COUNT_TAG, VALUE_ATT, parallelQueryCount);
        logWriteQueryType = XmlConfigReader.readBooleanAttribute(elmt, LOG_WRITE_QUERY_TYPE_TAG, VALUE_ATT, logWriteQueryType);
        debugLoggingEnabled = XmlConfigReader.readBooleanAttribute(elmt, DEBUG_LOGGING_TAG, VALUE_ATT, debugLoggingEnabled);
        syslogHost = XmlConfigReader.readStringAttribute(elmt, SYSLOG_HOST_TAG, VALUE_ATT, syslogHost);
        rewriteCassandraYaml = XmlConfigReader.readBooleanAttribute(elmt, REWRITE_CASSANDRA_YAML_TAG, VALUE_ATT, rewriteCassandraYaml);
        cassandraYamlOverride = XmlConfigReader.readStringAttribute(elmt, CASSANDRA_YAML_OVERRIDE_TAG, VALUE_ATT, cassandraYamlOverride);

        // A keyspaces element replaces the whole list.
        Element keyspacesElement = elmt.getChild(KEYSPACES_TAG);
        if (keyspacesElement != null) {
            List<KeyspaceInfo> loaded = new ArrayList<>();
            for (Object child : keyspacesElement.getChildren(KEYSPACE_TAG)) {
                Element keyspace = (Element) child;
                String replicationFactor = keyspace.getAttributeValue(REPLICATION_FACTOR_ATT);
                loaded.add(new KeyspaceInfo(keyspace.getAttributeValue(NAME_ATT),
                        replicationFactor == null ? 0 : Integer.parseInt(replicationFactor),
                        Boolean.parseBoolean(keyspace.getAttributeValue(DEFAULT_ATT)),
                        !"false".equals(keyspace.getAttributeValue(REPAIR_ATT))));
            }
            keyspaces = loaded;
        }
    }

    @Override
    public void merge(Element element) throws Exception {
        super.mergeFirstChild(element);
    }

    @Override
    public String getConfigSectionName() {
        return CONFIG_SECTION;
    }

    @Override
    public Element generateVisibleRoot(boolean leaveOutDefaults) {
        Element configElement = new Element(CONFIG_SECTION);
        set(configElement, HOST_TAG, host, DEFAULT_HOST, leaveOutDefaults);
        set(configElement, CQL_PORT_TAG, cqlPort, DEFAULT_CQL_PORT, leaveOutDefaults);
        set(configElement, THRIFT_PORT_TAG, thriftPort, DEFAULT_THRIFT_PORT, leaveOutDefaults);
        set(configElement, INTER_NODE_PORT_TAG, interNodePort, DEFAULT_INTER_NODE_PORT, leaveOutDefaults);
        set(configElement, SSL_INTER_NODE_PORT_TAG, sslInterNodePort, DEFAULT_SSL_INTER_NODE_PORT, leaveOutDefaults);
        set(configElement, CLUSTER_NAME_TAG, clusterName, DEFAULT_CLUSTER_NAME, leaveOutDefaults);
        set(configElement, USER_TAG, user, DEFAULT_USER, leaveOutDefaults);
        set(configElement, PASSWORD_TAG, password, DEFAULT_PASSWORD, leaveOutDefaults);
        set(configElement, AUTHENTICATOR_TAG, authenticator, DEFAULT_AUTHENTICATOR, leaveOutDefaults);
        set(configElement, AUTHORIZER_TAG, authorizer, DEFAULT_AUTHORIZER, leaveOutDefaults);
        set(configElement, ROLES_VALIDITY_TAG, rolesValidityTimeMs, DEFAULT_VALIDITY_MS, leaveOutDefaults);
        set(configElement, PERMISSIONS_VALIDITY_TAG, permissionsValidityTimeMs, DEFAULT_VALIDITY_MS, leaveOutDefaults);
        set(configElement, CREDENTIALS_VALIDITY_TAG, credentialsValidityTimeMs, DEFAULT_VALIDITY_MS, leaveOutDefaults);
        set(configElement, SERVER_INTERNODE_SSL_TAG, serverInternodeSSLEncryption, DEFAULT_SERVER_INTERNODE_SSL, leaveOutDefaults);
        set(configElement, CLIENT_SSL_TAG, clientSSLEncryption, DEFAULT_CLIENT_SSL, leaveOutDefaults);
        set(configElement, COMMIT_LOG_SEGMENT_SIZE_TAG, commitLogSegmentSize, DEFAULT_COMMIT_LOG_SEGMENT_SIZE, leaveOutDefaults);
        set(configElement, COMMIT_LOG_TOTAL_SIZE_TAG, commitLogTotalSize, DEFAULT_COMMIT_LOG_TOTAL_SIZE, leaveOutDefaults);
        set(configElement, REPAIR_DELAY_TAG, repairDelay, DEFAULT_REPAIR_DELAY, leaveOutDefaults);
        set(configElement, REPAIR_INTERVAL_TAG, repairInterval, DEFAULT_REPAIR_INTERVAL, leaveOutDefaults);
        set(configElement, UPDATE_INTERVAL_TAG, updateInterval, DEFAULT_UPDATE_INTERVAL, leaveOutDefaults);
        set(configElement, STATUS_VALIDATION_INTERVAL_TAG, statusValidationInterval, DEFAULT_STATUS_VALIDATION_INTERVAL, leaveOutDefaults);
        set(configElement, MAX_STARTUP_WAIT_TAG, maxStartupWait, DEFAULT_MAX_STARTUP_WAIT, leaveOutDefaults);
        set(configElement, MIN_PARALLEL_EXEC_THREADS_TAG, minParallelExecThreads, DEFAULT_MIN_PARALLEL_EXEC_THREADS, leaveOutDefaults);
        set(configElement, PARALLEL_QUERY_COUNT_TAG, parallelQueryCount, DEFAULT_PARALLEL_QUERY_COUNT, leaveOutDefaults);
        set(configElement, LOG_WRITE_QUERY_TYPE_TAG, logWriteQueryType, DEFAULT_LOG_WRITE_QUERY_TYPE, leaveOutDefaults);
        set(configElement, DEBUG_LOGGING_TAG, debugLoggingEnabled, DEFAULT_DEBUG_LOGGING, leaveOutDefaults);
        if (syslogHost != null) {
            XmlConfigSetter.setAttributeValue(configElement, SYSLOG_HOST_TAG, VALUE_ATT, syslogHost);
        }
        set(configElement, REWRITE_CASSANDRA_YAML_TAG, rewriteCassandraYaml, DEFAULT_REWRITE_CASSANDRA_YAML, leaveOutDefaults);
        set(configElement, CASSANDRA_YAML_OVERRIDE_TAG, cassandraYamlOverride, DEFAULT_CASSANDRA_YAML_OVERRIDE, leaveOutDefaults);
        if (!leaveOutDefaults || !keyspaces.equals(defaultKeyspaces())) {
            Element keyspacesElement = new Element(KEYSPACES_TAG);
            for (KeyspaceInfo keyspace : keyspaces) {
                keyspacesElement.addContent(new Element(KEYSPACE_TAG)
                        .setAttribute(NAME_ATT, keyspace.getKeyspace())
                        .setAttribute(REPLICATION_FACTOR_ATT, String.valueOf(keyspace.getTargetReplicationFactor()))
                        .setAttribute(DEFAULT_ATT, String.valueOf(keyspace.isDefault()))
                        .setAttribute(REPAIR_ATT, String.valueOf(keyspace.shouldRepair())));
            }
            configElement.addContent(keyspacesElement);
        }
        return configElement;
    }

    private static void set(Element configElement, String tag, Object value, Object defaultValue, boolean leaveOutDefaults) {
        XmlConfigSetter.setAttributeValue(configElement, tag, VALUE_ATT, String.valueOf(value), leaveOutDefaults,
                String.valueOf(defaultValue));
    }

    public List<KeyspaceInfo> getKeyspaces() {
        return keyspaces;
    }

    /**
     * The keyspace marked default, or null when none is.
     */
    public KeyspaceInfo getDefaultKeyspace() {
        for (KeyspaceInfo keyspace : keyspaces) {
            if (keyspace.isDefault()) {
                return keyspace;
            }
        }
        return null;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getCqlPort() {
        return cqlPort;
    }

    public void setCqlPort(int cqlPort) {
        this.cqlPort = cqlPort;
    }

    public int getThriftPort() {
        return thriftPort;
    }

    public int getInterNodePort() {
        return interNodePort;
    }

    public int getSslInterNodePort() {
        return sslInterNodePort;
    }

    public String getClusterName() {
        return clusterName;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public boolean isDefaultCassandraCredentials() {
        return DEFAULT_USER.equals(user) && DEFAULT_PASSWORD.equals(password);
    }

    public String getAuthenticator() {
        return authenticator;
    }

    public String getAuthorizer() {
        return authorizer;
    }

    public int getRolesValidityTimeMs() {
        return rolesValidityTimeMs;
    }

    public int getPermissionsValidityTimeMs() {
        return permissionsValidityTimeMs;
    }

    public int getCredentialsValidityTimeMs() {
        return credentialsValidityTimeMs;
    }

    public boolean getServerInternodeSSLEncryption() {
        return serverInternodeSSLEncryption;
    }

    public void setServerInternodeSSLEncryption(boolean serverInternodeSSLEncryption) {
        this.serverInternodeSSLEncryption = serverInternodeSSLEncryption;
    }

    public boolean getClientSSLEncryption() {
        return clientSSLEncryption;
    }

    public int getCommitLogSegmentSize() {
        return commitLogSegmentSize;
    }

    public int getCommitLogTotalSize() {
        return commitLogTotalSize;
    }

    public long getRepairDelay() {
        return repairDelay;
    }

    public long getRepairInterval() {
        return repairInterval;
    }

    public long getUpdateInterval() {
        return updateInterval;
    }

    public long getStatusValidationInterval() {
        return statusValidationInterval;
    }

    public long getMaxStartupWait() {
        return maxStartupWait;
    }

    public int getMinParallelExecThreads() {
        return minParallelExecThreads;
    }

    public int getParallelQueryCount() {
        return parallelQueryCount;
    }

    public boolean isLoggingWriteQueryType() {
        return logWriteQueryType;
    }

    public void setLogWriteQueryType(boolean logWriteQueryType) {
        this.logWriteQueryType = logWriteQueryType;
    }

    public boolean isDebugLoggingEnabled() {
        return debugLoggingEnabled;
    }

    public boolean isSyslogHostSet() {
        return syslogHost != null && !syslogHost.isEmpty();
    }

    public String getSyslogHost() {
        return syslogHost;
    }

    public boolean getRewriteCassandraYaml() {
        return rewriteCassandraYaml;
    }

    public String getCassandraYamlOverride() {
        return cassandraYamlOverride;
    }

    public void setCassandraYamlOverride(String cassandraYamlOverride) {
        this.cassandraYamlOverride = cassandraYamlOverride;
    }
}

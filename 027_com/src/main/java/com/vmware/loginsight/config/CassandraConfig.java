/*
 * Holds one node's Cassandra settings as mutable fields that start at their defaults. loadElement
 * reads them from the section's XML element, and generateVisibleRoot writes them back in the same
 * tag and attribute layout. equals and hashCode compare every field by reflection. The keyspace
 * list is always held as an unmodifiable list and is replaced as a whole, never edited in place.
 * Values are stored as read, with no range checks on ports, sizes or intervals.
 */
package com.vmware.loginsight.config;

import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.db.metadata.KeyspaceInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.jdom.Element;

/**
 * The "cassandra" section: how this node runs and reaches its Cassandra server (address, ports,
 * credentials, encryption, values written into cassandra.yaml), the managed keyspaces, and the
 * repair and status check intervals (milliseconds). Every setting has a default, so loadElement
 * only overrides the tags that are present.
 */
public class CassandraConfig extends SimpleWriteableSectionHandler {

    // XML tags
    public static final String CONFIG_SECTION = "cassandra";
    /**
     * Every scalar setting is a child element whose value sits in this attribute, for example
     * <cql-port value="9042"/> inside <cassandra>.
     */
    public static final String VALUE_ATT = "value";
    public static final String HOST_TAG = "host";
    public static final String CQL_PORT_TAG = "cql-port";
    public static final String THRIFT_PORT_TAG = "thrift-port";
    public static final String INTER_NODE_PORT_TAG = "inter-node-port";
    public static final String SSL_INTER_NODE_PORT_TAG = "ssl-inter-node-port";
    public static final String CLUSTER_NAME_TAG = "cluster-name";
    /**
     * The credentials are plain child elements like the other settings;
     * isDefaultCassandraCredentials compares them against DEFAULT_USER and DEFAULT_PASSWORD.
     */
    public static final String USER_TAG = "user";
    public static final String PASSWORD_TAG = "password";
    public static final String AUTHENTICATOR_TAG = "authenticator";
    public static final String AUTHORIZER_TAG = "authorizer";
    public static final String ROLES_VALIDITY_TIME_MS_TAG = "roles-validity-ms";
    public static final String PERMISSIONS_VALIDITY_TIME_MS_TAG = "permissions-validity-ms";
    public static final String CREDENTIALS_VALIDITY_TIME_MS_TAG = "credentials-validity-ms";
    public static final String COMMIT_LOG_SEGMENT_SIZE_TAG = "commitlog-segment-size-mb";
    public static final String COMMIT_LOG_TOTAL_SIZE_TAG = "commitlog-total-size-mb";
    public static final String SERVER_INTERNODE_SSLENCRYPTION_TAG = "server-internode-ssl-encryption";
    public static final String CLIENT_SSLENCRYPTION_TAG = "client-ssl-encryption";
    public static final String SYSLOG_HOST_TAG = "syslog-host";
    public static final String DEBUG_LOGGING_ENABLED_TAG = "debug-logging";
    public static final String REWRITE_CASSANDRA_YAML_TAG = "rewrite-cassandra-yaml";
    public static final String CASSANDRA_YAML_OVERRIDE_TAG = "cassandra-yaml-override";
    /**
     * The tags ending in -ms hold milliseconds and fill long fields.
     */
    public static final String MAX_STARTUP_WAIT_TAG = "max-startup-wait-ms";
    public static final String REPAIR_DELAY_TAG = "repair-delay-ms";
    public static final String REPAIR_INTERVAL_TAG = "repair-interval-ms";
    public static final String UPDATE_INTERVAL_TAG = "update-interval-ms";
    public static final String STATUS_VALIDATION_INTERVAL_TAG = "status-validation-interval-ms";
    public static final String MIN_PARALLEL_EXEC_THREADS_TAG = "min-parallel-exec-threads";
    public static final String PARALLEL_QUERY_COUNT_TAG = "parallel-query-count";
    public static final String LOG_WRITE_QUERY_TYPE_TAG = "log-write-query-type";
    /**
     * Keyspaces nest one level deeper, as in <keyspaces><keyspace name="logdb"
     * replication-factor="3" repair="true" default="true"/></keyspaces>, which is the form
     * generateVisibleRoot writes and loadElement reads.
     */
    public static final String KEYSPACES_TAG = "keyspaces";
    public static final String KEYSPACE_TAG = "keyspace";
    public static final String NAME_ATT = "name";
    public static final String REPLICATION_FACTOR_ATT = "replication-factor";
    public static final String REPAIR_ATT = "repair";
    public static final String DEFAULT_ATT = "default";

    // Default values
    public static final String DEFAULT_HOST = NetUtils.LOCALHOST;
    /**
     * The defaults also serve as the reference values generateVisibleRoot uses to leave out
     * unchanged settings, so changing a default also changes which settings get written out.
     */
    public static final int DEFAULT_CQL_PORT = 9042;
    public static final int DEFAULT_THRIFT_PORT = 9160;
    public static final int DEFAULT_INTER_NODE_PORT = 7000;
    public static final int DEFAULT_SSL_INTER_NODE_PORT = 7001;
    /**
     * The cluster name and the default keyspace have the same text but are separate constants, so
     * changing one leaves the other as it is.
     */
    public static final String DEFAULT_CLUSTER_NAME = "logdb";
    public static final String DEFAULT_USER = "cassandra";
    public static final String DEFAULT_PASSWORD = "cassandra";
    public static final String DEFAULT_AUTHENTICATOR = "PasswordAuthenticator";
    public static final String DEFAULT_AUTHORIZER = "CassandraAuthorizer";
    /**
     * 2,000 ms, or two seconds, for each of roles, permissions and credentials.
     */
    public static final int DEFAULT_ROLES_VALIDITY_TIME_MS = 2000;
    public static final int DEFAULT_PERMISSIONS_VALIDITY_TIME_MS = 2000;
    public static final int DEFAULT_CREDENTIALS_VALIDITY_TIME_MS = 2000;
    /**
     * 8,192 MB in total is 256 segments of 32 MB.
     */
    public static final int DEFAULT_COMMIT_LOG_SEGMENT_SIZE = 32;
    public static final int DEFAULT_COMMIT_LOG_TOTAL_SIZE = 8192;
    public static final boolean DEFAULT_SERVER_INTERNODE_SSLENCRYPTION = false;
    public static final boolean DEFAULT_CLIENT_SSLENCRYPTION = false;
    /**
     * Empty text means no syslog host; isSyslogHostSet treats empty, null and blank text alike as
     * unset.
     */
    public static final String DEFAULT_SYSLOG_HOST = "";
    public static final boolean DEFAULT_DEBUG_LOGGING_ENABLED = false;
    public static final boolean DEFAULT_REWRITE_CASSANDRA_YAML = true;
    public static final String DEFAULT_CASSANDRA_YAML_OVERRIDE = "";
    /**
     * In milliseconds: 600,000 for the startup wait, 3,600,000 for the repair delay, 604,800,000
     * for the repair interval and 60,000 for each of the two check intervals.
     */
    public static final long DEFAULT_MAX_STARTUP_WAIT = TimeUnit.MINUTES.toMillis(10);
    public static final long DEFAULT_REPAIR_DELAY = TimeUnit.HOURS.toMillis(1);
    public static final long DEFAULT_REPAIR_INTERVAL = TimeUnit.DAYS.toMillis(7);
    public static final long DEFAULT_UPDATE_INTERVAL = TimeUnit.MINUTES.toMillis(1);
    public static final long DEFAULT_STATUS_VALIDATION_INTERVAL = TimeUnit.MINUTES.toMillis(1);
    public static final int DEFAULT_MIN_PARALLEL_EXEC_THREADS = 8;
    public static final int DEFAULT_PARALLEL_QUERY_COUNT = 16;
    public static final boolean DEFAULT_LOG_WRITE_QUERY_TYPE = false;
    public static final String DEFAULT_KEYSPACE = "logdb";
    /**
     * Used for the default list and as the fallback for a keyspace element that has no
     * replication-factor.
     */
    public static final int DEFAULT_REPLICATION_FACTOR = 3;
    /**
     * A single keyspace that is both repaired and the default; the list is unmodifiable, so a
     * caller of getKeyspaces cannot alter the shared default.
     */
    public static final List<KeyspaceInfo> DEFAULT_KEYSPACES = Collections.unmodifiableList(
            Collections.singletonList(new KeyspaceInfo(DEFAULT_KEYSPACE, DEFAULT_REPLICATION_FACTOR, true, true)));

    /**
     * Each field starts at its default, so a new instance is usable before any load; loadElement
     * and the few setters overwrite these values.
     */
    private String host = DEFAULT_HOST;
    private int cqlPort = DEFAULT_CQL_PORT;
    private int thriftPort = DEFAULT_THRIFT_PORT;
    private int interNodePort = DEFAULT_INTER_NODE_PORT;
    private int sslInterNodePort = DEFAULT_SSL_INTER_NODE_PORT;
    private String clusterName = DEFAULT_CLUSTER_NAME;
    private String user = DEFAULT_USER;
    private String password = DEFAULT_PASSWORD;
    private String authenticator = DEFAULT_AUTHENTICATOR;
    private String authorizer = DEFAULT_AUTHORIZER;
    private int rolesValidityTimeMs = DEFAULT_ROLES_VALIDITY_TIME_MS;
    private int permissionsValidityTimeMs = DEFAULT_PERMISSIONS_VALIDITY_TIME_MS;
    private int credentialsValidityTimeMs = DEFAULT_CREDENTIALS_VALIDITY_TIME_MS;
    private int commitLogSegmentSize = DEFAULT_COMMIT_LOG_SEGMENT_SIZE;
    private int commitLogTotalSize = DEFAULT_COMMIT_LOG_TOTAL_SIZE;
    private boolean serverInternodeSSLEncryption = DEFAULT_SERVER_INTERNODE_SSLENCRYPTION;
    private boolean clientSSLEncryption = DEFAULT_CLIENT_SSLENCRYPTION;
    private String syslogHost = DEFAULT_SYSLOG_HOST;
    private boolean debugLoggingEnabled = DEFAULT_DEBUG_LOGGING_ENABLED;
    private boolean rewriteCassandraYaml = DEFAULT_REWRITE_CASSANDRA_YAML;
    private String cassandraYamlOverride = DEFAULT_CASSANDRA_YAML_OVERRIDE;
    private long maxStartupWait = DEFAULT_MAX_STARTUP_WAIT;
    private long repairDelay = DEFAULT_REPAIR_DELAY;
    private long repairInterval = DEFAULT_REPAIR_INTERVAL;
    private long updateInterval = DEFAULT_UPDATE_INTERVAL;
    private long statusValidationInterval = DEFAULT_STATUS_VALIDATION_INTERVAL;
    private int minParallelExecThreads = DEFAULT_MIN_PARALLEL_EXEC_THREADS;
    private int parallelQueryCount = DEFAULT_PARALLEL_QUERY_COUNT;
    private boolean logWriteQueryType = DEFAULT_LOG_WRITE_QUERY_TYPE;
    /**
     * Shares the DEFAULT_KEYSPACES instance until a keyspaces element is loaded.
     */
    private List<KeyspaceInfo> keyspaces = DEFAULT_KEYSPACES;

    @Override
    protected void loadElement(Element element) {
        // The field itself is passed as the fallback instead of the DEFAULT_ constant, so a second
        // load keeps whatever the first one set for any tag the second element lacks.
        host = XmlConfigReader.readStringAttribute(element, HOST_TAG, VALUE_ATT, host);
        cqlPort = XmlConfigReader.readIntAttribute(element, CQL_PORT_TAG, VALUE_ATT, cqlPort);
        thriftPort = XmlConfigReader.readIntAttribute(element, THRIFT_PORT_TAG, VALUE_ATT, thriftPort);
        interNodePort = XmlConfigReader.readIntAttribute(element, INTER_NODE_PORT_TAG, VALUE_ATT, interNodePort);
        sslInterNodePort = XmlConfigReader.readIntAttribute(element, SSL_INTER_NODE_PORT_TAG, VALUE_ATT, sslInterNodePort);
        clusterName = XmlConfigReader.readStringAttribute(element, CLUSTER_NAME_TAG, VALUE_ATT, clusterName);
        user = XmlConfigReader.readStringAttribute(element, USER_TAG, VALUE_ATT, user);
        password = XmlConfigReader.readStringAttribute(element, PASSWORD_TAG, VALUE_ATT, password);
        authenticator = XmlConfigReader.readStringAttribute(element, AUTHENTICATOR_TAG, VALUE_ATT, authenticator);
        authorizer = XmlConfigReader.readStringAttribute(element, AUTHORIZER_TAG, VALUE_ATT, authorizer);
        rolesValidityTimeMs = XmlConfigReader.readIntAttribute(element, ROLES_VALIDITY_TIME_MS_TAG, VALUE_ATT, rolesValidityTimeMs);
        permissionsValidityTimeMs = XmlConfigReader.readIntAttribute(element, PERMISSIONS_VALIDITY_TIME_MS_TAG, VALUE_ATT, permissionsValidityTimeMs);
        credentialsValidityTimeMs = XmlConfigReader.readIntAttribute(element, CREDENTIALS_VALIDITY_TIME_MS_TAG, VALUE_ATT, credentialsValidityTimeMs);
        commitLogSegmentSize = XmlConfigReader.readIntAttribute(element, COMMIT_LOG_SEGMENT_SIZE_TAG, VALUE_ATT, commitLogSegmentSize);
        commitLogTotalSize = XmlConfigReader.readIntAttribute(element, COMMIT_LOG_TOTAL_SIZE_TAG, VALUE_ATT, commitLogTotalSize);
        serverInternodeSSLEncryption = XmlConfigReader.readBooleanAttribute(element, SERVER_INTERNODE_SSLENCRYPTION_TAG, VALUE_ATT, serverInternodeSSLEncryption);
        clientSSLEncryption = XmlConfigReader.readBooleanAttribute(element, CLIENT_SSLENCRYPTION_TAG, VALUE_ATT, clientSSLEncryption);
        syslogHost = XmlConfigReader.readStringAttribute(element, SYSLOG_HOST_TAG, VALUE_ATT, syslogHost);
        debugLoggingEnabled = XmlConfigReader.readBooleanAttribute(element, DEBUG_LOGGING_ENABLED_TAG, VALUE_ATT, debugLoggingEnabled);
        rewriteCassandraYaml = XmlConfigReader.readBooleanAttribute(element, REWRITE_CASSANDRA_YAML_TAG, VALUE_ATT, rewriteCassandraYaml);
        cassandraYamlOverride = XmlConfigReader.readStringAttribute(element, CASSANDRA_YAML_OVERRIDE_TAG, VALUE_ATT, cassandraYamlOverride);
        // Wait and interval settings use the long reader, so values above 2,147,483,647 ms (about
        // 24.8 days) fit.
        maxStartupWait = XmlConfigReader.readLongAttribute(element, MAX_STARTUP_WAIT_TAG, VALUE_ATT, maxStartupWait);
        repairDelay = XmlConfigReader.readLongAttribute(element, REPAIR_DELAY_TAG, VALUE_ATT, repairDelay);
        repairInterval = XmlConfigReader.readLongAttribute(element, REPAIR_INTERVAL_TAG, VALUE_ATT, repairInterval);
        updateInterval = XmlConfigReader.readLongAttribute(element, UPDATE_INTERVAL_TAG, VALUE_ATT, updateInterval);
        statusValidationInterval = XmlConfigReader.readLongAttribute(element, STATUS_VALIDATION_INTERVAL_TAG, VALUE_ATT, statusValidationInterval);
        minParallelExecThreads = XmlConfigReader.readIntAttribute(element, MIN_PARALLEL_EXEC_THREADS_TAG, VALUE_ATT, minParallelExecThreads);
        parallelQueryCount = XmlConfigReader.readIntAttribute(element, PARALLEL_QUERY_COUNT_TAG, VALUE_ATT, parallelQueryCount);
        logWriteQueryType = XmlConfigReader.readBooleanAttribute(element, LOG_WRITE_QUERY_TYPE_TAG, VALUE_ATT, logWriteQueryType);
        // Without a keyspaces child the list stays as it was; with one, even an empty one, the
        // list is replaced by exactly the keyspace children found.
        Element keyspacesElement = element.getChild(KEYSPACES_TAG);
        if (keyspacesElement != null) {
            List<KeyspaceInfo> loaded = new ArrayList<>();
            // getChildren from org.jdom yields a raw list of Object, hence the cast on each child.
            for (Object child : keyspacesElement.getChildren(KEYSPACE_TAG)) {
                Element keyspaceElement = (Element) child;
                // For each keyspace, a missing name gives null, a missing replication-factor gives
                // 3, a missing repair gives true and a missing default gives false; so <keyspace
                // name="a"/> becomes a with factor 3, repaired and not default. A non-numeric
                // replication factor throws NumberFormatException out of loadElement after the
                // scalar settings above were already read. parseBoolean treats anything other than
                // "true", in any case, as false, so repair="yes" gives false.
                loaded.add(new KeyspaceInfo(keyspaceElement.getAttributeValue(NAME_ATT),
                        Integer.parseInt(keyspaceElement.getAttributeValue(REPLICATION_FACTOR_ATT,
                                String.valueOf(DEFAULT_REPLICATION_FACTOR))),
                        Boolean.parseBoolean(keyspaceElement.getAttributeValue(REPAIR_ATT, "true")),
                        Boolean.parseBoolean(keyspaceElement.getAttributeValue(DEFAULT_ATT, "false"))));
            }
            // Assigned only after every child has parsed, so a failure part way through leaves the
            // earlier keyspace list in place.
            keyspaces = Collections.unmodifiableList(loaded);
        }
    }

    public String getHost() {
        return host;
    }

    /**
     * Only some fields have setters, and the values they set reach the written section through
     * generateVisibleRoot.
     */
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

    /**
     * True while the user and password are still Cassandra's initial ones.
     */
    public boolean isDefaultCassandraCredentials() {
        // Both must match, so a changed password with the default user gives false. The constants
        // are the receivers, so a null user or password gives false instead of throwing.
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

    /**
     * Megabytes, like the total size below.
     */
    public int getCommitLogSegmentSize() {
        return commitLogSegmentSize;
    }

    public int getCommitLogTotalSize() {
        return commitLogTotalSize;
    }

    /**
     * This is the only SSL flag with a setter; the client flag can change only through
     * loadElement.
     */
    public boolean getServerInternodeSSLEncryption() {
        return serverInternodeSSLEncryption;
    }

    public void setServerInternodeSSLEncryption(boolean serverInternodeSSLEncryption) {
        this.serverInternodeSSLEncryption = serverInternodeSSLEncryption;
    }

    public boolean getClientSSLEncryption() {
        return clientSSLEncryption;
    }

    public String getSyslogHost() {
        return syslogHost;
    }

    public boolean isSyslogHostSet() {
        // Whitespace-only text counts as unset, so "  " gives false.
        return syslogHost != null && !syslogHost.trim().isEmpty();
    }

    public boolean isDebugLoggingEnabled() {
        return debugLoggingEnabled;
    }

    public boolean getRewriteCassandraYaml() {
        return rewriteCassandraYaml;
    }

    public String getCassandraYamlOverride() {
        return cassandraYamlOverride;
    }

    /**
     * Replaces the override text whole. An empty string matches the default and is then left out
     * of the written section unless outputDefaults is set.
     */
    public void setCassandraYamlOverride(String cassandraYamlOverride) {
        this.cassandraYamlOverride = cassandraYamlOverride;
    }

    /**
     * Milliseconds, as are the four values below.
     */
    public long getMaxStartupWait() {
        return maxStartupWait;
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

    /**
     * The list is unmodifiable, so add or remove throws UnsupportedOperationException.
     */
    public List<KeyspaceInfo> getKeyspaces() {
        return keyspaces;
    }

    /**
     * The keyspace marked default, else the first one.
     */
    public KeyspaceInfo getDefaultKeyspace() {
        // If several keyspaces are marked default, the first one wins; for example, [a,
        // b(default), c(default)] gives b, and [a, b] with none marked gives a.
        for (KeyspaceInfo keyspace : keyspaces) {
            if (keyspace.isDefault()) {
                return keyspace;
            }
        }
        // An empty list, which a loaded keyspaces element with no children produces, makes get(0)
        // throw IndexOutOfBoundsException.
        return keyspaces.get(0);
    }

    @Override
    public String getConfigSectionName() {
        // Matches CONFIG_SECTION, the root element name that generateVisibleRoot produces.
        return CONFIG_SECTION;
    }

    @Override
    public Element generateVisibleRoot(boolean outputDefaults) {
        // Builds a fresh element on every call, so the result shares no nodes with the element
        // last loaded.
        Element configElement = new Element(CONFIG_SECTION);
        // Settings equal to their defaults are written only with outputDefaults.
        XmlConfigSetter.setAttributeValue(configElement, HOST_TAG, VALUE_ATT, String.valueOf(host), !outputDefaults,
                String.valueOf(DEFAULT_HOST));
        XmlConfigSetter.setAttributeValue(configElement, CQL_PORT_TAG, VALUE_ATT, String.valueOf(cqlPort), !outputDefaults,
                String.valueOf(DEFAULT_CQL_PORT));
        XmlConfigSetter.setAttributeValue(configElement, THRIFT_PORT_TAG, VALUE_ATT, String.valueOf(thriftPort), !outputDefaults,
                String.valueOf(DEFAULT_THRIFT_PORT));
        XmlConfigSetter.setAttributeValue(configElement, INTER_NODE_PORT_TAG, VALUE_ATT, String.valueOf(interNodePort), !outputDefaults,
                String.valueOf(DEFAULT_INTER_NODE_PORT));
        XmlConfigSetter.setAttributeValue(configElement, SSL_INTER_NODE_PORT_TAG, VALUE_ATT, String.valueOf(sslInterNodePort), !outputDefaults,
                String.valueOf(DEFAULT_SSL_INTER_NODE_PORT));
        XmlConfigSetter.setAttributeValue(configElement, CLUSTER_NAME_TAG, VALUE_ATT, String.valueOf(clusterName), !outputDefaults,
                String.valueOf(DEFAULT_CLUSTER_NAME));
        XmlConfigSetter.setAttributeValue(configElement, USER_TAG, VALUE_ATT, String.valueOf(user), !outputDefaults,
                String.valueOf(DEFAULT_USER));
        // The password follows the same rule as every other setting, so a password other than the
        // default appears in the written section as plain text.
        XmlConfigSetter.setAttributeValue(configElement, PASSWORD_TAG, VALUE_ATT, String.valueOf(password), !outputDefaults,
                String.valueOf(DEFAULT_PASSWORD));
        XmlConfigSetter.setAttributeValue(configElement, AUTHENTICATOR_TAG, VALUE_ATT, String.valueOf(authenticator), !outputDefaults,
                String.valueOf(DEFAULT_AUTHENTICATOR));
        XmlConfigSetter.setAttributeValue(configElement, AUTHORIZER_TAG, VALUE_ATT, String.valueOf(authorizer), !outputDefaults,
                String.valueOf(DEFAULT_AUTHORIZER));
        XmlConfigSetter.setAttributeValue(configElement, ROLES_VALIDITY_TIME_MS_TAG, VALUE_ATT, String.valueOf(rolesValidityTimeMs), !outputDefaults,
                String.valueOf(DEFAULT_ROLES_VALIDITY_TIME_MS));
        XmlConfigSetter.setAttributeValue(configElement, PERMISSIONS_VALIDITY_TIME_MS_TAG, VALUE_ATT, String.valueOf(permissionsValidityTimeMs), !outputDefaults,
                String.valueOf(DEFAULT_PERMISSIONS_VALIDITY_TIME_MS));
        XmlConfigSetter.setAttributeValue(configElement, CREDENTIALS_VALIDITY_TIME_MS_TAG, VALUE_ATT, String.valueOf(credentialsValidityTimeMs), !outputDefaults,
                String.valueOf(DEFAULT_CREDENTIALS_VALIDITY_TIME_MS));
        XmlConfigSetter.setAttributeValue(configElement, COMMIT_LOG_SEGMENT_SIZE_TAG, VALUE_ATT, String.valueOf(commitLogSegmentSize), !outputDefaults,
                String.valueOf(DEFAULT_COMMIT_LOG_SEGMENT_SIZE));
        XmlConfigSetter.setAttributeValue(configElement, COMMIT_LOG_TOTAL_SIZE_TAG, VALUE_ATT, String.valueOf(commitLogTotalSize), !outputDefaults,
                String.valueOf(DEFAULT_COMMIT_LOG_TOTAL_SIZE));
        // Booleans become "true" or "false" and longs become their decimal digits, for example
        // 3600000 for the default repair delay.
        XmlConfigSetter.setAttributeValue(configElement, SERVER_INTERNODE_SSLENCRYPTION_TAG, VALUE_ATT, String.valueOf(serverInternodeSSLEncryption), !outputDefaults,
                String.valueOf(DEFAULT_SERVER_INTERNODE_SSLENCRYPTION));
        XmlConfigSetter.setAttributeValue(configElement, CLIENT_SSLENCRYPTION_TAG, VALUE_ATT, String.valueOf(clientSSLEncryption), !outputDefaults,
                String.valueOf(DEFAULT_CLIENT_SSLENCRYPTION));
        XmlConfigSetter.setAttributeValue(configElement, SYSLOG_HOST_TAG, VALUE_ATT, String.valueOf(syslogHost), !outputDefaults,
                String.valueOf(DEFAULT_SYSLOG_HOST));
        XmlConfigSetter.setAttributeValue(configElement, DEBUG_LOGGING_ENABLED_TAG, VALUE_ATT, String.valueOf(debugLoggingEnabled), !outputDefaults,
                String.valueOf(DEFAULT_DEBUG_LOGGING_ENABLED));
        XmlConfigSetter.setAttributeValue(configElement, REWRITE_CASSANDRA_YAML_TAG, VALUE_ATT, String.valueOf(rewriteCassandraYaml), !outputDefaults,
                String.valueOf(DEFAULT_REWRITE_CASSANDRA_YAML));
        XmlConfigSetter.setAttributeValue(configElement, CASSANDRA_YAML_OVERRIDE_TAG, VALUE_ATT, String.valueOf(cassandraYamlOverride), !outputDefaults,
                String.valueOf(DEFAULT_CASSANDRA_YAML_OVERRIDE));
        XmlConfigSetter.setAttributeValue(configElement, MAX_STARTUP_WAIT_TAG, VALUE_ATT, String.valueOf(maxStartupWait), !outputDefaults,
                String.valueOf(DEFAULT_MAX_STARTUP_WAIT));
        XmlConfigSetter.setAttributeValue(configElement, REPAIR_DELAY_TAG, VALUE_ATT, String.valueOf(repairDelay), !outputDefaults,
                String.valueOf(DEFAULT_REPAIR_DELAY));
        XmlConfigSetter.setAttributeValue(configElement, REPAIR_INTERVAL_TAG, VALUE_ATT, String.valueOf(repairInterval), !outputDefaults,
                String.valueOf(DEFAULT_REPAIR_INTERVAL));
        XmlConfigSetter.setAttributeValue(configElement, UPDATE_INTERVAL_TAG, VALUE_ATT, String.valueOf(updateInterval), !outputDefaults,
                String.valueOf(DEFAULT_UPDATE_INTERVAL));
        XmlConfigSetter.setAttributeValue(configElement, STATUS_VALIDATION_INTERVAL_TAG, VALUE_ATT, String.valueOf(statusValidationInterval), !outputDefaults,
                String.valueOf(DEFAULT_STATUS_VALIDATION_INTERVAL));
        XmlConfigSetter.setAttributeValue(configElement, MIN_PARALLEL_EXEC_THREADS_TAG, VALUE_ATT, String.valueOf(minParallelExecThreads), !outputDefaults,
                String.valueOf(DEFAULT_MIN_PARALLEL_EXEC_THREADS));
        XmlConfigSetter.setAttributeValue(configElement, PARALLEL_QUERY_COUNT_TAG, VALUE_ATT, String.valueOf(parallelQueryCount), !outputDefaults,
                String.valueOf(DEFAULT_PARALLEL_QUERY_COUNT));
        XmlConfigSetter.setAttributeValue(configElement, LOG_WRITE_QUERY_TYPE_TAG, VALUE_ATT, String.valueOf(logWriteQueryType), !outputDefaults,
                String.valueOf(DEFAULT_LOG_WRITE_QUERY_TYPE));
        // The keyspaces follow the same rule as a whole. List.equals compares entries in order
        // using KeyspaceInfo.equals, so an extra entry, or an entry differing in one attribute,
        // makes the whole block appear.
        if (outputDefaults || !keyspaces.equals(DEFAULT_KEYSPACES)) {
            Element keyspacesElement = new Element(KEYSPACES_TAG);
            for (KeyspaceInfo keyspace : keyspaces) {
                // All four attributes are written for each keyspace, even those that equal the
                // defaults used when reading.
                Element keyspaceElement = new Element(KEYSPACE_TAG);
                keyspaceElement.setAttribute(NAME_ATT, keyspace.getKeyspace());
                keyspaceElement.setAttribute(REPLICATION_FACTOR_ATT, String.valueOf(keyspace.getTargetReplicationFactor()));
                keyspaceElement.setAttribute(REPAIR_ATT, String.valueOf(keyspace.shouldRepair()));
                // default is written even when false, so reloading the same text keeps the
                // keyspace that getDefaultKeyspace picks.
                keyspaceElement.setAttribute(DEFAULT_ATT, String.valueOf(keyspace.isDefault()));
                keyspacesElement.addContent(keyspaceElement);
            }
            // Appended after whatever children the setter calls added, so <keyspaces> comes after
            // them inside <cassandra>.
            configElement.addContent(keyspacesElement);
        }
        return configElement;
    }

    @Override
    public void merge(Element element) throws Exception {
        // Hands the whole element to the superclass; this section adds no merge logic of its own.
        super.mergeFirstChild(element);
    }

    @Override
    public boolean equals(Object obj) {
        // The type test comes first, so null gives false.
        if (!(obj instanceof CassandraConfig)) {
            return false;
        }
        // Identity is checked only after the type test, so it is a shortcut and not a separate
        // rule.
        if (obj == this) {
            return true;
        }
        // Compares every setting; the element last loaded is not a setting.
        return EqualsBuilder.reflectionEquals(this, obj, "originalElement");
    }

    @Override
    public int hashCode() {
        // Excludes the same field as equals, so equal configs hash alike. Because loadElement and
        // the setters change fields, a config must not change while it serves as a hash key.
        return HashCodeBuilder.reflectionHashCode(this, "originalElement");
    }
}

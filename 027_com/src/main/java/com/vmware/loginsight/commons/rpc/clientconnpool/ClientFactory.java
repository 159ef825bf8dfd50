/*
 * Builds connected Thrift clients for one client class, host and port, choosing between a framed
 * binary protocol over a plain socket and a binary protocol over an SSL socket. A static block
 * loads the log importer and security configuration sections when the class is first initialised.
 * The first newInstance call picks a creator from the appliance check and security settings and
 * caches it in a static field, so later calls reuse that choice even if the configuration changes.
 * Each creator builds the client through its TProtocol constructor by reflection. It then wraps
 * the client, socket, transport and protocol in a ClientInstance for the pool.
 */
package com.vmware.loginsight.commons.rpc.clientconnpool;

import com.vmware.loginsight.commons.CollectionUtils;
import com.vmware.loginsight.commons.VirtualApplianceUtils;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.environment.IInstallationNames;
import com.vmware.loginsight.config.ConfigReader;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.LogImporterConfig;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.config.SecurityConfig;
import com.vmware.loginsight.lib.CustomLogger;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TSSLTransportFactory;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.apache.thrift.transport.layered.TFramedTransport;

public class ClientFactory<Client extends TServiceClient> {
  private static final Logger logger = CustomLogger.getLogger(ClientFactory.class);
  /**
   * getConfig can serve only these sections, since they are the only ones registered with the
   * holder and read from the config reader in the static block.
   */
  private static final List<Class<? extends IConfigSectionHandler>> CONFIGS = CollectionUtils.list(
      // Syslog import configurations are in the LogImporterConfig
      LogImporterConfig.class,
      SecurityConfig.class
  );

  // Configuration holder
  private static final ConfigurationHolder configHolder = new ConfigurationHolder();

  /**
   * Stays null until the first newInstance call, which sets it under clientCreationLock; after
   * that every factory in the process shares it.
   */
  private static IClientCreator clientCreator = null;
  private static final Object clientCreationLock = new Object();

  /**
   * Read once at class load, so a later change in the environment does not affect which creator is
   * chosen.
   */
  private static final boolean isVirtualAppliance = VirtualApplianceUtils.isVirtualAppliance();

  static {
    // Register configurations
    for (Class<? extends IConfigSectionHandler> section : CONFIGS) {
      configHolder.addSectionInterestedByItself(section);
    }

    ConfigReader.ConfigSections sections = new ConfigReader.ConfigSections();
    for (Class<? extends IConfigSectionHandler> section : CONFIGS) {
      sections.add(section);
    }

    try {
      // Any failure here aborts class initialisation, so later use of ClientFactory fails with an
      // initialisation error rather than running without configuration.
      configHolder.configure(ConfigReader.getConfigSections(sections));
    } catch (Exception e) {
      logger.error("Failed to load configuration: ",e);
      // Throw a runtime exception as the factory can't be initialized without config
      throw new RuntimeException(e);
    }
  }

  private interface IClientCreator {
    public <Client extends TServiceClient> ClientInstance<Client> create(
        Class<Client> clazz, String hostName, int port) throws Exception;
  }

  private static class InsecureClientCreator implements IClientCreator {
    @Override
    public <Client extends TServiceClient> ClientInstance<Client> create(
        Class<Client> clazz, String hostName, int port) throws Exception {
      Objects.requireNonNull(hostName, "hostname cannot be null");
      TSocket socket = new TSocket(hostName, port);
      // maximum frame size: 64 MiB
      TTransport transport = new TFramedTransport(socket, 67108864);
      TProtocol protocol = new TBinaryProtocol(transport);
      Client client = null;
      try {
        // The client class needs a public constructor taking a single TProtocol, as generated
        // Thrift clients have; otherwise NoSuchMethodException propagates to the caller.
        Constructor<Client> constructor = clazz.getConstructor(TProtocol.class);
        client = constructor.newInstance(protocol);
      } catch (NoSuchMethodException | IllegalAccessException | InstantiationException |
          InvocationTargetException nsme) {
        throw nsme;
      }
      // Opening after construction means a client class without a suitable constructor fails
      // before any network connection is made.
      transport.open();
      return new ClientInstance<Client>(client, hostName, port, socket, transport, protocol);
    }
  }

  private static class SecureClientCreator implements IClientCreator {
    @Override
    public <Client extends TServiceClient> ClientInstance<Client> create(
        Class<Client> clazz, String hostName, int port) throws Exception {
      Objects.requireNonNull(hostName, "hostname cannot be null");
      // The SSL factory returns an already connected socket, so this path has no framing layer and
      // no open call, and a constructor failure must close the socket before rethrowing.
      TSocket socket = getSecureSocket(hostName, port);
      TTransport transport = socket;
      TProtocol protocol = new TBinaryProtocol(transport);
      Client client = null;
      try {
        Constructor<Client> constructor = clazz.getConstructor(TProtocol.class);
        client = constructor.newInstance(protocol);
      } catch (NoSuchMethodException | IllegalAccessException | InstantiationException |
          InvocationTargetException nsme) {
        transport.close();
        throw nsme;
      }
      return new ClientInstance<Client>(client, hostName, port, socket, transport, protocol);
    }

    private static TSocket getSecureSocket(String hostName, int port) throws TTransportException {
      TSSLTransportFactory.TSSLTransportParameters params =
          new TSSLTransportFactory.TSSLTransportParameters();
      String trustStore =
          FileManager.getUnsafeLocationInApplication(
              IInstallationNames.SSL_TRUSTSTORE_PATH);
      // Tried in order: a fixed value, no password, then the configured syslog SSL keystore
      // password, which is looked up from configuration on every socket creation.
      final String[] possiblePasses = {
          // fixed keystore pass
          "TRUSTSTORE_PASSWORD_PLACEHOLDER",
          // no keystore pass
          null,
          // configured syslog ssl keystore pass
          ClientFactory.getLogImporterConfig().getSyslogSslKeystorePassword()
      };
      // Return socket saved on first successful try
      TSocket socket = null;
      // Populate thrown exception if there is a failure
      TTransportException error = null;
      // If the first two candidates throw and the third succeeds, the loop breaks with that
      // socket. If all three throw, error holds the last exception, which is chained into the
      // exception thrown below.
      for (int i = 0; i < possiblePasses.length; ++i) {
        try {
          params.setTrustStore(trustStore, possiblePasses[i]);
          // A timeout of 0 leaves the SSL socket with no read timeout, so reads block until data
          // arrives unless the timeout is changed later.
          socket = TSSLTransportFactory.getClientSocket(hostName, port, 0, params);
          // Stop at the first successful try
          if (null != socket) {
            break;
          }
        } catch (TTransportException e) {
          error = e;
        }
      }
      if (null == socket) {
        throw new TTransportException("Failed to obtain the client socket.", error);
      }
      return socket;
    }
  }

  private final Class<Client> clazz;
  private final String hostname;
  private final int port;

  public ClientFactory(Class<Client> clazz, String hostname, int port) {
    // Checked here as well as in each creator, so a null host fails when the factory is
    // constructed rather than on the first connection.
    Objects.requireNonNull(hostname, "hostname cannot be null");
    this.clazz = clazz;
    this.hostname = hostname;
    this.port = port;
  }

  public ClientInstance<Client> newInstance() throws Exception {
    return newInstance(clazz, hostname, port);
  }

  public static <Client extends TServiceClient> ClientInstance<Client> newInstance(
      Class<Client> clazz, String hostname, int port) throws Exception {
    /**
     * Two conditions determine if a connection should be encrypted:
     *  1. isVirtualAppliance.
     *  2. fipsEnabled or secureRpc in the security configuration.
     */
    if (clientCreator == null) {
      synchronized (clientCreationLock) {
        if (clientCreator == null) {
          // True only on the virtual appliance with FIPS or secure RPC enabled. For example, on a
          // non-appliance host the && short-circuits, so the plain-socket creator is chosen
          // without reading the security configuration.
          clientCreator = isVirtualAppliance &&
              (getSecurityConfig().getFipsEnabled() || getSecurityConfig().getSecureRpc()) ?
              new SecureClientCreator() : new InsecureClientCreator();
        }
      }
    }
    return clientCreator.create(clazz, hostname, port);
  }

  private static LogImporterConfig getLogImporterConfig() {
    return getConfig(LogImporterConfig.class);
  }

  private static SecurityConfig getSecurityConfig() {
    return getConfig(SecurityConfig.class);
  }

  // Get the configuration
  private static<T extends IConfigSectionHandler> T getConfig(Class<T> section) {
    try {
      // A missing section is logged and yields null instead of an exception.
      return configHolder.getConfiguration(section);
    } catch (MissingConfigurationException e) {
      logger.error("Missing configuration: ", e);
      return null;
    }
  }
}

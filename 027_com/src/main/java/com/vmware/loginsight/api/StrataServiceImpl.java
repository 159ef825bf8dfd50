/*
 * Exposes the Strata commons API as an embedded Thrift service. start builds a ThriftServer whose
 * StrataCommonsService processor dispatches to this object, starts it, and registers its socket
 * address in the service registry under the STRATA_COMMONS_SERVICE internal name; stop removes
 * that entry and then shuts the server down. Each RPC method passes straight through to a shared
 * singleton: query calls go to StrataQueryService, indexing and flush to StrataIndexService, and
 * configuration to StrataConfigService. getVersion is the only call that builds its own result.
 */
package com.vmware.loginsight.api;

import com.vmware.loginsight.commons.Version;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.lib.thrift.ThriftServer;
import com.vmware.loginsight.services.EmbeddedService;
import com.vmware.loginsight.services.ServiceName;
import com.vmware.loginsight.services.registry.RegistryUtils;
import com.vmware.loginsight.services.registry.ServiceRegistryClient;

import java.util.List;

import org.apache.logging.log4j.Logger;

public class StrataServiceImpl extends EmbeddedService implements StrataCommonsService.Iface {

  protected final static Logger logger = CustomLogger.getLogger(StrataServiceImpl.class);
  /**
   * These services are static singletons, so every StrataServiceImpl instance delegates to the
   * same objects and counters.
   */
  protected final static StrataQueryService queryService = StrataQueryService.getInstance();
  protected final static StrataIndexService indexService = StrataIndexService.getInstance();
  protected final static StrataConfigService configService = StrataConfigService.getInstance();

  /**
   * Created lazily on the first getServiceInstance call; the public constructor can still make
   * other instances that bypass this field.
   */
  private static StrataServiceImpl instance;
  private ThriftServer thriftServer;

  public StrataServiceImpl() {
    super(StrataServiceImpl.class.getName());
  }

  /**
   * The class lock ensures that concurrent first calls create only one instance.
   */
  public static synchronized EmbeddedService getServiceInstance() {
    if (instance == null) {
      instance = new StrataServiceImpl();
    }
    return instance;
  }

  /**
   * The body is empty, so no configuration is read before start.
   */
  @Override
  protected void configureItself() throws ConfigurationException {
  }

  @Override
  protected void start(ServiceRegistryClient registryClient) throws Exception {
    // The processor wraps this object, so every Thrift call arrives at the delegating methods
    // below.
    thriftServer = new ThriftServer(ServiceName.STRATA_COMMONS_SERVICE.getInternalName(),
        new StrataCommonsService.Processor(this));
    thriftServer.start();
    // Registration follows start, so the registry never lists the address before start has
    // returned.
    registryClient.registerInstance(RegistryUtils.rpcServiceRegisterRequest(
        registryClient, thriftServer.getInetSocketAddress(), ServiceName.STRATA_COMMONS_SERVICE.getInternalName()));
  }

  @Override
  protected void stop(ServiceRegistryClient registryClient) throws Exception {
    // If start never assigned thriftServer, stop does nothing.
    if (thriftServer != null) {
      // The deregister request is built the same way as the register request so that it names the
      // same entry, and it is sent before shutdown so the address is removed while the server
      // still runs.
      registryClient.deregisterInstance(RegistryUtils.rpcServiceRegisterRequest(
          registryClient, thriftServer.getInetSocketAddress(), ServiceName.STRATA_COMMONS_SERVICE.getInternalName()));
      thriftServer.shutdown();
    }
  }

  @Override
  public StrataQueryResult piqlQuery(String piql, long waitMillis, long resultsFrom, long count, StrataQueryId queryId) throws InternalServerError, TimedOut, InvalidRequest {
    return queryService.piqlQuery(piql, waitMillis, resultsFrom, count, queryId);
  }

  @Override
  public StrataQueryResult messageQuery(String filter, long waitMillis, long from, long count, long startTimeMillis, long endTimeMillis, StrataQueryConstraints constraints, StrataQueryId queryId) throws InternalServerError, TimedOut, InvalidRequest {
    return queryService.messageQuery(filter, waitMillis, from, count, startTimeMillis, endTimeMillis, constraints, queryId);
  }

  @Override
  public StrataQueryResult incrementalMessageQuery(StrataQueryRoutingId routingId, long waitMillis) throws InternalServerError, TimedOut, InvalidRequest {
    return queryService.incrementalMessageQuery(routingId, waitMillis);
  }

  @Override
  public StrataQueryResult aggregationQuery(String filter, long waitMillis, long startTimeMillis, long endTimeMillis, StrataQueryConstraints constraints, List<StrataGroupByField> groupByFields, boolean timeSeries, long timeWindowGrouping, StrataAggregationFunction aggregationFunction, String aggregationField, long limit, StrataQueryId queryId) throws InternalServerError, TimedOut, InvalidRequest {
    return queryService.aggregationQuery(filter, waitMillis, startTimeMillis, endTimeMillis, constraints, groupByFields, timeSeries, timeWindowGrouping, aggregationFunction, aggregationField, limit, queryId);
  }

  @Override
  public StrataQueryResult incrementalAggregationQuery(StrataQueryRoutingId routingId, long waitMillis) throws InternalServerError, TimedOut, InvalidRequest {
    return queryService.incrementalAggregationQuery(routingId, waitMillis);
  }

  @Override
  public void indexMessages(List<StrataMessage> messages, String parserName) throws InvalidRequest, TimedOut, InternalServerError {
    indexService.indexMessages(messages, parserName);
  }

  @Override
  public StrataMessage getMessage(StrataMessageId id) throws InvalidRequest, InternalServerError {
    return queryService.getMessage(id);
  }

  @Override
  public boolean flushIndex(long timeoutMillis) throws TimedOut, InternalServerError {
    // The primitive long is boxed to Long, so it is never null here and the null-to-zero fallback
    // in flushIndex never applies on this path.
    return indexService.flushIndex(timeoutMillis);
  }

  //
  // Utility methods
  //

  @Override
  public StrataQueryId generateQueryId() throws InternalServerError {
    // Query id generation, listing and cancellation all go to the query service.
    return queryService.generateQueryId();
  }

  @Override
  public List<StrataQueryStatus> listQueries() throws InternalServerError {
    return queryService.listQueries();
  }

  @Override
  public void cancelQuery(StrataQueryId queryId) throws InternalServerError, TimedOut, InvalidRequest {
    queryService.cancelQuery(queryId);
  }

  //
  // Configuration methods
  //

  @Override
  public void setConfig(String configXml) throws InternalServerError, InvalidRequest {
    // Validation, conversion, counting and error wrapping all happen in StrataConfigService.
    configService.setConfig(configXml);
  }

  @Override
  public String getConfig() throws InternalServerError {
    return configService.getConfig();
  }

  @Override
  public String getDefaultConfig() throws InternalServerError {
    return configService.getDefaultConfig();
  }

  @Override
  public StrataVersionInfo getVersion() throws InternalServerError {
    StrataVersionInfo strataVerInfo = new StrataVersionInfo();
    // If no default Version exists, an empty StrataVersionInfo with no fields set is returned
    // instead of an error.
    Version strataVer = Version.getDefaultInstance();
    if (strataVer != null) {
      strataVerInfo.setVersion(strataVer.version());
      strataVerInfo.setMajor(strataVer.major());
      strataVerInfo.setMinor(strataVer.minor());
      strataVerInfo.setRevision(strataVer.revision());
      strataVerInfo.setBuild(strataVer.build());
      strataVerInfo.setPackager(strataVer.packager());
      strataVerInfo.setTimestamp(strataVer.timestamp());
    }
    return strataVerInfo;
  }
}

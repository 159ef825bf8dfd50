/*
 * Serves the REST operations for log event forwarders: listing, fetching, adding one or a batch,
 * patching, replacing and deleting the targets held in the EventForwardingConfig section, plus
 * connection tests and stats resets. Each change loads the section, validates the request, then
 * tests the destination or checks its SSL certificate, which may add an untrusted certificate to
 * the store. It then edits the target list, saves the whole section through ApiProvidersHelper and
 * writes an audit entry naming the executor. Statistics come from the local daemon over a Thrift
 * client stub under the "forwarder-stats" stat id and are matched to forwarders by name. Failures
 * reach callers as ApiProvidersException carrying an HTTP code and an ErrorBody, and one shared
 * instance comes from getInstance.
 */
package com.vmware.loginsight.api.providers.forwarding;

import com.vmware.loginsight.aaa.vidm.commons.ResponseCode;
import com.vmware.loginsight.api.APIConfigManager;
import com.vmware.loginsight.api.errors.CommonErrors;
import com.vmware.loginsight.api.errors.forwarding.EventForwarderError;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.api.providers.AuditLogger;
import com.vmware.loginsight.api.providers.BatchConfigResponse;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;
import com.vmware.loginsight.commons.CertificateUtils;
import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.exceptions.CustomCertificateException;
import com.vmware.loginsight.commons.expr.DefaultParserContext;
import com.vmware.loginsight.commons.expr.ExprNode;
import com.vmware.loginsight.commons.expr.ParseError;
import com.vmware.loginsight.commons.expr.Parser;
import com.vmware.loginsight.commons.rpc.clientconnpool.DaemonCommandsClientPools;
import com.vmware.loginsight.commons.security.UrlConnectionManager;
import com.vmware.loginsight.commons.tagging.TagUtils;
import com.vmware.loginsight.config.EventForwardingConfig;
import com.vmware.loginsight.config.Limit;
import com.vmware.loginsight.config.LimitCheckResult;
import com.vmware.loginsight.config.LimitsConfig;
import com.vmware.loginsight.config.LoadBalancerConfig;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.daemon.shared.ssl.SslCertificateManager;
import com.vmware.loginsight.ingestion.forwarding.EmptyFilterExpr;
import com.vmware.loginsight.ingestion.forwarding.EventForwarderStatus;
import com.vmware.loginsight.ingestion.forwarding.EventTargetDef;
import com.vmware.loginsight.ingestion.forwarding.EventTargetValidator;
import com.vmware.loginsight.ingestion.forwarding.ForwarderException;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.RBACUser;
import com.vmware.loginsight.stats.CacheOptions;
import com.vmware.loginsight.stats.ClusterStatsRequest;
import com.vmware.loginsight.stats.ClusterStatsResponseData;
import com.vmware.loginsight.stats.RequestType;
import com.vmware.loginsight.stats.ResetStatsRequest;
import com.vmware.loginsight.stats.StatDeserializer;
import com.vmware.loginsight.stats.StatFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Logger;
import org.apache.thrift.TException;

public class EventForwarderProvider {

  private static final Logger logger = CustomLogger.getLogger(EventForwarderProvider.class);
  /**
   * Shared by every call; an audit entry is written only after a change has been saved, so failed
   * operations leave no "Added/Updated/Removed" entry.
   */
  private static final AuditLogger auditLogger = new AuditLogger();
  /**
   * Created lazily on the first getInstance call and kept for the life of the class.
   */
  private static EventForwarderProvider instance = null;

  /**
   * Synchronized so that two threads making the first call cannot each create and receive a
   * different instance.
   */
  public static synchronized EventForwarderProvider getInstance() {
    if (instance == null) {
      instance = new EventForwarderProvider();
    }

    return instance;
  }

  /**
   * Keeps the order of the configured target list. With showDetails, one stats fetch from the
   * daemon serves every entry, instead of one fetch per forwarder.
   */
  public List<EventForwarderResponse> getAll(boolean showDetails) throws ApiProvidersException {
    List<EventForwarderResponse> response = loadConfig().getTargetList().stream()
        .map(EventForwarderResponse::new)
        .collect(Collectors.toList());
    if (showDetails) {
      applyForwarderStats(response);
    }
    return response;
  }

  /**
   * Matching uses the stored id's equals, so a null forwarderId matches nothing and ends in the
   * 404 exception. Stats are fetched only for the matched forwarder.
   */
  public EventForwarderResponse getById(String forwarderId, boolean showDetails) throws ApiProvidersException {
    return loadConfig().getTargetList().stream()
        .filter(forwarder -> forwarder.id.equals(forwarderId))
        .map(forwarder -> {
          EventForwarderResponse eventForwarderResponse = new EventForwarderResponse(forwarder);
          if (showDetails) {
            applyForwarderStats(Collections.singletonList(eventForwarderResponse));
          }
          return eventForwarderResponse;
        })
        .findFirst()
        .orElseThrow(EventForwarderProvider::getNotFoundApiProvidersException);
  }

  /**
   * Requests run through add one at a time, in order, and each success is saved at once. A later
   * failure therefore never undoes earlier additions, and the multistatus records the outcome of
   * each request by name.
   */
  public BatchConfigResponse addBatch(EventForwarderRequestBatch requestBatch, RBACUser executor)
      throws ApiProvidersException {

    BatchConfigResponse batchConfigResponse = new BatchConfigResponse();
    int exceptionCount = 0;
    for (EventForwarderRequest request : requestBatch.getForwarders()) {
      try {
        add(request, executor);
        // Success entries are kept only when at least one request in the batch fails; see the
        // clearing at the end.
        batchConfigResponse.addResponse(request.getName(), ResponseCode.CREATED.getValue(), null);
      } catch (ApiProvidersException exception) {
        exceptionCount++;
        // Ordinary failures are recorded and the loop moves on to the next request.
        if (exception.getErrorBody().getErrorCode() != ErrorBody.ErrorCode.LIMIT_ERROR) {
          batchConfigResponse.addResponse(request.getName(), exception.getHttpResponseCode().getStatusCode(),
              exception.getErrorBody().getErrorMessage());
        } else {
          // Limit reached: the current and all remaining requests fail with the same error
          int pos = requestBatch.getForwarders().indexOf(request);
          List<EventForwarderRequest> extraConfigsList =
              requestBatch.getForwarders().subList(pos, requestBatch.getForwarders().size());
          for (EventForwarderRequest forwarderRequest : extraConfigsList) {
            batchConfigResponse.addResponse(forwarderRequest.getName(),
                exception.getHttpResponseCode().getStatusCode(), exception.getErrorBody().getErrorMessage());
          }
          // When the first request already hit the limit, nothing was added, so the whole batch
          // fails with 400 and carries the per-request entries.
          if (extraConfigsList.size() == requestBatch.getForwarders().size()) {
            throw  new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                    ErrorBody.ErrorCode.LIMIT_ERROR, batchConfigResponse, null);
          }
          break;
        }
      }
    }
    // When every request succeeded, the multistatus is emptied, so the caller gets an empty
    // response instead of a list of 201 codes.
    if (exceptionCount == 0) {
      batchConfigResponse.getMultistatus().clear();
    }
    return batchConfigResponse;
  }

  /**
   * Validation runs first, so a malformed request fails before the config is loaded or any network
   * connection is tried.
   */
  public EventForwarderResponse add(EventForwarderRequest request, RBACUser executor) throws ApiProvidersException {
    validateRequest(request, "POST", false);
    EventForwardingConfig configSection = loadConfig();
    List<EventTargetDef> targets = configSection.getTargetList();
    // The forwarder count limit is checked before any connection is tried; addBatch stops at the
    // first LIMIT_ERROR.
    LimitCheckResult limitCheckResult = configSection.checkLimit(ApiProvidersHelper.loadConfig(LimitsConfig.class),
        Limit.MAX_LOG_FORWARDER_COUNT_LIMIT, request.getValue());
    if (limitCheckResult != null) {
      throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.LIMIT_ERROR,
          null, String.format("The number of log forwarders should not exceed %s.", limitCheckResult.getMaximumLimitValue()));
    }

    // A connection test also covers the certificate, since test can accept an untrusted one.
    // Without a test, only the SSL certificate is checked.
    if (request.getTestConnection()) {
      test(request);
    } else {
      checkCertificate(request);
    }

    EventTargetDef forwarderConfig = request.convertToConfig();
    // Names are compared exactly against every existing target. A duplicate gives 409 with a name
    // field error, and nothing is saved.
    for (EventTargetDef etd : targets) {
      if (etd.name.equals(forwarderConfig.getName())) {
        HashMap<String, Enum<?>> errorDetails = new HashMap<String, Enum<?>>();
        errorDetails.put("name", EventForwarderError.ALREADY_EXISTS);
        throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.CONFLICT,
            ErrorBody.ErrorCode.FIELD_ERROR, errorDetails, "Forwarder with specified name already exists.");
      }
    }

    // The new target is added to the list held by the loaded section object, and the whole section
    // is then saved.
    targets.add(forwarderConfig);
    ApiProvidersHelper.saveConfig(configSection);
    auditLogger.logAudit("Added new log forwarder: " + forwarderConfig.getName(), executor);
    return new EventForwarderResponse(forwarderConfig);
  }


  /**
   * PATCH semantics: each non-null request field overrides a copy of the stored target. The stored
   * list is replaced only after all checks pass, so any exception leaves the saved config as it
   * was.
   */
  public EventForwarderResponse edit(String forwarderId, EventForwarderRequest request, RBACUser executor) throws ApiProvidersException {
    validateRequest(request, "PATCH", false);
    EventForwardingConfig eventForwardingConfig = loadConfig();
    int pos = findForwarderPosition(forwarderId);
    // The edits go to a new EventTargetDef built from the stored entry rather than to the entry in
    // the loaded list.
    EventTargetDef copyTargetDef = new EventTargetDef(eventForwardingConfig.getTargetList().get(pos));

    // A null name keeps the current one, and the same name is accepted. Any other name gives 400,
    // because renaming requires delete and add.
    if (request.getName() != null && !copyTargetDef.getName().equals(request.getName())) {
      HashMap<String, Enum<?>> errorDetails = new HashMap<>();
      errorDetails.put("name", EventForwarderError.NAME_MUST_BE_UNIQUE);
      throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
          ErrorBody.ErrorCode.FIELD_ERROR, errorDetails,
          "Log forwarder configuration name can not be changed. Please delete and add new" +
              " configuration to rename the forwarder.");
    }

    // The certificate check reads the SSL flag and port from the request, not from the merged
    // copy. An absent SSL flag counts as false, so the check is skipped in that case.
    if (request.getHost() != null) {
      checkCertificate(request);
      copyTargetDef.setHost(request.getHost());
    }

    if (request.getPort() != null) {
      copyTargetDef.setPort(request.getPort());
    }

    if (request.getProtocol() != null) {
      copyTargetDef.setProtocol(EventTargetDef.ProtocolType.getTypeByName(request.getProtocol()));
    }

    if (request.getSslEnabled() != null) {
      copyTargetDef.setSSLEnabled(request.getSslEnabled());
    }

    if (request.getDiskCacheSize() != null) {
      copyTargetDef.setDiskCacheSize(request.getDiskCacheSize());
    }

    if (request.getWorkerCount() != null) {
      copyTargetDef.setWorkerCount(request.getWorkerCount());
    }

    // A tag conversion failure is logged and ends the edit with 400, so nothing is saved.
    if (request.getTags() != null) {
      try {
        copyTargetDef.setTagsFromString(TagUtils.tagsMapToTagsString(request.getTags()));
      } catch (Exception e) {
        logger.warn("Failed to convert tags from string - " + request.getTags(), e);
        throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
            "Tags could not be converted.");
      }
    }

    // An empty filter string clears the filter by storing EmptyFilterExpr. A non-empty string is
    // parsed, and a parse error gives 400 on the "filter" field.
    if (request.getFilter() != null) {
      Parser filterParser = new Parser(new DefaultParserContext());
      ExprNode filter;
      try {
        filter = StringUtils.notEmpty(request.getFilter()) ? filterParser.parse(request.getFilter()) : new EmptyFilterExpr();
      } catch (ParseError e) {
        HashMap<String, Enum<?>> errorDetails = new HashMap<String, Enum<?>>();
        errorDetails.put("filter", CommonErrors.FieldErrors.FIELD_VALUE_DOESNT_MATCH_PATTERN);
        throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
            ErrorBody.ErrorCode.FIELD_ERROR, errorDetails, "Filter could not be parsed.");
      }
      copyTargetDef.setFilter(filter);
    }

    if (request.getTransportProtocol() != null) {
      copyTargetDef.setTransportProtocol(EventTargetDef.TransportProtocol.getTypeByName
          (request.getTransportProtocol()));
    }

    if (request.getForwardComplementaryFields() != null) {
      copyTargetDef.setForwardComplementaryFields(request.getForwardComplementaryFields());
    }

    if (request.getProtocol() != null) {
      copyTargetDef.setProtocol(EventTargetDef.ProtocolType.getTypeByName(request.getProtocol()));
    }

    if (request.getSslEnabled() != null) {
      copyTargetDef.setSSLEnabled(request.getSslEnabled());
    }

    if (request.getDiskCacheSize() != null) {
      copyTargetDef.setDiskCacheSize(request.getDiskCacheSize());
    }
    // The test runs against the merged copy, so fields missing from the request come from the
    // stored forwarder. Only acceptCert is taken from the request.
    if (request.getTestConnection() != null) {
      if (request.getTestConnection()) {
        test(copyTargetDef, request.getAcceptCert());
      } else {
        checkCertificate(request);
      }
    }

    // The merged target goes through these checks as a whole before the list is touched, because
    // values taken partly from the request and partly from the stored entry meet here for the
    // first time.
    EventForwarderRequest editedRequest = new EventForwarderRequest(copyTargetDef);
    editedRequest.validateNodeLoopBack();
    editedRequest.validateNoHaveIp(editedRequest);
    editedRequest.validateSslSupport();
    editedRequest.validateForwardComplementaryField();
    List<EventTargetDef> forwarders = eventForwardingConfig.getTargetList();
    // The name is read before the entry is overwritten so that the audit entry can use it. Edits
    // never change the name anyway.
    String name = forwarders.get(pos).getName();
    forwarders.set(pos, copyTargetDef);
    ApiProvidersHelper.saveConfig(eventForwardingConfig);
    auditLogger.logAudit("Updated log forwarder: " + name, executor);
    return new EventForwarderResponse(forwarders.get(pos));
  }

  /**
   * PUT semantics: the whole stored target is rebuilt from the request. Only the name is carried
   * over from the stored entry.
   */
  public EventForwarderResponse replace(String forwarderId, EventForwarderRequest request, RBACUser executor)
      throws ApiProvidersException {
    validateRequest(request, "PUT", false);
    EventForwardingConfig configSection = loadConfig();
    int pos = findForwarderPosition(forwarderId);
    List<EventTargetDef> forwarders = configSection.getTargetList();
    String name = forwarders.get(pos).getName();

    if (request.getName() != null && !name.equals(request.getName())) {
      HashMap<String, Enum<?>> errorDetails = new HashMap<>();
      errorDetails.put("name", EventForwarderError.NAME_MUST_BE_UNIQUE);
      throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
          ErrorBody.ErrorCode.FIELD_ERROR, errorDetails,
          "Log forwarder configuration name can not be changed. Please delete and add new" +
              " configuration to rename the forwarder.");
    }
    // The stored name is forced onto the request, so a request without a name still produces a
    // target under the existing name.
    request.setName(name);

    if (request.getTestConnection()) {
      test(request);
    } else {
      checkCertificate(request);
    }
    forwarders.set(pos, request.convertToConfig());
    ApiProvidersHelper.saveConfig(configSection);
    auditLogger.logAudit("Updated log forwarder: " + name, executor);
    return new EventForwarderResponse(forwarders.get(pos));
  }

  /**
   * When ids are given, only those found in the config are resolved to names and reset. If none
   * match, a response listing them all as not found is returned without calling the daemon.
   */
  public BatchConfigResponse resetEventForwarderStats(EventForwarderResetRequest resetRequest, RBACUser executor)
      throws ApiProvidersException {
    Map<String, String> validForwarderIdNameMap = new HashMap<>();
    if (resetRequest != null && resetRequest.isForwarderIdsSet()) {
      validForwarderIdNameMap = getForwarderIdNameMap(resetRequest.getForwarderIds());
      if (validForwarderIdNameMap.isEmpty()) {
        return createResetBatchResponse(resetRequest.getForwarderIds(), validForwarderIdNameMap.keySet());
      }
    }
    try {
      ResetStatsRequest resetStatsRequest = new ResetStatsRequest();
      resetStatsRequest.setStatId(StatFactory.getEventForwarderStat("forwarder-stats"));
      // Forwarders are identified to the stats service by name, the values of the id-to-name map,
      // just as applyForwarderStats matches stats by name.
      resetStatsRequest.setInternalStatIds(new ArrayList<>(validForwarderIdNameMap.values()));
      DaemonCommandsClientPools.getInstance()
          .getLocalClientStub()
          .resetStats(resetStatsRequest);
    } catch (TException e) {
      auditLogger.logAudit(String.format("Failed to reset event forwarding stats: %s", e.getMessage()), executor);
      // A daemon failure is audited and reported as 400 with the Thrift message.
      throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, e.getMessage());
    }
    BatchConfigResponse batchResponse = new BatchConfigResponse();
    // A multistatus is built only when the counts differ. Example: ids [a,b,c] with only a and c
    // configured gives a map of size 2, not 3, so b is reported 404 and a and c as reset. A
    // repeated id such as [a,a] also differs in count and yields only a success entry.
    if (resetRequest != null && resetRequest.isForwarderIdsSet() &&
        resetRequest.getForwarderIds().size() != validForwarderIdNameMap.size()) {
      batchResponse = createResetBatchResponse(resetRequest.getForwarderIds(), validForwarderIdNameMap.keySet());
    }
    auditLogger.logAudit("Event forwarding stats partially reset successfully", executor);
    return batchResponse;
  }

  /**
   * The position comes from findForwarderPosition's own load of the section and is used as an
   * index into the list loaded here, so both loads must list the targets in the same order.
   */
  public void delete(String forwarderId, RBACUser executor) throws ApiProvidersException {
    int pos = findForwarderPosition(forwarderId);
    EventForwardingConfig configSection = loadConfig();
    List<EventTargetDef> forwarders = configSection.getTargetList();
    String name = forwarders.get(pos).getName();
    forwarders.remove(pos);
    String logMessage = "Removed log forwarder: " + name;
    ApiProvidersHelper.saveConfig(configSection);
    auditLogger.logAudit(logMessage, executor);
  }

  /**
   * Every read of the forwarding section goes through this method. The helper's generic result is
   * cast to the forwarding type.
   */
  protected EventForwardingConfig loadConfig() throws ApiProvidersException {
    return ApiProvidersHelper.loadConfig(EventForwardingConfig.class);
  }

  /**
   * Returns the index of the first target with the given id, found again with indexOf on the same
   * list. An unknown id gives the 404 exception.
   */
  private int findForwarderPosition(String forwarderId) throws ApiProvidersException {
    EventForwardingConfig configSection = loadConfig();
    List<EventTargetDef> forwarders = configSection.getTargetList();
    return forwarders.stream()
        .filter(etd -> etd.id.equals(forwarderId))
        .map(forwarders::indexOf)
        .findFirst()
        .orElseThrow(EventForwarderProvider::getNotFoundApiProvidersException);
  }

  /**
   * Builds a temporary target that is never saved and runs the connection test on it. A missing
   * SSL flag counts as false, an unknown transport becomes TCP, and a missing name gets a fixed
   * placeholder.
   */
  public void test(EventForwarderRequest request) throws ApiProvidersException {
    validateRequest(request, "POST", true);

    EventTargetDef testConfig = new EventTargetDef();
    testConfig.setHost(request.getHost());
    testConfig.setPort(request.getPort());
    testConfig.setProtocol(EventTargetDef.ProtocolType.getTypeByName(request.getProtocol()));
    testConfig.setSSLEnabled(request.getSslEnabled() == null ? false : request.getSslEnabled());
    testConfig.setTransportProtocol(EventTargetDef.TransportProtocol.getTypeByName(request.getTransportProtocol())
        == EventTargetDef.TransportProtocol.UNKNOWN ? EventTargetDef.TransportProtocol.TCP :
        EventTargetDef.TransportProtocol.getTypeByName(request.getTransportProtocol()));
    testConfig.setName(StringUtils.notEmpty(request.getName()) ? request.getName() : "Test Forwarder API Call");
    // When the forwarding config is missing, certificate verification defaults to on.
    try {
      testConfig.setVerifySslCertificate(
          APIConfigManager.getInstance().getEventForwardingConfig().isVerifySslCertificate());
    } catch (MissingConfigurationException e) {
      testConfig.setVerifySslCertificate(true);
    }

    test(testConfig, request.getAcceptCert());
  }

  /**
   * Configured targets whose id is not in the list are dropped. If two configured targets share an
   * id, Collectors.toMap throws IllegalStateException.
   */
  private Map<String, String> getForwarderIdNameMap(List<String> forwarderIds) throws ApiProvidersException {
    return loadConfig().getTargetList().stream()
        .filter(forwarder -> forwarderIds.contains(forwarder.getId()))
        .collect(Collectors.toMap(EventTargetDef::getId, EventTargetDef::getName));
  }

  /**
   * An untrusted certificate either ends the request with SSL_CERTIFICATE_ERROR, carrying the
   * details of the first offered certificate so the client can review it, or, with acceptCert, is
   * stored under a forwarder alias built from the host.
   */
  private void checkCertificate(EventForwarderRequest request)
      throws ApiProvidersException {
    boolean sslEnabled = request.getSslEnabled() == null ? false : request.getSslEnabled();
    boolean verifySslCertificate;
    try {
      verifySslCertificate = APIConfigManager.getInstance().getEventForwardingConfig().isVerifySslCertificate();
    } catch (MissingConfigurationException e) {
      verifySslCertificate = true;
    }

    // No network check is made when verification is off in the config or SSL is off in the
    // request.
    if (verifySslCertificate && sslEnabled) {
      try {
        UrlConnectionManager.checkSslCertificate(request.getHost(), request.getPort());
      } catch (CustomCertificateException ex) {
        if (!request.getAcceptCert()) {
          logger.error(String.format("Forwarding destination certificate is not trusted. hostname:%s.",
              request.getHost()));

          throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.SSL_CERTIFICATE_ERROR,
              new ErrorBody(
                  "SSL connection failed. Forwarding destination certificate is not trusted. Use \"acceptCert\":true " +
                      "in request to automatically accept not trusted certificate.",
                  ErrorBody.ErrorCode.TEST_ERROR, SslCertificateManager.getCertificateInfo(ex.getCertificatesToAccept()[0])));
        } else {
          logger.info(String.format("Automatically trusting Forwarding destination certificate. hostname:%s",
              request.getHost()));
          ApiProvidersHelper.acceptCert(ex.getCertificatesToAccept()[0],
              CertificateUtils.constructCertificateAlias(CertificateUtils.CertificateProvider.FORWARDER,
                  request.getHost()));
        }
      }
    }
  }

  /**
   * The CFAPI protocol uses its own validator and every other protocol uses the syslog one. Both
   * receive the address this node presents, from getIP.
   */
  private void test(EventTargetDef config, boolean acceptCert) throws ApiProvidersException {
    try {
      if (config.getProtocol().equals(EventTargetDef.ProtocolType.CFAPI)) {
        EventTargetValidator.validateHostConnectionCFAPI(config, getIP());
      } else {
        EventTargetValidator.validateHostConnectionSyslog(config, getIP());
      }
    } catch (ForwarderException e) {
      throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, e.getMessage());
    } catch (CustomCertificateException ex) {
      if (!acceptCert) {
        logger.error(String.format("Forwarding destination certificate is not trusted. hostname:%s.",
            config.getHost()));
        throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.SSL_CERTIFICATE_ERROR,
            new ErrorBody(
                "SSL connection failed. Forwarding destination certificate is not trusted. Use \"acceptCert\":true " +
                    "in request to automatically accept not trusted certificate.",
                ErrorBody.ErrorCode.TEST_ERROR, SslCertificateManager.getCertificateInfo(ex.getCertificatesToAccept()[0])));
      } else {
        logger.info(String.format("Automatically trusting Forwarding destination certificate. hostname:%s",
            config.getHost()));
        ApiProvidersHelper.acceptCert(ex.getCertificatesToAccept()[0],
            CertificateUtils.constructCertificateAlias(CertificateUtils.CertificateProvider.FORWARDER,
                config.getHost()));
        // The retry after accepting the certificate passes false, so a second certificate failure
        // is reported as an error rather than accepting again and recursing without end.
        test(config, false);
      }
    }
  }

  /**
   * The request validates itself for the given HTTP method and test mode. All field errors come
   * back together in a single 400.
   */
  private void validateRequest(EventForwarderRequest request, String requestType, boolean isTest)
      throws ApiProvidersException {
    ValidationErrors vErrors = request.getValidationErrors(requestType, isTest);
    if (vErrors.hasErrors()) {
      throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
          ErrorBody.ErrorCode.FIELD_ERROR, vErrors.getErrors(), "Incorrect request parameters.");
    }
  }

  /**
   * Uses the high-availability virtual IP when the load balancer has HA enabled. Otherwise, or
   * when that config cannot be loaded, it falls back to this host's own IP.
   */
  private String getIP() {
    try {
      LoadBalancerConfig lbConfig = ApiProvidersHelper.loadConfig(LoadBalancerConfig.class);
      if (lbConfig != null && lbConfig.getHighAvailabilityEnabled()) {
        return lbConfig.getHighAvailabilityIP();
      }
    } catch (ApiProvidersException ignored) {
    }
    return NetUtils.getIPForCurrentHost();
  }

  /**
   * Stats are matched by forwarder name. Forwarders without an entry, and all forwarders when the
   * fetch failed and returned an empty map, are left without stats rather than failing the
   * request.
   */
  private void applyForwarderStats(List<EventForwarderResponse> forwarderResponses) {
    Map<String, EventForwarderStatus> forwardersStats = getForwarderStats();
    forwarderResponses.forEach(
        forwarder -> Optional.ofNullable(forwardersStats.get(forwarder.getName()))
            .ifPresent(forwarderStatus ->
                forwarder.setForwarderStats(new EventForwarderResponse.EventForwarderStatsResponse(forwarderStatus))));
  }

  /**
   * Requested ids missing from the valid set are listed first as 404, then each valid id as reset.
   * A repeated unknown id appears once per occurrence.
   */
  private BatchConfigResponse createResetBatchResponse(Collection<String> resetForwarderIds,
                                                       Collection<String> validForwarderIds) {
    BatchConfigResponse batchResponse = new BatchConfigResponse();
    List<String> notFoundEntries = new ArrayList<>(resetForwarderIds);
    notFoundEntries.removeAll(validForwarderIds);
    notFoundEntries
        .forEach(id -> batchResponse.addResponse(id, ResponseCode.NOT_FOUND.getValue(), "Specified id was not found"));
    validForwarderIds
        .forEach(id -> batchResponse.addResponse(id, ResponseCode.SUCCESS.getValue(), "Successfully reset"));
    return batchResponse;
  }

  /**
   * Asks for per-node (INDIVIDUAL) stats with the cache bypassed so the values are current, then
   * turns the forwarder stat's per-node data into a map keyed by forwarder name.
   */
  private Map<String, EventForwarderStatus> getForwarderStats() {
    try {
      ClusterStatsRequest statsRequest = new ClusterStatsRequest();
      statsRequest.setRequestType(RequestType.INDIVIDUAL);
      statsRequest.setCacheOptions(new CacheOptions().setUseCache(false));
      ClusterStatsResponseData responseData = DaemonCommandsClientPools.getInstance()
          .getLocalClientStub()
          .getClusterStats(statsRequest)
          .getStatsData()
          .get(StatFactory.getEventForwarderStat("forwarder-stats"));
      return StatDeserializer.deserializeToEventForwarderStatus(responseData.getIndividualStatsData().values());
    } catch (TException | ClassNotFoundException | IllegalAccessException | InstantiationException ex) {
      logger.error("Failed to fetch Forwarding Stats.", ex);
      return new HashMap<>();
    }
  }

  /**
   * Static so it can serve as the orElseThrow supplier, and a new exception with an "id" field
   * error is built for each call.
   */
  private static ApiProvidersException getNotFoundApiProvidersException() {
    HashMap<String, Enum<?>> errorDetails = new HashMap<>();
    errorDetails.put("id", EventForwarderError.NOT_EXISTS);
    return new ApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND,
        ErrorBody.ErrorCode.FIELD_ERROR, errorDetails, "No such forwarder found.");
  }
}

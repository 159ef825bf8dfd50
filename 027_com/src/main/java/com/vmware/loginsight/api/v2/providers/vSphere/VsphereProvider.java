/*
 * Lazily created singleton that adds or updates stored vSphere connection credentials. Both public
 * entry points go through addOrUpdateConfigurations, where a null identifier means add. The order
 * is: fill in a default target, validate, check for a conflict or a missing entry, build the
 * credential, test the connection while collecting warnings, optionally configure ESXi hosts,
 * write the credential into the config list and save it, then add any SSL certificate warning.
 * Warnings and connection info appear in the response only when showDetails is set.
 */
package com.vmware.loginsight.api.v2.providers.vSphere;

import com.vmware.loginsight.api.errors.vsphere.VSphereError;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.vsphere.VSphereConfigResponse;
import com.vmware.loginsight.api.providers.vsphere.VSphereRequest;
import com.vmware.loginsight.api.providers.vsphere.VsphereProviderBase;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.enums.SyslogProtocol;
import com.vmware.loginsight.config.VsphereConfig;
import com.vmware.loginsight.config.VsphereCredential;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.web.settings.VsphereEsxiConfigParams;
import com.vmware.loginsight.web.utilities.ConfigureEsxiHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;

public class VsphereProvider extends VsphereProviderBase {

  private static final Logger logger = CustomLogger.getLogger(VsphereProvider.class);

  private static VsphereProvider _instance = null;
  protected VsphereProvider() {
  }
  public static synchronized VsphereProvider getInstance() {
    if (_instance == null) {
      _instance = new VsphereProvider();
    }
    return _instance;
  }

  public VsphereResponse addConfiguration(VSphereRequest request, boolean showDetails) throws ApiProvidersException {
    return addOrUpdateConfigurations(request, null, showDetails);
  }

  public VsphereResponse updateConfiguration(VSphereRequest req, String id, boolean showDetails) throws ApiProvidersException {
    return addOrUpdateConfigurations(req, id, showDetails);
  }

  protected VsphereResponse addOrUpdateConfigurations(VSphereRequest request, String identifierToUpdate, boolean showDetails) throws ApiProvidersException {
    VsphereCredential credential;
    String info = "";
    // A blank target is replaced before validation, so validation sees the default target.
    if (request.getTarget() == null || StringUtils.empty(request.getTarget())) {
      request.setTarget(ApiProvidersHelper.getValidTarget());
    }
    if(identifierToUpdate == null) {
      request.validateVSpherePostRequest();
    }
    else {
      request.validateVSpherePutRequest();
    }
    // Hostname conflicts are checked only when adding. An update finds its entry by hostname or
    // UUID instead.
    if(identifierToUpdate == null && credentialForHostname(request.getHostname()) != null){
      raiseApiProvidersException(ApiProvidersException.HttpResponseCode.CONFLICT, ErrorBody.ErrorCode.VSPHERE_INTEGRATION_ERROR, null, VSphereError.CONFIGURATION_ALREADY_EXIST);
    }
    List<String> warnings = new ArrayList<>();
    VsphereConfig config = this.getVsphereConfig();
    int existingCredentialIndex = -1;
    if (identifierToUpdate != null){
      existingCredentialIndex = credentialIndexForHostnameOrUuid(config,identifierToUpdate);
      // A negative index means no stored credential matched the identifier.
      if (existingCredentialIndex < 0) {
        raiseApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND, ErrorBody.ErrorCode.VSPHERE_INTEGRATION_ERROR, null, VSphereError.CONFIGURATION_DOES_NOT_EXIST);
      }
      VsphereCredential existingCredential = getCredentials(config).get(existingCredentialIndex);
      // A new credential is built from the stored one; the stored list entry is replaced only
      // later, at the set call after testing and ESXi configuration.
      credential = new VsphereCredential(existingCredential);
      // Each field is overridden only when the request supplies it, so empty or null request
      // values keep the stored setting. The password relies on an explicit flag because a password
      // set to empty must still be applied.
      if (!StringUtils.empty(request.getUsername())) {
        credential.setUsername(request.getUsername());
      }
      if (request.getPasswordSet()){
        credential.setPassword(request.showPassword());
      }
      if (!StringUtils.empty(request.getSyslogProtocol())){
        credential.setSyslogProtocol(ConfigureEsxiHelper.getSyslogProtocolFromString(request.getSyslogProtocol()));
      }

      // Guarantees a protocol, since VsphereResponse calls name() on it.
      if (credential.getSyslogProtocol() == null) {
        credential.setSyslogProtocol(VsphereConfig.DEFAULT_PROTOCOL);
      }
      if (!StringUtils.empty(request.getTarget())) {
        credential.setTarget(request.getTarget());
      }
      if (request.getVsphereEventsEnabled() != null) {
        credential.setVsphereEventsEnabled(request.getVsphereEventsEnabled());
      }
      if (request.getConfigureEsxiHostsAutomatically() != null) {
        credential.setConfigureNewEsxiHostsAutomatically(request.getConfigureEsxiHostsAutomatically());
      }
      if(request.getUserTags() != null){
        credential.setUserTags(request.getUserTags());
      }
    }
    else {
      // Size plus one counts the credential that is about to be added.
      String recommendedNumberWarning = this.getVsphereLimitExceededWarning(this.getCredentials(config).size() + 1);
      if (recommendedNumberWarning!= null && !recommendedNumberWarning.isEmpty()) {
        warnings.add(recommendedNumberWarning);
      }
      // The default protocol name is written back into the request because the ESXi step below
      // reads the protocol from the request, not from the credential.
      if(request.getSyslogProtocol()==null) {
        request.setSyslogProtocol(VsphereConfig.DEFAULT_PROTOCOL.name());
      }
      credential = constructCredential(request);
    }
    try {
      VSphereConfigResponse responseInfo = testConnectionWith(credential, request.getAcceptCert());
      info = responseInfo.getInfo();
      String testWarning = responseInfo.getWarning();
      if (testWarning != null && !testWarning.isEmpty()) {
        warnings.add(testWarning);
      }
    }
    catch(ApiProvidersException ex){
      // Only SSL certificate errors abort the save. Any other connection failure is kept as
      // warning text, and the credential is still stored.
      if (ex.getHttpResponseCode() == ApiProvidersException.HttpResponseCode.SSL_CERTIFICATE_ERROR){
        throw ex;
      }
      String connectionWarning = "Connection test failed: " + ex.getMessage();
      if (connectionWarning != null && !connectionWarning.isEmpty()){
        warnings.add(connectionWarning);
      }
    }
    // Hosts are configured before saving. Only the first time for this credential does it flag the
    // hosts as configured and ask for all hosts.
    if (Boolean.TRUE.equals(request.getConfigureEsxiHostsAutomatically())) {
      VsphereEsxiConfigParams configParams = new VsphereEsxiConfigParams();
      if (!credential.getEsxiHostsWereConfigured()) {
        credential.setEsxiHostsWereConfigured(true);
        configParams.setConfigureAllHosts(true);
      }
      if (identifierToUpdate != null && StringUtils.empty(request.getSyslogProtocol())) {
        configParams.setSyslogProtocol(credential.getSyslogProtocol().name());
      } else {
        configParams.setSyslogProtocol(request.getSyslogProtocol());
      }
      configParams.setConfigure(true);
      configParams.setCredential(credential);
      configureVcenters(configParams);
    }
    // An update replaces the entry at the index found earlier, an add appends, and
    // setVsphereConfig then stores the whole config.
    if(identifierToUpdate != null) {
      getCredentials(config).set(existingCredentialIndex,credential);
    }
    else{
      getCredentials(config).add(credential);
    }
    setVsphereConfig(config);

    /* Now appending warning if ssl certificate is not added to ESXi hosts */
    if (credential.getEsxiHostsWereConfigured() &&
        credential.getSyslogProtocol() == SyslogProtocol.SSL) {
      VsphereEsxiConfigParams params = new VsphereEsxiConfigParams();
      params.setConfigure(true);
      params.setSyslogProtocol(SyslogProtocol.SSL.name());
      String esxiNoCustomCertificateWarning = checkAndGetEsxiSslCertificateWarning(params);
      if (esxiNoCustomCertificateWarning != null && !esxiNoCustomCertificateWarning.isEmpty()) {
        warnings.add(esxiNoCustomCertificateWarning);
      }
    }

    // For example, the warnings "A" and "B" join to "A;\n B". An empty list gives "", which is
    // still logged.
    String warning = String.join(";\n ", warnings);
    logger.warn(warning);

    if (showDetails) {
      return new VsphereResponse(credential, warning, info);
    } else {
      return new VsphereResponse(credential);
    }
  }
}

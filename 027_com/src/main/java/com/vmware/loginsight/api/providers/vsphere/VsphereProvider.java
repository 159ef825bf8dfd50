/*
 * Serves the vSphere REST operations on top of VsphereProviderBase. It reads, adds, updates and
 * deletes stored vCenter credentials, and it configures or unconfigures syslog on the ESXi hosts
 * behind them. Each operation starts from getVsphereConfig or a credential lookup and answers a
 * missing configuration with a NOT_FOUND vSphere integration error; operations that touch hosts
 * first call testConnectionWith. Host changes go through configureVcenters with a
 * VsphereEsxiConfigParams built for that call, and checkAndGetEsxiSslCertificateWarning adds a
 * warning for SSL. Credential changes are persisted by handing the whole VsphereConfig back to
 * setVsphereConfig, so each mutating method edits the list it fetched and then saves it.
 */
package com.vmware.loginsight.api.providers.vsphere;

import com.vmware.loginsight.aaa.vidm.commons.ResponseCode;
import com.vmware.loginsight.api.errors.vsphere.VSphereError;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.api.providers.BatchConfigResponse;
import com.vmware.loginsight.api.providers.BatchHostConfigResponse;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.enums.SyslogProtocol;
import com.vmware.loginsight.config.VsphereConfig;
import com.vmware.loginsight.config.VsphereCredential;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.web.settings.VsphereEsxiConfigParams;
import com.vmware.loginsight.web.settings.VsphereEsxiHost;
import com.vmware.loginsight.web.utilities.ConfigureEsxiHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.Logger;

/**
 * Singleton reached through getInstance; the protected constructor limits direct construction to
 * subclasses and the same package, and the class keeps no request state in fields.
 */
public class VsphereProvider extends VsphereProviderBase {
    private static final Logger logger = CustomLogger.getLogger(VsphereProvider.class);
    /**
     * Created lazily on the first getInstance call and then shared by every caller.
     */
    private static VsphereProvider _instance = null;
    protected VsphereProvider(){}

    /**
     * Synchronized so that two threads racing on the first call cannot each build an instance;
     * later calls take the lock and return the same object.
     */
    public synchronized static VsphereProvider getInstance() {
        if (_instance == null) {
            _instance = new VsphereProvider();
        }
        return _instance;
    }
    /**
     * Get all VSphere target configurations.
     *
     * @return VSphereResponse
     */
    public VSphereResponse getConfigurations() throws ApiProvidersException {
        // Every stored credential is passed on in list order with no filtering.
        final List<VsphereCredential> credentials = getVsphereConfig().getCredentials();
        return new VSphereResponse(VSphereResponse.SerializedVSphereConfiguration.serialized(credentials));
    }

    /**
     * Get VSphere configuration by hostname or uuid.
     *
     * @param identifier String
     * @return VSphereResponse.SerializedVSphereConfiguration
     */
    public VSphereResponse.SerializedVSphereConfiguration getConfiguration(final String identifier)
            throws ApiProvidersException {

        // A null lookup result is turned into NOT_FOUND with CONFIGURATION_DOES_NOT_EXIST before
        // the credential is wrapped for the response.
        final VsphereCredential credential = getCredential(identifier);
        if (credential == null) {
            raiseApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND,
                    ErrorBody.ErrorCode.VSPHERE_INTEGRATION_ERROR,
                    null,
                    VSphereError.CONFIGURATION_DOES_NOT_EXIST
            );
        }
        return new VSphereResponse.SerializedVSphereConfiguration(credential);
    }

    /**
     * Remove VSphere configuration instance.
     *
     * @param identifier String
     */
    public VSphereConfigResponse deleteConfiguration(final String identifier, boolean removeEsxiHostsConfiguration)
            throws ApiProvidersException {
        final VSphereConfigResponse deleteResponse = new VSphereConfigResponse();
        final VsphereConfig config = getVsphereConfig();
        // The size is read once before the loop and stays usable because the loop stops right
        // after its single removal, so the shifted list is never indexed again.
        final int count = config.getCredentials().size();
        boolean removed = false;
        for (int i = 0; i < count; i++) {
            // An entry matches when its uuid string or its hostname equals the identifier exactly;
            // only the first match in list order is removed, so a hostname held by two entries
            // deletes just the earlier one.
            if (config.getCredentials().get(i).getUuid().toString().equals(identifier)
                    || config.getCredentials().get(i).getHostname().equals(identifier)) {
                // Host cleanup runs before removal because the params are given this credential to
                // reach the vCenter; unlike the batch path, it is attempted whether or not the
                // credential records that its hosts were configured.
                if (removeEsxiHostsConfiguration) {
                    VsphereEsxiConfigParams configParams = new VsphereEsxiConfigParams();
                    configParams.setConfigureAllHosts(true);
                    // configureAllHosts true with configure false targets every host under this
                    // vCenter for removal of its configuration, matching the info message set on
                    // success.
                    configParams.setConfigure(false);
                    configParams.setCredential(config.getCredentials().get(i));
                    try {
                        ConfigureEsxiHelper.configureVcenters(configParams, true, false);
                        deleteResponse.setInfo("Successfully removed ESXi hosts configurations.");
                    } catch (Exception ex) {
                        deleteResponse.setWarning("Failed to remove ESXi hosts configurations.");
                    }
                }
                // Removal is by index, so exactly the matched entry goes, and the whole config is
                // saved right after.
                config.getCredentials().remove(i);
                setVsphereConfig(config);
                removed = true;
                break;
            }
        }
        // Without a match nothing was saved, and the caller gets NOT_FOUND instead of an empty
        // response.
        if (!removed) {
            raiseApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND,
                    ErrorBody.ErrorCode.VSPHERE_INTEGRATION_ERROR,
                    null,
                    VSphereError.CONFIGURATION_DOES_NOT_EXIST);
        }
        return deleteResponse;
    }

    /**
     * Takes a comma-separated list of VSphere configuration uuids and attempts
     * to delete those configurations.
     *
     * @param identifiers String
     */
    public BatchConfigResponse batchDeleteConfiguration(final String identifiers, boolean removeEsxiHostsConfiguration)
            throws ApiProvidersException {
        int exceptionCount = 0;
        // Identifiers are split on commas with no trimming, so "a, b" yields " b", which matches
        // no uuid; the LinkedList copy is needed because Arrays.asList is fixed-size and matched
        // entries are removed from it below.
        List<String> identifierList = new LinkedList<>(Arrays.asList(identifiers.split(",")));
        BatchConfigResponse batchConfigResponse = new BatchConfigResponse();
        final VsphereConfig config = getVsphereConfig();
        List<VsphereCredential> vsphereCredentialsToRemove = new ArrayList<>();
        // Only uuids are compared here, never hostnames; matches are gathered and removed after
        // the loop, since removing from the list being iterated would throw
        // ConcurrentModificationException.
        for (VsphereCredential vsphereCredential : config.getCredentials()) {
            String uuid = vsphereCredential.getUuid().toString();
            if (identifierList.contains(uuid)) {
                // Host cleanup is attempted only when the caller asks for it and the credential
                // records that its hosts were configured; otherwise the credential is just
                // dropped.
                if (removeEsxiHostsConfiguration && vsphereCredential.getEsxiHostsWereConfigured()) {
                    VsphereEsxiConfigParams configParams = new VsphereEsxiConfigParams();
                    configParams.setConfigureAllHosts(true);
                    configParams.setConfigure(false);
                    configParams.setCredential(vsphereCredential);
                    try {
                        ConfigureEsxiHelper.configureVcenters(configParams, true, false);
                        vsphereCredentialsToRemove.add(vsphereCredential);
                        batchConfigResponse.addResponse(
                                vsphereCredential.getHostname(),
                                uuid,
                                ResponseCode.SUCCESS.getValue(),
                                "Successfully removed VSphere Config and ESXi hosts configurations."
                        );
                    } catch (Exception ex) {
                        // A failed host cleanup still removes the credential, but it counts as a
                        // failure and reports UNPROCESSABLE_ENTITY with the ESXI_HOST_UNREACHABLE
                        // message for this uuid.
                        vsphereCredentialsToRemove.add(vsphereCredential);
                        exceptionCount++;
                        batchConfigResponse.addResponse(
                                vsphereCredential.getHostname(),
                                uuid,
                                ApiProvidersException.HttpResponseCode.UNPROCESSABLE_ENTITY.getStatusCode(),
                                VSphereError.errorsMap.get(VSphereError.ESXI_HOST_UNREACHABLE)
                        );
                    }
                } else {
                    vsphereCredentialsToRemove.add(vsphereCredential);
                    // This entry carries the uuid but no hostname, unlike the entries added on the
                    // host-cleanup path.
                    batchConfigResponse.addResponse(
                            uuid,
                            ResponseCode.SUCCESS.getValue(),
                            "Successfully removed VSphere Config"
                    );
                }
                // Removing the matched uuid leaves only unmatched identifiers; remove(Object)
                // drops one occurrence, so a uuid given twice leaves a copy that is later reported
                // as NOT_FOUND although its credential was deleted.
                identifierList.remove(uuid);
            }
        }
        // removeAll compares with equals against the same objects taken from this list, and all
        // removals are saved in a single setVsphereConfig call.
        config.getCredentials().removeAll(vsphereCredentialsToRemove);
        setVsphereConfig(config);
        // Example: identifiers "u1,u2,u9" with u1 and u2 stored leave [u9] here, giving one
        // NOT_FOUND entry, exceptionCount 1 and a MULTI_STATUS result.
        if (!identifierList.isEmpty()) {
            for (String uuid : identifierList) {
                exceptionCount++;
                batchConfigResponse.addResponse(
                        uuid,
                        ApiProvidersException.HttpResponseCode.NOT_FOUND.getStatusCode(),
                        VSphereError.errorsMap.get(VSphereError.CONFIGURATION_DOES_NOT_EXIST)
                );
            }
        }
        // Any per-item failure, from host cleanup or an unknown uuid, makes the overall status
        // MULTI_STATUS; removals already saved above stay in place.
        if (exceptionCount > 0) {
            batchConfigResponse.setStatus(ResponseCode.MULTI_STATUS);
            batchConfigResponse.setInfo("Unable to remove some vCenter Server Configurations properly.");
        } else {
            batchConfigResponse.setStatus(ResponseCode.SUCCESS);
            // On full success the multistatus field is set to null, so only the summary status and
            // info describe the outcome.
            batchConfigResponse.setMultistatus(null);
            batchConfigResponse.setInfo("Successfully removed vCenter Server Configurations.");
        }
        return batchConfigResponse;
    }


    @Override
    public VSphereConfigResponse testVsphereConnection(VSphereRequest request) throws ApiProvidersException {
        // A blank target is replaced by ApiProvidersHelper.getValidTarget before validation, so
        // the request is validated with the filled-in target.
        if (StringUtils.empty(request.getTarget())) {
            request.setTarget(ApiProvidersHelper.getValidTarget());
        }
        request.validateVSpherePostRequest();
        final VsphereCredential credential = constructCredential(request);
        // The credential built here is only tested and never added to the stored config.
        return testConnectionWith(credential, request.getAcceptCert());
    }

    public VSphereConfigResponse addConfiguration(final VSphereRequest request) throws ApiProvidersException {
        // A null identifier selects the add path in addOrUpdateConfigurations, including its
        // duplicate-hostname check.
        return addOrUpdateConfigurations(request, null);
    }

    public VSphereConfigResponse updateConfiguration(final VSphereRequest request, final String identifierToUpdate)
            throws ApiProvidersException {
        return addOrUpdateConfigurations(request, identifierToUpdate);
    }

    protected VSphereConfigResponse addOrUpdateConfigurations(final VSphereRequest request, final String identifierToUpdate)
            throws ApiProvidersException {
        VSphereConfigResponse addOrUpdateResponse = new VSphereConfigResponse();
        // Defaults a blank target before validation, as testVsphereConnection does.
        if (request.getTarget() == null || StringUtils.empty(request.getTarget())) {
            request.setTarget(ApiProvidersHelper.getValidTarget());
        }
        // Creation uses the POST validator and update the PUT one; the update branch below
        // overwrites only the fields the request supplies.
        if (identifierToUpdate == null) {
            request.validateVSpherePostRequest();
        } else {
            request.validateVSpherePutRequest();
        }
        // The duplicate check applies only to adds and looks up the hostname; an update may keep
        // or change the hostname without this check.
        if (identifierToUpdate == null && credentialForHostname(request.getHostname()) != null) {
            // Raise CONFLICT because a configuration for the host already exists.
            raiseApiProvidersException(
                    ApiProvidersException.HttpResponseCode.CONFLICT,
                    ErrorBody.ErrorCode.VSPHERE_INTEGRATION_ERROR,
                    null,
                    VSphereError.CONFIGURATION_ALREADY_EXIST
            );
        }
        List<String> warnings = new ArrayList<>();
        VsphereCredential credential;
        VsphereConfig config = getVsphereConfig();
        // Stays -1 on the add path; on update it holds the position that the new credential
        // replaces after the connection test.
        int existingCredentialIndex = -1;
        if (identifierToUpdate != null) {
            existingCredentialIndex = credentialIndexForHostnameOrUuid(config, identifierToUpdate);
            if (existingCredentialIndex < 0) {
                raiseApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND,
                        ErrorBody.ErrorCode.VSPHERE_INTEGRATION_ERROR,
                        null,
                        VSphereError.CONFIGURATION_DOES_NOT_EXIST
                );
            }

            VsphereCredential existingCredential = getCredentials(config).get(existingCredentialIndex);
            // A new VsphereCredential is built from the stored one and edited; it takes the stored
            // entry's place only at the set call further down, after the connection test.
            credential = new VsphereCredential(existingCredential);
            // update fields only if the parameters are present in the request
            if (!StringUtils.empty(request.getUsername())) {
                credential.setUsername(request.getUsername());
            }
            // The password is taken only when getPasswordSet is true, not by checking for an empty
            // value; otherwise the stored password is kept.
            if (request.getPasswordSet()) {
                credential.setPassword(request.showPassword());
            }
            if (!StringUtils.empty(request.getSyslogProtocol())) {
                credential.setSyslogProtocol(ConfigureEsxiHelper.getSyslogProtocolFromString(request.getSyslogProtocol()));
            }
            // A credential left without a protocol, stored or requested, gets
            // VsphereConfig.DEFAULT_PROTOCOL.
            if (credential.getSyslogProtocol() == null) {
                credential.setSyslogProtocol(VsphereConfig.DEFAULT_PROTOCOL);
            }
            if (!StringUtils.empty(request.getTarget())) {
                credential.setTarget(request.getTarget());
            }
            // Flags and user tags are checked against null rather than for emptiness, so an
            // explicit false or an empty tag list from the request is still applied.
            if (request.getVsphereEventsEnabled() != null) {
                credential.setVsphereEventsEnabled(request.getVsphereEventsEnabled());
            }
            if (request.getConfigureEsxiHostsAutomatically() != null) {
                credential.setConfigureNewEsxiHostsAutomatically(request.getConfigureEsxiHostsAutomatically());
            }
            if (request.getUserTags() != null) {
                credential.setUserTags(request.getUserTags());
            }
        } else {
            // The count passed is the size after this addition; with 4 stored configurations the
            // check is made for 5, and a non-empty message becomes a warning without blocking the
            // add.
            final String recommendedNumberWarning = getVsphereLimitExceededWarning(getCredentials(config).size() + 1);
            if (recommendedNumberWarning != null && !recommendedNumberWarning.isEmpty()) {
                warnings.add(recommendedNumberWarning);
            }

            // Only a null protocol is defaulted here; an empty string reaches constructCredential
            // unchanged.
            if (request.getSyslogProtocol() == null) {
                request.setSyslogProtocol(VsphereConfig.DEFAULT_PROTOCOL.name());
            }
            credential = constructCredential(request);
        }
        // The connection test blocks saving only for SSL certificate errors, which are rethrown
        // before anything is stored; any other ApiProvidersException becomes a "Connection test
        // failed" warning and the configuration is still saved.
        try {
            VSphereConfigResponse testResponse = testConnectionWith(credential, request.getAcceptCert());
            addOrUpdateResponse.setInfo(testResponse.getInfo());
            String testWarning = testResponse.getWarning();
            if (testWarning != null && !testWarning.isEmpty()) {
                warnings.add(testWarning);
            }
        } catch (ApiProvidersException ex) {
            if (ex.getHttpResponseCode() == ApiProvidersException.HttpResponseCode.SSL_CERTIFICATE_ERROR) {
                throw ex;
            } else {
                String connectionWarning = "Connection test failed: " + ex.getMessage();
                if (connectionWarning != null && !connectionWarning.isEmpty()) {
                    warnings.add(connectionWarning);
                }
            }
        }

        // The stored list changes only here, after the test: update replaces the entry at the
        // index found earlier, add appends, and the config is then saved once.
        if (identifierToUpdate != null) {
            // Update the configuration
            getCredentials(config).set(existingCredentialIndex, credential);
        } else {
            // Add new configuration
            getCredentials(config).add(credential);
        }
        setVsphereConfig(config);
        // Also check esxi hosts SSL certificates if SSL is selected as syslog protocol
        if(credential.getEsxiHostsWereConfigured() && credential.getSyslogProtocol() == SyslogProtocol.SSL) {
            VsphereEsxiConfigParams params = new VsphereEsxiConfigParams();
            params.setConfigure(true);
            params.setSyslogProtocol(SyslogProtocol.SSL.name());
            String esxiNoCustomCertificateWarning = checkAndGetEsxiSslCertificateWarning(params);
            if (esxiNoCustomCertificateWarning!=null && !esxiNoCustomCertificateWarning.isEmpty()) {
                warnings.add(esxiNoCustomCertificateWarning);
            }
        }
        // Warnings are joined with ";\n "; with none the response gets an empty string, not null.
        String warning = String.join(";\n ", warnings);
        addOrUpdateResponse.setWarning(warning);
        return addOrUpdateResponse;
    }

    /**
     * Get all ESXi hosts known by the VSphere instance specified by hostname or uuid.
     *
     * @param identifier String
     * @return EsxiResponse
     */
    public EsxiResponse getHosts(final String identifier) throws ApiProvidersException {

        final VsphereCredential credential = getCredential(identifier);
        if (credential == null) {
            raiseApiProvidersException(
                    ApiProvidersException.HttpResponseCode.NOT_FOUND,
                    ErrorBody.ErrorCode.VSPHERE_INTEGRATION_ERROR,
                    null,
                    VSphereError.CONFIGURATION_DOES_NOT_EXIST
            );
        }
        // Hosts are loaded only after testConnectionWith returns, called with false for the
        // accept-certificate argument, unlike add and test, which pass the request's choice.
        testConnectionWith(credential, false);
        EsxiResponse response = new EsxiResponse();
        response.setHosts(loadEsxiHosts(credential));
        return response;
    }

    public EsxiResponse getHostsForNewVC(VSphereRequest vSphereRequest) throws ApiProvidersException {
        // Builds a credential from the request without storing it, to list the hosts of a vCenter
        // that has not been added; the null check covers constructCredential returning null.
        final VsphereCredential credential = constructCredential(vSphereRequest);
        if (credential == null) {
            raiseApiProvidersException(
                    ApiProvidersException.HttpResponseCode.NOT_FOUND,
                    ErrorBody.ErrorCode.VSPHERE_INTEGRATION_ERROR,
                    null,
                    VSphereError.CONFIGURATION_DOES_NOT_EXIST
            );
        }
        testConnectionWith(credential, vSphereRequest.getAcceptCert());
        EsxiResponse response = new EsxiResponse();
        response.setHosts(loadEsxiHosts(credential));
        return response;
    }

    /**
     * Get ESXi host configuration
     *
     * @param identifier String
     * @param esxiHost   String
     * @return EsxiResponse
     */
    public EsxiResponse getHost(final String identifier, final String esxiHost) throws ApiProvidersException {

        final VsphereCredential credential = getCredential(identifier);
        if (credential == null) {
            raiseApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND,
                    ErrorBody.ErrorCode.VSPHERE_INTEGRATION_ERROR,
                    null,
                    VSphereError.CONFIGURATION_DOES_NOT_EXIST
            );
        }
        testConnectionWith(credential, false);
        // An empty host name is rejected as INTERNAL_ERROR, and only after the connection test has
        // already run.
        if (esxiHost.isEmpty()) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR,
                    "Failed to process request.");
        }
        List<VsphereEsxiHost> hosts = loadEsxiHosts(credential);
        // Host names are compared exactly and case-sensitively, and the first match is returned.
        for (final VsphereEsxiHost host : hosts) {
            if (esxiHost.equals(host.getHostname())) {
                EsxiResponse response = new EsxiResponse();
                response.setHost(host);
                return response;
            }
        }
        raiseApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND,
                ErrorBody.ErrorCode.VSPHERE_INTEGRATION_ERROR,
                "Specified ESXi host is not available under specified vSphere instance.",
                VSphereError.ESXI_HOST_UNREACHABLE
        );
        // Reached only if raiseApiProvidersException returns without throwing; the method then
        // yields null.
        return null;
    }

    /**
     * Configures or unconfigures all of the ESXi hosts known by the VSphere
     * configuration instance specified by hostname or uuid.
     *
     * @param request ConfigureAllEsxiRequest
     * @param identifier      String
     * @return EsxiResponse
     */
    public EsxiResponse updateHosts(final ConfigureAllEsxiRequest request, final String identifier)
            throws ApiProvidersException {
        request.validate();
        // The config is read before the lookup, and it is this object that setVsphereConfig saves
        // below after the credential's configured flag changes.
        VsphereConfig config = getVsphereConfig();
        final VsphereCredential credential = getCredential(identifier);
        if (credential == null) {
            raiseApiProvidersException(
                    ApiProvidersException.HttpResponseCode.NOT_FOUND,
                    ErrorBody.ErrorCode.VSPHERE_INTEGRATION_ERROR,
                    null,
                    VSphereError.CONFIGURATION_DOES_NOT_EXIST
            );
        }
        testConnectionWith(credential, false);
        VsphereEsxiConfigParams configParams = new VsphereEsxiConfigParams();
        // Every host under the vCenter is targeted, with configure and protocol taken from the
        // request.
        configParams.setConfigureAllHosts(true);
        configParams.setSyslogProtocol(request.getSyslogProtocol());
        configParams.setConfigure(request.getConfigure());
        configParams.setCredential(credential);
        EsxiResponse response = new EsxiResponse();
        response.setHosts(configureVcenters(configParams));
        String esxiConfigWarning = checkAndGetEsxiSslCertificateWarning(configParams);
        if(esxiConfigWarning != null && !esxiConfigWarning.isEmpty()) {
            response.setWarning(esxiConfigWarning);
        }
        // The stored flag is written only when it flips, so an unchanged state skips the save;
        // configure true on a credential already marked configured leaves configUpdated false.
        boolean configUpdated = false;
        if (configParams.getConfigure()) {
            if (!credential.getEsxiHostsWereConfigured()) {
                credential.setEsxiHostsWereConfigured(true);
                configUpdated = true;
            }
        } else {
            if (credential.getEsxiHostsWereConfigured()) {
                credential.setEsxiHostsWereConfigured(false);
                configUpdated = true;
            }
        }
        if (configUpdated) {
            setVsphereConfig(config);
        }
        return response;
    }

    /**
     * Configures the ESXi host as per ConfigureEsxiRequest
     *
     * @param request      ConfigureEsxiRequest
     * @param identifier  String
     * @return EsxiResponse
     */

    public EsxiResponse updateHost(final ConfigureEsxiRequest request, final String identifier)
            throws ApiProvidersException {
        request.validate();
        final VsphereCredential credential = getCredential(identifier);
        if (credential == null) {
            raiseApiProvidersException(
                    ApiProvidersException.HttpResponseCode.NOT_FOUND,
                    ErrorBody.ErrorCode.VSPHERE_INTEGRATION_ERROR,
                    null,
                    VSphereError.CONFIGURATION_DOES_NOT_EXIST
            );
        }
        testConnectionWith(credential, false);
        VsphereEsxiConfigParams configParams = new VsphereEsxiConfigParams();
        configParams.setConfigure(request.getConfigure());
        configParams.setConfigureAllHosts(false);
        configParams.setSyslogProtocol(request.getSyslogProtocol());
        configParams.setCredential(credential);
        configParams.setHosts(Collections.singletonList(request.getEsxiHost()));
        EsxiResponse response = new EsxiResponse();
        List<VsphereEsxiHost> hosts = configureVcenters(configParams);
        // An empty result from configureVcenters is reported as NOT_FOUND with
        // NO_ESXI_HOST_CONFIGURED.
        if (hosts.isEmpty()) {
            raiseApiProvidersException(
                    ApiProvidersException.HttpResponseCode.NOT_FOUND,
                    ErrorBody.ErrorCode.VSPHERE_INTEGRATION_ERROR,
                    null,
                    VSphereError.NO_ESXI_HOST_CONFIGURED
            );
        }
        // Only the first returned host goes on the response; unlike updateHosts and
        // batchUpdateHosts, the stored configured flag is not touched here.
        response.setHost(hosts.get(0));
        String esxiConfigWarning = checkAndGetEsxiSslCertificateWarning(configParams);
        if(esxiConfigWarning != null && !esxiConfigWarning.isEmpty()) {
            response.setWarning(esxiConfigWarning);
        }
        return response;
    }

    /**
     * Takes a list of ESXi hostnames and attempts to configure them.
     *
     * @param request BatchConfigureEsxiRequest
     * @return BatchHostConfigResponse
     */

    public BatchHostConfigResponse batchUpdateHosts(final BatchConfigureEsxiRequest request)
            throws ApiProvidersException {
        request.validate();
        VsphereConfig config = getVsphereConfig();
        // The batch request names its vCenter by uuid only, through credentialForUuid, not by
        // hostname.
        final VsphereCredential credential = credentialForUuid(request.getUuid().toString());
        if (credential == null) {
            raiseApiProvidersException(
                    ApiProvidersException.HttpResponseCode.NOT_FOUND,
                    ErrorBody.ErrorCode.VSPHERE_INTEGRATION_ERROR,
                    null,
                    VSphereError.CONFIGURATION_DOES_NOT_EXIST
            );
        }
        testConnectionWith(credential, false);
        VsphereEsxiConfigParams configParams = new VsphereEsxiConfigParams();
        configParams.setConfigure(request.getConfigure());
        configParams.setConfigureAllHosts(false);
        configParams.setSyslogProtocol(request.getSyslogProtocol());
        configParams.setCredential(credential);
        configParams.setHosts(request.getEsxiHosts());
        BatchHostConfigResponse response = new BatchHostConfigResponse();
        List<VsphereEsxiHost> esxiHostsConfigured = configureVcenters(configParams);
        // A null or empty result is reported as NOT_FOUND before any per-host entries are built.
        if (esxiHostsConfigured == null || esxiHostsConfigured.isEmpty()) {
            raiseApiProvidersException(
                    ApiProvidersException.HttpResponseCode.NOT_FOUND,
                    ErrorBody.ErrorCode.VSPHERE_INTEGRATION_ERROR,
                    null,
                    VSphereError.NO_ESXI_HOST_CONFIGURED
            );
        }
        String esxiConfigWarning = checkAndGetEsxiSslCertificateWarning(configParams);
        if(esxiConfigWarning != null && !esxiConfigWarning.isEmpty() ) {
            response.setWarning(esxiConfigWarning);
        }

        // Requested names are deduplicated with a HashSet, so a host listed twice gets one result
        // entry, and set iteration order, not request order, decides the order of entries.
        HashSet<String> esxiHostNamesConfigurationRequested = new HashSet<>(request.getEsxiHosts());
        int unsuccessfulConfigurationCount = 0;
        for (String esxiHost : esxiHostNamesConfigurationRequested) {
            // Each name is matched against the returned hosts by exact hostname. A host with a
            // non-empty error counts as a BAD_REQUEST failure, a clean one is CREATED, and a name
            // missing from the result also fails. For request [h1,h2,h3] with h1 clean and h2 in
            // error, the entries are CREATED, BAD_REQUEST, BAD_REQUEST and the count is 2.
            Optional<VsphereEsxiHost> vsphereEsxiHostOptional = esxiHostsConfigured.stream().filter(host -> host.getHostname().equals(esxiHost)).findFirst();
            if (vsphereEsxiHostOptional.isPresent()) {
                VsphereEsxiHost vsphereEsxiHost = vsphereEsxiHostOptional.get();
                if (vsphereEsxiHost.getError() != null && !vsphereEsxiHost.getError().isEmpty()) {
                    unsuccessfulConfigurationCount++;
                    response.addResponse(
                            esxiHost,
                            ResponseCode.BAD_REQUEST.getValue(),
                            vsphereEsxiHost.getError()
                    );
                } else {
                    response.addResponse(
                            esxiHost,
                            ResponseCode.CREATED.getValue(),
                            "ESXi host configuration updated successfully"
                    );
                }
            } else {
                unsuccessfulConfigurationCount++;
                response.addResponse(
                        esxiHost,
                        ResponseCode.BAD_REQUEST.getValue(),
                        "Failed to update ESXi host configuration"
                );
            }
        }

        // Any failure keeps the per-host entries; full success replaces multistatus with an empty
        // list, and no overall status is set here, unlike batch delete.
        if (unsuccessfulConfigurationCount > 0) {
            response.setInfo("Failed to update some ESXi host configurations");
        } else {
            response.setInfo("All ESXi host configurations are updated successfully");
            response.setMultistatus(new ArrayList<>());
        }
        // The configured flag is recomputed from the vCenter's full host list, not only the hosts
        // in this request: it is true when any host reports configured, at the cost of a second
        // loadEsxiHosts call after configureVcenters.
        List<VsphereEsxiHost> allHostsForCredential = loadEsxiHosts(credential);
        boolean checkHostConfigStatus = false;
        for (VsphereEsxiHost vsphereEsxiHost : allHostsForCredential) {
            if (vsphereEsxiHost.getConfigured()) {
                checkHostConfigStatus = true;
                break;
            }
        }
        credential.setEsxiHostsWereConfigured(checkHostConfigStatus);
        // The config is saved every time here, even when the flag did not change, unlike
        // updateHosts.
        setVsphereConfig(config);
        return response;
    }
}

/*
 * Runs the add, replace, update, delete, read and test operations for the vROps integration, each
 * built from the shared steps of VRopsProviderBase. Every write follows the same order: read the
 * stored config, validate the request and fill its gaps, build a new VropsConfig, test the
 * connection, store the config through the daemon, then register or unregister launch in context.
 * A failed connection test only becomes a warning in the returned response. The exception is an
 * untrusted certificate, which stops the call before anything is stored. A stored config counts as
 * present only when its location is non-empty.
 */
package com.vmware.loginsight.api.providers.vrops;

import static com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode.NOT_FOUND;

import com.vmware.loginsight.api.errors.vrops.VRopsError;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.vsphere.VsphereProvider;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.config.VropsConfig;
import com.vmware.loginsight.lib.CustomLogger;

import org.apache.logging.log4j.Logger;

public class VRopsProvider extends VRopsProviderBase {

    private final static Logger logger = CustomLogger.getLogger(VsphereProvider.class);
    private static VRopsProvider instance = null;

    /**
     * Protected constructor; use getInstance() to obtain the shared instance
     */
    protected VRopsProvider() {
    }

    /**
     * The instance is created on the first call, and every later call returns that same object.
     */
    public static synchronized VRopsProvider getInstance() {
        if (null == instance) {
            instance = new VRopsProvider();
        }
        return instance;
    }

    /**
     * Gets vROps configuration object from the backend
     * @return vROps configuration object
     */
    public VRopsResponse getVropsConfiguration() {
        VropsConfig vropsConfig = getVRopsConfig();

        // An empty location is treated like a missing section, so a config cleared by
        // deleteVropsConfiguration reads back as null here.
        if (vropsConfig != null && !StringUtils.empty(vropsConfig.getLocation())) {
            return new VRopsResponse(vropsConfig);
        }

        return null;
    }

    /**
     * Adds vROps configuration
     * @param request vROps configuration request
     * @return         Result of the vROps configuration POST processing
     */
    public VRopsConfigResponse addVropsConfiguration(VRopsRequest request) throws ApiProvidersException {

        VropsConfig oldConfig = getVRopsConfig();

        // Throws CONFLICT when a config with a location already exists, and sets each missing
        // enable flag to true.
        validateRequestForAdd(request, oldConfig);

        VropsConfig newConfig = createNewConfig(request, oldConfig);
        VRopsConfigResponse response = testConnection(newConfig, request.getAcceptCert());

        // The config is stored after the test, so it is saved even when the test only left a
        // warning in the response.
        setVRopsConfig(newConfig);

        // Launch-in-context failures are added to the response warning instead of being thrown, so
        // the config just stored stays in place.
        setLaunchInContext(newConfig, request.getEnableLaunchInContext(), response);

        return response;
    }

    /**
     * Replace vROps configuration, if already exists
     * @param request vROps configuration request
     * @return         Result of the vROps configuration PUT processing
     */
    public VRopsConfigResponse replaceVropsConfiguration(VRopsRequest request) throws ApiProvidersException {

        VropsConfig oldConfig = getVRopsConfig();

        validateRequestForReplace(request, oldConfig);

        VropsConfig newConfig = createNewConfig(request, oldConfig);
        VRopsConfigResponse response = testConnection(newConfig, request.getAcceptCert());

        // The old config is removed only after the new one has passed validation and the
        // certificate check. If launch in context was on, it is unregistered here before the new
        // config is written.
        deleteVropsConfiguration();

        setVRopsConfig(newConfig);

        setLaunchInContext(newConfig, request.getEnableLaunchInContext(), response);

        return response;
    }

    /**
     * Updates vROps configuration
     * @param request vROps configuration request
     * @return         Result of the vROps configuration PATCH processing
     */
    public VRopsConfigResponse updateVropsConfiguration(VRopsRequest request) throws ApiProvidersException {

        VropsConfig oldConfig = getVRopsConfig();

        // Throws unless a config exists and any given hostname matches it. Every null field is
        // then filled from the stored config, so createNewConfig gets a complete request.
        validateRequestForUpdate(request, oldConfig);

        VropsConfig newConfig = createNewConfig(request, oldConfig);
        VRopsConfigResponse response = testConnection(newConfig, request.getAcceptCert());

        setVRopsConfig(newConfig);

        // Registration is touched only when the flag changes. For example, if it is stored as
        // enabled and the request omits it, validation fills in true, the values are equal, and
        // nothing is re-registered.
        if (request.getEnableLaunchInContext() != VRopsResponse.checkLaunchInContext(oldConfig)) {
            setLaunchInContext(newConfig, request.getEnableLaunchInContext(), response);
        }

        return response;
    }

    /**
     * Deletes vROps configuration
     */
    public void deleteVropsConfiguration() throws ApiProvidersException {
        VropsConfig vropsConfig = getVRopsConfig();

        if (vropsConfig != null && !StringUtils.empty(vropsConfig.getLocation())) {
            if (VRopsResponse.checkLaunchInContext(vropsConfig)) {
                disableLaunchInContext(vropsConfig);
            }
            // An empty VropsConfig is written instead of removing the section, and later reads
            // treat its empty location as "not configured".
            setVRopsConfig(new VropsConfig());
        } else {
            raiseApiProvidersException(NOT_FOUND, ErrorBody.ErrorCode.VROPS_INTEGRATION_ERROR, null, VRopsError.CONFIGURATION_DOES_NOT_EXIST);
        }
    }

    /**
     * Tests the connection with the vROps instance
     * @param request vROps test request
     * @return         Test result - success or error
     */
    public VRopsConfigResponse testVRopsConnection(VRopsRequest request) throws ApiProvidersException {

        // The target is filled before validation, so a request without one still passes the add
        // checks.
        if (StringUtils.empty(request.getTarget())) {
            request.setTarget(ApiProvidersHelper.getValidTarget());
        }

        // Nothing is stored. However, testConnection with the request's acceptCert can still add
        // the server certificate to the trust store.
        request.validateVRopsRequestForAdd();
        return testConnection(request);
    }


}

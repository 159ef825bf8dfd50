/*
 * Manages the single stored VRops integration config. Add, replace and update each follow the same
 * steps: read the current config, validate the request against it, build a new config, test the
 * connection, store the new config, then adjust launch-in-context. Delete clears the stored
 * config. The base class supplies storage, validation and connection testing, and VRopsResponse
 * turns the stored config into the API reply.
 */
package com.vmware.loginsight.api.v2.providers.vrops;

import com.vmware.loginsight.api.errors.vrops.VRopsError;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.vrops.VRopsConfigResponse;
import com.vmware.loginsight.api.providers.vrops.VRopsProviderBase;
import com.vmware.loginsight.api.providers.vrops.VRopsRequest;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.config.VropsConfig;
import com.vmware.loginsight.lib.CustomLogger;

import org.apache.logging.log4j.Logger;

public class VRopsProvider extends VRopsProviderBase {
    private static final Logger logger = CustomLogger.getLogger(VRopsProvider.class);
    /**
     * Created on the first getInstance call and returned on every later call. The protected
     * constructor still lets subclasses be built.
     */
    private static VRopsProvider instance = null;
    protected static final String OPS_PRODUCT_NAME = "VMware Aria Operations";

    protected VRopsProvider() {
        super();
    }

    public static synchronized VRopsProvider getInstance() {
        if( instance == null ) {
            instance = new VRopsProvider();
        }
        return instance;
    }

    public VRopsResponse addVropsConfiguration(VRopsRequest request, boolean showDetails) throws ApiProvidersException {
        VropsConfig oldConfig = getVRopsConfig();
        validateRequestForAdd(request, oldConfig);
        VropsConfig newConfig = createNewConfig(request, oldConfig);
        // The connection test runs before anything is stored, so if it throws, the old config
        // stays in place. Its info and warning are what the detailed reply carries.
        VRopsConfigResponse response = testConnection(newConfig, request.getAcceptCert());
        setVRopsConfig(newConfig);
        // Launch-in-context is applied only after the new config is stored, and it is given the
        // connection test result.
        setLaunchInContext(newConfig, request.getEnableLaunchInContext(), response);
        if (showDetails) {
            return new VRopsResponse(newConfig, response.getInfo(), response.getWarning());
        }
        return new VRopsResponse(newConfig);
    }

    public VRopsResponse replaceVropsConfiguration(VRopsRequest request, boolean showDetails) throws ApiProvidersException {
        VropsConfig oldConfig = getVRopsConfig();
        validateRequestForReplace(request, oldConfig);
        VropsConfig newConfig = createNewConfig(request, oldConfig);
        VRopsConfigResponse response = testConnection(newConfig, request.getAcceptCert());
        // Deleting first disables launch-in-context for the old config if it is registered. It
        // raises NOT_FOUND when no location is stored, so a replace needs an existing config.
        deleteVropsConfiguration();
        setVRopsConfig(newConfig);
        setLaunchInContext(newConfig, request.getEnableLaunchInContext(), response);
        if (showDetails) {
            return new VRopsResponse(newConfig, response.getInfo(), response.getWarning());
        }
        return new VRopsResponse(newConfig);
    }

    public VRopsResponse updateVropsConfiguration(VRopsRequest request, boolean showDetails) throws ApiProvidersException {
        VropsConfig oldConfig = getVRopsConfig();
        validateRequestForUpdate(request, oldConfig);
        VropsConfig newConfig = createNewConfig(request, oldConfig);
        VRopsConfigResponse response = testConnection(newConfig, request.getAcceptCert());
        setVRopsConfig(newConfig);
        // Launch-in-context is changed only when the requested flag differs from what the old
        // config reports. For example, requesting true when the old config is already registered
        // skips the call.
        if (request.getEnableLaunchInContext() != VRopsResponse.checkLaunchInContext(oldConfig)) {
            setLaunchInContext(newConfig, request.getEnableLaunchInContext(), response);
        }
        if (showDetails) {
            return new VRopsResponse(newConfig, response.getInfo(), response.getWarning());
        }
        return new VRopsResponse(newConfig);
    }

    public void deleteVropsConfiguration() throws ApiProvidersException {
        VropsConfig config = getVRopsConfig();
        // A config with an empty location counts as absent, which is also the state a delete
        // leaves behind.
        if (config != null && !StringUtils.empty(config.getLocation())) {
            if (VRopsResponse.checkLaunchInContext(config)) {
                disableLaunchInContext(config);
            }
            // An empty config is stored rather than null, so later reads get an object with no
            // location.
            setVRopsConfig(new VropsConfig());
        } else {
            raiseApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND,
                    ErrorBody.ErrorCode.VROPS_INTEGRATION_ERROR, null,
                    VRopsError.CONFIGURATION_DOES_NOT_EXIST);
        }
    }
}

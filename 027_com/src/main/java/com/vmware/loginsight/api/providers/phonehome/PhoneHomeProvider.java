/*
 * Reads and writes the stored phone-home configuration for the API layer. getConfig, getTimeConfig
 * and getConfigRequest each load a PhoneHomeConfig through loadConfig and copy it into a transfer
 * object. When nothing loads, each of them fails with BAD_REQUEST instead. updateConfig and
 * updateTimeConfig first validate their request, then build a fresh PhoneHomeConfig from it and
 * hand that to ApiProvidersHelper.saveConfig. Feedback and the time period travel in separate
 * request types, so each update sets only the fields its own request carries.
 */
package com.vmware.loginsight.api.providers.phonehome;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;
import com.vmware.loginsight.config.PhoneHomeConfig;

public class PhoneHomeProvider {

    /**
     * Lazily created shared instance; getInstance is synchronized so that concurrent first calls
     * still create only one.
     */
    private static PhoneHomeProvider instance;

    public static synchronized PhoneHomeProvider getInstance() {
        if (instance == null) {
            instance = new PhoneHomeProvider();
        }
        return instance;
    }

    /**
     * Protected, which lets a subclass override loadConfig, the one method in this class through
     * which configuration is read.
     */
    protected PhoneHomeProvider(){
        
    }

    public PhoneHomeResponse getConfig() throws ApiProvidersException {
    	PhoneHomeResponse response = null;
        PhoneHomeConfig config = loadConfig();
        // A null config becomes a BAD_REQUEST error, so callers get either a filled response or an
        // exception, never a null response.
        if (config != null) {
        	response = new PhoneHomeResponse(config);
        } else {
            throw new ApiProvidersException(
                ApiProvidersException.HttpResponseCode.BAD_REQUEST, "Failed to load configuration."
            );            
        }
        return response;
    }

    public PhoneHomeTimeRequestResponse getTimeConfig() throws ApiProvidersException {
        PhoneHomeTimeRequestResponse response = null;
        PhoneHomeConfig config = loadConfig();
        if (config != null) {
            response = new PhoneHomeTimeRequestResponse(config);
        } else {
            throw new ApiProvidersException(
                ApiProvidersException.HttpResponseCode.BAD_REQUEST, "Failed to load configuration."
            );
        }
        return response;
    }
    
    public void updateConfig(final PhoneHomeRequest req) throws ApiProvidersException {
    	//Verify that the request parameters are valid.
        ValidationErrors vErrors = req.getValidationErrors();
        if (vErrors.hasErrors()) {
            throw new ApiProvidersException(
                    ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR,
                    vErrors.getErrors(),
                    "Incorrect field value."
            );
        }
        // The saved object is built only from the request's feedback flag and is not merged into
        // the currently loaded configuration.
        ApiProvidersHelper.saveConfig(req.toConfig());
    }

    public void updateTimeConfig(final PhoneHomeTimeRequestResponse req) throws ApiProvidersException {
        //Verify that the request parameters are valid.
        ValidationErrors vErrors = req.getValidationErrors();
        if (vErrors.hasErrors()) {
            throw new ApiProvidersException(
                ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR,
                vErrors.getErrors(),
                "Incorrect field value."
            );
        }
        // As in updateConfig, the saved config is built from the request's period and unit alone.
        ApiProvidersHelper.saveConfig(req.toConfig());
    }

    protected PhoneHomeConfig loadConfig() throws  ApiProvidersException {
        return ApiProvidersHelper.loadConfig(PhoneHomeConfig.class);
    }
    
    public PhoneHomeRequest getConfigRequest() throws ApiProvidersException {
    	// Builds a request pre-filled from stored state, e.g. a stored feedback of false yields a
    	// request whose feedback is false rather than the default true.
    	PhoneHomeRequest request = new PhoneHomeRequest();
    	PhoneHomeConfig config = loadConfig();
    	if (config == null) {
    	    throw new ApiProvidersException(
    	        ApiProvidersException.HttpResponseCode.BAD_REQUEST, "Failed to load configuration."
    	    );
    	}
    	request.setFeedback(config.getFeedback());
    	return request;
    }
}

/*
 * Holds the settings of a VRops integration request (hostname, credentials, three feature toggles,
 * a target address and a certificate-acceptance flag) and checks them before use. Callers fill it
 * through the setters or the hostname constructor, then call validateVRopsRequestForAdd or
 * validateVRopsRequestForUpdate. Each validator builds a ValidationErrors rule chain, runs it
 * against this object and throws an ApiProvidersException with BAD_REQUEST and FIELD_ERROR when
 * any error is reported. The two validators differ mainly in how hostname, username and password
 * are checked.
 */
package com.vmware.loginsight.api.providers.vrops;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;

import java.io.Serializable;

public class VRopsRequest implements Serializable {
    /**
     * Fixed serialization identity: changing it stops instances serialized under the old value
     * from deserializing.
     */
    private static final long serialVersionUID = -3240861988479329680L;

    private String           hostname;
    private String           username;
    private String           password;
    private Boolean 		 enableAlertsIntegration;
    private Boolean 		 enableLaunchInContext;
    private Boolean          enableMetricCalculation;
    private String           target;
    /**
     * This is the only field with a default, so a request whose setter is never called reports
     * false here, while the other Boolean fields stay null.
     */
    private Boolean          acceptCert = false;
    
    public VRopsRequest() {};
    
    public VRopsRequest(String hostname) {
        this.hostname = hostname;
    }
    
    public Boolean getEnableMetricCalculation() {
        return enableMetricCalculation;
    }

    public void setEnableMetricCalculation(Boolean enableMetricCalculation) {
        this.enableMetricCalculation = enableMetricCalculation;
    }

    public String getHostname() {
        return hostname;
    }
    
    public void setHostname(String hostname) {
        this.hostname = hostname;
    }
    
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }   
    
    public Boolean getEnableAlertsIntegration() {
        return enableAlertsIntegration;
    }

    public void setEnableAlertsIntegration(Boolean enableAlertsIntegration) {
        this.enableAlertsIntegration = enableAlertsIntegration;
    }

    public Boolean getEnableLaunchInContext() {
        return enableLaunchInContext;
    }

    public void setEnableLaunchInContext(Boolean enableLaunchInContext) {
        this.enableLaunchInContext = enableLaunchInContext;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }
    
    public Boolean getAcceptCert() {
        return acceptCert;
    }

    public void setAcceptCert(Boolean acceptCert) {
        this.acceptCert = acceptCert;
    }

        
    /**
     * Add-time check: hostname gets a hostname rule, username a plain required rule, and password
     * is checked with its first flag set to true, unlike the update path.
     */
    public void validateVRopsRequestForAdd() throws ApiProvidersException {
    	// The rules are only recorded by the chained calls and are evaluated when validate(this)
    	// reads this object's fields. The target must lie in the set returned by
    	// ApiProvidersHelper.getVipAddresses(), which is fetched again on every call.
    	ValidationErrors vErrors = new ValidationErrors()
                .hostname("hostname", true)
                .required("username")
                .password("password", true, false, false)
                .requiredOf("enableAlertsIntegration", Boolean.class, false)
                .requiredOf("enableLaunchInContext", Boolean.class, false)
                .requiredOf("enableMetricCalculation", Boolean.class, false)                        
                .isInSet("target", ApiProvidersHelper.getVipAddresses(), false, false)                        
                .requiredOf("acceptCert", Boolean.class, false)
                .requiredOf("enableLaunchInContext", Boolean.class, false)
        
                .validate(this);
            
    	// Any non-empty error list rejects the whole request, and the collected errors travel
    	// together in the exception.
    	if (vErrors.getErrors().size() > 0) {
    		throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, 
    				ErrorBody.ErrorCode.FIELD_ERROR, vErrors.getErrors(), "Some fields have incorrect values");
    	}
    }    
    
    /**
     * Update-time check: there is no hostname rule, username is only checked through requiredOf as
     * a String, and password is checked with its first flag false. The remaining rules match the
     * add path.
     */
    public void validateVRopsRequestForUpdate() throws ApiProvidersException {
    	ValidationErrors vErrors = new ValidationErrors()
    			.requiredOf("username", String.class, false)
                .password("password", false, false, false)
                .requiredOf("enableAlertsIntegration", Boolean.class, false)
                .requiredOf("enableLaunchInContext", Boolean.class, false)
                .requiredOf("enableMetricCalculation", Boolean.class, false)                        
                .isInSet("target", ApiProvidersHelper.getVipAddresses(), false, false)                        
                .requiredOf("acceptCert", Boolean.class, false)
                .requiredOf("enableLaunchInContext", Boolean.class, false)
        
                .validate(this);
            
    	// The same rejection as the add path, so callers handle both validators' failures alike.
    	if (vErrors.getErrors().size() > 0) {
    		throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, 
    				ErrorBody.ErrorCode.FIELD_ERROR, vErrors.getErrors(), "Some fields have incorrect values");
    	}
    }

}

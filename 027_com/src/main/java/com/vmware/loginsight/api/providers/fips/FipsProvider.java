/*
 * Reports and changes the FIPS setting stored in SecurityConfig, behind a lazily created shared
 * instance that setInstance can replace. Reading only copies the stored flag into a response. A
 * change request is validated first and then compared with the stored value. Only a switch from
 * off to on is saved and audited. Repeating the current mode or asking to turn it off throws
 * before anything is saved.
 */
package com.vmware.loginsight.api.providers.fips;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.api.providers.AuditLogger;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;
import com.vmware.loginsight.config.SecurityConfig;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.RBACUser;

import org.apache.logging.log4j.Logger;

public class FipsProvider {

    private static final Logger logger = CustomLogger.getLogger(FipsProvider.class);
    private static final AuditLogger auditLogger = new AuditLogger();
    private static FipsProvider instance;

    public static synchronized FipsProvider getInstance() {
        if (instance == null) {
            instance = new FipsProvider();
        }
        return instance;
    }

    /**
     * Replaces the shared instance. Passing null makes the next getInstance call build a fresh
     * one.
     */
    public static synchronized void setInstance(FipsProvider provider) {
        instance = provider;
    }

    public FipsModeRequestAndResponse getFipsMode() throws ApiProvidersException {
        FipsModeRequestAndResponse response = new FipsModeRequestAndResponse();
        SecurityConfig securityConfig = ApiProvidersHelper.loadConfig(SecurityConfig.class);
        response.setEnabled(securityConfig.getFipsEnabled());
        return response;
    }

    public void changeFipsMode(FipsModeRequestAndResponse request, RBACUser executor) throws ApiProvidersException {
        logger.info("Triggering fips mode change");
        ValidationErrors vErrors = request.getValidationErrors();
        if (vErrors.hasErrors()) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR, vErrors.getErrors(),
                "Some fields are incorrect");
        }

        boolean requestedEnabledVale = request.getEnabled();

        SecurityConfig securityConfig = ApiProvidersHelper.loadConfig(SecurityConfig.class);

        boolean existingEnabledValue = securityConfig.getFipsEnabled();

        // This check runs before the direction check, so a disable request while already disabled
        // gets the "already the same" BAD_REQUEST rather than FORBIDDEN.
        if (Boolean.compare(requestedEnabledVale, existingEnabledValue) == 0) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, "Existing mode is already the same as requested. Nothing to do");
        }

        if (!requestedEnabledVale) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.FORBIDDEN, "Disabling FIPS mode is forbidden.");
        }

        securityConfig.setFipsEnabled(requestedEnabledVale);
        ApiProvidersHelper.saveConfig(securityConfig);

        // Logged only after saveConfig returns, so a save that throws leaves no audit entry.
        auditLogger.logAudit("Changed Fips mode from " + existingEnabledValue + " to " + requestedEnabledVale, executor);
    }
}

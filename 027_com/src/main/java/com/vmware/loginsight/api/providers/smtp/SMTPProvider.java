/*
 * Serves one shared instance that reads the stored mail settings into an SMTPRequest and writes an
 * edited SMTPRequest back. An update passes two checks in order: field validation on the request,
 * then the merged config's own validate. Only a config that passes both is saved. Both paths load
 * the stored config through loadConfig, which a subclass may override because both the constructor
 * and that method are protected.
 */
package com.vmware.loginsight.api.providers.smtp;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;
import com.vmware.loginsight.config.SmtpConfig;

/**
 * Reads and changes the outgoing mail server settings (the "smtp" configuration section).
 */
public class SMTPProvider {

    private static SMTPProvider instance = null;

    protected SMTPProvider() {
    }

    /**
     * This method is synchronized so that two first calls cannot each create an instance; every
     * later call returns the same object.
     */
    public static synchronized SMTPProvider getInstance() {
        if (instance == null) {
            instance = new SMTPProvider();
        }
        return instance;
    }

    /**
     * The stored settings in the shape updateConfig accepts, without the password.
     */
    public SMTPRequest getConfigRequest() throws ApiProvidersException {
        SmtpConfig config = loadConfig();
        // The password is left unset, so handing this request back to updateConfig unchanged keeps
        // the stored password through toConfig.
        SMTPRequest request = new SMTPRequest();
        request.setServer(config.getServer());
        request.setPort(config.getPort());
        request.setTls(config.getTls());
        request.setSslAuth(config.getSslAuth());
        request.setLogin(config.getLogin());
        request.setDefaultSender(config.getDefaultSender());
        return request;
    }

    public void updateConfig(SMTPRequest request) throws ApiProvidersException {
        ValidationErrors vErrors = request.getValidationErrors();
        if (vErrors.hasErrors()) {
            throw new ApiProvidersException(
                    ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR,
                    vErrors.getErrors(),
                    "Incorrect field value."
            );
        }
        // The stored config is loaded only after the field checks pass, and toConfig uses nothing
        // from it but its password.
        SmtpConfig config = request.toConfig(loadConfig());
        if (!config.validate()) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                    "A mail server on this host must use port " + SmtpConfig.DEFAULT_PORT + " or " + SmtpConfig.DEFAULT_TLS_PORT + ".");
        }
        ApiProvidersHelper.saveConfig(config);
    }

    protected SmtpConfig loadConfig() throws ApiProvidersException {
        return ApiProvidersHelper.loadConfig(SmtpConfig.class);
    }
}

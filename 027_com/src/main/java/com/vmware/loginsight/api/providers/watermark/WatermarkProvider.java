/*
 * Reads, replaces, merges into and clears the single stored watermark configuration, and writes an
 * audit entry for each change. Every operation loads or saves a WatermarkConfig through
 * ApiProvidersHelper, and WatermarkRequestAndResponse carries the values between the API and that
 * configuration. A watermark counts as present only when its deployedBy value is non-null and
 * non-empty. getWatermark returns null in the absent case. updateWatermark and deleteWatermark
 * fail with NOT_FOUND in that case. setWatermark writes a configuration whether or not one exists.
 * The class keeps no state of its own apart from the shared singleton reference.
 */
package com.vmware.loginsight.api.providers.watermark;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.api.providers.AuditLogger;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.config.WatermarkConfig;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.RBACUser;

import org.apache.logging.log4j.Logger;

public class WatermarkProvider {
    private static final Logger logger = CustomLogger.getLogger(WatermarkProvider.class);

    /**
     * A single audit logger is shared by all instances; every successful change records the
     * executing user through it.
     */
    private static final AuditLogger auditLogger = new AuditLogger();

    /**
     * Lazily created by getInstance, or replaced through setInstance; both methods synchronize on
     * the class so callers always see one reference.
     */
    private static WatermarkProvider instance;

    public synchronized static WatermarkProvider getInstance() {
        if (instance == null) {
            instance = new WatermarkProvider();
        }
        return instance;
    }

    /**
     * Replaces the shared provider, and every later getInstance call returns the given object.
     * Passing null makes the next getInstance build a fresh provider.
     */
    public synchronized static void setInstance(WatermarkProvider provider) {
        instance = provider;
    }

    /**
     * Builds the response from the stored configuration, so it reflects only what has already been
     * saved.
     */
    public WatermarkRequestAndResponse getWatermark() throws ApiProvidersException {
        WatermarkConfig config =  ApiProvidersHelper.loadConfig(WatermarkConfig.class);

        // An empty deployedBy means no watermark, so callers receive null rather than an object
        // holding empty fields.
        if (config.getDeployedBy() == null || StringUtils.empty(config.getDeployedBy()))
            return null;

        return new WatermarkRequestAndResponse(config);
    }

    /**
     * Replaces the whole stored configuration with the request's values. Unlike updateWatermark,
     * it does not require an existing watermark.
     */
    public void setWatermark(WatermarkRequestAndResponse request, RBACUser executor) throws ApiProvidersException {
        logger.info("Setting deployment watermark");

        ValidationErrors errors = request.getValidationErrors();

        // Stops before anything is loaded or saved when deployedBy, managedBy or instanceId is
        // missing, so a bad request leaves the stored watermark unchanged.
        if (errors.hasErrors()) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                    ErrorBody.ErrorCode.FIELD_ERROR, errors.getErrors(),
                    "Required fields are missing");
        }

        WatermarkConfig config = request.getWatermarkConfig();
        // The old values must be captured before saveConfig runs, or the audit line would show the
        // new values on both sides.
        String previous = new WatermarkRequestAndResponse(ApiProvidersHelper.loadConfig(WatermarkConfig.class)).toString();

        ApiProvidersHelper.saveConfig(config);

        // The request's toString leaves out logToken, so the audit text never contains it.
        auditLogger.logAudit("Watermark updated from " + previous + " to " + request, executor);
    }

    /**
     * Changes only the fields the request actually supplies; the stored values of every other
     * field are kept.
     */
    public void updateWatermark(WatermarkRequestAndResponse request, RBACUser executor) throws ApiProvidersException {
        logger.info("Updating deployment watermark");

        WatermarkConfig config = ApiProvidersHelper.loadConfig(WatermarkConfig.class);
        // Updating requires a watermark to exist already. Without one the call fails instead of
        // creating a partial configuration.
        if (config.getDeployedBy() == null || StringUtils.empty(config.getDeployedBy()))
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND, new ErrorBody("No watermark configuration",
                    ErrorBody.ErrorCode.NO_CONFIGURATION_ERROR, "No watermark configuration"));

        // Taken before the setters below change config in place; taking it later would record the
        // new values as the previous ones.
        String previous = new WatermarkRequestAndResponse(config).toString();
        WatermarkConfig newConfig = request.getWatermarkConfig();

        // A field is copied only when it is non-null and non-empty. For example, a request with
        // only version "2" changes only version, and a request with deployedBy "" keeps the stored
        // deployedBy.
        if (newConfig.getDeployedBy() != null && !StringUtils.empty(newConfig.getDeployedBy()))
            config.setDeployedBy(newConfig.getDeployedBy());

        if (newConfig.getInstanceId() != null && !StringUtils.empty(newConfig.getInstanceId()))
            config.setInstanceId(newConfig.getInstanceId());

        if (newConfig.getLogToken() != null && !StringUtils.empty(newConfig.getLogToken()))
            config.setLogToken(newConfig.getLogToken());

        if (newConfig.getManagedBy() != null && !StringUtils.empty(newConfig.getManagedBy()))
            config.setManagedBy(newConfig.getManagedBy());

        if (newConfig.getVersion() != null && !StringUtils.empty(newConfig.getVersion()))
            config.setVersion(newConfig.getVersion());

        ApiProvidersHelper.saveConfig(config);

        // The "to" side is rebuilt from the merged config, not from the request, so it shows the
        // full resulting watermark.
        auditLogger.logAudit("Watermark updated from " + previous + " to " + new WatermarkRequestAndResponse(config), executor);
    }

    /**
     * Clears the watermark by saving a newly constructed WatermarkConfig over the stored one. It
     * fails with NOT_FOUND when no watermark exists.
     */
    public void deleteWatermark(RBACUser executor) throws ApiProvidersException {
        WatermarkConfig config = ApiProvidersHelper.loadConfig(WatermarkConfig.class);
        if (config.getDeployedBy() == null || StringUtils.empty(config.getDeployedBy()))
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND, new ErrorBody("No watermark configuration",
                    ErrorBody.ErrorCode.NO_CONFIGURATION_ERROR, "No watermark configuration"));

        // Any failure while saving becomes INTERNAL_ERROR after being logged, so no audit entry is
        // written for a delete that did not complete.
        try {
            ApiProvidersHelper.saveConfig(new WatermarkConfig());
        } catch (Exception ex) {
            logger.error("Could not delete watermark configuration.", ex);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR,
                    "Could not delete watermark configuration.");
        }

        auditLogger.logAudit("Watermark deleted", executor);

    }
}

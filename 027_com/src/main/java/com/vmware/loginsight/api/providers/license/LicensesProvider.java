/*
 * Exposes license operations to the API layer through one shared instance: adding a key, removing
 * one by id, and reporting cluster license state. Add and remove delegate to the LicenseCheck
 * singleton and write an audit entry only after the delegate succeeds. Both translate license and
 * Cassandra exceptions into ApiProvidersException with an HTTP status and error body. The two read
 * methods take a SystemLicenseState from LicenseCheck, pair it with the VC entitlement read fresh
 * through a new EntitlementDAO, and wrap both in a response that derives its entitlement type as
 * the entitlement is set.
 */
package com.vmware.loginsight.api.providers.license;

import com.vmware.loginsight.api.errors.CommonErrors;
import com.vmware.loginsight.api.errors.license.LicenseError;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode;
import com.vmware.loginsight.api.providers.AuditLogger;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ErrorBody.ErrorCode;
import com.vmware.loginsight.api.providers.license.LicenseStateResponse.SerializedLicenseResponse;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.license.LicenseRequest;
import com.vmware.loginsight.commons.license.LicenseState;
import com.vmware.loginsight.commons.license.SystemLicenseState;
import com.vmware.loginsight.commons.license.exceptions.LicenseException;
import com.vmware.loginsight.commons.license.exceptions.LicenseExistsException;
import com.vmware.loginsight.commons.license.exceptions.LicenseExpiredException;
import com.vmware.loginsight.database.cache.LicenseCheck;
import com.vmware.loginsight.database.dao.EntitlementDAO;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.RBACUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.logging.log4j.Logger;

/**
 * Class that processes all licenses related functionality
 */
public class LicensesProvider {

    private static final Logger logger = CustomLogger.getLogger(LicensesProvider.class);

    private static final AuditLogger auditLogger = new AuditLogger();

    private static LicensesProvider instance = null;

    /**
     * Lazily creates the single instance. The method is synchronized so that concurrent first
     * calls cannot build two instances.
     */
    public static synchronized LicensesProvider getInstance() {
        if (instance == null) {
            instance = new LicensesProvider();
        }
        return instance;
    }

    /**
     * Adds given license key to cluster
     * @param licenseRequest {@link LicenseRequest} description of the license
     * @param executor {@link RBACUser} user executing the operation
     * @return {@link LicenseState} information about processed license
     * @throws ApiProvidersException
     */
    public LicenseState addLicense(LicenseRequest licenseRequest, RBACUser executor) throws ApiProvidersException {

        // Shared by the validation failure and the LicenseException path; each puts its message
        // under the "key" field.
        HashMap<String, String> errorDetails = new HashMap<>();
        if (StringUtils.empty(licenseRequest.getKey())){
            errorDetails.put("key", CommonErrors.FieldErrors.FIELD_REQUIRED.toValue());
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                    ErrorCode.FIELD_ERROR, errorDetails, "Incorrect request parameters.");

        }

        // The key is converted to upper case here, so LicenseCheck always receives the upper-case
        // form however the caller typed it.
        String licenseKey = licenseRequest.getKey().toUpperCase();

        try {
            LicenseState licenseState = LicenseCheck.getInstance().addLicenseKey(licenseKey);
            // Audited only after addLicenseKey returns; if it throws, no audit entry is written.
            auditLogger.logAudit("Added license key", executor);
            return licenseState;

        } catch (LicenseException e) {
            // Defaults to 400. Only a duplicate key raises this to 409 CONFLICT, while an expired
            // key stays at 400 with the EXPIRED message key.
            HttpResponseCode responseCode = HttpResponseCode.BAD_REQUEST;
            String messageKey = null;
            if (e instanceof LicenseExistsException) {
                responseCode = HttpResponseCode.CONFLICT;
                messageKey = LicenseError.ALREADY_EXISTS.toValue();
            } else if (e instanceof LicenseExpiredException) {
                messageKey = LicenseError.EXPIRED.toValue();
            } else {
                messageKey = e.getMessageKey();
            }
            // When the exception carries no message key, or an empty one, the details entry uses
            // the exception's own message text instead.
            if ((messageKey == null) || (messageKey.isEmpty())) {
                messageKey = e.getMessage();
            }

            errorDetails.put("key", messageKey);

            throw new ApiProvidersException(responseCode, ErrorCode.LICENSE_ERROR, errorDetails, e.getMessage());

        } catch (CassandraException e) {
            // The cause is logged here in full, while the caller receives only a generic 500
            // message.
            logger.error("Cassandra error on license adding.", e);
            throw new ApiProvidersException(HttpResponseCode.INTERNAL_ERROR, "Could not process the request.");
        }

    }

    /**
     * Removes license from cluster
     * @param licenseId {@link UUID} id of the license
     * @param executor {@link RBACUser} user executing the operation
     * @throws ApiProvidersException
     */
    public void removeLicense(UUID licenseId, RBACUser executor) throws ApiProvidersException {
        try {
            LicenseCheck.getInstance().removeLicenseKey(licenseId);
            auditLogger.logAudit("Removed license key", executor);

        } catch (LicenseException e) {
            // Every LicenseException from removal is reported as 404 with NOT_EXISTS, whatever its
            // actual cause. Unlike addLicense, the details map here holds the enum itself rather
            // than its string value.
            HashMap<String, Enum<?>> errorDetails = new HashMap<>();
            errorDetails.put("id", LicenseError.NOT_EXISTS);
            throw new ApiProvidersException(HttpResponseCode.NOT_FOUND,
                    new ErrorBody("Could not remove nonexistent license key.", ErrorCode.LICENSE_ERROR, errorDetails));

        } catch (CassandraException e) {
            logger.error("Cassandra error on license removing.", e);
            throw new ApiProvidersException(HttpResponseCode.INTERNAL_ERROR, "Could not process the request");
        }

    }

    /**
     * Returns current license state of the cluster
     * @return {@link LicenseStateResponse} information about current cluster state
     */
    public LicenseStateResponse getLicenseState() {
        SystemLicenseState state = LicenseCheck.getInstance().getSystemLicenseState();

        LicenseStateResponse licenseResponse = new LicenseStateResponse();
        // Presized to the map's size. Only the map's values are serialized; its keys are not
        // carried into the response.
        List<SerializedLicenseResponse> licenses = new ArrayList<SerializedLicenseResponse>(state.getLicenses().size());
        for (LicenseState licenseState : state.getLicenses().values()) {
            licenses.add(new SerializedLicenseResponse(licenseState));
        }
        // The licenses must be set before setEntitlement below, because the entitlement type falls
        // to LICENSE_KEY only when this list is non-empty.
        licenseResponse.setLicenses(licenses);
        licenseResponse.setAverageOsiUsage(state.getAverageOsiUsage());
        licenseResponse.setMaxCores(state.getMaxCores());
        licenseResponse.setMaxOsis(state.getMaxOsis());
        licenseResponse.setMaxCpus(state.getMaxCpus());
        licenseResponse.setHasCore(state.hasCore());
        licenseResponse.setHasCpu(state.hasCpu());
        licenseResponse.setHasOsi(state.hasOsi());
        // A new DAO reads the entitlement on every call. setEntitlement dereferences the result,
        // so it must not be null.
        licenseResponse.setEntitlement(new EntitlementDAO().readVCEntitlement());

        return licenseResponse;
    }

    public SystemLicenseStateResponse getSystemLicenseState() {
        SystemLicenseStateResponse response = new SystemLicenseStateResponse();
        SystemLicenseState state = LicenseCheck.getInstance().getSystemLicenseState();
        // The state is set before the entitlement because
        // SystemLicenseStateResponse.setEntitlement reads its licenses.
        response.setSystemLicenseState(state);
        response.setEntitlement(new EntitlementDAO().readVCEntitlement());
        return response;
    }
}

/*
 * Serves listing, lookup, creation, update and deletion of shared dashboard short URLs on top of
 * one static SharedDashboardUrlDAO, wrapping each row in a SharedDashboardUrlResponse. Lookups by
 * short name go through getUrlDO, which turns a missing row into NOT_FOUND; other failures are
 * logged and rethrown as INTERNAL_ERROR carrying the original message. Create, update and delete
 * write an audit entry for the executing user, and short names are shortened by
 * getShortNameForLogging wherever they are logged. The DAO and audit logger are static, so all
 * callers share them.
 */
package com.vmware.loginsight.api.providers.sharedDashboard;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.AuditLogger;
import com.vmware.loginsight.database.dao.SharedDashboardUrlDAO;
import com.vmware.loginsight.database.dao.SharedDashboardUrlDO;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.RBACUser;
import com.vmware.loginsight.web.piql.DateFilterPreset;

import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Logger;

/**
 * Provides API methods for managing Shared Dashboard URLs
 */
public class SharedDashboardUrlProvider {
    private static final Logger logger = CustomLogger.getLogger(SharedDashboardUrlProvider.class);
    private static final AuditLogger auditLogger = new AuditLogger();

    private static final SharedDashboardUrlDAO DAO = new SharedDashboardUrlDAO();
    private static SharedDashboardUrlProvider instance = null;

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized SharedDashboardUrlProvider getInstance() {
        if(instance == null) {
            instance = new SharedDashboardUrlProvider();

        }
        return instance;
    }

    /**
     * Returns every stored URL, unfiltered. Any DAO or conversion exception, checked or not,
     * becomes INTERNAL_ERROR with the exception's message.
     */
    public List<SharedDashboardUrlResponse> getAllSharedDashboardUrls() throws ApiProvidersException {
        try {
            return DAO.getSharedDashboardUrls().stream()
                    .map(SharedDashboardUrlResponse::new)
                    .collect(Collectors.toList());

        } catch(Exception e) {
            logger.error("Error getting shared dashboard URL list.", e);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, e.getMessage());
        }
    }

    public List<SharedDashboardUrlResponse> getAllByUser(RBACUser rbacUser) throws ApiProvidersException {
        try {
            // Only rows returned for the user's id are included. A null rbacUser fails with
            // NullPointerException, which the catch also reports as INTERNAL_ERROR.
            return DAO.getSharedDashboardUrls(rbacUser.getId()).stream()
                    .map(SharedDashboardUrlResponse::new)
                    .collect(Collectors.toList());

        } catch(Exception e) {
            logger.error("Error getting shared dashboard URL list for user.", e);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, e.getMessage());
        }
    }

    public SharedDashboardUrlResponse getSharedDashboardUrl(String shortName) throws ApiProvidersException {
        SharedDashboardUrlResponse response = null;
        // An unknown short name surfaces as a NOT_FOUND exception thrown by getUrlDO, not as a
        // null result.
        SharedDashboardUrlDO sharedDashboardUrlDO = getUrlDO(shortName);
        if (sharedDashboardUrlDO != null) {
            response = new SharedDashboardUrlResponse(sharedDashboardUrlDO);
        }

        return response;
    }

    public void deleteSharedDashboardUrl(String shortName, RBACUser executor) throws ApiProvidersException {
        try {
            // Throws NOT_FOUND if the URL does not exist
            getUrlDO(shortName);
            // The delete and its audit entry run only after the lookup succeeds, and the audit
            // records the shortened short name.
            DAO.deleteSharedDashboardUrl(shortName);
            auditLogger.logAudit("Removed shared dashboard URL for short name '" + getShortNameForLogging(shortName) + "'", executor);

        } catch (ApiProvidersException e) {
            // Rethrown unchanged so that a NOT_FOUND from getUrlDO is not turned into
            // INTERNAL_ERROR by the general catch below.
            throw e;
        } catch (Exception e) {
            logger.error("Failed to remove shared dashboard url for shortName '" + getShortNameForLogging(shortName) + "'", e);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, e.getMessage());
        }
    }

    public SharedDashboardUrlResponse createSharedDashboardUrl(SharedDashboardUrlRequest request, RBACUser executor) throws ApiProvidersException {
        // Validation runs outside the try, so its exception reaches the caller directly instead of
        // being swallowed below.
        request.validatePostRequest();

        SharedDashboardUrlResponse response = null;
        try {
            SharedDashboardUrlDO sharedDashboardUrlDO = request.convertToDO();
            String shortName = DAO.createSharedDashboardUrl(sharedDashboardUrlDO);
            if(shortName != null) {
                sharedDashboardUrlDO.setShortName(shortName);
                response = new SharedDashboardUrlResponse(sharedDashboardUrlDO);
            }
        } catch (Exception e) {
            // Exceptions are logged but not rethrown. Together with a null short name from the
            // DAO, they leave response null and end in the single INTERNAL_ERROR below.
            logger.error("Failed to generate shared dashboard url.", e);
        }

        if(response == null) {
            logger.error("Could not generate shared dashboard url: '" + request.getContentpackId() + ":" + request.getDashboardId() + "'");
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, "Failed to generate shared dashboard url");
        }

        // The audit fields come from the response, but the readable expiration date is computed
        // from the request's epoch milliseconds and printed by Calendar in the JVM's default time
        // zone.
        String auditLogMessage = "Generated new shared dashboard URL with short name '" + getShortNameForLogging(response.getShortName()) + "'. ";
        auditLogMessage += "Dashboard name - '" + response.getDashboardName() + "'. ";
        auditLogMessage += "Dashboard ID - '" + response.getDashboardId() + "'. ";
        auditLogMessage += "Content pack ID - '" + response.getContentpackId() + "'. ";
        auditLogMessage += "Constraints json - '" + response.getQueryConstraintsJson() + "'. ";
        auditLogMessage += "Start Time Millis - '" + response.getQueryStartTimeMillis() + "'. ";
        auditLogMessage += "End time Millis - '" + response.getQueryEndTimeMillis() + "'. ";
        auditLogMessage += "Expires - '" + response.getExpires() + "'. ";
        if (request.getExpires() != null) {
           Calendar c = Calendar.getInstance();
           c.setTimeInMillis(request.getExpires());
           auditLogMessage += "Short URL expiration date is " + c.getTime();
        } else {
            auditLogMessage += "Short URL expiration date is not specified.";
        }

        auditLogger.logAudit(auditLogMessage, executor);

        return response;
    }

    public SharedDashboardUrlResponse updateSharedDashboardUrl(String shortName, SharedDashboardUrlRequest request, RBACUser executor) throws ApiProvidersException {
        // Works as a patch: each field is overwritten only when the request supplies a non-null
        // value. Validation runs before the lookup, so an invalid body is rejected even for an
        // unknown short name.
        request.validatePatchRequest();

        try {
            SharedDashboardUrlDO sharedDashboardUrlDO = getUrlDO(shortName);

            if (request.getContentpackId() != null) {
                sharedDashboardUrlDO.setContentpackId(request.getContentpackId());
            }
            if (request.getDashboardId() != null) {
                sharedDashboardUrlDO.setDashboardId(request.getDashboardId());
            }
            if (request.getDashboardName() != null) {
                sharedDashboardUrlDO.setDashboardName(request.getDashboardName());
            }
            if (request.getQueryConstraintsJson() != null) {
                sharedDashboardUrlDO.setQueryConstraintsJson(request.getQueryConstraintsJson());
            }
            // A preset other than CUSTOM replaces any supplied times with a window ending now. For
            // example, a preset whose interval is 3,600,000 ms, applied when the clock reads
            // 10,000,000, gives start 6,400,000 and end 10,000,000. The values are written back
            // into the request so that the next block stores them.
            if ((request.getQueryDateFilterPreset() != null) && (request.getQueryDateFilterPreset() != DateFilterPreset.CUSTOM)) {
                long endTimeMillis = System.currentTimeMillis();
                long startTimeMillis = endTimeMillis - request.getQueryDateFilterPreset().getIntervalInMillis();
                request.setQueryStartTimeMillis(startTimeMillis);
                request.setQueryEndTimeMillis(endTimeMillis);
            }
            // Times change only as a pair; a request carrying just a start or just an end leaves
            // both stored times as they were.
            if ((request.getQueryStartTimeMillis() != null) && (request.getQueryEndTimeMillis() != null)) {
                sharedDashboardUrlDO.setQueryStartTimeMillis(request.getQueryStartTimeMillis());
                sharedDashboardUrlDO.setQueryEndTimeMillis(request.getQueryEndTimeMillis());
            }
            if (request.getExpires() != null) {
                // An expiration of 0 clears the expiration date
                if (request.getExpires() == 0L) {
                    sharedDashboardUrlDO.setExpires(null);
                } else {
                    sharedDashboardUrlDO.setExpires(request.getExpires());
                }
            }

            // The row is written back only after all changes are applied, and the audit entry is
            // written only if this update returns.
            DAO.updateSharedDashboardUrl(sharedDashboardUrlDO);

            String auditLogMessage = "Updated shared dashboard URL with short name '" + getShortNameForLogging(shortName) + "'. ";
            auditLogMessage += "Dashboard name - '" + sharedDashboardUrlDO.getDashboardName() + "'. ";
            auditLogMessage += "Dashboard ID - '" + sharedDashboardUrlDO.getDashboardId() + "'. ";
            auditLogMessage += "Content pack ID - '" + sharedDashboardUrlDO.getContentpackId() + "'. ";
            auditLogMessage += "Constraints json - '" + sharedDashboardUrlDO.getQueryConstraintsJson() + "'. ";
            auditLogMessage += "Start Time Millis - '" + sharedDashboardUrlDO.getQueryStartTimeMillis() + "'. ";
            auditLogMessage += "End time Millis - '" + sharedDashboardUrlDO.getQueryEndTimeMillis() + "'. ";
            auditLogMessage += "Expires - '" + sharedDashboardUrlDO.getExpires() + "'. ";
            // This line is formatted from the request's value rather than the stored one. For
            // example, 0, which cleared the stored date, is still printed as the Calendar time for
            // 0 ms.
            if (request.getExpires() != null) {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(request.getExpires());
                auditLogMessage += "Short URL expiration date is " + c.getTime();
            } else {
                auditLogMessage += "Short URL expiration date is not specified.";
            }
            auditLogger.logAudit(auditLogMessage, executor);

            SharedDashboardUrlResponse response = new SharedDashboardUrlResponse(sharedDashboardUrlDO);

            return response;

        } catch (ApiProvidersException e) {
            // A NOT_FOUND or any other ApiProvidersException passes through as is, and every other
            // exception becomes INTERNAL_ERROR.
            throw e;
        } catch (Exception e) {
            logger.error("Failed to update shared dashboard url for shortName '" + getShortNameForLogging(shortName) + "'", e);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, e.getMessage());
        }
    }

    /**
     * Never returns null. A missing row is thrown as NOT_FOUND inside the try, caught by the
     * general handler, logged a second time and rethrown as the same instance; DAO failures become
     * INTERNAL_ERROR.
     */
    private SharedDashboardUrlDO getUrlDO(String shortName) throws ApiProvidersException {
        try {
            SharedDashboardUrlDO sharedDashboardUrl = DAO.getSharedDashboardUrl(shortName);
            if(null == sharedDashboardUrl) {
                String errorMessage = "Cannot find shared dashboard URL by shortName '" + shortName + "'";
                logger.error(errorMessage);
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND, errorMessage);
            }
            return sharedDashboardUrl;
        } catch (Exception e) {
            String errorMsg = "Shared Dashboard URL for shortName '" + getShortNameForLogging(shortName) + "' not found";
            logger.error(errorMsg);
            if (e instanceof ApiProvidersException) {
                throw (ApiProvidersException)e;
            } else {
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, e.getMessage());
            }
        }
    }


    // Truncates long short names so that full values do not end up in logs
    private String getShortNameForLogging(String shortName) {
        // Values of up to 10 characters are logged whole. Longer ones keep their first 9
        // characters plus "...", so the 12-character name abcdefghijkl is logged as abcdefghi....
        // A null short name throws NullPointerException.
        if(shortName.length() <= 10) {
            return shortName;
        }
        return shortName.substring(0, 9) + "...";
    }
}

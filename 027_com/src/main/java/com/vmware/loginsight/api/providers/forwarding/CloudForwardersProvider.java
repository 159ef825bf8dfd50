/*
 * Manages the list of cloud forwarders kept in CloudForwardingConfig: listing, fetching by ID,
 * adding, updating and removing entries. Each call loads the configuration afresh through
 * loadConfig. Changing calls edit the returned list in place and then save the whole configuration
 * through ApiProvidersHelper. Add and update validate the request first, and each successful
 * change is audited after the save. Failures reach the caller as ApiProvidersException with an
 * HTTP status and, mostly, per-field details.
 */
package com.vmware.loginsight.api.providers.forwarding;

import com.vmware.loginsight.api.errors.forwarding.CloudForwarderError;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.api.providers.AuditLogger;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;
import com.vmware.loginsight.config.CloudForwardingConfig;
import com.vmware.loginsight.ingestion.forwarding.CloudForwarderDTO;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.RBACUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.OptionalInt;
import java.util.stream.IntStream;

import org.apache.logging.log4j.Logger;

public class CloudForwardersProvider {
    private static final Logger logger = CustomLogger.getLogger(CloudForwardersProvider.class);
    private static final AuditLogger auditLogger = new AuditLogger();

    private static CloudForwardersProvider instance = null;

    public static synchronized CloudForwardersProvider getInstance() {
        if (instance == null) {
            instance = new CloudForwardersProvider();
        }
        return instance;
    }

    /**
     * Checks run in this order: field validation, the count limit, filter parsing in toDto, then
     * the duplicate-name search. A bad filter is therefore reported even when the name is already
     * taken.
     */
    public CloudForwarderConfigResponse add(CloudForwarderRequest request, RBACUser executor) throws ApiProvidersException {
        validateRequest(request);

        final CloudForwardingConfig config = loadConfig();

        final List<CloudForwarderDTO> forwarderDtos = config.getForwarderDTOs();

        // With a maximum of, say, 10, a list already holding 10 forwarders is rejected before the
        // request is converted.
        if (forwarderDtos.size() >= CloudForwardingConfig.getMaxForwarderCount()) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.LIMIT_ERROR,
                null, String.format("The number of cloud forwarders should not exceed %s.",
                CloudForwardingConfig.getMaxForwarderCount()));
        }

        final CloudForwarderDTO srcforwarderDto = request.toDto();

        // Names are compared exactly with equals, so two names that differ only in case can both
        // exist.
        final CloudForwarderDTO forwarderDto = forwarderDtos.stream()
            .filter(dto -> dto.getName().equals(srcforwarderDto.getName())).findFirst().orElse(null);
        if (forwarderDto != null) {
            final HashMap<String, Enum<?>> errorDetails = new HashMap<>();
            errorDetails.put("name", CloudForwarderError.ALREADY_EXISTS);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.CONFLICT, ErrorBody.ErrorCode.FIELD_ERROR,
                errorDetails, String.format("A duplicate cloud forwarder name was encountered: '%s'.", srcforwarderDto.getName()));
        }

        forwarderDtos.add(srcforwarderDto);

        ApiProvidersHelper.saveConfig(config);

        // The audit entry uses the DTO's full toString, while the returned message holds only its
        // ID and name.
        auditLogger.logAudit(String.format("Added new cloud forwarder '%s'.", srcforwarderDto.toString()), executor);

        return new CloudForwarderConfigResponse(String.format("Added new cloud forwarder '%s', '%s'.",
                    srcforwarderDto.getId(), srcforwarderDto.getName()));
    }

    /**
     * Each stored DTO is wrapped in a response, which fills defaults for unset cache size, worker
     * count, tags and filter.
     */
    public List<CloudForwarderResponse> getAll() throws ApiProvidersException {
        final List<CloudForwarderResponse> result = new ArrayList<>();

        for (CloudForwarderDTO forwarderDto : loadConfig().getForwarderDTOs()) {
            result.add(new CloudForwarderResponse(forwarderDto));
        }

        return result;
    }

    /**
     * Searches linearly by exact ID. An unknown ID becomes NOT_FOUND with an error on the id
     * field.
     */
    public CloudForwarderResponse get(String forwarderId) throws ApiProvidersException {
        final CloudForwarderDTO forwarderDto = loadConfig().getForwarderDTOs().stream()
            .filter(dto -> dto.getId().equals(forwarderId))
            .findFirst()
            .orElse(null);

        if (forwarderDto == null) {
            final HashMap<String, Enum<?>> errorDetails = new HashMap<>();
            errorDetails.put("id", CloudForwarderError.NOT_FOUND);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND, ErrorBody.ErrorCode.FIELD_ERROR,
                errorDetails, String.format("No cloud forwarder with ID '%s' was found.", forwarderId));
        }

        return new CloudForwarderResponse(forwarderDto);
    }

    /**
     * Steps: validate, find the position by ID, refuse a changed name, merge the request onto the
     * stored DTO, and save only if the merged result differs.
     */
    public CloudForwarderConfigResponse update(CloudForwarderRequest request, String forwarderId, RBACUser executor) throws ApiProvidersException {
        validateRequest(request);

        final CloudForwardingConfig config = loadConfig();

        final List<CloudForwarderDTO> forwarderDtos = config.getForwarderDTOs();

        // Keeps the index rather than only the element, so the merged DTO can replace the stored
        // one in place with set.
        OptionalInt posToBeUpdated = IntStream.range(0, forwarderDtos.size())
            .filter(i -> forwarderId.equals(forwarderDtos.get(i).getId())).findFirst();

        if (!posToBeUpdated.isPresent()) {
            final HashMap<String, Enum<?>> errorDetails = new HashMap<>();
            errorDetails.put("id", CloudForwarderError.NOT_FOUND);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND, ErrorBody.ErrorCode.FIELD_ERROR,
                errorDetails, String.format("No Cloud forwarder with ID '%s' was found.", forwarderId));
        }

        final CloudForwarderDTO dstforwarderDto = forwarderDtos.get(posToBeUpdated.getAsInt());

        // A null name means the field was left out and is accepted. Any non-null name that differs
        // from the stored one is refused, and that includes an empty string.
        if (request.getName() != null && !request.getName().equals(dstforwarderDto.getName())) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR,
                "Cloud forwarder name cannot be changed.");
        }

        final CloudForwarderDTO srcforwarderDto = request.toDtoCompensated(dstforwarderDto);

        // Relies on CloudForwarderDTO.equals. When the merge changes nothing, the config is
        // neither saved nor audited.
        if (srcforwarderDto.equals(dstforwarderDto)) {
            return new CloudForwarderConfigResponse(String.format("Nothing to update for Cloud forwarder '%s'.",
                        srcforwarderDto.getName()));
        }

        forwarderDtos.set(posToBeUpdated.getAsInt(), srcforwarderDto);

        ApiProvidersHelper.saveConfig(config);

        // The audit entry and the reply describe the DTO as it was before the update, not the
        // merged one.
        auditLogger.logAudit(String.format("Updated Cloud forwarder '%s'.", dstforwarderDto.toString()), executor);

        return new CloudForwarderConfigResponse(String.format("Updated Cloud forwarder '%s', '%s'.",
                    dstforwarderDto.getId(), dstforwarderDto.getName()));
    }

    /**
     * Takes no request, so nothing is validated. The search returns null for an unknown ID, and
     * indexOf(null) then gives -1 when the list holds no null entries, which leads to NOT_FOUND.
     */
    public CloudForwarderConfigResponse delete(String forwarderId, RBACUser executor) throws ApiProvidersException {
        final CloudForwardingConfig config = loadConfig();

        final CloudForwarderDTO dstforwarderDto = config.getForwarderDTOs().stream()
            .filter(dto -> dto.getId().equals(forwarderId)).findFirst().orElse(null);

        int pos = config.getForwarderDTOs().indexOf(dstforwarderDto);
        if (pos == -1) {
            final HashMap<String, Enum<?>> errorDetails = new HashMap<>();
            errorDetails.put("id", CloudForwarderError.NOT_FOUND);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND, ErrorBody.ErrorCode.FIELD_ERROR,
                errorDetails, String.format("No cloud forwarder with ID '%s' was found.", forwarderId));
        }

        config.getForwarderDTOs().remove(pos);

        ApiProvidersHelper.saveConfig(config);

        auditLogger.logAudit(String.format("Removed cloud forwarder '%s'.", dstforwarderDto.toString()), executor);

        return new CloudForwarderConfigResponse(String.format("Removed cloud forwarder '%s', '%s'.",
                    dstforwarderDto.getId(), dstforwarderDto.getName()));
    }

    /**
     * Protected so a subclass can supply the configuration from elsewhere. Every public method
     * reads through it, while saving always goes through ApiProvidersHelper.
     */
    protected CloudForwardingConfig loadConfig() throws ApiProvidersException {
        return ApiProvidersHelper.loadConfig(CloudForwardingConfig.class);
    }

    /**
     * Turns the collected field errors into one BAD_REQUEST. An unknown channel has already thrown
     * its own exception inside getValidationErrors.
     */
    private void validateRequest(CloudForwarderRequest request) throws ApiProvidersException {
        final ValidationErrors vErrors = request.getValidationErrors();
        if (vErrors.hasErrors()) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR,
                    vErrors.getErrors(), "Invalid request parameters.");
        }
    }
}

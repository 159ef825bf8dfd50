/*
 * Serves the data partition API by reading partition definitions from the stored
 * LogPartitioningConfig and writing add, edit and delete changes back through
 * ApiProvidersHelper.saveConfig, each followed by an audit entry. Every public call reloads the
 * configuration, so no partition state is held between calls; the only shared state is the lazily
 * created singleton and the static loggers. The default partition is shown to callers under an
 * alternative id and name, and each method maps that alternative id back before matching. Status
 * queries go to the local LogImporterService client, archive tests check an NFS location through
 * FileUtils, and failures reach callers as ApiProvidersException with an HTTP code and per-field
 * details.
 */
package com.vmware.loginsight.api.providers.partitioning;

import com.vmware.loginsight.api.errors.partitioning.LogPartitioningError;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.api.providers.AuditLogger;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;
import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.RemoteFsCheckResult;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.rpc.clientconnpool.LogImporterServiceClientPools;
import com.vmware.loginsight.config.DataPartitionDef;
import com.vmware.loginsight.config.LogPartitioningConfig;
import com.vmware.loginsight.ingestion.importer.LogImporterService;
import com.vmware.loginsight.ingestion.importer.LogPartitionStatusRequest;
import com.vmware.loginsight.ingestion.importer.LogPartitionStatusResponse;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.RBACUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.OptionalInt;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.logging.log4j.Logger;

public class LogPartitioningProvider {

    private static final Logger logger = CustomLogger.getLogger(LogPartitioningProvider.class);

    /**
     * One audit logger is shared by every instance and records who made each change that was
     * saved.
     */
    private final static AuditLogger auditLogger = new AuditLogger();

    private static LogPartitioningProvider instance = null;

    /**
     * Synchronized so that concurrent first calls still create and return a single instance.
     */
    public static synchronized LogPartitioningProvider getInstance() {
        if (instance == null) {
            instance = new LogPartitioningProvider();
        }
        return instance;
    }

    /**
     * Returns every non-internal partition in configuration order, with the default partition
     * renamed to its alternative name and id so callers never see its real id.
     */
    public List<LogPartitioningRequestResponse> getAll() throws ApiProvidersException {

        List<DataPartitionDef> partitions = new ArrayList<>(loadConfig().getPartitions().size());
        for (DataPartitionDef partition : loadConfig().getPartitions()) {
            if (partition.isInternal()) {
                continue;
            }
            partitions.add(shownPartition(partition));
        }
        return partitions.stream().map(LogPartitioningRequestResponse::new).collect(Collectors.toList());
    }

    /**
     * A copy of the partition as the API shows it: the default partition under its alternative id
     * and name. The renaming is applied to the copy, not to the entry in the loaded list.
     */
    private static DataPartitionDef shownPartition(DataPartitionDef partition) {
        DataPartitionDef cur = new DataPartitionDef(partition);
        if (cur.getId().equals(DataPartitionDef.getDefaultPartitionId())) {
            cur.setName(DataPartitionDef.getDefaultPartitionAlternativeName());
            cur.setId(DataPartitionDef.getDefaultPartitionAlternativeId());
        }
        return cur;
    }

    /**
     * The alternative id is mapped to the real default id before the search, and internal
     * partitions never match, so asking for one gives the same not-found error as an unknown id.
     */
    public LogPartitioningRequestResponse getConfigById(String partitionId) throws ApiProvidersException {

        List<DataPartitionDef> partitions = loadConfig().getPartitions();
        if (partitionId.equals(DataPartitionDef.getDefaultPartitionAlternativeId())) {
            partitionId = DataPartitionDef.getDefaultPartitionId();
        }
        for (DataPartitionDef partition : partitions) {
            if (partition.getId().equals(partitionId) && !partition.isInternal()) {
                return new LogPartitioningRequestResponse(shownPartition(partition));
            }
        }

        HashMap<String, Enum<?>> errorDetails = new HashMap<>();
        errorDetails.put("id", LogPartitioningError.NOT_EXISTS);

        throw new ApiProvidersException(
                ApiProvidersException.HttpResponseCode.NOT_FOUND, ErrorBody.ErrorCode.FIELD_ERROR,
                errorDetails, "No such data partition was found.");
    }

    /**
     * The alternative id is used only for the RPC; the response keeps the id the caller passed.
     */
    public LogPartitioningStatusResponse getStatusById(String partitionId) throws ApiProvidersException {
        try {
            String id = partitionId;
            if (id.equals(DataPartitionDef.getDefaultPartitionAlternativeId())) {
                id = DataPartitionDef.getDefaultPartitionId();
            }
            LogImporterService.Iface client = LogImporterServiceClientPools.getInstance().getLocalClientStub();
            LogPartitionStatusResponse response = client.getLogPartitionStatus(new LogPartitionStatusRequest(id));
            return new LogPartitioningStatusResponse(partitionId, response.getPartitionSize(),
                    response.getOldestLogTime());
        } catch (Exception ex) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR,
                    "Failed to get status for partition : " + partitionId);
        }
    }

    /**
     * Order matters: request validation runs first, then the default-name and duplicate-name
     * checks, and only then is the partition appended, saved and audited. The returned response is
     * a fresh empty object.
     */
    public LogPartitioningConfigResponse add(LogPartitioningRequestResponse request, RBACUser executor)
            throws ApiProvidersException {

        validateRequest(request, false);

        LogPartitioningConfigResponse response = new LogPartitioningConfigResponse();
        LogPartitioningConfig configSection = loadConfig();
        List<DataPartitionDef> partitions = configSection.getPartitions();
        DataPartitionDef partitionDef = request.convertToConfig();

        // Rejects an empty name or the default partition's alternative name with a conflict, so
        // the default cannot be added a second time under that name.
        if (StringUtils.empty(partitionDef.getName()) || partitionDef.getName()
                .equals(DataPartitionDef.getDefaultPartitionAlternativeName())) {

            HashMap<String, Enum<?>> errorDetails = new HashMap<>();
            errorDetails.put("name", LogPartitioningError.ALREADY_EXISTS);

            throw new ApiProvidersException(
                    ApiProvidersException.HttpResponseCode.CONFLICT, ErrorBody.ErrorCode.FIELD_ERROR,
                    errorDetails, "Cannot re-add the default data partition.");
        }

        // The duplicate test compares names exactly and includes internal partitions, since none
        // are filtered out here.
        if (partitions.stream().anyMatch(p -> p.getName().equals(partitionDef.getName()))) {

            HashMap<String, Enum<?>> errorDetails = new HashMap<>();
            errorDetails.put("name", LogPartitioningError.ALREADY_EXISTS);

            throw new ApiProvidersException(
                    ApiProvidersException.HttpResponseCode.CONFLICT, ErrorBody.ErrorCode.FIELD_ERROR,
                    errorDetails, "Data partition with specified name already exists.");
        }
        partitions.add(new DataPartitionDef(partitionDef));
        ApiProvidersHelper.saveConfig(configSection);
        auditLogger.logAudit("Added new data partition: '" + partitionDef.getName() + "'.", executor);
        return response;
    }

    /**
     * Edits replace a stored partition found by id. The id is required, the alternative default id
     * is mapped to the real one, and the name must stay the same.
     */
    public LogPartitioningConfigResponse edit(LogPartitioningRequestResponse request, RBACUser executor)
            throws ApiProvidersException {

        validateRequest(request, false);

        LogPartitioningConfigResponse response = new LogPartitioningConfigResponse();
        LogPartitioningConfig configSection = loadConfig();
        List<DataPartitionDef> partitions = configSection.getPartitions();
        DataPartitionDef partitionDef = request.convertToConfig();

        if (partitionDef.getId() == null) {
            throw new ApiProvidersException(
                    ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR,
                    "No partition ID was specified.");
        }
        if (partitionDef.getId().equals(DataPartitionDef.getDefaultPartitionAlternativeId())) {
            partitionDef.setId(DataPartitionDef.getDefaultPartitionId());
        }

        // Takes the index of the first partition with a matching id, so the replacement below
        // lands at the same position in the list.
        OptionalInt edited = IntStream.range(0, partitions.size())
                .filter(i -> partitionDef.getId().equals(partitions.get(i).getId())).findFirst();
        if (!edited.isPresent()) {
            HashMap<String, Enum<?>> errorDetails = new HashMap<>();
            errorDetails.put("id", LogPartitioningError.NOT_EXISTS);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND,
                    ErrorBody.ErrorCode.FIELD_ERROR, errorDetails, "No such data partition to edit.");
        }
        DataPartitionDef targetPartition = partitions.get(edited.getAsInt());
        if (!targetPartition.getName().equals(partitionDef.getName())) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                    ErrorBody.ErrorCode.FIELD_ERROR, "Data partition name cannot be changed.");
        }
        // A definition equal to the stored one returns at once, with no save and no audit entry.
        if (partitionDef.equals(targetPartition)) {
            return response;
        }
        partitions.set(edited.getAsInt(), partitionDef);
        ApiProvidersHelper.saveConfig(configSection);
        auditLogger.logAudit("Updated data partition: '" + partitionDef.getName() + "'.", executor);
        return response;
    }

    /**
     * Removes the first non-internal partition whose id matches exactly. The alternative id is not
     * mapped here, so it is rejected outright.
     */
    public void delete(String partitionId, RBACUser executor) throws ApiProvidersException {

        LogPartitioningConfig configSection = loadConfig();
        List<DataPartitionDef> partitions = configSection.getPartitions();
        // An empty id is reported with the same default-partition message as the alternative id.
        if (StringUtils.empty(partitionId) || partitionId.equals(DataPartitionDef.getDefaultPartitionAlternativeId())) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                    ErrorBody.ErrorCode.FIELD_ERROR, null, "Cannot delete default data partition.");
        }

        Iterator<DataPartitionDef> iterator = partitions.iterator();
        while (iterator.hasNext()) {
            DataPartitionDef partition = iterator.next();
            if (partition.getId().equals(partitionId) && !partition.isInternal()) {
                // Removing through the iterator keeps the loop valid while the list changes. The
                // method returns right after the save, so at most one entry is removed.
                iterator.remove();
                ApiProvidersHelper.saveConfig(configSection);
                auditLogger.logAudit("Removed data partition: '" + partition.getName() + "'.", executor);
                return;
            }
        }

        // Reached when no id matched or the only match was internal.
        HashMap<String, Enum<?>> errorDetails = new HashMap<>();
        errorDetails.put("id", LogPartitioningError.NOT_EXISTS);
        throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND,
                ErrorBody.ErrorCode.FIELD_ERROR, errorDetails, "No such data partition to delete.");
    }

    /**
     * Checks in two stages: first that the archive location parses as an NFS location, then that
     * the mount is writable. Each stage has its own bad-request error.
     */
    public LogPartitioningArchiveTestResponse testArchive(LogPartitioningRequestResponse request)
            throws ApiProvidersException {

        validateRequest(request, false);

        String archiveLocation = request.getArchiveLocation();

        if (FileUtils.parseNfsLocation(archiveLocation) == null) {
            HashMap<String, String> errorDetails = getErrorDetails(new RemoteFsCheckResult(false,
                    RemoteFsCheckResult.RemoteFsCheckError.CANNOT_PARSE_ARCHIVE_LOCATION, null));

            throw new ApiProvidersException(
                    ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.TEST_ERROR,
                    errorDetails, "Archive location is not in a valid format.");
        }

        // A result with success set but a non-null errorType is treated as a warning, not a
        // failure.
        RemoteFsCheckResult checkResult = FileUtils.testWritableNfsMount(archiveLocation);
        if (!checkResult.success) {
            HashMap<String, String> errorDetails = getErrorDetails(checkResult);

            throw new ApiProvidersException(
                    ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.TEST_ERROR,
                    errorDetails, "NFS test failed.");
        }

        LogPartitioningArchiveTestResponse response = new LogPartitioningArchiveTestResponse();
        if (checkResult.errorType != null) {
            logger.warn("NFS mount succeeded with warning. Reason: " + checkResult.errorType);
            // The warning is the error type qualified by the API errors package and is not
            // lowercased, unlike the errorType in getErrorDetails.
            response.setWarning(String.format("%s.%s",
                    ApiProvidersHelper.DEFAULT_API_ERRORS_PACKAGE, checkResult.errorType));
        }
        return response;
    }

    /**
     * Builds the details map for a failed check. errorType is the package-qualified name in lower
     * case, and errorMessage is added only when the check gave one.
     */
    private HashMap<String, String> getErrorDetails(RemoteFsCheckResult checkResult) {
        HashMap<String, String> result = new HashMap<>();
        result.put("errorType",
                String.format("%s.%s", ApiProvidersHelper.DEFAULT_API_ERRORS_PACKAGE, checkResult.errorType)
                        .toLowerCase());
        if (checkResult.errorMessage != null) {
            result.put("errorMessage", checkResult.errorMessage);
        }
        return result;
    }

    /**
     * Protected so that a subclass can supply the configuration in another way; every public
     * method reads through this call.
     */
    protected LogPartitioningConfig loadConfig() throws ApiProvidersException {
        return ApiProvidersHelper.loadConfig(LogPartitioningConfig.class);
    }

    /**
     * Collects all field errors from the request and throws them together in one bad-request
     * exception instead of stopping at the first error.
     */
    private void validateRequest(LogPartitioningRequestResponse request, boolean isTest) throws ApiProvidersException {
        ValidationErrors errors = request.getValidationErrors(isTest);
        if (errors.hasErrors()) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                    ErrorBody.ErrorCode.FIELD_ERROR, errors.getErrors(), "Incorrect request parameters.");
        }
    }
}

/*
 * Serves create, read, update and delete for RBAC data sets. Each call builds a fresh
 * RBACDataSetDAO from the current directory providers, works on RBACDataSet objects, and returns
 * them in the serialized response form. Lookups by id go through getDataSetById, which turns a
 * missing data set into NOT_FOUND; storage and RBAC failures become a generic INTERNAL_ERROR.
 * Every successful change writes an audit entry naming the executing user.
 */
package com.vmware.loginsight.api.providers.rbac;

import com.vmware.loginsight.api.errors.rbac.DataSetsError;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.api.providers.AuditLogger;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.cassandra.CassandraException;
import com.vmware.loginsight.database.dao.DirectoryManager;
import com.vmware.loginsight.database.dao.RBACDataSetDAO;
import com.vmware.loginsight.rbac.RBACDataSet;
import com.vmware.loginsight.rbac.RBACException;
import com.vmware.loginsight.rbac.RBACUser;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class RBACDataSetsProvider {
    /**
     * Shared by all calls; audit lines are written only after the store operation has returned.
     */
    private static final AuditLogger auditLogger = new AuditLogger();
    private static final String DEFAULT_INTERNAL_ERROR_MESSAGE = "Failed to process request.";
    /**
     * Created lazily on the first getInstance call and reused afterwards; the class keeps no
     * instance fields.
     */
    private static RBACDataSetsProvider instance = null;

    public static RBACDataSetsProvider getInstance() {
        if (instance == null) {
            instance = new RBACDataSetsProvider();
        }
        return instance;
    }

    public List<RBACResponse.DataSetResponse.SerializedDataSet> getAllDataSets() throws ApiProvidersException {
        try {
            List<RBACDataSet> dataSets = new RBACDataSetDAO(DirectoryManager.getInstance()
                    .makeDirectoryProviders()).getAllDataSets();
            return RBACResponse.DataSetResponse.SerializedDataSet.serialize(dataSets);
        } catch (CassandraException ex) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR,
                    DEFAULT_INTERNAL_ERROR_MESSAGE);
        }
    }

    /**
     * A missing id is handled inside getDataSetById, so this method does no null handling of its
     * own.
     */
    public RBACResponse.DataSetResponse.SerializedDataSet getDataSet(UUID dataSetId) throws ApiProvidersException {
        final RBACDataSet dataSet = getDataSetById(dataSetId);
        return new RBACResponse.DataSetResponse.SerializedDataSet(dataSet);
    }

    public RBACResponse.DataSetResponse.SerializedDataSet createDataSet(RBACRequest.UpsertDataSetRequest request, RBACUser executor) throws ApiProvidersException {
        // Validation runs before any database access, passing true for both flags where
        // updateDataSet passes false for both.
        request.validateUpsertDataSetRequest(true, true);
        try {
            RBACDataSetDAO dataSetDAO = new RBACDataSetDAO(DirectoryManager.getInstance().makeDirectoryProviders());

            checkNameIsFree(dataSetDAO, request.getName());

            final RBACDataSet dataSet = dataSetDAO.createDataSet(
                    request.getName(),
                    request.getDescription(),
                    request.getType(),
                    request.getDefinitionForDB()
            );

            // The audit entry uses the name stored on the created object.
            auditLogger.logAudit("DataSet '" + dataSet.getName() + "' created.", executor);

            return new RBACResponse.DataSetResponse.SerializedDataSet(dataSet);
        } catch (RBACException | CassandraException ex) {
            // RBAC and storage failures map to the same INTERNAL_ERROR, and their details are
            // dropped.
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR,
                    DEFAULT_INTERNAL_ERROR_MESSAGE);
        }
    }

    /**
     * Names must be unique: the scan over every data set rejects an exact, case-sensitive match
     * with CONFLICT before anything is written.
     */
    private static void checkNameIsFree(RBACDataSetDAO dataSetDAO, String name) throws ApiProvidersException, CassandraException {
        for (RBACDataSet dataset : dataSetDAO.getAllDataSets()) {
            if (dataset.getName().equals(name)) {
                ApiProvidersHelper.raiseApiProvidersException(ApiProvidersException.HttpResponseCode.CONFLICT,
                        ErrorBody.ErrorCode.RBAC_DATASETS_ERROR,
                        null,
                        DataSetsError.DATASET_WITH_SPECIFIED_NAME_ALREADY_EXISTS,
                        DataSetsError.errorsMap);
            }
        }
    }

    public RBACResponse.DataSetResponse.SerializedDataSet updateDataSet(UUID dataSetId, RBACRequest.UpsertDataSetRequest request, RBACUser executor) throws ApiProvidersException {
        request.validateUpsertDataSetRequest(false, false);
        final RBACDataSet dataSet = getDataSetById(dataSetId);
        dataSet.setEditing(true);
        // Captured before any setter runs, so the audit message can name the data set as it was.
        String oldName = dataSet.getName();
        LinkedList<String> changes = new LinkedList<>();

        boolean nameChanged = false;
        boolean otherChanged = false;
        try {
            // A field is applied only when the request supplies it and it differs from the stored
            // value. Name is tracked apart from the changes list because the message reports it
            // with its new value.
            if (request.getName() != null && !dataSet.getName().equals(request.getName())) {
                checkNameIsFree(new RBACDataSetDAO(DirectoryManager.getInstance().makeDirectoryProviders()),
                        request.getName());
                dataSet.setName(request.getName());
                nameChanged = true;
            }
            if (request.getDescription() != null && !dataSet.getDescription().equals(request.getDescription())) {
                dataSet.setDescription(request.getDescription());
                changes.add("description");
                otherChanged = true;
            }
            if (request.getType() != null && !dataSet.getType().equals(request.getType())) {
                dataSet.setType(request.getType());
                changes.add("type");
                otherChanged = true;
            }
            // The presence of constraints triggers the check, but the comparison and the stored
            // value both use the request's database form of the definition.
            if (request.getConstraints() != null && !dataSet.getDefinition().equals(request.getDefinitionForDB())) {
                dataSet.setDefinition(request.getDefinitionForDB());
                changes.add("definition");
                otherChanged = true;
            }
            // save runs even when nothing changed, but the audit entry is written only when some
            // field did. Renaming A to B and changing the type logs: Updated DataSet 'A'. Name
            // changed to 'B'. Updated type
            dataSet.save();
            if (nameChanged || otherChanged) {
                String logMessage = "Updated DataSet '" + oldName + "'";
                if (nameChanged) {
                    logMessage += ". Name changed to '" + dataSet.getName() + "'";
                }
                if (otherChanged) {
                    logMessage += ". Updated " + String.join(", ", changes);
                }

                auditLogger.logAudit(logMessage, executor);
            }

            return new RBACResponse.DataSetResponse.SerializedDataSet(dataSet);
        } catch (
                RBACException | CassandraException ex) {
            // RBAC and storage failures map to INTERNAL_ERROR; getDataSetById has already mapped
            // storage errors for the lookup.
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR,
                    DEFAULT_INTERNAL_ERROR_MESSAGE);
        }
    }

    public void deleteDataSet(UUID dataSetId, RBACUser executor) throws ApiProvidersException {
        final RBACDataSet dataSet = getDataSetById(dataSetId);
        try {
            // Built before delete so it still holds the name; the audit entry is written only if
            // delete does not throw.
            String logMessage = "DataSet '" + dataSet.getName() + "' deleted";
            dataSet.delete();
            auditLogger.logAudit(logMessage, executor);
        } catch (RBACException ex) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR,
                    DEFAULT_INTERNAL_ERROR_MESSAGE);
        }
    }

    private RBACDataSet getDataSetById(UUID dataSetId) throws ApiProvidersException {
        try {
            RBACDataSetDAO dataSetDAO = new RBACDataSetDAO(DirectoryManager.getInstance()
                    .makeDirectoryProviders());
            RBACDataSet dataSet = dataSetDAO.getDataSet(dataSetId);

            // A null from the DAO means no data set has this id and is reported as NOT_FOUND.
            if (dataSet == null) {
                ApiProvidersHelper.raiseApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND,
                        ErrorBody.ErrorCode.RBAC_DATASETS_ERROR,
                        null,
                        DataSetsError.DATASET_DOES_NOT_EXIST,
                        DataSetsError.errorsMap);
            }
            return dataSet;
        } catch (CassandraException ex) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR,
                    DEFAULT_INTERNAL_ERROR_MESSAGE);
        }
    }
}

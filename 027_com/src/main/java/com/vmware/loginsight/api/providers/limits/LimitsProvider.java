/*
 * Serves the limit API operations over the LimitsConfig section. Reads go through loadConfig and
 * return LimitsRequestResponse copies. Edit changes the loaded LimitDef objects in place, saves
 * the whole section back through ApiProvidersHelper and writes an audit entry. Lookup by name is
 * exact in getConfigByName but ignores case in edit. An unknown name becomes a NOT_FOUND
 * ApiProvidersException with a "name" field error, and callers share one lazily created instance
 * through getInstance.
 */
package com.vmware.loginsight.api.providers.limits;

import com.vmware.loginsight.api.errors.limits.LimitsError;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.api.providers.AuditLogger;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.config.LimitDef;
import com.vmware.loginsight.config.LimitsConfig;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.RBACUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.OptionalInt;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.logging.log4j.Logger;

public class LimitsProvider {
    private static final Logger logger = CustomLogger.getLogger(LimitsProvider.class);
    private static final AuditLogger auditLogger = new AuditLogger();

    private static LimitsProvider instance = null;

    /**
     * Synchronized so that two concurrent first calls cannot create two instances; every later
     * call returns the same object.
     */
    public static synchronized LimitsProvider getInstance(){
        if(instance == null) instance = new LimitsProvider();
        return instance;
    }

    //Returns ready for response list of all of the existing limits
    public List<LimitsRequestResponse> getAll() throws ApiProvidersException{
        // The list is sized from the current limit count. Each entry is then copied into a new
        // LimitDef, so the response objects never share instances with the loaded config section.
        List<LimitDef> limits = new ArrayList<>(loadConfig().getLimits().size());

        for (LimitDef limit: loadConfig().getLimits()){
            LimitDef current = new LimitDef(limit.getName(), limit.getValue(), limit.getReference());
            limits.add(current);
        }

        // Each copy is wrapped one to one in config order, so an empty section yields an empty
        // list.
        return limits.stream().map(LimitsRequestResponse::new).collect(Collectors.toList());
    }

    public LimitsRequestResponse getConfigByName(String limitName) throws ApiProvidersException{
        List<LimitDef> limits = loadConfig().getLimits();

        for (LimitDef limit: limits){
            // The match is case-sensitive and the first hit wins. A null limitName never matches,
            // so it falls through to the not-found error.
            if (limit.getName().equals(limitName)){
                return new LimitsRequestResponse(new LimitDef(limit.getName(), limit.getValue(), limit.getReference()));
            }
        }
        //if we haven't found a match
        HashMap<String, Enum<?>> errorDetails = new HashMap<>();
        errorDetails.put("name", LimitsError.NOT_EXISTS);
        throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND, ErrorBody.ErrorCode.FIELD_ERROR, errorDetails, "No such limit found.");
    }

    public LimitsConfigResponse edit(LimitsRequestResponse request, String limitName, RBACUser executor) throws ApiProvidersException{
        LimitsConfigResponse response = new LimitsConfigResponse();  //return response
        LimitsConfig configSection = loadConfig();

        List<LimitDef> limits = configSection.getLimits();
        //check if the limit with such name exists
        OptionalInt edited =
                IntStream.range(0, limits.size()).filter(i -> limitName.equalsIgnoreCase(limits.get(i).getName())).findFirst();
        // This is only an existence check, a case-insensitive search for the first matching index.
        // It runs before any field is touched, so an unknown name fails without changing or saving
        // anything.
        if (!edited.isPresent()) {
            HashMap<String,Enum<?>> errorDetails=new HashMap<>();
            errorDetails.put("name", LimitsError.NOT_EXISTS);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND,ErrorBody.ErrorCode.FIELD_ERROR,errorDetails,"No such limit to edit.");
        }

        // Every limit whose name equals limitName, ignoring case, is updated. Names that differ
        // only in case would all get the same value and reference.
        for (LimitDef limit: limits){
            if (limit.getName().equalsIgnoreCase(limitName)){
                // A null field in the request means leave it unchanged. A request with both fields
                // null still saves the section and writes an audit entry.
                if (request.getValue() != null){
                    // The value is stored as a string but must be a whole number from 0 to
                    // Integer.MAX_VALUE inclusive. "0" and "2147483647" pass, while "-1",
                    // "2147483648" and "abc" return BAD_REQUEST before anything is saved.
                    Long parsedValue = StringUtils.parseLong(request.getValue());
                    if (parsedValue == null || parsedValue < 0 || parsedValue > Integer.MAX_VALUE){
                        HashMap<String,Enum<?>> errorDetails=new HashMap<>();
                        errorDetails.put("value", LimitsError.BAD_REQUEST);
                        throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,ErrorBody.ErrorCode.FIELD_ERROR,errorDetails,"Value is not in positive integer range");
                    }
                    limit.setValue(request.getValue());
                }
                if (request.getReference() != null){
                    limit.setReference(request.getReference());
                }
            }
        }

        // Saves the whole section, including the in-place changes. The audit entry below is
        // written only after this call returns.
        ApiProvidersHelper.saveConfig(configSection);
        auditLogger.logAudit("Updated limit: '" + limitName + "'.", executor);
        // The response is returned as newly constructed and does not carry the edited values.
        return response;
    }


    /**
     * Every call reads the section again through ApiProvidersHelper. The cast relies on loadConfig
     * returning an instance of the class it was given.
     */
    public LimitsConfig loadConfig() throws ApiProvidersException {
        return ApiProvidersHelper.loadConfig(LimitsConfig.class);
    }

    private void validateRequest(LimitsRequestResponse request, boolean isTest) throws ApiProvidersException {

        ValidationErrors errors = request.getValidationErrors(isTest);
        if (errors.hasErrors()) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR, errors.getErrors(), "Incorrect request parameters.");
        }
    }
}

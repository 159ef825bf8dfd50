/*
 * Manages log mask rules kept in the LogMaskConfig section. Each call loads the section through
 * loadConfig and works on its rule list; a change is written back with
 * ApiProvidersHelper.saveConfig and then recorded by the audit logger. getInstance hands out one
 * shared provider. add enforces unique names and a limit of five rules, addBatch runs add per
 * request and collects each outcome, edit merges a partial request over the stored rule, and
 * delete removes a rule by id. Failures surface as ApiProvidersException carrying an HTTP status
 * and per-field error details.
 */
package com.vmware.loginsight.api.providers.logMask;

import com.vmware.loginsight.aaa.vidm.commons.ResponseCode;
import com.vmware.loginsight.api.errors.logMask.LogMaskError;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.api.providers.AuditLogger;
import com.vmware.loginsight.api.providers.BatchConfigResponse;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.config.LogMaskConfig;
import com.vmware.loginsight.config.LogMaskRuleDef;
import com.vmware.loginsight.rbac.RBACUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.OptionalInt;
import java.util.stream.IntStream;

/**
 * The class is design to provide configuration management functions bypassing domain
 * specific details.
 */
public class LogMaskProvider {

	private static final AuditLogger auditLogger = new AuditLogger();
	/**
	 * add refuses a new rule once the stored list already holds this many, so add itself never
	 * grows the list past five.
	 */
	private static final int MAX_LOGMASKS = 5;
	private static LogMaskProvider instance = null;

	/**
	 * Synchronized lazy creation, so concurrent first callers still end up sharing a single
	 * provider.
	 */
	public synchronized static LogMaskProvider getInstance() {
		if (instance == null) {
			instance = new LogMaskProvider();
		}
		return instance;
	}

	/**
	 * Returns a list of LogMask rules
	 */
	public List<LogMaskResponse> getAll() throws ApiProvidersException {
		// Converts each stored rule in list order; an empty rule list gives an empty response
		// list.
		List<LogMaskRuleDef> logMaskRules = loadConfig().getMaskRules();
		List<LogMaskResponse> response = new ArrayList<>(logMaskRules.size());
		for (LogMaskRuleDef maskRule : logMaskRules) {
			response.add(new LogMaskResponse(maskRule));
		}
		return response;
	}

	/**
	 * Returns one mask rule by requested id.
	 */
	public LogMaskResponse getById(String logMaskRuleId) throws ApiProvidersException {
		// Linear scan for the first rule whose id equals the argument.
		for (LogMaskRuleDef logMaskRule : loadConfig().getMaskRules()) {
			if (logMaskRule.getId().equals(logMaskRuleId)) {
				return new LogMaskResponse(logMaskRule);
			}
		}
		// Falling out of the loop means no id matched, reported as 404 with an "id" field error.
		HashMap<String, Enum<?>> errorDetails = new HashMap<>();
		errorDetails.put("id", LogMaskError.NOT_EXISTS);
		throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND,
				ErrorBody.ErrorCode.FIELD_ERROR, errorDetails, "No such mask rule was found");
	}

	/**
	 * Adds new LogMask rule.
	 *
	 * @return message describing the added mask rule
	 */
	public String add(LogMaskRequest request, RBACUser executor) throws ApiProvidersException {
		// require=true makes name, fieldName and selector mandatory and checks the name pattern
		// before any config is loaded.
		request.validateRequest(true);
		LogMaskConfig configSection = loadConfig();
		List<LogMaskRuleDef> logMasks = configSection.getMaskRules();
		// The name check comes before the limit check, so a duplicate name gets 409 even when the
		// list is already full.
		if (logMasks.stream().anyMatch(p -> p.getName().equals(request.getName()))) {
			HashMap<String, Enum<?>> errorDetails = new HashMap<>();
			errorDetails.put("name", LogMaskError.ALREADY_EXISTS);
			throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.CONFLICT,
					ErrorBody.ErrorCode.FIELD_ERROR, errorDetails, "Mask rule with specified name already exists");
		}
		
		// For example, with five rules stored a sixth add is refused with 400 and LIMIT_ERROR,
		// whatever its name.
		if (logMasks.size() >= MAX_LOGMASKS) {
			throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
					ErrorBody.ErrorCode.LIMIT_ERROR, null, String.format("more than %s log-mask rules are not supported", MAX_LOGMASKS));
		}
		
		// convertToConfig can still fail on a bad filter or selector; it runs before the list is
		// touched, so nothing is saved in that case.
		LogMaskRuleDef logMaskRule = request.convertToConfig();
		logMasks.add(logMaskRule);
		// The whole section is saved, and the audit entry is written only after a successful save.
		ApiProvidersHelper.saveConfig(configSection);
		String msg = "Added new log mask rule: '" + logMaskRule.getName() + "'.";
		auditLogger.logAudit(msg, executor);
		return msg;
	}

	/**
	 * Adds list of Log Mask rules and return the result
	 * for each rule separately
	 */
	public BatchConfigResponse addBatch(LogMaskBatchRequest request, RBACUser executor) throws ApiProvidersException {
		// An absent set rejects the batch outright; an empty set skips the loop and returns an
		// empty response.
		if (request.getLogMaskRules() == null) {
			throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
					ErrorBody.ErrorCode.FIELD_ERROR, "No mask rules were specified");
		}
		BatchConfigResponse batchConfigResponse = new BatchConfigResponse();
		boolean allAdded = true;
		// Each add loads and saves on its own, so rules added earlier stay saved when later ones
		// fail. A later request reusing an earlier name in the same batch hits the duplicate
		// check, and with four rules stored a batch of three adds one and gets 400 for the other
		// two.
		for (LogMaskRequest req : request.getLogMaskRules()) {
			try {
				String response = add(req, executor);
				batchConfigResponse.addResponse(req.getName(), ResponseCode.CREATED.getValue(), response);
			} catch (ApiProvidersException ex) {
				allAdded = false;
				batchConfigResponse.addResponse(req.getName(), ex.getHttpResponseCode().getStatusCode(),
						ex.getErrorBody().getErrorMessage());
			}
		}
		// Per-rule entries are kept only when at least one rule failed; full success returns an
		// empty multistatus.
		if (allAdded) {
			batchConfigResponse.getMultistatus().clear();
		}
		return batchConfigResponse;
	}

	/**
	 * Edits requested Log mask rule.
	 */
	public void edit(LogMaskRequest request, String logMaskRuleId, RBACUser executor) throws ApiProvidersException {

		// require=false leaves every field optional for a partial update, though a given name must
		// still match the name pattern.
		request.validateRequest(false);

		if (logMaskRuleId == null) {
			throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
					ErrorBody.ErrorCode.FIELD_ERROR, "No mask rule Id was specified");
		}
		LogMaskConfig configSection = loadConfig();
		List<LogMaskRuleDef> logMaskRules = configSection.getMaskRules();
		// The index of the first rule with this id is kept so the rule can be replaced in place
		// later.
		OptionalInt edited = IntStream.range(0, logMaskRules.size())
				.filter(i -> logMaskRuleId.equals(logMaskRules.get(i).getId())).findFirst();
		if (!edited.isPresent()) {
			HashMap<String, Enum<?>> errorDetails = new HashMap<>();
			errorDetails.put("id", LogMaskError.NOT_EXISTS);
			throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND,
					ErrorBody.ErrorCode.FIELD_ERROR, errorDetails, "No such log mask rule to edit");
		}
		LogMaskRuleDef target = logMaskRules.get(edited.getAsInt());
		// Do not allow edit name
		if (request.getName() != null && !target.getName().equals(request.getName())) {
			// A null name or the stored name passes; any other name is refused with 400.
			HashMap<String, Enum<?>> errorDetails = new HashMap<>();
			errorDetails.put("name", LogMaskError.NAME_MUST_BE_UNIQUE);
			throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
					ErrorBody.ErrorCode.FIELD_ERROR, errorDetails, "Log mask rule name can not be changed");
		}
		// Copying the stored name ensures convertToConfig gets a name even when the request left
		// it out.
		request.setName(target.getName());
		// Each missing field is taken from the stored rule, so a request with only enabled=false
		// keeps the other values. The stored filter and selector are parsed objects and go back as
		// text through toString, so convertToConfig parses them again.
		if (request.getEnabled() == null) {
			request.setEnabled(target.getEnabled());
		}
		if (request.getApplyLogsFilter() == null) {
			request.setApplyLogsFilter(target.getApplyLogsFilter().toString());
		}
		if (request.getFieldName() == null) {
			request.setFieldName(target.getFieldName());
		}
		if(request.getSelector() == null) {
			request.setSelector(target.getSelector().toString());
		}
		if(request.getMaskValue() == null) {
			request.setMaskValue(target.getMaskValue());
		}
		
		LogMaskRuleDef logMaskRule = request.convertToConfig();
		// When LogMaskRuleDef.equals reports the rebuilt rule equal to the stored one, nothing is
		// saved or audited.
		if (logMaskRule.equals(target)) {
			return;
		}

		// set keeps the rule at its original position in the list.
		logMaskRules.set(edited.getAsInt(), logMaskRule);
		ApiProvidersHelper.saveConfig(configSection);
		auditLogger.logAudit("Updated log mask rule: '" + logMaskRule.getName() + "'.", executor);
	}

	/**
	 * Removes the first rule whose id matches, saves, and audits; an unknown id ends in 404.
	 */
	public void delete(String logMaskRuleId, RBACUser executor) throws ApiProvidersException {
		LogMaskConfig configSection = loadConfig();
		List<LogMaskRuleDef> logMasks = configSection.getMaskRules();
		Iterator<LogMaskRuleDef> iterator = logMasks.iterator();
		while (iterator.hasNext()) {
			LogMaskRuleDef logMaskRule = iterator.next();
			if (logMaskRule.getId().equals(logMaskRuleId)) {
				// Removing through the iterator keeps the iteration valid while the list shrinks.
				iterator.remove();
				ApiProvidersHelper.saveConfig(configSection);
				auditLogger.logAudit("Removed log mask rule: '" + logMaskRule.getName() + "'.", executor);
				return;
			}
		}
		HashMap<String, Enum<?>> errorDetails = new HashMap<>();
		errorDetails.put("id", LogMaskError.NOT_EXISTS);
		throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND,
				ErrorBody.ErrorCode.FIELD_ERROR, errorDetails, "No such log mask rule to delete");
	}

	/**
	 * Loads the log mask configuration section.
	 */
	protected LogMaskConfig loadConfig() throws ApiProvidersException {
		// Protected, so a subclass can supply the config section from elsewhere.
		return ApiProvidersHelper.loadConfig(LogMaskConfig.class);
	}
}

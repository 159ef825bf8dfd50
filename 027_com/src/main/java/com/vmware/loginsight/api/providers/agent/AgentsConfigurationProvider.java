/*
 * Serves the API's agent operations: it reads agent status from the cluster and edits the agent
 * group definitions held in the collection-agents configuration. Status reads go through
 * fetchClusterAgentData, which asks the daemon service for the per-node agent map statistic and
 * deserializes it; listing returns every agent, and searching keeps those that match a parsed
 * criteria expression. Group writes read the current CollectionAgentsConfig through getConfig,
 * change its class map keyed by group name and namespace, and write the whole configuration back
 * through setConfig. A separate validation path compares INI section names in a group's config
 * with those of other groups and reports clashes as CONFLICT errors carrying
 * AgentINIValidationError details.
 */
package com.vmware.loginsight.api.providers.agent;

import com.vmware.loginsight.agents.AgentAttrParserContext;
import com.vmware.loginsight.agents.AgentClassId;
import com.vmware.loginsight.agents.AgentINIConfig;
import com.vmware.loginsight.agents.AgentStatusData;
import com.vmware.loginsight.api.APIConfigManager;
import com.vmware.loginsight.api.errors.agent.AgentError;
import com.vmware.loginsight.api.errors.agents.AgentsError;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.commons.CollectionUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.expr.ExprNode;
import com.vmware.loginsight.commons.expr.ParseError;
import com.vmware.loginsight.commons.rpc.clientconnpool.DaemonCommandsClientPools;
import com.vmware.loginsight.config.AgentClassConfig;
import com.vmware.loginsight.config.CollectionAgentsConfig;
import com.vmware.loginsight.config.ConfigWriter;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.daemon.protocol.commands.DaemonCommands;
import com.vmware.loginsight.daemon.protocol.commands.SetConfigRequest;
import com.vmware.loginsight.daemon.protocol.commands.SetConfigResult;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.services.ServiceName;
import com.vmware.loginsight.stats.CacheOptions;
import com.vmware.loginsight.stats.ClusterStatsRequest;
import com.vmware.loginsight.stats.ClusterStatsResponse;
import com.vmware.loginsight.stats.ClusterStatsResponseData;
import com.vmware.loginsight.stats.RequestType;
import com.vmware.loginsight.stats.StatData;
import com.vmware.loginsight.stats.StatDeserializer;
import com.vmware.loginsight.stats.StatId;
import com.vmware.loginsight.web.thrift.ThriftStubsRegistry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.Logger;

public class AgentsConfigurationProvider {

    private static final Logger logger = CustomLogger.getLogger(AgentsConfigurationProvider.class);

    /**
     * Every internal failure is reported to the caller with this generic text, so the underlying
     * cause appears only in the server log, and only where the code logs it.
     */
    private static final String DEFAULT_INTERNAL_ERROR_MESSAGE = "Failed to process request.";

    /**
     * Section names that any number of groups may define; validateAgentConfigSections never
     * reports these as conflicts.
     */
    private static final List<String> GENERAL_SECTIONS = Arrays.asList("server", "logging", "storage", "update");

    /** Singleton instance. */
    private static AgentsConfigurationProvider instance;

    /**
     * Get (creating if needed) singleton instance
     * @return the singleton instance
     */
    public static synchronized AgentsConfigurationProvider getInstance() {
        // The method is synchronized, so concurrent first calls still create a single instance.
        if (instance == null) {
            instance = new AgentsConfigurationProvider();
        }
        return instance;
    }

    /**
     * Protected rather than private, so a subclass can be created and can override the protected
     * config and stats accessors.
     */
    protected AgentsConfigurationProvider() {
    }

    /**
     * List the status of all agents known to the cluster.
     * @return AgentsResponse
     * @throws ApiProvidersException
     */
    public AgentsResponse getAgentsList() throws ApiProvidersException {
        // The agent map's values are copied into a new list, so the response does not hold a view
        // of the map returned by fetchClusterAgentData.
        ArrayList<AgentStatusData> agents = new ArrayList<AgentStatusData>();
        Map<String, AgentStatusData> clusterAgentData = fetchClusterAgentData();
        agents.addAll(clusterAgentData.values());
        return new AgentsResponse(agents);
    }

    /**
     * List the configured agent groups.
     * @return AgentsResponse
     * @throws ApiProvidersException
     */
    public AgentsResponse getAgentsGroups() throws ApiProvidersException {
        // Each configured class becomes one serialized group entry; the order follows the TreeMap
        // of AgentClassId keys.
        Collection<AgentClassConfig> agentGroups = getAgentGroups();
        List<AgentsResponse.SerializedAgentClassConfig> groups = new ArrayList<AgentsResponse.SerializedAgentClassConfig>();
        for (AgentClassConfig agentGroup : agentGroups) {
            groups.add(new AgentsResponse.SerializedAgentClassConfig(agentGroup));
        }
        AgentsResponse response = new AgentsResponse();
        response.setGroups(groups);
        return response;
    }

    /**
     * Search agents matching the requested criteria.
     * @param request AgentsRequest
     * @return AgentsResponse
     * @throws ApiProvidersException
     */
    public AgentsResponse searchAgents(AgentsRequest request) throws ApiProvidersException {
        // A null or empty criteria string means no filter, so every known agent is returned.
        if (StringUtils.empty(request.getCriteria())) {
            return getAgentsList();
        } else {
            try {
                // The criteria is parsed against agent attributes; a syntax error becomes
                // BAD_REQUEST with CRITERIA_PARSING_ERROR instead of an internal error.
                ExprNode expr = ExprNode.parse(request.getCriteria(), new AgentAttrParserContext());
                return new AgentsResponse(loadMatchingAgents(expr));
            } catch (ParseError ex) {
                ApiProvidersHelper.raiseApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.AGENT_ERROR,
                        null, AgentsError.CRITERIA_PARSING_ERROR, AgentsError.errorsMap);
                return null;
            }
        }
    }

    /**
     * Delete a group of agents specified by the class name.
     * @param groupName
     * @param cpNameSpace
     * @throws ApiProvidersException
     */
    public void deleteAgentsGroup(String groupName, String cpNameSpace) throws ApiProvidersException {
        try {
            // Groups are identified by name together with namespace, so the same name in two
            // namespaces refers to two different groups.
            AgentClassId agentId = new AgentClassId(groupName, cpNameSpace);
            CollectionAgentsConfig originConfig = getConfig();
            TreeMap<AgentClassId, AgentClassConfig> classMap = originConfig.getClassMap();
            // An unknown group produces NOT_FOUND, and in that case the configuration is not
            // written.
            if (classMap.containsKey(agentId)) {
                classMap.remove(agentId);
                setConfig(originConfig);
            } else {
                ApiProvidersHelper.raiseApiProvidersException(ApiProvidersException.HttpResponseCode.NOT_FOUND, ErrorBody.ErrorCode.AGENT_ERROR,
                        null, AgentsError.AGENTS_GROUP_WITH_SPECIFIED_NAME_DOES_NOT_EXISTS, AgentsError.errorsMap);
            }
        } catch (ApiProvidersException ex) {
            // ApiProvidersException is rethrown unchanged so that NOT_FOUND, or an error from
            // setConfig, keeps its own status instead of becoming INTERNAL_ERROR.
            throw ex;
        } catch (Exception ex) {
            logger.error("An Agents Group cannot be removed", ex);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR,
                    DEFAULT_INTERNAL_ERROR_MESSAGE);
        }
    }

    /**
     * Add a group of agents
     * @param request AgentsGroupRequest
     * @throws ApiProvidersException
     */
    public void addAgentsGroup(AgentsGroupRequest request) throws ApiProvidersException {
        // With addOnly set to true, an existing group with the same id causes CONFLICT instead of
        // being replaced.
        addOrUpdateAgentsGroups(request, true);
    }

    /**
     * Update or add a group of agents
     * @param request AgentsGroupRequest
     * @return true if the group was created, false if an existing one was replaced
     * @throws ApiProvidersException
     */
    public boolean upsertAgentsGroup(AgentsGroupRequest request) throws ApiProvidersException {
        return addOrUpdateAgentsGroups(request, false);
    }

    /**
     * Shared by add and upsert. It validates the request, parses the criteria into canonical text,
     * passes the INI config through a load/save round trip, then puts the new class into the
     * config map and writes the config back. It returns false only when an existing group with the
     * same id was replaced.
     */
    private boolean addOrUpdateAgentsGroups(AgentsGroupRequest request, boolean addOnly) throws ApiProvidersException {
        request.validateAgentsGroupRequest();
        // A missing config is stored as an empty string, so the INI round trip below always gets a
        // non-null reader input.
        if (StringUtils.empty(request.getAgentConfig())) {
            request.setAgentConfig("");
        }
        String criteria = "";
        ExprNode expr = null;
        try {
            expr = ExprNode.parse(request.getCriteria(), new AgentAttrParserContext());
        } catch (ParseError ex) {
            ApiProvidersHelper.raiseApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.AGENT_ERROR,
                    null, AgentsError.CRITERIA_PARSING_ERROR, AgentsError.errorsMap);
        }
        // The criteria is stored in the form ExprNode.toString produces, not as typed; if
        // raiseApiProvidersException returns, expr stays null and the stored criteria is empty.
        if (expr != null) {
            criteria = expr.toString();
        }
        boolean created = true;
        try {
            // Loading and saving through AgentINIConfig gives the config a normalized form before
            // it is stored.
            AgentINIConfig iniConfig = new AgentINIConfig();
            iniConfig.load(new StringReader(request.getAgentConfig()));
            StringWriter writer = new StringWriter();
            iniConfig.save(writer);
            String newConfig = writer.toString();
            // Non-empty input that saves to empty text is treated as unparsable and rejected with
            // AGENT_CONFIG_PARSING_ERROR.
            if (StringUtils.notEmpty(request.getAgentConfig()) & StringUtils.empty(newConfig)) {
                 ApiProvidersHelper.raiseApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.AGENT_ERROR,
                         null, AgentsError.AGENT_CONFIG_PARSING_ERROR, AgentsError.errorsMap);
            }
            request.setAgentConfig(newConfig);
            CollectionAgentsConfig originConfig = getConfig();
            TreeMap<AgentClassId, AgentClassConfig> classMap = originConfig.getClassMap();
            // A null or empty namespace is stored as "", so the id built here matches the ids that
            // validateAgentConfigSections compares with "".
            String cpNamSpace = StringUtils.empty(request.getCpNamespace()) ? "" : request.getCpNamespace();
            AgentClassId agentId = new AgentClassId(request.getName(), cpNamSpace);
            AgentClassConfig newClass = new AgentClassConfig(request.getName(), criteria, request.getAgentConfig(),
                    request.getInfo(), cpNamSpace, request.getAutoUpdate());
            // For an upsert the old entry is removed and created is set to false; for an add the
            // same case is a CONFLICT.
            if (classMap.containsKey(agentId)) {
                if (addOnly) {
                    ApiProvidersHelper.raiseApiProvidersException(ApiProvidersException.HttpResponseCode.CONFLICT, ErrorBody.ErrorCode.AGENT_ERROR,
                            null, AgentsError.AGENTS_GROUP_WITH_SPECIFIED_NAME_ALREADY_EXISTS, AgentsError.errorsMap);
                }
                classMap.remove(agentId);
                created = false;
            }
            // The entry is stored under the id of the new class config, and then the whole
            // modified configuration is sent in a single setConfig call.
            classMap.put(newClass.getId(), newClass);
            setConfig(originConfig);
        } catch (ApiProvidersException ex) {
            throw ex;
        } catch (ParseError ex) {
            ApiProvidersHelper.raiseApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.AGENT_ERROR,
                    null, AgentsError.CRITERIA_PARSING_ERROR, AgentsError.errorsMap);
        } catch (Exception ex) {
            logger.error(DEFAULT_INTERNAL_ERROR_MESSAGE, ex);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR,
                    DEFAULT_INTERNAL_ERROR_MESSAGE);
        }
        return created;
    }

    /**
     * Serializes the given section handler to configuration XML and sends it to the local daemon's
     * setConfig over the pooled client stub. Any failure, serialization or RPC, becomes
     * INTERNAL_ERROR, and the cause is not logged here.
     */
    protected SetConfigResult setConfig(IConfigSectionHandler config) throws ApiProvidersException {
        try {
            SetConfigRequest setConfigRequest = new SetConfigRequest()
                    .setConfigBlob(ConfigWriter.generateConfigXml(Arrays.asList(config), (Reader) null, true))
                    .setConfigGeneration(-42);
            return DaemonCommandsClientPools.getInstance()
                    .getLocalClientStub().setConfig(setConfigRequest);
        } catch(Exception ex) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, DEFAULT_INTERNAL_ERROR_MESSAGE);
        }
    }

    /**
     * Reads the current collection-agents config from APIConfigManager; when it is missing, the
     * error is logged and INTERNAL_ERROR is thrown.
     */
    protected CollectionAgentsConfig getConfig() throws ApiProvidersException {
        try {
            return APIConfigManager.getInstance().getCollectionAgentConfig();
        } catch (MissingConfigurationException ex) {
            logger.error("Failed to get configuration.", ex);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR,
                    DEFAULT_INTERNAL_ERROR_MESSAGE);
        }
    }

    /**
     * Fetches fresh status for all agents and keeps those for which the expression evaluates to
     * true; an expression that matches nothing yields an empty list, not an error.
     */
    private ArrayList<AgentStatusData> loadMatchingAgents(ExprNode condition) throws ApiProvidersException {
        ArrayList<AgentStatusData> agents = new ArrayList<AgentStatusData>();
        Map<String, AgentStatusData> clusterAgentData = fetchClusterAgentData();
        for (AgentStatusData agentStatus : clusterAgentData.values()) {
            if (condition.eval(agentStatus)) {
                agents.add(agentStatus);
            }
        }
        return agents;
    }

    /**
     * Returns the values view of the class map of the config that getConfig returned, ordered by
     * AgentClassId.
     */
    protected Collection<AgentClassConfig> getAgentGroups() throws ApiProvidersException {
        CollectionAgentsConfig originConfig = getConfig();
        return originConfig.getClassMap().values();
    }

    /**
     * Requests the agent map statistic from the daemon service with caching disabled, so each call
     * reflects current cluster state. It takes the per-node individual data for that one stat and
     * deserializes it into agent status entries keyed by string. Failures in the RPC or in
     * deserialization become INTERNAL_ERROR.
     */
    protected Map<String, AgentStatusData> fetchClusterAgentData() throws ApiProvidersException {
        ClusterStatsRequest statsRequest = new ClusterStatsRequest();
        // INDIVIDUAL asks for the stat data of each node separately; it is read back below through
        // getIndividualStatsData.
        statsRequest.setRequestType(RequestType.INDIVIDUAL);
        statsRequest.setCacheOptions(new CacheOptions().setUseCache(false));
        // The same StatId object is used for the subset request and as the lookup key into the
        // response's stats map.
        StatId statId = getAgentStat("agent-map");
        statsRequest.setSubsetRequest(CollectionUtils.list(statId));

        ClusterStatsResponse response;
        try {
            DaemonCommands.Iface stub = (DaemonCommands.Iface) ThriftStubsRegistry.getClientStub(ServiceName.DAEMON_SERVICE, "getClusterStats");
            response = stub.getClusterStats(statsRequest);
        } catch (Exception ex) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, DEFAULT_INTERNAL_ERROR_MESSAGE);
        }
        ClusterStatsResponseData responseData = response.getStatsData().get(statId);
        Map<String, StatData> statsData = responseData.getIndividualStatsData();
        try {
            return StatDeserializer.deserializeToAgentStatusData(statsData.values(), null, null);
        } catch (Exception e) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR, DEFAULT_INTERNAL_ERROR_MESSAGE);
        }
    }

    /**
     * Builds the id of a stat in the agents controller group that has type AgentStatusDataMapGauge
     * and the given name.
     */
    private StatId getAgentStat(String name) {
        return new StatId().setStatGroup("com.vmware.loginsight.stats.controllers.agents")
                .setStatType("AgentStatusDataMapGauge")
                .setStatName(name);
    }

    /**
     * Checks a candidate group against the given class map. Duplicate section names inside the
     * candidate's own config fail first, from getSections; then clashes with other groups fail
     * with CONFLICT.
     */
    public void validateAgainstGroups(AgentClassConfig newClass,
            TreeMap<AgentClassId, AgentClassConfig> classMap) throws ApiProvidersException {
        Map<String, Integer> newSections = getSections(newClass.getAgentConfig());
        validateAgentConfigSections(newClass.getId(), newSections, classMap.values());
    }

    @SuppressWarnings("serial")
    private void validateAgentConfigSections(final AgentClassId newClassId,
            final Map<String, Integer> newSections,
            final Collection<AgentClassConfig> agentClasses) throws ApiProvidersException {
        Map<String, AgentINIValidationError> errorDetails = new HashMap<>();
        agentLoop: for (AgentClassConfig agentClass : agentClasses) {
            // Groups are compared only when both namespaces are empty or both are non-empty. For
            // example, "" is never compared with "ns1", but "ns1" is compared with "ns2".
            if (agentClass.getId().cpNamespace.equals("") && !newClassId.cpNamespace.equals("")
                    || (!agentClass.getId().cpNamespace.equals("") && newClassId.cpNamespace.equals(""))) {
                continue agentLoop;
            }
            // The group being saved is skipped, so replacing a group does not conflict with its
            // own previous version.
            if (agentClass.getId().equals(newClassId)) {
                continue agentLoop;
            }
            try {
                // If an existing group's config has duplicate sections, getSections throws, and
                // that group is left out of the comparison instead of failing this request.
                Map<String, Integer> agentSections = getSections(agentClass.getAgentConfig());
                for (String section : newSections.keySet()) {
                    if (isGeneralSection(section)) {
                        continue;
                    }
                    if (agentSections.containsKey(section)) {
                        AgentINIValidationError syntaxError = new AgentINIValidationError(agentClass.getFullName(),
                                newSections.get(section));
                        errorDetails.put(section, syntaxError);
                    }
                }
            } catch (ApiProvidersException e) {
            }
        }
        // All clashes are reported together in one CONFLICT carrying the per-section details, not
        // one at a time.
        if (!errorDetails.isEmpty()) {
            String message = "Group section name conflict occured while saving. Group: " + newClassId.toPrintable();
            logger.warn(message);
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.CONFLICT,
                    ErrorBody.ErrorCode.FIELD_ERROR, (Serializable) errorDetails,
                    message);
        }
    }

    private boolean isGeneralSection(String section) {
        return GENERAL_SECTIONS.contains(section);
    }

    /**
     * Map each section name of the given config to the line it appears on.
     */
    private Map<String, Integer> getSections(String config) throws ApiProvidersException {
        // A null or empty config has no sections and falls through to the empty map at the end.
        if (StringUtils.notEmpty(config)) {
            Map<String, Integer> sections = new HashMap<>();
            Map<String, AgentINIValidationError> errorDetails = new HashMap<>();
            BufferedReader bufReader = new BufferedReader(new StringReader(config));
            String line = null;
            // Line numbers start at 0, counted over every line of the config, not only the section
            // lines.
            int lineNum = 0;
            try {
                while ((line = bufReader.readLine()) != null) {
                    // Only lines that AgentINIConfig.isSection accepts are treated as section
                    // headers; the section key is built from the text between the header's first
                    // and last characters.
                    if (AgentINIConfig.isSection(line)) {
                        String section = "";
                        for (String part : line.substring(1, line.length() - 1).split("\\|", 2)) {
                            section += part.trim();
                        }
                        Integer prevNum = sections.put(section, lineNum);
                        if ((prevNum != null) && (prevNum != lineNum)) {
                            AgentINIValidationError syntaxError = new AgentINIValidationError();
                            syntaxError.setConflictLine(lineNum);
                            errorDetails.put(section, syntaxError);
                        }
                    }
                    lineNum++;
                }
                // Duplicates are reported together in one CONFLICT listing every repeated section
                // name.
                if (!errorDetails.isEmpty()) {
                    throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.CONFLICT,
                            ErrorBody.ErrorCode.FIELD_ERROR, (Serializable) errorDetails,
                            "Config contains duplicate section names.");
                } else {
                    return sections;
                }
            } catch (IOException e) {
            }
        }

        // The returned empty map is immutable, so callers must only read it.
        return Collections.<String, Integer> emptyMap();
    }

    /**
     * Serializable detail about a section conflict, used as error payload. The error code is
     * always SECTION_EXISTS. For a duplicate section inside one config only the conflict line is
     * set and the group stays null; for a clash with another group both the group name and the
     * line are set.
     */
    public static class AgentINIValidationError implements Serializable {

        private static final long serialVersionUID = 1L;
        private final Enum<AgentError> errorCode = AgentError.SECTION_EXISTS;
        private String conflictGroup;
        private int conflictLine;

        public AgentINIValidationError() {
        }

        public AgentINIValidationError(String conflictGroup, int conflictLine) {
            this.conflictGroup = conflictGroup;
            this.conflictLine = conflictLine;
        }

        public Enum<AgentError> getErrorCode() {
            return errorCode;
        }

        public String getConflictGroup() {
            return conflictGroup;
        }

        public int getConflictLine() {
            return conflictLine;
        }

        public void setConflictGroup(String conflictGroup) {
            this.conflictGroup = conflictGroup;
        }

        public void setConflictLine(int conflictLine) {
            this.conflictLine = conflictLine;
        }
    }
}

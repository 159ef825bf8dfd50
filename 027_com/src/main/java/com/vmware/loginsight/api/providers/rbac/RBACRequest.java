/*
 * Holds the request bodies of the access-control API for users, directory groups, roles,
 * capabilities, data sets and passwords, each as a static nested bean. A caller fills a bean
 * through its setters and then calls its validate method. That method chains checks on a
 * ValidationErrors builder, runs them against the bean with validate(this), and throws a
 * BAD_REQUEST ApiProvidersException with FIELD_ERROR carrying every collected error at once. In
 * the add/remove request pairs, the flags passed for one list come from whether the other list has
 * entries, so the checks on each side depend on the other. The data-set request also turns its
 * constraint list into a JSON definition string, which is checked by validateDefinition before it
 * is returned.
 */
package com.vmware.loginsight.api.providers.rbac;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.api.providers.ValidationErrors;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.contentpack.Constraint;
import com.vmware.loginsight.commons.contentpack.ConstraintOperator;
import com.vmware.loginsight.commons.enums.AuthenticationMethod;
import com.vmware.loginsight.commons.enums.DirectoryType;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.commons.parsedlog.LogStructUtility;
import com.vmware.loginsight.rbac.AuthProviderUserGroup;
import com.vmware.loginsight.rbac.RBACDataSet;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Has no state of its own; it groups the nested request types and the shared provider-type check.
 */
public class RBACRequest {

    /**
     * User create/update body; the caller chooses through flags which fields
     * validateUpsertUserRequest must find, so one bean serves both cases.
     */
    public static class UpsertUserRequest implements Serializable {
        /**
         * An explicit serialVersionUID keeps the serialized form compatible across recompiles as
         * long as the fields stay compatible; the other beans follow the same rule.
         */
        private static final long serialVersionUID = -6507777130384238690L;
        private String username;
        private String password;
        private String email;
        private List<UUID> roleIds;
        private String type;
        private String domain;

        /**
         * A null list and an empty list both count as no roles.
         */
        public boolean hasRoles() {
        	return roleIds!=null && !roleIds.isEmpty();
        }

        /**
         * All checks are registered first and then run together, so a request with a bad email and
         * a missing username gets both errors in one exception. Each boolean argument feeds
         * exactly one check, type must be one of AuthenticationMethod.getValueNames(), and roleIds
         * is checked as a list of UUIDs.
         */
        public void validateUpsertUserRequest(boolean requireUserName, boolean requirePassword, boolean requireEmail, boolean requireDomain, boolean strictPassword) throws ApiProvidersException {
            ValidationErrors vErrors = new ValidationErrors()
                    .requiredOf("username", String.class, requireUserName)
                    .password("password", requirePassword, true, strictPassword)
                    .isListOf("roleIds", UUID.class, false, true)
                    .isInSet("type", AuthenticationMethod.getValueNames(), false, false)
                    .requiredOf("domain", String.class, requireDomain)
                    .email("email", requireEmail)
                    .validate(this);
            // An empty error list means the bean passed and the method returns normally without
            // changing any field.
            if (!vErrors.getErrors().isEmpty()) {
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR,
                        vErrors.getErrors(),
                        "Some fields have incorrect values");
            }
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public void setRoleIds(List<UUID> roleIds) {
            this.roleIds = roleIds;
        }

        public List<UUID> getRoleIds() {
            return roleIds;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getDomain() {
            return domain;
        }

        public void setDomain(String domain) {
        	this.domain = domain;
		}

    }

    /**
     * The value must appear exactly in DirectoryType.directoryTypeNames(). Unlike the bean
     * validators, this throws a plain BAD_REQUEST with only a message and no field-error list.
     */
    public static void validateProviderType(String type) throws ApiProvidersException {
        if (!DirectoryType.directoryTypeNames().contains(type)) {
            throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, "Auth group provider should have one of following values - 'ad','vidm'");
        }
    }

    /**
     * Carries a provider name and a list of role ids for a group.
     */
    public static class SetGroupMembershipRequest implements Serializable {
        private static final long serialVersionUID = -1164418615346601796L;
        private String provider;
        private List<UUID> roleIds;

        public String getProvider() {
            return provider;
        }

        public void setProvider(String provider) {
            this.provider = provider;
        }

        public List<UUID> getRoleIds() {
            return roleIds;
        }

        public void setRoleIds(List<UUID> roleIds) {
            this.roleIds = roleIds;
        }

        /**
         * roleIds gets both isListOf flags set to true, while provider gets both isInSet flags
         * false against the directory type names.
         */
        public void validateSetGroupMembershipRequest() throws ApiProvidersException {
            ValidationErrors vErrors = new ValidationErrors()
                    .isListOf("roleIds", UUID.class, true, true)
                    .isInSet("provider", DirectoryType.directoryTypeNames(), false, false)
                    .validate(this);
            if (!vErrors.getErrors().isEmpty()) {
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR,
                        vErrors.getErrors(),
                        "Some fields have incorrect values");
            }
        }
    }

    /**
     * Carries group ids to add and to remove, plus a provider name; the validator makes the checks
     * on each list depend on the other.
     */
    public static class UpdateGroupMembershipRequest implements Serializable {
        private static final long serialVersionUID = -5351822835758666774L;
        private String provider;
        private List<UUID> groupsToAdd;
        private List<UUID> groupsToRemove;

        public String getProvider() {
            return provider;
        }

        public void setProvider(String provider) {
            this.provider = provider;
        }

        /**
         * Null and empty both return false, and this result drives the flags used for
         * groupsToRemove during validation.
         */
        public boolean hasGroupsToAdd() {
            return groupsToAdd!=null && !groupsToAdd.isEmpty();
        }

        public boolean hasGroupsToRemove() {
            return groupsToRemove!=null && !groupsToRemove.isEmpty();
        }

        public void setGroupsToAdd(List<UUID> groupsToAdd) {
            this.groupsToAdd = groupsToAdd;
        }

        public List<UUID> getGroupsToAdd() {
            return groupsToAdd;
        }

        public void setGroupsToRemove(List<UUID> groupsToRemove) {
            this.groupsToRemove = groupsToRemove;
        }

        public List<UUID> getGroupsToRemove() {
            return groupsToRemove;
        }

        public void validateUpdateGroupMembershipRequest() throws ApiProvidersException {
            // Each list's flags are the negation of the other list's has-method. For example,
            // groupsToAdd=[a] with groupsToRemove=null gives groupsToAdd (true,true) and
            // groupsToRemove (false,false). When both are null or empty, both lists get
            // (true,true).
            ValidationErrors vErrors = new ValidationErrors()
                    .isListOf("groupsToAdd", UUID.class, !hasGroupsToRemove(), !hasGroupsToRemove())
                    .isListOf("groupsToRemove", UUID.class, !hasGroupsToAdd(), !hasGroupsToAdd());
            // The builder's return value is reassigned at each step, as the chained form does
            // elsewhere, so no registered check is lost.
            vErrors = vErrors.isInSet("provider", DirectoryType.directoryTypeNames(), false, false);
            vErrors = vErrors.validate(this);
            if (!vErrors.getErrors().isEmpty()) {
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,  ErrorBody.ErrorCode.FIELD_ERROR,
                        vErrors.getErrors(),
                        "Some fields have incorrect values");
            }
        }
    }

    /**
     * Carries the full list of capability names for one request.
     */
    public static class SetCapabilitiesRequest implements Serializable {
        private static final long serialVersionUID = 1572033845924353859L;
        private List<String> capabilities;

        public void setCapabilities(List<String> capabilities) {
            this.capabilities = capabilities;
        }

        public List<String> getCapabilities() {
            return capabilities;
        }

        /**
         * capabilities is checked as a String list with both flags true.
         */
        public void validateSetCapabilitiesRequest() throws ApiProvidersException {
            ValidationErrors vErrors = new ValidationErrors()
                    .isListOf("capabilities", String.class, true, true)
                    .validate(this);
            if (!vErrors.getErrors().isEmpty()) {
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR,
                        vErrors.getErrors(),
                        "Some fields have incorrect values");
            }
        }
    }

    /**
     * Carries capability names to add and to remove; the validator checks them with the same
     * cross-dependent flags as the group-membership update.
     */
    public static class UpdateCapabilitiesRequest implements Serializable {
        private static final long serialVersionUID = -5083399354661772516L;
        private List<String> capabilitiesToAdd;
        private List<String> capabilitiesToRemove;

        /**
         * Null and empty both return false, and this result drives the flags for
         * capabilitiesToRemove.
         */
        public boolean hasCapabilitiesToAdd() {
        	return capabilitiesToAdd!=null && !capabilitiesToAdd.isEmpty();
        }

        public boolean hasCapabilitiesToRemove() {
        	return capabilitiesToRemove!=null && !capabilitiesToRemove.isEmpty();
        }

        public void setCapabilitiesToAdd(List<String> capabilitiesToAdd) {
            this.capabilitiesToAdd = capabilitiesToAdd;
        }

        public List<String> getCapabilitiesToAdd() {
            return capabilitiesToAdd;
        }

        public void setCapabilitiesToRemove(List<String> capabilitiesToRemove) {
            this.capabilitiesToRemove = capabilitiesToRemove;
        }

        public List<String> getCapabilitiesToRemove() {
            return capabilitiesToRemove;
        }

        public void validateUpdateCapabilitiesRequest() throws ApiProvidersException {
            // When only capabilitiesToRemove has entries, capabilitiesToAdd gets (false,false) and
            // capabilitiesToRemove gets (true,true); when neither has entries, both get
            // (true,true).
            ValidationErrors vErrors = new ValidationErrors()
            		.isListOf("capabilitiesToAdd", String.class, !hasCapabilitiesToRemove(), !hasCapabilitiesToRemove())
            		.isListOf("capabilitiesToRemove", String.class, !hasCapabilitiesToAdd(), !hasCapabilitiesToAdd())
                    .validate(this);
            if (!vErrors.getErrors().isEmpty()) {
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR,
                        vErrors.getErrors(),
                        "Some fields have incorrect values");
            }
        }
    }

    /**
     * Role create/update body holding a name, a description, capability names and data-set ids.
     */
    public static class UpsertRoleRequest implements Serializable {
        private static final long serialVersionUID = 6558594611944323450L;
        private String name;
        private String description;
        private List<String> capabilities;
        private List<UUID> dataSets;

        /**
         * Only null counts as absent here, so an empty list returns true; the user and membership
         * has-methods treat empty as absent.
         */
        public boolean hasCapabilities() {
        	return capabilities!=null;
        }

        public List<String> getCapabilities() {
            return capabilities;
        }

        public void setCapabilities(List<String> capabilities) {
            this.capabilities = capabilities;
        }

        /**
         * As with hasCapabilities, an empty dataSets list counts as present.
         */
        public boolean hasDataSets() {
        	return dataSets!=null;
        }

        public List<UUID> getDataSets() {
            return dataSets;
        }

        public void setDataSets(List<UUID> dataSets) {
            this.dataSets = dataSets;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        /**
         * dataSets always gets (false,false); both capabilities flags follow requireCapabilities,
         * and name is required only when requireName is true.
         */
        public void validateUpsertGroupRequest(boolean requireName, boolean requireCapabilities) throws ApiProvidersException {
            ValidationErrors vErrors = new ValidationErrors()
                    .isListOf("dataSets", UUID.class, false, false)
                    .isListOf("capabilities", String.class, requireCapabilities, requireCapabilities)
                    .requiredOf("name", String.class, requireName)
		            .validate(this);
            if (!vErrors.getErrors().isEmpty()) {
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR,
                        vErrors.getErrors(),
                        "Some fields have incorrect values");
            }
        }
    }

    /**
     * Carries user ids to add to and remove from a role.
     */
    public static class UpdateRoleUsersRequest implements Serializable {
        private static final long serialVersionUID = 4439436022467474842L;
        private List<UUID> usersToAdd;
        private List<UUID> usersToRemove;

        /**
         * Null and empty both return false, and this result feeds the flags for usersToRemove.
         */
        public boolean hasUsersToAdd() {
        	return usersToAdd!=null && !usersToAdd.isEmpty();
        }

        public boolean hasUsersToRemove() {
        	return usersToRemove!=null && !usersToRemove.isEmpty();
        }

        public List<UUID> getUsersToAdd() {
            return usersToAdd;
        }

        public void setUsersToAdd(List<UUID> usersToAdd) {
            this.usersToAdd = usersToAdd;
        }

        public List<UUID> getUsersToRemove() {
            return usersToRemove;
        }

        public void setUsersToRemove(List<UUID> usersToRemove) {
            this.usersToRemove = usersToRemove;
        }

        public void validateUpdateGroupUsersRequest() throws ApiProvidersException {
            // The flags follow the same rule as the other add/remove pairs. For example,
            // usersToAdd=[u] with usersToRemove=[] gives usersToAdd (true,true) and usersToRemove
            // (false,false).
            ValidationErrors vErrors = new ValidationErrors()
            		.isListOf("usersToAdd", UUID.class, !hasUsersToRemove(), !hasUsersToRemove())
			        .isListOf("usersToRemove", UUID.class, !hasUsersToAdd(), !hasUsersToAdd())
			        .validate(this);
            if (!vErrors.getErrors().isEmpty()) {
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR,
                        vErrors.getErrors(),
                        "Some fields have incorrect values");
            }
        }
    }

    /**
     * A plain holder with public fields for a directory group's type, domain and name; it has no
     * validation of its own.
     */
    public static class DirectoryGroupID {
        public String type;
        public String domain;
        public String name;

        /**
         * Keeps input order and drops the type field. For example, groups {type t, domain d, name
         * n} and {t, d2, n2} give [(d,n),(d2,n2)]. An empty collection gives an empty list, and
         * the list is sized upfront from ids.size().
         */
        public static List<Pair<String,String>> asDomainNamePairs(Collection<DirectoryGroupID> ids) {
            List<Pair<String,String>> domainNames = new ArrayList<>(ids.size());
            for (DirectoryGroupID id : ids){
                domainNames.add(new Pair<String,String>(id.domain, id.name));
            }
            return domainNames;
        }
        public DirectoryGroupID() {
        }

        /**
         * Copies the group's type as its name string along with its domain and name, so the holder
         * no longer depends on AuthProviderUserGroup.
         */
        public DirectoryGroupID(AuthProviderUserGroup adGroup) {
            this.type = adGroup.getType().getName();
            this.domain = adGroup.getDomain();
            this.name = adGroup.getName();
        }
    }

    /**
     * Directory group add/update body. skipValidation has a getter but no setter here, so it stays
     * false unless a reflective binder such as a JSON mapper sets it.
     */
    public static class UpsertDirectoryGroupRequest  implements Serializable {
        private static final long serialVersionUID = -4529993626858044531L;
        private String provider;
        private String domain;
        private String name;
        private List<UUID> roleIds;
        private boolean skipValidation;

        public void setRoleIds(List<UUID> roleIds) {
            this.roleIds = roleIds;
        }

        public List<UUID> getRoleIds() {
            return roleIds;
        }

        /**
         * The update check needs no domain or name; provider is checked against the directory type
         * names with its first flag true.
         */
        public void validateUpdateDirectoryGroupsRequest() throws ApiProvidersException {
            ValidationErrors vErrors = new ValidationErrors()
                    .isListOf("roleIds", UUID.class, false, true)
                    .isInSet("provider", DirectoryType.directoryTypeNames(), true, false)
                    .validate(this);
            if (!vErrors.getErrors().isEmpty()) {
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR,
                        vErrors.getErrors(),
                        "Some fields have incorrect values");
            }
        }

        /**
         * Matches the update check but additionally requires domain and name, since a new group
         * cannot be identified without them.
         */
        public void validateAddDirectoryGroupsRequest() throws ApiProvidersException {
            ValidationErrors vErrors = new ValidationErrors()
                    .required("domain")
                    .required("name")
                    .isListOf("roleIds", UUID.class, false, true)
                    .isInSet("provider", DirectoryType.directoryTypeNames(), true, false)
                    .validate(this);
            if (!vErrors.getErrors().isEmpty()) {
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR,
                        vErrors.getErrors(),
                        "Some fields have incorrect values");
            }
        }

        public String getProvider() {
            return provider;
        }

        public void setProvider(String provider) {
            this.provider = provider;
        }

        public String getDomain() {
            return domain;
        }

        public void setDomain(String domain) {
            this.domain = domain;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isSkipValidation() {
            return skipValidation;
        }
    }

    /**
     * Data-set create/update body whose constraints become the stored JSON definition through
     * getDefinitionForDB.
     */
    public static class UpsertDataSetRequest implements Serializable {
        private static final long serialVersionUID = 2676291538836519698L;
        private String name;
        private String description;
        private String type;
        private List<RBACCommons.ConstraintDef> constraints;

        /**
         * A missing type defaults to OR. Any other value is upper-cased before the enum lookup, so
         * "and" maps to AND, and a name that is not a constant makes Enum.valueOf throw
         * IllegalArgumentException.
         */
        public RBACDataSet.Type getType() {
            if (type == null)
                return RBACDataSet.Type.OR;
            else
                return Enum.valueOf(RBACDataSet.Type.class, type.toUpperCase());

        }

        public void setType(String type) {
            this.type = type;
        }

        // Returns the request's constraints as a validated definition string of the form {"constraints":[...]}
        public String getDefinitionForDB() throws ApiProvidersException {
            // Any ApiProvidersException from the definition check reaches the caller unchanged.
            return convertConstraintsToDefinition();
        }

        private String convertConstraintsToDefinition() throws ApiProvidersException {
            // The array text is wrapped as the value of a constraints key and is checked before it
            // is returned, so an invalid definition never leaves this method. When
            // stringifyConstraints returns null, string concatenation produces
            // {"constraints":null}.
            String result = "{\"constraints\":" + stringifyConstraints() + "}";
            validateDefinition(result);
            return result;
        }

        private String stringifyConstraints() {
            // each serialized "name" field is replaced by a "displayName" and an "internalName" field
            try {
                // A fresh mapper is built on each call, so no mapper state is shared between
                // requests.
                ObjectMapper mapper = new ObjectMapper();
                // The non-greedy group captures the text up to the next quote, so "name":"x"
                // becomes "displayName":"…","internalName":"x". The displayName text is looked up
                // for each captured name and inserted literally into the output.
                Matcher matcher = Pattern.compile("\"name\":\"(.*?)\"").matcher(mapper.writeValueAsString(constraints));
                StringBuffer buffer = new StringBuffer();
                while (matcher.find()) {
                    String internalName = matcher.group(1);
                    matcher.appendReplacement(buffer, Matcher.quoteReplacement("\"displayName\":\""
                            + LogStructUtility.internalNameToDisplayName(internalName).getSecond()
                            + "\",\"internalName\":\"" + internalName + "\""));
                }
                matcher.appendTail(buffer);
                return buffer.toString();
            } catch (IOException ex) {
                // Falls back to building the array by hand when Jackson fails to write the list;
                // JsonProcessingException is a subclass of IOException.
                return transformConstraintsToDefinitionForm();
            }
        }

        private String transformConstraintsToDefinitionForm() {
            // A null or empty constraint list produces null rather than an empty array.
            if (constraints == null || constraints.isEmpty())
                return null;
            ArrayNode arrayNode = JsonUtils.newArray();
            // Each ConstraintDef becomes an object holding internalName, a displayName looked up
            // from that name, operator and value, in list order.
            for (int i = 0; i < constraints.size(); i++) {
                ObjectNode contraintNode = JsonUtils.newObject();
                contraintNode.put("internalName", constraints.get(i).getName());
                contraintNode.put("displayName", LogStructUtility.internalNameToDisplayName(constraints.get(i).getName()).getSecond());
                contraintNode.put("operator", constraints.get(i).getOperator());
                contraintNode.put("value", constraints.get(i).getValue());
                arrayNode.add(contraintNode);
            }
            // Returns the array as compact JSON text in the same shape that the regex path
            // produces.
            return arrayNode.toString();
        }

        /**
         * Field checks run first; the per-constraint checks run only if the field checks passed,
         * because a failure throws before reaching them.
         */
        public void validateUpsertDataSetRequest(boolean requireName, boolean requireDefinition) throws ApiProvidersException {
            ValidationErrors vErrors = new ValidationErrors()
                    .isListOf("constraints", RBACCommons.ConstraintDef.class, requireDefinition, requireDefinition)
                    .isInSet("type", Arrays.asList("OR", "AND"), false, false)
                    .requiredOf("name", String.class, requireName)
                    .validate(this);

            if (!vErrors.getErrors().isEmpty()) {
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR,
                        vErrors.getErrors(),
                        "Some fields have incorrect values");
            }

            // The allowed operators are every ConstraintOperator constant in its toString form,
            // and each constraint validates itself against that list and may throw.
            if (constraints != null) {
                List<String> operators = new ArrayList<String>();
                for (ConstraintOperator op : ConstraintOperator.values())
                    operators.add(op.toString());

                for (RBACCommons.ConstraintDef constraint : constraints)
                    constraint.validateConstraintDef(operators);
            }
        }

        /**
         * Accepts only a JSON object that has a constraints array passing
         * Constraint.validateConstraints, and reports every problem as BAD_REQUEST.
         */
        public static void validateDefinition(String definition) throws ApiProvidersException {
            try {
                if (definition == null) {
                    throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, "No definition provided");
                }

                // Parsing errors surface here as exceptions and are turned into an "Unable to
                // parse definition" error by the last catch.
                ObjectNode json = JsonUtils.parseToObjectWithException(definition);
                // Any validation errors are joined into a single message further down, after the
                // missing-array check.
                List<String> errors = Constraint.validateConstraints(Arrays.asList(Constraint.constraintListFromJson(JsonUtils.getArray(json, "constraints"))));
                if (JsonUtils.getArray(json, "constraints") == null) {
                    throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                            "Invalid definition: missing constraints.");
                }

                if (!errors.isEmpty()) {
                    throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST,
                            "Invalid definition: " + StringUtils.join(errors));
                }
            } catch (ApiProvidersException e) {
                // Rethrows this method's own BAD_REQUEST exceptions as they are, so the catch
                // below does not wrap them a second time.
                throw e;
            } catch (Exception e) {
                // Every other failure, such as malformed JSON, is wrapped with the exception text
                // appended to the message.
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, "Unable to parse definition: " + e);
            }
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public List<RBACCommons.ConstraintDef> getConstraints() {
            return constraints;
        }

        public void setConstraints(List<RBACCommons.ConstraintDef> constraints) {
            this.constraints = constraints;
        }

    }

    /**
     * Carries the full list of data-set ids for one request.
     */
    public static class SetDataSetsRequest implements Serializable {
        private static final long serialVersionUID = -5041560870122461590L;
        private List<UUID> dataSets;

        public List<UUID> getDataSets() {
            return dataSets;
        }

        public void setDataSets(List<UUID> dataSets) {
            this.dataSets = dataSets;
        }

        /**
         * dataSets is checked as a UUID list with both flags true.
         */
        public void validateSetDataSetsRequest() throws ApiProvidersException {
            ValidationErrors vErrors = new ValidationErrors()
                    .isListOf("dataSets", UUID.class, true, true)
                    .validate(this);
            if (!vErrors.getErrors().isEmpty()) {
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR,
                        vErrors.getErrors(),
                        "Some fields have incorrect values");
            }
        }
    }

    /**
     * Carries data-set ids to add and to remove, checked with the same cross-dependent flags as
     * the other pairs.
     */
    public static class UpdateDataSetsRequest implements Serializable {
        private static final long serialVersionUID = -7241240278887627817L;
        private List<UUID> dataSetsToAdd;
        private List<UUID> dataSetsToRemove;

        /**
         * Null and empty both return false, and this result feeds the flags for dataSetsToRemove.
         */
        public boolean hasDataSetsToAdd(){
            return dataSetsToAdd != null && !dataSetsToAdd.isEmpty();
        }

        public List<UUID> getDataSetsToAdd() {
            return dataSetsToAdd;
        }

        public void setDataSetsToAdd(List<UUID> dataSetsToAdd) {
            this.dataSetsToAdd = dataSetsToAdd;
        }

        public void setDataSetsToRemove(List<UUID> dataSetsToRemove) {
            this.dataSetsToRemove = dataSetsToRemove;
        }

        public List<UUID> getDataSetsToRemove() {
            return dataSetsToRemove;
        }

        public boolean hasDataSetsToRemove(){
            return dataSetsToRemove != null && !dataSetsToRemove.isEmpty();
        }


        public void validateUpdateDataSetsRequest() throws ApiProvidersException {
            // When both lists have entries, each list gets (false,false); when neither has
            // entries, each gets (true,true).
            ValidationErrors vErrors = new ValidationErrors()
                    .isListOf("dataSetsToAdd", UUID.class, !hasDataSetsToRemove(), !hasDataSetsToRemove())
                    .isListOf("dataSetsToRemove", UUID.class, !hasDataSetsToAdd(), !hasDataSetsToAdd())
                    .validate(this);
            if (!vErrors.getErrors().isEmpty()) {
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR,
                        vErrors.getErrors(),
                        "Some fields have incorrect values");
            }
        }
    }

    /**
     * Password change body with an unlock flag, which defaults to false when not set.
     */
    public static class UpdatePasswordRequest implements Serializable {
        private static final long serialVersionUID = 1267383665342610362L;
        private String password;
        private boolean unlock;

        /**
         * The password check is passed not-required, with its strict mode chosen by the caller,
         * and unlock is checked as a Boolean without being required.
         */
        public void validateUpdateDataSetsRequest(boolean checkPasswordStrict) throws ApiProvidersException {
            ValidationErrors vErrors = new ValidationErrors()
	            .password("password", false, true, checkPasswordStrict)
	            .requiredOf("unlock", Boolean.class, false)
	            .validate(this);

            // An empty password is rejected here with its own message, even when other field
            // errors exist, because this throw comes before the collected errors are reported. A
            // null password passes this step.
            if(password!=null && password.isEmpty()){
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR,
                        "Provided password is empty");
            }

            if (!vErrors.getErrors().isEmpty()) {
                throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.BAD_REQUEST, ErrorBody.ErrorCode.FIELD_ERROR,
                        vErrors.getErrors(),
                        "Some fields have incorrect values");
            }
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public boolean isUnlock() {
            return unlock;
        }

        public void setUnlock(boolean unlock) {
            this.unlock = unlock;
        }
    }

    /**
     * Email and password holder with only getters and a no-arg constructor, so its fields are set
     * only through reflective binding.
     */
    public static class UpdateUserSettingsRequest {

        private String email;
        private String password;



        public UpdateUserSettingsRequest() {

        }

        public String getEmail() {
            return email;
        }

        public String getPassword() {
            return password;
        }

    }
}

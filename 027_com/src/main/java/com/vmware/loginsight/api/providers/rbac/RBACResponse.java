/*
 * Converts the RBAC domain objects (users, roles/groups, capabilities, auth-provider user groups
 * and data sets) into plain bean-style response objects for the API layer. Each outer response
 * class carries either one item or a list, and the constructors leave the other shape null. Each
 * nested Serialized class has a no-argument constructor with setters for the object mapper, plus a
 * converting constructor that reads the domain object. SerializedUser and SerializedRole build
 * their capability and data-set entries through SerializedCapability and SerializedDataSet, so
 * those two converters also run inside the others. An RBACException from a domain lookup is mostly
 * rethrown as an ApiProvidersException with an internal-error code, and the original cause is not
 * passed on.
 */
package com.vmware.loginsight.api.providers.rbac;

import com.vmware.loginsight.api.errors.rbac.UsersError;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersHelper;
import com.vmware.loginsight.api.providers.ErrorBody;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.enums.AuthenticationMethod;
import com.vmware.loginsight.commons.enums.UserAuthStatus;
import com.vmware.loginsight.commons.exceptions.AuthenticationException;
import com.vmware.loginsight.rbac.AuthProviderUserGroup;
import com.vmware.loginsight.rbac.Capability;
import com.vmware.loginsight.rbac.RBACDataSet;
import com.vmware.loginsight.rbac.RBACException;
import com.vmware.loginsight.rbac.RBACGroup;
import com.vmware.loginsight.rbac.RBACUser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Holds no state of its own and serves only as a namespace for the static nested response and
 * serialized types below.
 */
public class RBACResponse {

    /**
     * Callers pick the shape through the constructor: the single-user constructor leaves users
     * null, and the list constructor leaves user null.
     */
    public static class UserResponse implements Serializable {
        private static final long serialVersionUID = 7804924496908411419L;
        private SerializedUser user;
        private List<SerializedUser> users;

        public UserResponse() {
        }

        /**
         * Constructor that takes a user and converts it to a response
         */
        public UserResponse(SerializedUser user) {
            this.setUser(user);
        }

        /**
         * Constructor that takes a list of users and converts it to a response
         */
        public UserResponse(List<SerializedUser> users) {
            this.setUsers(users);
        }

        public SerializedUser getUser() {
            return user;
        }

        public void setUser(SerializedUser user) {
            this.user = user;
        }

        public List<SerializedUser> getUsers() {
            return users;
        }

        public void setUsers(List<SerializedUser> users) {
            this.users = users;
        }

        /**
         * Flat copy of an RBACUser. The object mapper fills it through the no-argument constructor
         * and setters, while the API builds it from the domain user through the converting
         * constructors.
         */
        public static class SerializedUser {
            private UUID id;
            private String username;
            /**
             * Role ids and capabilities are always filled by the one-argument constructor. The
             * two-argument constructor fills them only when showDetails is true and leaves both
             * null otherwise.
             */
            private Set<UUID> roleIds;
            private Set<CapabilityResponse.SerializedCapability> capabilities;
            private String email;
            /**
             * Read and written through getAuthMethod and setAuthMethod, so under bean naming this
             * property appears as authMethod rather than type.
             */
            private AuthenticationMethod type;
            private UserAuthStatus authStatus;
            private String domain;
            private String upn;

            /**
             * Constructor for Object Mapper
             */
            public SerializedUser() {

            }

            /**
             * Actual serializer
             *
             * @throws ApiProvidersException
             */
            public SerializedUser(RBACUser user) throws ApiProvidersException {
                this.id = user.getId();
                this.username = user.getUserName();
                this.email = StringUtils.safeString(user.getEmail());
                this.type = user.getType();
                this.authStatus = user.getAuthStatus();
                this.domain = user.getDomain();
                this.upn = user.getUpn();
                // Both lookups in this block can throw RBACException. Any such failure becomes the
                // same generic internal-error response, so a caller cannot tell which lookup
                // failed.
                try {
                    this.roleIds = user.getGroupIds();
                    // Collecting into a set collapses capabilities by SerializedCapability.equals,
                    // which compares only the id. Two Capability objects with id "X" therefore
                    // give a single entry.
                    this.capabilities = user.getCapabilities().stream().map(CapabilityResponse.SerializedCapability::new)
                            .collect(Collectors.toSet());
                } catch (RBACException ex) {
                    throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR,
                            "Failed to process request.");
                }
            }

            /**
             * Serializer
             *
             * @param showDetails - set to true if roles and capabilities should be included.
             * @throws ApiProvidersException
             */
            public SerializedUser(RBACUser rbacUser, boolean showDetails) throws ApiProvidersException {
                this.id = rbacUser.getId();
                this.username = rbacUser.getUserName();
                this.email = StringUtils.safeString(rbacUser.getEmail());
                this.type = rbacUser.getType();
                this.authStatus = rbacUser.getAuthStatus();
                this.domain = rbacUser.getDomain();
                this.upn = rbacUser.getUpn();
                // With showDetails false, the group and capability lookups are skipped entirely,
                // so no RBACException can arise and the constructor cannot fail.
                if (showDetails) {
                    try {
                        this.roleIds = rbacUser.getGroupIds();
                        this.capabilities = rbacUser.getCapabilities().stream()
                                .map(CapabilityResponse.SerializedCapability::new)
                                .collect(Collectors.toSet());
                    } catch (RBACException ex) {
                        // A lookup failure caused by an AuthenticationException for an Active
                        // Directory user is reported as a CONFLICT with the INVALID_AD_USER users
                        // error through the helper, instead of as a generic server error.
                        if ((rbacUser.getType() == AuthenticationMethod.ACTIVE_DIRECTORY)
                                && (ex.getCause() instanceof AuthenticationException)) {
                            ApiProvidersHelper.raiseApiProvidersException(
                                    ApiProvidersException.HttpResponseCode.CONFLICT,
                                    ErrorBody.ErrorCode.RBAC_USERS_ERROR, null,
                                    UsersError.INVALID_AD_USER, UsersError.errorsMap);
                        }
                        // Reached for every other failure: non-AD users, or a cause that is not an
                        // AuthenticationException. It is also reached if the helper call above
                        // returns normally.
                        throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR,
                                "Failed to process request.");
                    }
                }
            }

            public UUID getId() {
                return id;
            }

            public void setId(UUID id) {
                this.id = id;
            }

            public String getUsername() {
                return username;
            }

            public void setUsername(String username) {
                this.username = username;
            }

            public Set<UUID> getRoleIds() {
                return roleIds;
            }

            public void setRoleIds(Set<UUID> roleIds) {
                this.roleIds = roleIds;
            }

            public Set<CapabilityResponse.SerializedCapability> getCapabilities() {
                return capabilities;
            }

            public void setCapabilities(Set<CapabilityResponse.SerializedCapability> capabilities) {
                this.capabilities = capabilities;
            }

            public String getEmail() {
                return email;
            }

            public void setEmail(String email) {
                this.email = email;
            }

            public AuthenticationMethod getAuthMethod() {
                return type;
            }

            public void setAuthMethod(AuthenticationMethod authMethod) {
                this.type = authMethod;
            }

            public UserAuthStatus getAuthStatus() {
                return authStatus;
            }

            public String getDomain() {
                return domain;
            }

            public String getUpn() {
                return upn;
            }
        }
    }

    /**
     * Works like UserResponse for roles. The two-list constructor also fills userRoles alongside
     * roles, while the single-role and one-list constructors leave the remaining fields null.
     */
    public static class RoleResponse implements Serializable {
        private static final long serialVersionUID = -5216839694241392222L;
        private SerializedRole role;
        private List<SerializedRole> roles;
        private List<SerializedRole> userRoles;

        // Following are for internal use in this provider only, so don't expose them externally.
        private static final List<String> INTERNAL_CAPABILITIES = new ArrayList<String>() {
            {
                add("INTERNAL");
                add("STATISTICS");
                add("INVENTORY");
            }
        };

        public RoleResponse() {
        }

        /**
         *  Constructor that takes a role and converts it to a response
         */
        public RoleResponse(SerializedRole role) {
            this.setRole(role);
        }

        /** Constructor that takes a list of roles and converts it to a response */
        public RoleResponse(List<SerializedRole> roles) {
            this.setRoles(roles);
        }

        /** Constructor that takes a list of roles and user-roles and converts them to a response */
        public RoleResponse(List<SerializedRole> roles, List<SerializedRole> userRoles) {
            this.setRoles(roles);
            this.setUserRoles(userRoles);
        }

        public SerializedRole getRole() {
            return role;
        }

        public void setRole(SerializedRole role) {
            this.role = role;
        }

        public List<SerializedRole> getRoles() {
            return roles;
        }

        public void setRoles(List<SerializedRole> roles) {
            this.roles = roles;
        }

        public List<SerializedRole> getUserRoles() {
            return userRoles;
        }

        public void setUserRoles(List<SerializedRole> userRoles) {
            this.userRoles = userRoles;
        }

        /**
         * Flat copy of an RBACGroup exposed to clients as a role, carrying its capabilities, data
         * sets and the required and editable flags.
         */
        public static class SerializedRole implements Serializable {
            private static final long serialVersionUID = 7420573042085215906L;
            private UUID id;
            private String name;
            private String description;
            private Set<CapabilityResponse.SerializedCapability> capabilities;
            private Set<DataSetResponse.SerializedDataSet> dataSets;

            private boolean required;
            private boolean editable;

            /* Constructor for Object Mapper */
            public SerializedRole() {

            }

            /* Actual serializer */
            public SerializedRole(RBACGroup group) throws ApiProvidersException {
                this.setId(group.getId());
                this.setName(group.getName());
                this.setDescription(group.getDescription());
                // The set is built by hand rather than by a stream so that internal capability ids
                // can be skipped. A group holding INTERNAL, STATISTICS and some id X serializes to
                // a set containing only X.
                this.capabilities = new HashSet<CapabilityResponse.SerializedCapability>();
                for (Capability cap: group.getCapabilities()) {
                    if (!INTERNAL_CAPABILITIES.contains(cap.getId())) {
                        this.capabilities.add(new CapabilityResponse.SerializedCapability(cap));
                    }
                }
                // Only the data-set lookup is inside the try. An RBACException becomes a generic
                // internal error, while an ApiProvidersException thrown by
                // SerializedDataSet.serialize passes through unchanged. Copying into a HashSet
                // collapses data sets with the same id.
                try {
                    this.setDataSets(new HashSet<DataSetResponse.SerializedDataSet>(
                            DataSetResponse.SerializedDataSet.serialize(group.getDataSets())));
                } catch (RBACException ex) {
                    throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR,
                            "Failed to process request.");
                }
                this.setRequired(group.getRequired());
                this.setEditable(group.getEditable());
            }

            /**
             * Keeps the iteration order of the given collection, and an empty collection gives an
             * empty list. The first group that fails to convert aborts the whole call, and no
             * partial list is returned.
             */
            public static List<SerializedRole> serialize(Collection<RBACGroup> groups) throws ApiProvidersException {
                List<SerializedRole> serializedRoles = new ArrayList<>(groups.size());
                for (RBACGroup group : groups) {
                    serializedRoles.add(new SerializedRole(group));
                }
                return serializedRoles;
            }

            public UUID getId() {
                return id;
            }

            public void setId(UUID id) {
                this.id = id;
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

            public Set<DataSetResponse.SerializedDataSet> getDataSets() {
                return dataSets;
            }

            public void setDataSets(Set<DataSetResponse.SerializedDataSet> dataSets) {
                this.dataSets = dataSets;
            }

            public boolean getRequired() {
                return required;
            }

            public Set<CapabilityResponse.SerializedCapability> getCapabilities() {
                return capabilities;
            }

            public void setCapabilities(Set<CapabilityResponse.SerializedCapability> capabilities) {
                this.capabilities = capabilities;
            }

            public void setRequired(boolean required) {
                this.required = required;
            }

            public boolean getEditable() {
                return editable;
            }

            public void setEditable(boolean editable) {
                this.editable = editable;
            }

            /**
             * Identity is the id alone, so two roles with the same id but different names or
             * capabilities are equal and collapse to one entry in a set.
             */
            @Override
            public boolean equals(Object obj) {
                // Also returns false for null, because instanceof is false for null. The identity
                // shortcut only runs after this type check.
                if (!(obj instanceof SerializedRole)) {
                    return false;
                }
                if (obj == this) {
                    return true;
                }
                SerializedRole another = (SerializedRole) obj;
                return new EqualsBuilder()
                        .append(id, another.id)
                        .isEquals();
            }

            @Override
            public int hashCode() {
                // Hashes only the id, which keeps it consistent with equals.
                return new HashCodeBuilder(33, 31)
                        .append(id)
                        .toHashCode();
            }
        }
    }

    /**
     * Carries one of several shapes: the capability sets from a listCapabilities call, a single
     * capability, or the allowed flag from checkCapability. Fields that belong to the other shapes
     * stay null.
     */
    public static class CapabilityResponse implements Serializable {
        private static final long serialVersionUID = -1071591429373711935L;
        private Set<SerializedCapability> capabilities;
        // We return Capabilities assigned to a role directly to a user
        private Set<SerializedCapability> userCapabilities;
        private SerializedCapability capability;
        /**
         * Boxed so that it stays null, rather than false, in every response not built by
         * checkCapability.
         */
        private Boolean allowed;

        /** Converts a user to list of capabilities */
        public static CapabilityResponse listCapabilities(RBACUser user) throws RBACException {
            CapabilityResponse response = new CapabilityResponse();
            response.capabilities = new HashSet<SerializedCapability>();
            for (Capability cap: user.getCapabilities()) {
                response.capabilities.add(new SerializedCapability(cap));
            }
            response.userCapabilities = new HashSet<SerializedCapability>();
            for (Capability cap: user.getUserSpecificCapabilities()) {
                response.userCapabilities.add(new SerializedCapability(cap));
            }
            return response;
        }

        /** Converts a group to list of capabilities */
        public static List<SerializedCapability> listCapabilities(RBACGroup group) throws RBACException {
            List<SerializedCapability> capabilities = new ArrayList<SerializedCapability>();
            for (Capability cap: group.getCapabilities()) {
                capabilities.add(new SerializedCapability(cap));
            }
            return capabilities;
        }

        /** Converts a user group to list of capabilities */
        public static CapabilityResponse listCapabilities(AuthProviderUserGroup group) throws RBACException {
            CapabilityResponse response = new CapabilityResponse();
            response.capabilities = new HashSet<SerializedCapability>();
            for (Capability cap: group.getCapabilities()) {
                response.capabilities.add(new SerializedCapability(cap));
            }
            return response;
        }

        /**
         * Sets only allowed, from user.hasCapability. The capability and the capability sets are
         * left null, so the response carries just the yes-or-no answer.
         */
        public static CapabilityResponse checkCapability(RBACUser user, Capability capability) throws RBACException {
            CapabilityResponse response = new CapabilityResponse();
            response.setAllowed(user.hasCapability(capability));
            return response;
        }

        public SerializedCapability getCapability() {
            return capability;
        }

        public void setCapability(SerializedCapability capability) {
            this.capability = capability;
        }

        public Set<SerializedCapability> getCapabilities() {
            return capabilities;
        }

        public void setCapabilities(Set<SerializedCapability> capabilities) {
            this.capabilities = capabilities;
        }

        public Set<SerializedCapability> getUserCapabilities() {
            return userCapabilities;
        }

        public void setUserCapabilities(Set<SerializedCapability> userCapabilities) {
            this.userCapabilities = userCapabilities;
        }

        public Boolean getAllowed() {
            return allowed;
        }

        public void setAllowed(Boolean allowed) {
            this.allowed = allowed;
        }

        /**
         * Represents a capability by its string id alone. Both the RBACUser and RBACGroup
         * converters, and every set of capabilities in this class, rely on that id for equality.
         */
        public static class SerializedCapability implements Serializable {
            private static final long serialVersionUID = -602224264311817521L;
            private String id;

            /* Constructor for Object Mapper */
            public SerializedCapability() {

            }

            /* Actual serializer */
            public SerializedCapability(Capability capability) {
                this.id = capability.getId();
            }

            public String getId() {
                return id;
            }

            public void setId(String id) {
                this.id = id;
            }

            @Override
            public boolean equals(Object obj) {
                if (!(obj instanceof SerializedCapability)) {
                    return false;
                }
                if (obj == this) {
                    return true;
                }
                // Unlike the other equals methods here, this one also requires the exact same
                // runtime class, so an instance of a subclass never equals a plain
                // SerializedCapability.
                if (obj.getClass() != getClass()) {
                    return false;
                }

                SerializedCapability another = (SerializedCapability) obj;

                return new EqualsBuilder()
                        .append(id, another.id)
                        .isEquals();
            }

            @Override
            public int hashCode() {
                // Hashes only the id, matching equals, which is what lets HashSet and
                // Collectors.toSet drop duplicate ids.
                return new HashCodeBuilder(23, 31)
                        .append(id)
                        .toHashCode();
            }
        }
    }

    public static class UserGroupResponse implements Serializable {

        private static final long serialVersionUID = -4052808416792567142L;

        private List<SerializedUserGroup> userGroups;

        private SerializedUserGroup userGroup;

        /**
         * Default constructor.
         */
        public UserGroupResponse() {
            // Only this constructor starts userGroups as an empty list. The single-group
            // constructor leaves it null, and the list constructor stores whatever list it is
            // given.
            userGroups = new ArrayList<SerializedUserGroup>();
        }

        /**
         * Contructor initialized with list of user groups
         */
        public UserGroupResponse(List<SerializedUserGroup> userGroups) {
            this.setUserGroups(userGroups);
        }

        /**
         * Leaves userGroups null, so a client sees the single group and no list.
         */
        public UserGroupResponse(SerializedUserGroup userGroup) {
            this.setUserGroup(userGroup);
        }

        public List<SerializedUserGroup> getUserGroups() {
            return userGroups;
        }

        public void setUserGroups(List<SerializedUserGroup> userGroups) {
            this.userGroups = userGroups;
        }

        public SerializedUserGroup getUserGroup() {
            return userGroup;
        }

        public void setUserGroup(SerializedUserGroup userGroup) {
            this.userGroup = userGroup;
        }

        /**
         * Flat copy of a group as known to an authentication provider, together with the ids of
         * the RBAC roles mapped to it.
         */
        public static class SerializedUserGroup implements Serializable {

            private static final long serialVersionUID = -2644022165029475995L;

            /**
             * The converting constructor fills provider, domain, name and roleIds but never this
             * field, so it stays null unless setType is called. It still takes part in equals and
             * hashCode.
             */
            private String type;
            private String provider;
            private String domain;
            private String name;
            private Set<UUID> roleIds;

            /* Constructor for Object Mapper */
            public SerializedUserGroup() {

            }

            /* Actual serializer */
            public SerializedUserGroup(AuthProviderUserGroup authGroup) {
                // The auth group's type goes into provider, as its display name, and not into the
                // type field.
                this.setProvider(authGroup.getType().getName());
                this.setDomain(authGroup.getDomain());
                this.setName(authGroup.getName());
                this.setRoleIds(authGroup.getGroupIds());
            }

            /**
             * The stream keeps the encounter order of the given collection and returns a new list,
             * which is empty for an empty collection.
             */
            public static List<SerializedUserGroup> serialize(Collection<AuthProviderUserGroup> groups) {
                return groups.stream().map(SerializedUserGroup::new).collect(Collectors.toList());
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

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public Set<UUID> getRoleIds() {
                return roleIds;
            }

            public void setRoleIds(Set<UUID> roleIds) {
                this.roleIds = roleIds;
            }

            public String getProvider() {
                return provider;
            }

            public void setProvider(String provider) {
                this.provider = provider;
            }

            /**
             * Equality uses provider, type, domain and name. roleIds is left out, so two groups
             * that differ only in their mapped roles are equal.
             */
            @Override
            public boolean equals(Object obj) {
                if (!(obj instanceof SerializedUserGroup)) {
                    return false;
                }
                if (obj == this) {
                    return true;
                }
                SerializedUserGroup another = (SerializedUserGroup) obj;
                return new EqualsBuilder()
                        .append(provider, another.provider)
                        .append(type, another.type)
                        .append(domain, another.domain)
                        .append(name, another.name)
                        .isEquals();
            }

            @Override
            public int hashCode() {
                // Hashes the same four fields that equals compares, in the same order, so equal
                // groups always hash alike.
                return new HashCodeBuilder(29, 31)
                        .append(provider)
                        .append(type)
                        .append(domain)
                        .append(name)
                        .toHashCode();
            }
        }
    }

    /**
     * Carries either a single data set or lists of them. Only listDataSets(RBACUser) fills
     * userDataSets, the data sets assigned directly to the user.
     */
    public static class DataSetResponse implements Serializable {
        private static final long serialVersionUID = 2385358336712593383L;
        private List<SerializedDataSet> dataSets;
        // We return Datasets assigned to a role directly to a user
        private List<SerializedDataSet> userDataSets;
        private SerializedDataSet dataSet;

        public DataSetResponse() {
        }

        /** Constructor that takes a list of datasets and converts it to a response */
        public DataSetResponse(List<SerializedDataSet> dataSets) {
            this.setDataSets(dataSets);
        }

        /** Constructor that takes a datasets and converts it to a response */
        public DataSetResponse(SerializedDataSet dataSet) {
            this.setDataSet(dataSet);
        }

        /** Converts a group to list of datasets */
        public static DataSetResponse listDataSets(RBACGroup group) throws RBACException, ApiProvidersException {
            // Fills only dataSets, because a role has no per-user data sets.
            return new DataSetResponse(SerializedDataSet.serialize(group.getDataSets()));
        }

        /** Converts a user to list of datasets */
        public static DataSetResponse listDataSets(RBACUser user) throws RBACException, ApiProvidersException {
            // dataSets receives every data set the user can reach, and userDataSets receives only
            // those from getUserSpecificDataSets. Both lists keep their source order and can hold
            // the same entry twice.
            DataSetResponse response = new DataSetResponse(SerializedDataSet.serialize(user.getDataSets()));

            response.setUserDataSets(SerializedDataSet.serialize(user.getUserSpecificDataSets()));
            return response;
        }

        public List<SerializedDataSet> getDataSets() {
            return dataSets;
        }

        public void setDataSets(List<SerializedDataSet> dataSets) {
            this.dataSets = dataSets;
        }

        public List<SerializedDataSet> getUserDataSets() {
            return userDataSets;
        }

        public void setUserDataSets(List<SerializedDataSet> userDataSets) {
            this.userDataSets = userDataSets;
        }

        public SerializedDataSet getDataSet() {
            return dataSet;
        }

        public void setDataSet(SerializedDataSet dataSet) {
            this.dataSet = dataSet;
        }

        /**
         * Flat copy of an RBACDataSet. Its stored definition is expanded into a list of constraint
         * definitions for the client.
         */
        public static class SerializedDataSet implements Serializable{
            private static final long serialVersionUID = -4107160286931212981L;
            private UUID id;
            private String name;
            private String description;
            private String type;
            private List<RBACCommons.ConstraintDef> constraints;

            /* Constructor for Object Mapper */
            public SerializedDataSet() {

            }

            /* Actual serializer */
            public SerializedDataSet(RBACDataSet dataSet) throws ApiProvidersException {
                this.id = dataSet.getId();
                this.name = dataSet.getName();
                this.description = dataSet.getDescription();
                // Stores the enum constant's name as a plain string, so clients receive the
                // constant name, for example FOO for a constant FOO.
                this.type = dataSet.getType().name();
                // The constraint list is derived from the data set's stored definition by
                // RBACCommons.ConstraintDef. Any ApiProvidersException raised while building it
                // propagates out of this constructor and out of serialize.
                this.constraints = RBACCommons.ConstraintDef.constraintsFromDefinition(dataSet.getDefinition());
            }

            public UUID getId() {
                return id;
            }

            public void setId(UUID id) {
                this.id = id;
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

            public String getType() {
                return type;
            }

            public void setType(String type) {
                this.type = type;
            }

            /**
             * The list is presized to the input size and preserves iteration order. The first data
             * set that fails to convert aborts the call, and nothing partial is returned.
             */
            public static List<SerializedDataSet> serialize(Collection<RBACDataSet> dataSets) throws ApiProvidersException {
                List<SerializedDataSet> serializedDataSets = new ArrayList<>(dataSets.size());
                for (RBACDataSet dataSet: dataSets) {
                    serializedDataSets.add(new SerializedDataSet(dataSet));
                }
                return serializedDataSets;
            }

            /**
             * Identity is the id alone, which is why copying into a HashSet in SerializedRole
             * collapses data sets that share an id.
             */
            @Override
            public boolean equals(Object obj) {
                if (!(obj instanceof SerializedDataSet)) {
                    return false;
                }
                if (obj == this) {
                    return true;
                }
                SerializedDataSet another = (SerializedDataSet) obj;
                return new EqualsBuilder()
                        .append(id, another.id)
                        .isEquals();
            }

            @Override
            public int hashCode() {
                // Hashes only the id, consistent with equals.
                return new HashCodeBuilder(29, 31)
                        .append(id)
                        .toHashCode();
            }

            public List<RBACCommons.ConstraintDef> getConstraints() {
                return constraints;
            }

            public void setConstraints(List<RBACCommons.ConstraintDef> constraints) {
                this.constraints = constraints;
            }
        }
    }
}

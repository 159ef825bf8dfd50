/*
 * Test doubles for the RBAC model: minimal subclasses of RBACUser, RBACDataSet and RBACGroup whose
 * persistence methods do nothing. MockRBACUser and MockRBACGroup keep their groups, capabilities
 * and data sets in static sets, so all instances of a mock class share one state that lasts until
 * a setter replaces it, and code that expects fresh state must reset it through those setters.
 * Getters return the live static sets, not copies, while the other overrides return null, false or
 * an empty UserAuthHistory.
 */
package com.vmware.loginsight.rbac;

import com.vmware.loginsight.commons.db.data.UserAuthHistory;
import com.vmware.loginsight.commons.enums.AuthenticationMethod;
import com.vmware.loginsight.commons.enums.UserAuthStatus;
import com.vmware.loginsight.commons.enums.UserUsageReportingStatus;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class RBACMockClasses {

    /**
     * A user whose group, capability and data set grants are held in memory and shared by every
     * MockRBACUser.
     */
    public static class MockRBACUser extends RBACUser {
        private static HashSet<RBACDataSet> dataSets = new HashSet<>();
        private static HashSet<RBACGroup> groups = new HashSet<>();
        /**
         * Nothing in this class adds to adGroups, so loadDirectoryGroups always returns the same
         * empty set.
         */
        private static HashSet<AuthProviderUserGroup> adGroups = new HashSet<>();
        private static Set<Capability> userCapabilities = new HashSet<>();
        public MockRBACUser(String userName, AuthenticationMethod type) {
            super(userName, type);
        }

        @Override
        protected void saveUserData(String compactData) throws RBACException {
            // do nothing
        }

        @Override
        public Set<UUID> getGroupIds() throws RBACException {
            // Returns null, not an empty set.
            return null;
        }

        @Override
        protected Set<AuthProviderUserGroup> loadDirectoryGroups() throws RBACException {
            return adGroups;
        }

        @Override
        public boolean isDirectoryAvailable() throws RBACException {
            // Always reports the directory as unavailable.
            return false;
        }

        @Override
        public void addGroups(Set<RBACGroup> groups) throws RBACException {
            // The parameter shadows the static field, so the class name is needed to reach the
            // shared set.
            MockRBACUser.groups.addAll(groups);
        }

        @Override
        public void setGroups(Set<RBACGroup> groups) throws RBACException {
            // Replaces the shared set with a copy: later changes to the caller's set are not seen,
            // and references earlier returned by getUserSpecificGroups keep pointing at the old
            // set.
            MockRBACUser.groups  = new HashSet<>(groups);
        }

        @Override
        public void removeGroups(Set<RBACGroup> groups) throws RBACException {
            MockRBACUser.groups.removeAll(groups);
        }

        @Override
        public Set<RBACGroup> getUserSpecificGroups() throws RBACException {
            // Returns the live shared set, so callers that modify it change every mock user's
            // groups.
            return groups;
        }

        @Override
        public void addCapabilities(Set<Capability> capabilities) throws RBACException {
            userCapabilities.addAll(capabilities);
        }

        @Override
        public void removeCapabilities(Set<Capability> capabilities) throws RBACException {
            userCapabilities.removeAll(capabilities);
        }

        @Override
        public void setCapabilities(Set<Capability> capabilities)  throws RBACException {
            // Clears and refills the same object, unlike setGroups and setDataSets, so earlier
            // references from getUserSpecificCapabilities see the new contents.
            userCapabilities.clear();
            userCapabilities.addAll(capabilities);
        }

        @Override
        public Set<Capability> getUserSpecificCapabilities(){
            return userCapabilities;
        }

        @Override
        public void addDataSets(Set<RBACDataSet> dataSets) throws RBACException {
            MockRBACUser.dataSets.addAll(dataSets);
        }

        @Override
        public void removeDataSets(Set<RBACDataSet> dataSets) throws RBACException {
            MockRBACUser.dataSets.removeAll(dataSets);
        }

        @Override
        public void setDataSets(Set<RBACDataSet> dataSets) throws RBACException {
            // Replaces the shared set with a copy, with the same reference behavior as setGroups.
            MockRBACUser.dataSets =  new HashSet<>(dataSets);
        }

        @Override
        public Set<RBACDataSet> getUserSpecificDataSets() throws RBACException {
            return dataSets;
        }

        @Override
        public void setInternal(boolean internal) throws RBACException {
          // do nothing
        }

        /**
         * Returns false whatever setInternal was given, because setInternal stores nothing.
         */
        @Override
        public boolean isInternal() throws RBACException {
            return false;
        }

        @Override
        protected void saveApiKey(String apiKey) throws RBACException {
            // do nothing
        }

        @Override
        public String getApiKey() throws RBACException {
            return null;
        }

        @Override
        public void delete() throws RBACException {
          // do nothing
        }

        @Override
        public void checkPassword(String password, boolean strictPasswordPolicy, List<String> nullableOldPasswords) throws RBACException {
          // do nothing

        }

        @Override
        public void setPassword(String password, boolean strictPasswordPolicy) throws RBACException {
          // do nothing

        }

        @Override
        public String resetPassword() throws RBACException {
            // No password is generated; null is returned.
            return null;
        }


        /**
         * The status is discarded.
         */
        @Override
        public void saveAuthStatus(UserAuthStatus status) throws RBACException {

        }

        @Override
        public void saveUsageReportingStatus(UserUsageReportingStatus status) throws RBACException {

        }

        @Override
        public void setAuthHistory(UserAuthHistory compactData) throws RBACException {

        }

        @Override
        public UserAuthHistory getAuthHistory() throws RBACException {
            // A new empty history is returned on every call, so nothing passed to setAuthHistory
            // is ever read back.
            return new UserAuthHistory();
        }
    }

    /**
     * A data set whose construction goes through RBACDataSet and whose delete and save steps do
     * nothing.
     */
    public static class MockRBACDataSet extends RBACDataSet {
        public MockRBACDataSet(String name, String description, RBACDataSet.Type type, String definition){
            super(name, description, type, definition);
        }

        @Override
        public void delete() throws RBACException {
            // do nothing
        }

        @Override
        protected void saveData(UUID id, String name, String description, RBACDataSet.Type type, String definition)  throws RBACException {
            // do nothing
        }
    }

    /**
     * A group in which only data sets hold state, shared by all MockRBACGroup instances through
     * groupDataSets.
     */
    public static class MockRBACGroup extends RBACGroup {
        private static HashSet<RBACDataSet> groupDataSets = new HashSet<>();
        public MockRBACGroup(String name, String description) {
            super(name, description);
        }

        @Override
        public Set<RBACUser> getUsers() throws RBACException {
            // Users, directory groups and capabilities are not tracked: the getters return null
            // and the changers do nothing.
            return null;
        }

        @Override
        public void addUsers(Set<RBACUser> users) throws RBACException {
            // do nothing
        }

        @Override
        public void removeUsers(Set<RBACUser> users) throws RBACException {
            // do nothing

        }

        @Override
        public Set<AuthProviderUserGroup> getDirectoryGroups() throws RBACException {
            return null;
        }

        @Override
        public void addAdGroups(Set<AuthProviderUserGroup> groups) throws RBACException {
            // do nothing
        }

        @Override
        public void removeAdGroups(Set<AuthProviderUserGroup> groups) throws RBACException {
            // do nothing
        }

        @Override
        public Set<Capability> getCapabilities() {
            // Returns null, not an empty set.
            return null;
        }

        @Override
        public void addCapabilities(Set<Capability> capabilities) throws RBACException {
            // do nothing
        }

        @Override
        public void removeCapabilities(Set<Capability> capabilities) throws RBACException {
            // do nothing
        }

        @Override
        public void setCapabilities(Set<Capability> capabilities) throws RBACException {
            // do nothing
        }

        @Override
        public Set<RBACDataSet> getDataSets()  throws RBACException {
            // Returns the live shared set, so changes through any mock group are visible through
            // all of them.
            return groupDataSets;
        }

        @Override
        public void addDataSets(Set<RBACDataSet> dataSets)  throws RBACException {
            groupDataSets.addAll(dataSets);
        }

        @Override
        public void removeDataSets(Set<RBACDataSet> dataSets) throws RBACException {
            groupDataSets.removeAll(dataSets);
        }

        @Override
        public void setDataSets(Set<RBACDataSet> dataSets) throws RBACException {
            // Replaces the shared set with a copy; references earlier returned by getDataSets keep
            // the old contents.
            groupDataSets = new HashSet<>(dataSets);
        }

        @Override
        public boolean getRequired() {
            // Reports the group as neither required nor editable.
            return false;
        }

        @Override
        public boolean getEditable() {
            return false;
        }

        @Override
        protected void doDelete() throws RBACException {
          // do nothing
        }
    }
}

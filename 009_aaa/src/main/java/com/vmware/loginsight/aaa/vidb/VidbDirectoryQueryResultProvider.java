/*
 * Turns a vIDB userinfo response into a DirectoryQueryResult holding the user and the user's
 * groups. Group entries are expected in "name@domain" form and are split into name and domain. The
 * user's own domain is taken from the first group, so a user with no groups gets a null domain.
 */
package com.vmware.loginsight.aaa.vidb;

import com.vmware.loginsight.aaa.DirectoryQueryResult;
import com.vmware.loginsight.aaa.vidb.dto.UserInfoResponse;
import com.vmware.loginsight.aaa.vidb.exception.VIDBCustomException;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.db.data.Group;
import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.db.data.UserRole;
import com.vmware.loginsight.commons.enums.AuthenticationMethod;
import com.vmware.loginsight.commons.enums.DirectoryType;
import com.vmware.loginsight.commons.enums.UserAuthStatus;
import com.vmware.loginsight.commons.exceptions.CustomCertificateException;

import java.util.List;
import java.util.stream.Collectors;

public class VidbDirectoryQueryResultProvider {
    private final VIDBConnector connector;

    public VidbDirectoryQueryResultProvider(VIDBConnector connector) {
        this.connector = connector;
    }

    public DirectoryQueryResult getDirectoryQueryResult(String vIDBHostname, int port,
                                                        String tenant, String accessToken)
            throws CustomCertificateException, VIDBCustomException {
        UserInfoResponse userInfo = connector.getUserInfo(vIDBHostname, port,
                tenant, accessToken);

        // Every group name becomes a VIDB Group with the NON_USER role; entries that are not
        // "name@domain" produce a Group with null name and domain.
        List<Group> groups = userInfo.getGroupNames()
                .stream().map(group -> new Group(
                        DirectoryType.VIDB, getGroupDomain(group),
                        getGroupName(group), UserRole.NON_USER))
                .collect(Collectors.toList());
        return new DirectoryQueryResult(getUserObject(userInfo), groups);
    }

    private User getUserObject(UserInfoResponse userInfo) {
        // Only the user name, email and domain are filled in, and the status is always ACTIVE. The
        // domain comes from the first listed group.
        return new User(AuthenticationMethod.VIDB, userInfo.getUserName(),
                null, userInfo.getEmail(), getGroupDomain(userInfo.getGroupNames()),
                null, null, UserAuthStatus.ACTIVE);
    }

    private String getGroupDomain(List<String> groups) {
        // A null or empty group list gives a null domain instead of an error.
        if (groups != null && !groups.isEmpty()) {
            return getGroupDomain(groups.get(0));
        }
        return null;
    }

    private String getGroupName(String group) {
        return getGroupNameAndDomain(group).first;
    }

    private String getGroupDomain(String group) {
        return getGroupNameAndDomain(group).second;
    }

    // Splits "name@domain"; both parts are null if the value has another shape
    private Pair<String, String> getGroupNameAndDomain(String group) {
        String[] split = group.split("@");
        if (split.length != 2) {
            return new Pair(null, null);
        }
        return new Pair(split[0], split[1]);
    }
}

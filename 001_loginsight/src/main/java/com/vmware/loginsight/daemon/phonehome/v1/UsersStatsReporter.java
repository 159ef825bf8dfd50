/*
 * Counts the stored RBAC users by authentication method and returns these counts, together with
 * two login counts, as a single JSON record for the phone-home report.
 */
package com.vmware.loginsight.daemon.phonehome.v1;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.enums.AuthenticationMethod;
import com.vmware.loginsight.database.dao.RBACUserDAO;
import com.vmware.loginsight.rbac.RBACUser;

import java.util.ArrayList;
import java.util.List;

public class UsersStatsReporter extends JsonReporter {

    public static final String UI_LOGIN_COUNT = "ui_login_count";
    public static final String API_LOGIN_COUNT = "api_login_count";
    public static final String NUMBER_OF_AD_USERS = "number_of_ad_users";
    public static final String NUMBER_OF_VIDM_USERS = "number_of_vidm_users";
    public static final String NUMBER_OF_LOCAL_USERS = "number_of_local_users";

    @Override
    protected List<ObjectNode> collect() throws Exception {

        // A new DAO is built on each call, and nothing here catches errors from it, so they leave
        // collect through its throws Exception clause.
        RBACUserDAO userDAO = new RBACUserDAO();
        int numberOfApiLoginCount = 0;
        int numberOfUiLoginCount = 0;
        int numberOfAdUsers = 0;
        int numberOfVidmUsers = 0;
        int numberOfLocalUsers = 0;

        // Each user adds to at most one count, and a type other than DEFAULT, ACTIVE_DIRECTORY or
        // VIDM adds to none; for example, users of type DEFAULT, VIDM and one other type give
        // local 1, AD 0 and VIDM 1.
        for (RBACUser user : userDAO.getAllUsers()) {
            if (user.getType().equals(AuthenticationMethod.DEFAULT)) {
                numberOfLocalUsers++;
            } else if (user.getType().equals(AuthenticationMethod.ACTIVE_DIRECTORY)) {
                numberOfAdUsers++;
            } else if (user.getType().equals(AuthenticationMethod.VIDM)) {
                numberOfVidmUsers++;
            }
        }

        List<ObjectNode> stats = new ArrayList<>();

        // The list holds exactly one record, built from the five field names, each followed by its
        // count.
        stats.add(
                createData(

                        UI_LOGIN_COUNT, numberOfUiLoginCount,
                        API_LOGIN_COUNT, numberOfApiLoginCount,
                        NUMBER_OF_LOCAL_USERS, numberOfLocalUsers,
                        NUMBER_OF_AD_USERS, numberOfAdUsers,
                        NUMBER_OF_VIDM_USERS, numberOfVidmUsers
                )
        );
        logger.info(getReporterName() + "successfully collect data for sending super collider");
        return stats;

    }

    @Override
    public String getReporterName() {
        // This name also prefixes the success line that collect logs.
        return "li_users_stats";
    }
}

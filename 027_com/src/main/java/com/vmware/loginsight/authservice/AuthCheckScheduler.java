/*
 * Runs as a daily timer task that enforces password and login ageing for local accounts. Each run
 * loads every user from the DAO and skips non-default accounts, users holding ACCESS_CONTROL edit
 * rights and users already locked. For each remaining user it measures time since last login and
 * since last password change. Past a limit it sets a locked status and sends a lock notice; inside
 * a reminder window it sends a reminder. The notification sender must be set before the task runs.
 */
package com.vmware.loginsight.authservice;

import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.commons.db.data.UserAuthHistory;
import com.vmware.loginsight.commons.enums.AuthenticationMethod;
import com.vmware.loginsight.commons.enums.UserAuthStatus;
import com.vmware.loginsight.database.dao.RBACUserDAO;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.Capability;
import com.vmware.loginsight.rbac.RBACUser;

import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

public class AuthCheckScheduler extends TimerTask {


    private static final Logger logger = CustomLogger.getLogger(AuthCheckScheduler.class);

    /**
     * Age thresholds in milliseconds: lock after 60 days without a password change, with reminders
     * in the 52 to 53 day window and after 58 days. Lock after 35 days without login, with a
     * reminder in the 32 to 33 day window.
     */
    private final long PASSWORD_CHANGE_TIME = TimeUnit.DAYS.toMillis(60);
    private final long FIRST_NOTIFICATION_MIN = TimeUnit.DAYS.toMillis(52);
    private final long FIRST_NOTIFICATION_MAX = TimeUnit.DAYS.toMillis(53);
    private final long SECOND_NOTIFICATION = TimeUnit.DAYS.toMillis(58);
    private final long LOGIN_NOTIFICATION_TIME_MIN = TimeUnit.DAYS.toMillis(32);
    private final long LOGIN_NOTIFICATION_TIME_MAX = TimeUnit.DAYS.toMillis(33);
    private final long LOGIN_TIME = TimeUnit.DAYS.toMillis(35);

    private AuthNotificationSender notificationSender;

    @Override
    public void run() {
        // Any exception stops the whole pass; users not yet reached wait for the next run.
        try {
            logger.info("Performing user check");

            long currentTime = System.currentTimeMillis();

            List<RBACUser> users = new RBACUserDAO().getAllUsers();

            for (RBACUser user : users) {
                if (user.getType().equals(AuthenticationMethod.DEFAULT)) {

                    if (user.hasCapability(Capability.fromPermission("ACCESS_CONTROL",
                            Capability.Access.EDIT))) {
                        continue;
                    }

                    if (user.getAuthStatus().isLocked()) {
                        continue;
                    }

                    UserAuthHistory history = user.getAuthHistory();

                    long timePassedSinceLastLogin = currentTime - history.getLastLoginTimestamp();
                    long timePassedSincePasswordChange = currentTime - history.getLastPasswordChangeTimestamp();

                    // Comparisons are strict, so a user at exactly 35 days is not locked yet.
                    if (timePassedSinceLastLogin > LOGIN_TIME) {
                        user.setAuthStatus(UserAuthStatus.LOCKED_NO_LOGIN);
                        logger.info("User " + user + " is locked for not logging in past " + TimeUnit.MILLISECONDS.toDays(LOGIN_TIME) + " days.");
                        notificationSender.sendLoginLockedNotification(User.fromRBACUser(user));
                    } else if (timePassedSinceLastLogin > LOGIN_NOTIFICATION_TIME_MIN &&
                            timePassedSinceLastLogin < LOGIN_NOTIFICATION_TIME_MAX) {
                        notificationSender.sendLoginReminder(User.fromRBACUser(user));
                    }

                    // Runs independently of the login check, so a user locked for not logging in
                    // can have that status replaced by LOCKED_PASSWORD in the same pass.
                    if (timePassedSincePasswordChange > PASSWORD_CHANGE_TIME) {
                        user.setAuthStatus(UserAuthStatus.LOCKED_PASSWORD);
                        logger.info("User " + user + " is locked for not changing password past " + TimeUnit.MILLISECONDS.toDays(PASSWORD_CHANGE_TIME) + " days.");
                        notificationSender.sendPasswordLockedNotification(User.fromRBACUser(user));
                    } else if (timePassedSincePasswordChange > FIRST_NOTIFICATION_MIN &&
                            timePassedSincePasswordChange < FIRST_NOTIFICATION_MAX ||
                            timePassedSincePasswordChange > SECOND_NOTIFICATION) {
                        notificationSender.sendPasswordReminder(User.fromRBACUser(user), PASSWORD_CHANGE_TIME - timePassedSincePasswordChange);
                    }

                }
            }

        } catch (Exception e) {
            logger.warn("Error when executing auth checker:", e);
        }
    }


    public void setNotificationSender(AuthNotificationSender notificationSender) {
        this.notificationSender = notificationSender;
    }
}

/*
 * String helpers for log and audit messages: pluralized noun phrases, a change-type label for
 * boolean settings, and a prefix that describes a user.
 */
package com.vmware.loginsight.commons.logging;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.rbac.RBACUser;

import java.util.ArrayList;
import java.util.List;

public class LogUtils {

    /**
     * Adds the plural only for more than one name: ("agent", [a, b]) gives "agents: a, b", one
     * name gives "agent: a", and an empty list gives "agent: ".
     */
    public static String addPluralAndJoin(String noun, ArrayList<String> names) {
        String delimiter = ", ";
        return noun + (names.size() > 1 ? "s" : "") + ": " + String.join(delimiter, names);
    }

    public static String addPluralToNoun(String noun, List<?> entities) {
        // Counts of 0 and 1 both keep the singular, so an empty list gives "0 agent" and three
        // items give "3 agents".
        return entities.size() + " " + noun + ((entities.size() > 1) ? "s" : "");
    }

    /**
     * Get a string of the type of config changed.
     * If both old and new values are identical, then they have just been changed.
     * Otherwise, they have been just been enabled or disabled.
     *
     * @return "Changed subject configuration". "Enabled subject". "Disabled subject".
     */
    public static String getChangeType(boolean oldValue, boolean newValue, String subject){
        // XOR is true only when the value flipped: (false, true, "SSL") gives "Enabled SSL", and
        // (true, true, "SSL") gives "Changed SSL configuration".
        boolean toggled = oldValue ^ newValue;
        String ans = (toggled ? (newValue ? "Enabled " : "Disabled ") : "Changed ") + subject;
        return ans + (toggled ? "" : " configuration");
    }

    /**
     * Builds part of user string for log message.
     * @param user the target user.
     * @return part of string for log message representing the user.
     */
    public static String getUserString(RBACUser user) {
        StringBuilder message = new StringBuilder();
        // A null user yields an empty string. Otherwise the text ends with ", " so the caller can
        // append the rest of the message directly.
        if (user != null) {
            message.append("AuthSource: ").append(user.getType().getDisplayName())
                    .append(", UserId: ").append(user.getId())
                    .append(", UserName: ").append(user.getUserName());
            if (StringUtils.notEmpty(user.getDomain())) {
                message.append(", Domain: ").append(user.getDomain());
            }
            message.append(", ");
        }
        return message.toString();
    }
}

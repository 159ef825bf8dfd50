/*
 * Writes user actions to this class's log at info level, prefixed by the user string from
 * LogUtils.
 */
package com.vmware.loginsight.api.providers;

import com.vmware.loginsight.commons.logging.LogUtils;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.RBACUser;

import org.apache.logging.log4j.Logger;

public class AuditLogger {

    private static final Logger logger = CustomLogger.getLogger(AuditLogger.class);

    /**
     * Returns this so several audit messages can be chained.
     */
    public AuditLogger logAudit(String logMessage, RBACUser user) {
        String message = LogUtils.getUserString(user)+"UserAction: "+logMessage;
        logger.info(message);
        return this;
    }
}

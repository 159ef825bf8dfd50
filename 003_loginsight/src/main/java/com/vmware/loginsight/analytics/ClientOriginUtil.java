/*
 * Classifies query origins: which come from interactive clients and which should have their
 * messages cached.
 */
package com.vmware.loginsight.analytics;

import com.vmware.loginsight.services.logging.ClientOrigin;

public class ClientOriginUtil {

    /**
     * A null origin matches no constant and yields false.
     */
    public static boolean isInteractiveQuery(ClientOrigin origin) {
        return (origin == ClientOrigin.UI_MAIN_CHART || origin == ClientOrigin.UI_MESSAGE_LIST || origin == ClientOrigin.UI_FACET || origin ==
                ClientOrigin.UI_DASHBOARD || origin == ClientOrigin.UI_EVENT_TYPES || origin == ClientOrigin.UI_SNAPSHOT || origin == ClientOrigin.LOG_EXPORT);
    }

    /**
     * Each origin accepted here is also accepted by isInteractiveQuery.
     */
    public static boolean storeMessagesInCache(ClientOrigin origin) {
        return (origin == ClientOrigin.UI_MESSAGE_LIST || origin == ClientOrigin.UI_EVENT_TYPES
                || origin == ClientOrigin.LOG_EXPORT);
    }

}

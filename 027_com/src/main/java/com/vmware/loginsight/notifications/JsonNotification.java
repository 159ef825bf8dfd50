/*
 * A notification whose message is an arbitrary JSON object rendered with toString, with saveFields
 * and loadFields passing the object through JsonUtils.newObject.
 */
package com.vmware.loginsight.notifications;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.json.JsonUtils;

public class JsonNotification extends Notification {

    /**
     * Private variables.
     */
    private ObjectNode json;

    /**
     * Notification.fromJSON uses this one-argument constructor, and json stays unset until
     * loadFields runs.
     */
    public JsonNotification(NotificationProvider provider) {
        super(provider);
    }

    public JsonNotification(NotificationProvider provider, ObjectNode json) {
        super(provider);
        this.json = json;
    }

    @Override
    public String getMessage() {
        // json must already be set, either by the two-argument constructor or by loadFields.
        return this.json.toString();
    }

    @Override
    protected ObjectNode saveFields() {
        return JsonUtils.newObject(this.json);
    }

    @Override
    protected void loadFields(ObjectNode json) {
        this.json = JsonUtils.newObject(json);
    }
}

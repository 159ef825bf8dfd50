/*
 * Request type with no fields or behaviour.
 */
package com.vmware.loginsight.api.providers.systemalerts;

public class SystemAlertsRequest {
}

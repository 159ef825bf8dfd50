/*
 * Lists log event severity levels, giving each constant its own name as its label.
 */
package com.vmware.loginsight.api.providers.vsphere.vcevents.models;

public enum LogEventSeverity {
   INFO("INFO"),
   WARNING("WARNING"),
   ERROR("ERROR"),
   USER("USER"),
   UNKNOWN("UNKNOWN");

   private LogEventSeverity(String value) {
   }
}

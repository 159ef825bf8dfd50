/*
 * Lists the categories a log event can be filed under, from access and certificates to firewall,
 * policy and session, with UNKNOWN first and a lowercase label for each constant.
 */
package com.vmware.loginsight.api.providers.vsphere.vcevents.models;

public enum LogEventCategory {
   UNKNOWN("unknown"),
   ACCESS("access"),
   ACCESS_CONTROL("access_control"),
   ACCOUNT_MANAGEMENT("account_management"),
   CERTIFICATES("certificates"),
   CONFIGURATION("configuration"),
   CRYPTOGRAPHY("cryptography"),
   DATA_ACCESS("data_access"),
   FIREWALL("firewall"),
   NETWORK("network"),
   NOTIFICATION("notification"),
   PERMISSIONS("permissions"),
   POLICY("policy"),
   SESSION("session"),
   SYSTEM("system");

   private LogEventCategory(String value) {
   }
}

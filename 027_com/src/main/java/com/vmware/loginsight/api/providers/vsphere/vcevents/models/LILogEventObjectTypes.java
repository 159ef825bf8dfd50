/*
 * Enumerates the vSphere inventory object types a log event can concern, giving each constant its
 * lowercase name as a label.
 */
package com.vmware.loginsight.api.providers.vsphere.vcevents.models;

public enum LILogEventObjectTypes {
   VCENTER("vcenter"),
   VIRTUALMACHINE("virtualmachine"),
   DATASTORE("datastore"),
   HOSTSYSTEM("hostsystem"),
   STORAGEPOD("storagepod"),
   CLUSTERCOMPUTERESOURCE("clustercomputeresource"),
   DATACENTER("datacenter"),
   NETWORK("network");

   private LILogEventObjectTypes(String type) {
   }
}

/*
 * Lists three connection states: connected, disconnected and unknown.
 */
package com.vmware.log.forwarder.vsphere.enums;

public enum VsphereConnectionStatus {
   CONNECTED,
   DISCONNECTED,
   UNKNOWN;

   private VsphereConnectionStatus() {
   }
}

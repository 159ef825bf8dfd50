/*
 * Holds the fixed value that connect sets on the ServiceInstance reference.
 */
package com.vmware.log.forwarder.vsphere.client;

/**
 * vSphere query constants
 */
public interface VsphereConstants {
   String SVC_INST_NAME = "ServiceInstance";
}

/*
 * Stand-in for the vSphere SDK web-service binding HostEvent, written from its callers here
 * (vCenter session, events, inventory, ESXi syslog settings, licences): only the members they use.
 */
package com.vmware.vim25;

public class HostEvent extends Event {
}

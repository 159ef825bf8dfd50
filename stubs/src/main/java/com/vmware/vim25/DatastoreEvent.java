/*
 * Stand-in for the vSphere SDK web-service binding DatastoreEvent, written from its callers here
 * (vCenter session, events, inventory, ESXi syslog settings, licences): only the members they use.
 */
package com.vmware.vim25;

public class DatastoreEvent extends Event {
    private DatastoreEventArgument datastore;

    public DatastoreEventArgument getDatastore() {
        return datastore;
    }
}

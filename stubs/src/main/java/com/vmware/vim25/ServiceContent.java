/*
 * Stand-in for the vSphere SDK web-service binding ServiceContent, written from its callers here
 * (vCenter session, events, inventory, ESXi syslog settings, licences): only the members they use.
 */
package com.vmware.vim25;

public class ServiceContent {
    private AboutInfo about;
    private ManagedObjectReference rootFolder;
    private ManagedObjectReference propertyCollector;
    private ManagedObjectReference viewManager;
    private ManagedObjectReference sessionManager;
    private ManagedObjectReference eventManager;
    private ManagedObjectReference licenseManager;

    public AboutInfo getAbout() {
        return about;
    }

    public ManagedObjectReference getRootFolder() {
        return rootFolder;
    }

    public ManagedObjectReference getPropertyCollector() {
        return propertyCollector;
    }

    public ManagedObjectReference getViewManager() {
        return viewManager;
    }

    public ManagedObjectReference getSessionManager() {
        return sessionManager;
    }

    public ManagedObjectReference getEventManager() {
        return eventManager;
    }

    public ManagedObjectReference getLicenseManager() {
        return licenseManager;
    }

    public void setAbout(AboutInfo value) {
        this.about = value;
    }

    public void setRootFolder(ManagedObjectReference value) {
        this.rootFolder = value;
    }

    public void setPropertyCollector(ManagedObjectReference value) {
        this.propertyCollector = value;
    }

    public void setViewManager(ManagedObjectReference value) {
        this.viewManager = value;
    }

    public void setSessionManager(ManagedObjectReference value) {
        this.sessionManager = value;
    }

    public void setEventManager(ManagedObjectReference value) {
        this.eventManager = value;
    }

    public void setLicenseManager(ManagedObjectReference value) {
        this.licenseManager = value;
    }
}

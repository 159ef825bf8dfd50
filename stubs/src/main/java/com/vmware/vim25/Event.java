/*
 * Stand-in for the vSphere SDK web-service binding Event, written from its callers here
 * (vCenter session, events, inventory, ESXi syslog settings, licences): only the members they use.
 */
package com.vmware.vim25;

import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.datatype.XMLGregorianCalendar;

@XmlSeeAlso({EventEx.class, ExtendedEvent.class, VmEvent.class, HostEvent.class, ClusterEvent.class, DatacenterEvent.class,
        DatastoreEvent.class, DvsEvent.class, TaskEvent.class, VmMigratedEvent.class, VmFailedMigrateEvent.class})
public class Event {
    // In this stub chainId, datacenter, computeResource, vm, ds, net and dvs have only getters,
    // unlike the SDK binding class, which has a setter for each of its fields.
    private int chainId;
    private XMLGregorianCalendar createdTime;
    private String userName;
    private DatacenterEventArgument datacenter;
    private ComputeResourceEventArgument computeResource;
    private HostEventArgument host;
    private VmEventArgument vm;
    private DatastoreEventArgument ds;
    private NetworkEventArgument net;
    private DvsEventArgument dvs;
    private String fullFormattedMessage;

    public int getChainId() {
        return chainId;
    }

    public XMLGregorianCalendar getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(XMLGregorianCalendar value) {
        this.createdTime = value;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String value) {
        this.userName = value;
    }

    public DatacenterEventArgument getDatacenter() {
        return datacenter;
    }

    public ComputeResourceEventArgument getComputeResource() {
        return computeResource;
    }

    public HostEventArgument getHost() {
        return host;
    }

    public void setHost(HostEventArgument value) {
        this.host = value;
    }

    public VmEventArgument getVm() {
        return vm;
    }

    public DatastoreEventArgument getDs() {
        return ds;
    }

    public NetworkEventArgument getNet() {
        return net;
    }

    public DvsEventArgument getDvs() {
        return dvs;
    }

    public String getFullFormattedMessage() {
        return fullFormattedMessage;
    }

    public void setFullFormattedMessage(String value) {
        this.fullFormattedMessage = value;
    }
}

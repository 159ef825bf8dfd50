/*
 * Stand-in for the vSphere SDK's JAX-WS port interface (com.vmware.vim25.VimPortType), written from
 * its callers here: only the operations they call, as SOAP document/literal operations in the
 * urn:vim25 namespace.
 */
package com.vmware.vim25;

import java.util.List;

import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.datatype.XMLGregorianCalendar;

@WebService(name = "VimPortType", targetNamespace = "urn:vim25")
public interface VimPortType {

    ServiceContent retrieveServiceContent(@WebParam(name = "_this") ManagedObjectReference _this)
            throws RuntimeFaultFaultMsg;

    UserSession login(@WebParam(name = "_this") ManagedObjectReference _this, @WebParam(name = "userName") String userName,
            @WebParam(name = "password") String password, @WebParam(name = "locale") String locale)
            throws InvalidLocaleFaultMsg, InvalidLoginFaultMsg, RuntimeFaultFaultMsg;

    void logout(@WebParam(name = "_this") ManagedObjectReference _this) throws RuntimeFaultFaultMsg;

    XMLGregorianCalendar currentTime(@WebParam(name = "_this") ManagedObjectReference _this) throws RuntimeFaultFaultMsg;

    ManagedObjectReference createContainerView(@WebParam(name = "_this") ManagedObjectReference _this,
            @WebParam(name = "container") ManagedObjectReference container, @WebParam(name = "type") List<String> type,
            @WebParam(name = "recursive") boolean recursive) throws RuntimeFaultFaultMsg;

    void destroyView(@WebParam(name = "_this") ManagedObjectReference _this) throws RuntimeFaultFaultMsg;

    List<ObjectContent> retrieveProperties(@WebParam(name = "_this") ManagedObjectReference _this,
            @WebParam(name = "specSet") List<PropertyFilterSpec> specSet) throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg;

    RetrieveResult retrievePropertiesEx(@WebParam(name = "_this") ManagedObjectReference _this,
            @WebParam(name = "specSet") List<PropertyFilterSpec> specSet, @WebParam(name = "options") RetrieveOptions options)
            throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg;

    RetrieveResult continueRetrievePropertiesEx(@WebParam(name = "_this") ManagedObjectReference _this,
            @WebParam(name = "token") String token) throws InvalidPropertyFaultMsg, RuntimeFaultFaultMsg;

    List<Event> queryEvents(@WebParam(name = "_this") ManagedObjectReference _this,
            @WebParam(name = "filter") EventFilterSpec filter) throws RuntimeFaultFaultMsg;

    void updateOptions(@WebParam(name = "_this") ManagedObjectReference _this,
            @WebParam(name = "changedValue") List<OptionValue> changedValue) throws RuntimeFaultFaultMsg;

    void enableRuleset(@WebParam(name = "_this") ManagedObjectReference _this, @WebParam(name = "id") String id)
            throws RuntimeFaultFaultMsg;

    void refreshFirewall(@WebParam(name = "_this") ManagedObjectReference _this) throws RuntimeFaultFaultMsg;

    List<LicenseAssignmentManagerLicenseAssignment> queryAssignedLicenses(
            @WebParam(name = "_this") ManagedObjectReference _this, @WebParam(name = "entityId") String entityId)
            throws RuntimeFaultFaultMsg;
}

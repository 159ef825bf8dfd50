// Stand-in for a vCenter server's web service (/sdk) on loopback: answers the calls the vSphere code
// makes through com.vmware.vim25.VimPortType (service content, login/logout, container views,
// property retrieval of its ESXi hosts and their syslog advanced option, event descriptions,
// events, option updates, firewall ruleset, assigned licences). Hosts, options and events are held
// in memory; not the real server.
package com.vmware.loginsight.standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.ArrayOfEventDescriptionEventDetail;
import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.Event;
import com.vmware.vim25.EventDescriptionEventDetail;
import com.vmware.vim25.EventFilterSpec;
import com.vmware.vim25.EventFilterSpecByTime;
import com.vmware.vim25.HostConfigManager;
import com.vmware.vim25.HostSystemConnectionState;
import com.vmware.vim25.InvalidLoginFaultMsg;
import com.vmware.vim25.LicenseAssignmentManagerLicenseAssignment;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.RetrieveOptions;
import com.vmware.vim25.RetrieveResult;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.UserSession;
import com.vmware.vim25.VimPortType;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jws.WebService;
import javax.net.ssl.SSLContext;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.ws.Endpoint;

@WebService(endpointInterface = "com.vmware.vim25.VimPortType", serviceName = "VimService", portName = "VimPort",
        targetNamespace = "urn:vim25")
public class VCenterServer implements VimPortType {

    /** One ESXi host: its HostSystem properties and its advanced options. */
    public static class EsxHost {
        public final ManagedObjectReference ref;
        public final Map<String, Object> properties = new LinkedHashMap<>();
        public final Map<String, OptionValue> options = new ConcurrentHashMap<>();
        public final List<String> enabledRulesets = new CopyOnWriteArrayList<>();
        final ManagedObjectReference advancedOption;
        final ManagedObjectReference firewallSystem;

        EsxHost(String id, String name, String version) {
            ref = ref("HostSystem", id);
            advancedOption = ref("OptionManager", "EsxHostAdvSettings-" + id);
            firewallSystem = ref("HostFirewallSystem", "firewallSystem-" + id);
            HostConfigManager configManager = new HostConfigManager();
            configManager.setAdvancedOption(advancedOption);
            configManager.setFirewallSystem(firewallSystem);
            properties.put("name", name);
            properties.put("config.product.name", "VMware ESXi");
            properties.put("config.product.version", version);
            // The build number is always "1" here, while a real ESXi host reports its own build.
            properties.put("config.product.build", "1");
            properties.put("runtime.connectionState", HostSystemConnectionState.CONNECTED);
            properties.put("configManager", configManager);
        }
    }

    private final String username;
    private final String password;
    private final ServiceContent serviceContent = new ServiceContent();
    private final ManagedObjectReference licenseAssignmentManager = ref("LicenseAssignmentManager", "LicenseAssignmentManager");
    public final List<EsxHost> hosts = new CopyOnWriteArrayList<>();
    public final List<Event> events = new CopyOnWriteArrayList<>();
    public final List<LicenseAssignmentManagerLicenseAssignment> licenses = new CopyOnWriteArrayList<>();
    private HttpsServer server;
    private Endpoint endpoint;

    public VCenterServer(String username, String password) {
        this.username = username;
        this.password = password;
        // The about info is fixed, whereas a real vCenter reports its own version, API version and
        // instance UUID.
        AboutInfo about = new AboutInfo();
        about.setVersion("7.0.3");
        about.setApiVersion("7.0.3.0");
        about.setInstanceUuid("00000000-0000-0000-0000-000000000001");
        about.setLicenseProductName("VMware VirtualCenter Server");
        serviceContent.setAbout(about);
        serviceContent.setRootFolder(ref("Folder", "group-d1"));
        serviceContent.setPropertyCollector(ref("PropertyCollector", "propertyCollector"));
        serviceContent.setViewManager(ref("ViewManager", "ViewManager"));
        serviceContent.setSessionManager(ref("SessionManager", "SessionManager"));
        serviceContent.setEventManager(ref("EventManager", "EventManager"));
        serviceContent.setLicenseManager(ref("LicenseManager", "LicenseManager"));
    }

    public EsxHost addHost(String id, String name, String version) {
        EsxHost host = new EsxHost(id, name, version);
        hosts.add(host);
        return host;
    }

    /** Serves https://127.0.0.1:PORT/sdk with the given TLS context. */
    public void start(int port, SSLContext sslContext) throws IOException {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        endpoint = Endpoint.create(this);
        endpoint.publish(server.createContext("/sdk"));
        server.start();
    }

    public void stop() {
        endpoint.stop();
        server.stop(0);
    }

    private static ManagedObjectReference ref(String type, String value) {
        ManagedObjectReference ref = new ManagedObjectReference();
        ref.setType(type);
        ref.setValue(value);
        return ref;
    }

    private static XMLGregorianCalendar now() {
        try {
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(new GregorianCalendar());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public ServiceContent retrieveServiceContent(ManagedObjectReference _this) {
        return serviceContent;
    }

    @Override
    public UserSession login(ManagedObjectReference _this, String userName, String password, String locale)
            throws InvalidLoginFaultMsg {
        if (!username.equals(userName) || !this.password.equals(password)) {
            throw new InvalidLoginFaultMsg("Cannot complete login due to an incorrect user name or password.");
        }
        // The session carries only its last active time. A real vCenter session also holds the
        // user name, key and login time, and ties later calls to a session cookie; this stub
        // neither sets nor checks one.
        UserSession session = new UserSession();
        session.setLastActiveTime(now());
        return session;
    }

    /**
     * Does nothing here, while a real vCenter ends the session so that later calls on it fail.
     */
    @Override
    public void logout(ManagedObjectReference _this) {
    }

    @Override
    public XMLGregorianCalendar currentTime(ManagedObjectReference _this) {
        return now();
    }

    /**
     * The container and the recursive flag are ignored. A view of HostSystem made here yields
     * every added host, unlike vCenter, which limits the view to what the container holds.
     */
    @Override
    public ManagedObjectReference createContainerView(ManagedObjectReference _this, ManagedObjectReference container,
            List<String> type, boolean recursive) {
        return ref("ContainerView", "session-view-" + String.join(",", type));
    }

    /**
     * Does nothing here, while vCenter removes the view.
     */
    @Override
    public void destroyView(ManagedObjectReference _this) {
    }

    @Override
    public List<ObjectContent> retrieveProperties(ManagedObjectReference _this, List<PropertyFilterSpec> specSet) {
        List<ObjectContent> result = new ArrayList<>();
        for (PropertyFilterSpec spec : specSet) {
            for (ObjectSpec objectSpec : spec.getObjectSet()) {
                for (PropertySpec propertySpec : spec.getPropSet()) {
                    // A container view gives its hosts directly, and the spec's selectSet and skip
                    // flag are ignored. vCenter returns only the view object unless a traversal
                    // spec follows the view's view property.
                    if ("ContainerView".equals(objectSpec.getObj().getType())) {
                        if ("HostSystem".equals(propertySpec.getType())) {
                            for (EsxHost host : hosts) {
                                result.add(content(host.ref, host.properties, propertySpec.getPathSet()));
                            }
                        }
                    } else {
                        ObjectContent content = content(objectSpec.getObj(), propertiesOf(objectSpec.getObj()),
                                propertySpec.getPathSet());
                        if (!content.getPropSet().isEmpty()) {
                            result.add(content);
                        }
                    }
                }
            }
        }
        return result;
    }

    private Map<String, Object> propertiesOf(ManagedObjectReference obj) {
        Map<String, Object> properties = new LinkedHashMap<>();
        if (serviceContent.getLicenseManager().equals(obj)) {
            properties.put("licenseAssignmentManager", licenseAssignmentManager);
        }
        if (serviceContent.getEventManager().equals(obj)) {
            ArrayOfEventDescriptionEventDetail details = new ArrayOfEventDescriptionEventDetail();
            for (Event event : events) {
                EventDescriptionEventDetail detail = new EventDescriptionEventDetail();
                detail.setKey(event.getClass().getSimpleName());
                detail.setLongDescription(event.getClass().getSimpleName() + " reported by vCenter");
                details.getEventDescriptionEventDetail().add(detail);
            }
            properties.put("description.eventInfo", details);
        }
        for (EsxHost host : hosts) {
            if (host.ref.equals(obj)) {
                properties.putAll(host.properties);
            } else if (host.advancedOption.equals(obj)) {
                host.options.forEach((key, option) -> properties.put("setting[\"" + key + "\"]", option));
            }
        }
        return properties;
    }

    private static ObjectContent content(ManagedObjectReference obj, Map<String, Object> properties, List<String> paths) {
        ObjectContent content = new ObjectContent();
        content.setObj(obj);
        for (String path : paths) {
            // Unknown paths are skipped silently, whereas vCenter faults with InvalidProperty on a
            // path not defined for the type.
            if (properties.containsKey(path)) {
                DynamicProperty property = new DynamicProperty();
                property.setName(path);
                property.setVal(properties.get(path));
                content.getPropSet().add(property);
            }
        }
        return content;
    }

    /**
     * All objects come back in one page with no token, and the maxObjects option is ignored;
     * vCenter pages large results and returns a token for the rest.
     */
    @Override
    public RetrieveResult retrievePropertiesEx(ManagedObjectReference _this, List<PropertyFilterSpec> specSet,
            RetrieveOptions options) {
        RetrieveResult result = new RetrieveResult();
        result.getObjects().addAll(retrieveProperties(_this, specSet));
        return result;
    }

    /**
     * The result is always empty, since retrievePropertiesEx here never hands out a token.
     */
    @Override
    public RetrieveResult continueRetrievePropertiesEx(ManagedObjectReference _this, String token) {
        return new RetrieveResult();
    }

    /**
     * Only the filter's time range is applied. The entity, event type, user name and other filter
     * fields that vCenter honours are ignored.
     */
    @Override
    public List<Event> queryEvents(ManagedObjectReference _this, EventFilterSpec filter) {
        EventFilterSpecByTime time = filter.getTime();
        List<Event> found = new ArrayList<>();
        for (Event event : events) {
            if (time == null || (time.getBeginTime() == null || event.getCreatedTime().compare(time.getBeginTime()) >= 0)
                    && (time.getEndTime() == null || event.getCreatedTime().compare(time.getEndTime()) <= 0)) {
                found.add(event);
            }
        }
        return found;
    }

    /**
     * Any key is accepted and stored, whereas vCenter's OptionManager faults with InvalidName on a
     * key it does not define.
     */
    @Override
    public void updateOptions(ManagedObjectReference _this, List<OptionValue> changedValue) {
        for (EsxHost host : hosts) {
            if (host.advancedOption.equals(_this)) {
                for (OptionValue option : changedValue) {
                    String key = option.getKey();
                    if (key.startsWith("setting[\"")) {
                        key = key.substring("setting[\"".length(), key.length() - 2);
                    }
                    option.setKey(key);
                    host.options.put(key, option);
                }
            }
        }
    }

    /**
     * Any ruleset id is recorded, whereas a real host faults with NotFound on an id it does not
     * have.
     */
    @Override
    public void enableRuleset(ManagedObjectReference _this, String id) {
        for (EsxHost host : hosts) {
            if (host.firewallSystem.equals(_this)) {
                host.enabledRulesets.add(id);
            }
        }
    }

    /**
     * Does nothing here.
     */
    @Override
    public void refreshFirewall(ManagedObjectReference _this) {
    }

    /**
     * The entity id is ignored and every stored licence is returned. vCenter returns only the
     * licences assigned to the given entity.
     */
    @Override
    public List<LicenseAssignmentManagerLicenseAssignment> queryAssignedLicenses(ManagedObjectReference _this,
            String entityId) {
        return new ArrayList<>(licenses);
    }
}

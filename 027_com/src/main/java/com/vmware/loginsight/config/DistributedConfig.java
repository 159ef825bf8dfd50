package com.vmware.loginsight.config;

import com.vmware.loginsight.config.distributed.DaemonInfo;
import com.vmware.loginsight.config.distributed.DistributedConfigException;
import com.vmware.loginsight.config.distributed.NoDaemonForCurrentHostException;
import com.vmware.loginsight.config.distributed.ServiceGroup;
import com.vmware.loginsight.config.distributed.ServiceSocketAddress;
import com.vmware.loginsight.daemon.protocol.commands.StrataNodeInfo;
import com.vmware.loginsight.daemon.protocol.commands.StrataNodeType;
import com.vmware.loginsight.services.ServiceName;
import com.vmware.loginsight.services.StrataService;
import com.vmware.loginsight.services.StrataServices;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jdom.Element;

/**
 * Holds the "distributed" config section: the list of daemons (host, port, token, service groups)
 * and the autodetect-host flag. It resolves which daemon is the current node and where each
 * daemon's services listen.
 */
public class DistributedConfig extends SimpleWriteableSectionHandler {

    public static final String CONFIG_SECTION = "distributed";
    public static final String AUTODETECT_HOST_ATT = "autodetect-host";
    public static final String DAEMON_TAG = "daemon";
    public static final String SERVICE_GROUP_TAG = "service-group";
    public static final String PORT_ATT = "port";
    public static final String HOST_ATT = "host";
    public static final String TOKEN_ATT = "token";
    public static final String NAME_ATT = "name"; // in the service group element

    public static final int DEFAULT_PORT = 16520;
    public static final int PORT_RANGE = 200;
    public static final String EMPTY_TOKEN = "";
    public static final boolean DEFAULT_AUTO_DETECT_HOST = true;
    
    /**
     * The list is wrapped with Collections.synchronizedList, so code that iterates it must hold
     * its lock. Single calls such as add, size and get lock on their own.
     */
    private List<DaemonInfo> daemons = Collections.synchronizedList(new ArrayList<DaemonInfo>());
    private final PersistentNodeToken nodeTokenReader;
    private boolean autoDetectHost = DEFAULT_AUTO_DETECT_HOST;

    public DistributedConfig() {
        this(new PersistentNodeToken());
    }

    public DistributedConfig(PersistentNodeToken nodeTokenReader) {
        this.daemons = Collections.synchronizedList(new ArrayList<DaemonInfo>());
        this.nodeTokenReader = nodeTokenReader;
    }

    /**
     * The copy has its own list, but it holds the same DaemonInfo objects, so changing a daemon
     * through one config shows in the other.
     */
    public DistributedConfig(DistributedConfig that) {
        this.daemons = Collections.synchronizedList(new ArrayList<>(that.daemons));
        this.nodeTokenReader = that.nodeTokenReader;
        this.autoDetectHost = that.autoDetectHost;
    }

    /**
     * Returns the live list, not a copy. Callers that iterate it must synchronize on it.
     */
    public List<DaemonInfo> getDaemons() {
        return daemons;
    }

    /**
     * Wraps the caller's list instead of copying it. A null argument gives an empty list, so later
     * size() and iteration never see null.
     */
    public void setDaemons(List<DaemonInfo> daemons) {
        this.daemons = daemons == null
                ? Collections.<DaemonInfo>synchronizedList(new ArrayList<DaemonInfo>())
                : Collections.synchronizedList(daemons);
    }

    public List<String> getTokens() {
        List<String> tokens = new ArrayList<>();
        synchronized (daemons) {
            for (DaemonInfo daemon : daemons) {
                tokens.add(daemon.getToken());
            }
        }
        return tokens;
    }
    
    public boolean isAutoDetectHost() {
        return autoDetectHost;
    }

    public void setAutoDetectHost(boolean autoDetectHost) {
        this.autoDetectHost = autoDetectHost;
    }

    public void loadAutoDetectHostAttribute(Element element) {
        String autoDetectHostString = element.getAttributeValue(AUTODETECT_HOST_ATT, Boolean.toString(DEFAULT_AUTO_DETECT_HOST));
        setAutoDetectHost(Boolean.parseBoolean(autoDetectHostString));
    }

    @Override
    protected void loadElement(Element element) throws Exception {
        // A full load replaces everything. Without the clear, reloading would keep daemons from
        // the earlier load next to the new ones.
        daemons.clear();
        loadAutoDetectHostAttribute(element);
        loadDaemons(element, false);
    }
    
    private void loadDaemons(Element element, boolean respectOverwriteChildren) {
        List<Element> daemonEls = element.getChildren();
        for (Element daemonEl : daemonEls) {
            if (!daemonEl.getName().equals(DAEMON_TAG))
                continue;
            String host = daemonEl.getAttributeValue(HOST_ATT);
            // A missing or non-numeric port attribute makes Integer.parseInt throw
            // NumberFormatException, which aborts the whole load.
            int port = Integer.parseInt(daemonEl.getAttributeValue(PORT_ATT));
            String token = daemonEl.getAttributeValue(TOKEN_ATT, EMPTY_TOKEN);
            // Daemons are matched by port plus host. A null host matches only a daemon whose host
            // is also null, so "h:16520" and a host-less 16520 are two separate entries.
            DaemonInfo existing = daemonWithAddress(host, port);
            // Only applies during a merge. A daemon element marked overwrite-children replaces the
            // matched daemon's groups instead of adding to them.
            if (respectOverwriteChildren
                    && XmlConfigReader.overwriteChildren(daemonEl)
                    && existing != null) {
                existing.clearServiceGroups();
            }
            // Ordered set keeps service groups unique
            Set<ServiceGroup> serviceGroups = new LinkedHashSet<>();
            // Every child is read as a service group, whatever its tag, and its name comes from
            // the name attribute.
            List<Element> serviceGroupEls = daemonEl.getChildren(); 
            for (Element serviceGroupEl : serviceGroupEls) {
                String serviceGroupName = serviceGroupEl.getAttributeValue(NAME_ATT);
                // A duplicate name is logged and dropped. The first occurrence keeps its position.
                if (!serviceGroups.add(ServiceGroup.fromName(serviceGroupName))) {
                    logger.warn("Node with token=" + token
                            + " has duplicated service group name="
                            + serviceGroupName);
                }
            }

            if (existing == null) {
                DaemonInfo daemonInfo = new DaemonInfo(host, port, token, serviceGroups);
                daemons.add(daemonInfo);
            } else {
                // An existing daemon takes the new token, which may be the empty default, and the
                // parsed groups are added to the ones it already has.
                existing.setToken(token);
                existing.addServiceGroups(serviceGroups);
            }
        }
    }

    @Override
    public void merge(Element element) throws Exception {
        // Overwrite-children on the section itself discards the current daemons through a full
        // load. Otherwise daemons are merged by host and port.
        if (XmlConfigReader.overwriteChildren(element)) {
            load(element);
        } else {
            loadAutoDetectHostAttribute(element);
            loadDaemons(element, true);
        }
    }

    @Override
    public String getConfigSectionName() {
        return CONFIG_SECTION;
    }

    @Override
    public Element generateVisibleRoot(boolean outputDefaults) {
        // Whenever the settings are not default, the whole element is written
        // with overwrite-children set to true; otherwise an empty root is returned
        Element configElement = new Element(CONFIG_SECTION);
        boolean isDefault = true; // if meet anything not default, this var will be false
        // A false flag is written as an attribute, but it does not on its own mark the section as
        // non-default.
        if (autoDetectHost) {
            // Should be default
        } else {
            // Not default, but still worth serializing
            configElement.setAttribute(DistributedConfig.AUTODETECT_HOST_ATT, Boolean.toString(autoDetectHost));
        }
        // The default layout has exactly one daemon, so zero or several daemons count as
        // non-default.
        if (daemons.size() == 1) {
            // Default setting is just 1
        } else {
            isDefault = false;
        }
        synchronized (daemons) {
            for (DaemonInfo daemon : daemons) {
                Element daemonEl = new Element(DAEMON_TAG);
                
                // First set host attribute if it is not null
                String host = daemon.getHost();
                if (host != null) {
                    daemonEl.setAttribute(HOST_ATT, host);
                    isDefault = false;
                }

                // Set port to whatever it is
                int port = daemon.getPort();
                // The port is always written, even when it equals DEFAULT_PORT. Only a different
                // port counts as non-default.
                if (port != DEFAULT_PORT) {
                    // Not default, but still worth serializing
                    isDefault = false;
                }
                daemonEl.setAttribute(PORT_ATT, String.valueOf(port));

                // Set token if it does not equal to EMPTY_TOKEN
                String token = daemon.getToken();
                if (!token.equals(EMPTY_TOKEN)) {
                    daemonEl.setAttribute(TOKEN_ATT, token);
                    isDefault = false;
                }

                List<ServiceGroup> serviceGroups = daemon.getServiceGroups();
                if (serviceGroups.size() != 1) {
                    // Default settings only have one service group per daemon
                    isDefault = false;
                }
                for (ServiceGroup sg : serviceGroups) {
                    Element serviceGroupEl = new Element(SERVICE_GROUP_TAG);
                    serviceGroupEl.setAttribute(NAME_ATT, sg.getInternalName());
                    // Any group other than standalone counts as non-default.
                    if (!ServiceGroup.KnownServiceGroup.STANDALONE.getInternalName().equals(sg.getInternalName())) {
                        // Not default, but still worth serializing
                        isDefault = false;
                    }
                    daemonEl.addContent(serviceGroupEl);
                }
                configElement.addContent(daemonEl);
            }
        }
        
        // The full element, marked overwrite-children, is returned only when something non-default
        // was found and at least one daemon child was written. Otherwise an empty section is
        // returned.
        if (!isDefault && configElement.getContentSize() > 0) {
            configElement.setAttribute("overwrite-children",
                    "true");
            return configElement;
        } else {
            return new Element(CONFIG_SECTION);
        }
    }

    /**
     * Distributed mode means more than one daemon. With zero or one daemon this is false.
     */
    public boolean getIsDistributedMode() {
        return daemons.size() > 1;
    }

    public DaemonInfo getMasterDaemon() throws DistributedConfigException {
        synchronized (daemons) {
            for (DaemonInfo daemon : daemons) {
                if (daemon.getIsMaster()) {
                    return daemon;
                }
            }
        }
        throw new DistributedConfigException("No master daemon found");
    }

    /**
     * Get the service groups for current host
     * @return service groups of the current host's daemon
     */
    public List<ServiceGroup> getServiceGroupsForCurrentHost() throws DistributedConfigException {
        DaemonInfo daemon = getDaemonForCurrentHost();
        if (daemon != null) {
            return daemon.getServiceGroups();
        }
        throw new DistributedConfigException("No service groups found on current host");
    }

    /**
     * Get Daemon of the current host. With a single daemon that one is
     * returned, otherwise the daemon matching this node's token.
     * @return DaemonInfo
     */
    public DaemonInfo getDaemonForCurrentHost() throws DistributedConfigException {
        // With a single daemon it is returned without reading the node token, so a token read
        // failure cannot occur on this path.
        if (daemons.size() == 1) {
            return daemons.get(0);
        } else {
            String myToken = getMyToken();
            synchronized (daemons) 
            {
                for (DaemonInfo daemon : daemons) {
                    if (myToken.equals(daemon.getToken()))
                    {
                        return daemon;
                    }
                }
            }

            // Several daemons exist, but none carries this node's token.
            throw new NoDaemonForCurrentHostException(myToken);
        }
    }

    /**
     * Get Daemons excluding current host.
     *
     * @return Peer DaemonInfo nodes
     */
    public List<DaemonInfo> getPeerDaemons() throws DistributedConfigException {
        // With one daemon there are no peers. With several, every daemon whose token differs from
        // this node's is returned, and that is all of them if none matches.
        if (daemons.size() == 1) {
            return Collections.emptyList();
        } else {
            String myToken = getMyToken();
            synchronized (daemons) {
                return daemons.stream().filter(daemonInfo -> !myToken.equals(daemonInfo.getToken())).
                        collect(Collectors.toList());
            }
        }
    }

    /**
     * Get Daemon that supports given service name and address (host
     * and port combined).
     *
     * @param serviceName - name of service to look daemon for
     * @param address - address to locate Daemon `host:service`
     * @return DaemonInfo
     * @throws DistributedConfigException if Daemon is not found
     */
    public DaemonInfo getDaemonForService(ServiceName serviceName, InetSocketAddress address)
            throws DistributedConfigException {
        synchronized (daemons) {
            for (DaemonInfo daemon : daemons) {
                // This check is more generic than comparing `getToken()` values.
                InetSocketAddress serviceAddr = constructInetAddress(serviceName, daemon);
                // The address must equal the computed service address exactly. For a daemon
                // without a host, that is the wildcard address with the offset port.
                if (serviceAddr.equals(address)) {
                    return daemon;
                }
            }
        }
        throw new DistributedConfigException("No daemon found for given service name=" + serviceName + ", address=" + address);
    }

    /**
     * Get Daemon for the node that matches given token. Unlike the sibling
     * getDaemonForService() method this one matches to Daemon by token.
     *
     * @param token - Strata token to locate Daemon
     * @return DaemonInfo
     * @throws DistributedConfigException if Daemon is not found
     */
    public DaemonInfo getDaemonForToken(String token)
            throws DistributedConfigException {
        synchronized (daemons) {
            for (DaemonInfo daemon : daemons) {
                if (daemon.getToken().equals(token)) {
                    return daemon;
                }
            }
        }
        throw new DistributedConfigException("No daemon found for given token=" + token);
    }

    /**
     * Get list of all service addresses to a given service on current host (including itself)
     * @param serviceName
     * @return list
     * @throws DistributedConfigException
     */
    public List<ServiceSocketAddress> getAddressesAndMaxConnectionsForThriftServiceOnCurrentHost(
            ServiceName serviceName, ServiceGroupConfig sgConfig, ServiceRuntimeConfig runtimeConfig) throws DistributedConfigException {
        return getThriftServiceAddresses(serviceName, sgConfig, runtimeConfig, true);
    }

    /**
     * Get list of all service addresses to a given service on all hosts
     * @param serviceName
     * @return list
     * @throws DistributedConfigException
     */
    public List<ServiceSocketAddress> getAddressesForThriftService(
            ServiceName serviceName, ServiceGroupConfig sgConfig) throws DistributedConfigException {
        return getThriftServiceAddresses(serviceName, sgConfig, null, false);
    }

    /**
     * Get the addresses of all available thrift services.
     *
     * @param sgConfig service group configuration to search for services
     * @return list of all services addresses
     * @throws DistributedConfigException if no thrift service is found.
     */
    public List<ServiceSocketAddress> getAddressesForAllThriftServices(ServiceGroupConfig sgConfig)
            throws DistributedConfigException {
        return getThriftServiceAddresses(null, sgConfig, null, false);
    }

    /**
     * Get list of all service addresses to a given service on current host (including itself)
     * @param serviceName
     * @return list
     * @throws DistributedConfigException
     */
    public List<ServiceSocketAddress> getAddressesForThriftServiceOnCurrentHost(
            ServiceName serviceName, ServiceGroupConfig sgConfig) throws DistributedConfigException {
        return getThriftServiceAddresses(serviceName, sgConfig, null, true);
    }

    /**
     * Get the addresses of all available thrift services for this
     * host.
     *
     * @param sgConfig service group configuration to search for services
     * @return list of all services addresses
     * @throws DistributedConfigException if no thrift service is found.
     */
    public List<ServiceSocketAddress> getAddressesForAllThriftServicesOnCurrentHost(
            ServiceGroupConfig sgConfig) throws DistributedConfigException {
        return getThriftServiceAddresses(null, sgConfig, null, true);
    }

    /**
     * Try to find addresses of Thrift service(s) matching parameters defined. If no service name
     * defined, all Thrift services are returned. If options constraint a specific host, only
     * services on this host are returned.
     *
     * @param nullableServiceName matching service name, null to include any service
     * @param sgConfig configuration to access service addresses
     * @param nullableRuntimeConfig source of max connections per service, may be null
     * @param currentHostOnly true means return service addresses only on current host
     * @return list of services matching given conditions
     * @throws DistributedConfigException any errors on config or topology
     */
    private List<ServiceSocketAddress> getThriftServiceAddresses(
            ServiceName nullableServiceName,
            ServiceGroupConfig sgConfig,
            ServiceRuntimeConfig nullableRuntimeConfig,
            boolean currentHostOnly)
            throws DistributedConfigException {
        // Resolved before the loop. It throws if the current node's daemon cannot be found.
        DaemonInfo currentDaemon = null;
        if (currentHostOnly) {
            currentDaemon = getDaemonForCurrentHost();
        }
        List<ServiceSocketAddress> addresses = new ArrayList<>();
        synchronized (daemons) {
            for (DaemonInfo daemon : daemons) {
                // Skip other daemons when only the current host is requested
                if (currentHostOnly && currentDaemon != daemon) {
                    continue;
                }
                for (ServiceGroup group : daemon.getServiceGroups()) {
                    // A daemon's group with no entry in sgConfig contributes no services.
                    List<StrataService> services = sgConfig.getServiceGroups().get(group);
                    if (services != null) {
                        for (StrataService service : services) {
                            for (ServiceName serviceName : service.getServiceNames()) {
                                if (serviceName.getIsThriftService()) {
                                    if ((nullableServiceName == null)
                                            || (serviceName.equals(nullableServiceName))) {
                                        InetSocketAddress addr = constructInetAddress(serviceName, daemon);
                                        addresses.add(constructServiceAddress(
                                                addr, serviceName, service, nullableRuntimeConfig));
                                    }
                                }
                            }
                        }
                    }
                }
                // Add Daemon service also for the given host.
                if (nullableServiceName == null) {
                    addresses.add(constructServiceAddress(
                            daemon.getSocket(), ServiceName.DAEMON_SERVICE, StrataServices.DAEMON, nullableRuntimeConfig));
                }
            }
        }
        // An empty result is reported as an exception, never returned as an empty list.
        if (addresses.isEmpty()) {
            throw new DistributedConfigException(
                    (nullableServiceName == null)
                            ? "No services found"
                            : (nullableServiceName.getDisplayName() + " not found"));
        }
        return addresses;
    }

    /**
     * Find the Daemon configured with the given host and port.
     *
     * @param host - optional host name
     * @param port - given port for further search
     * @return DaemonInfo, or null if there is none
     */
    protected DaemonInfo daemonWithAddress(String host, int port) {
        synchronized (daemons) {
            for (DaemonInfo daemon : daemons) {
                if (daemon.getPort() == port) {
                    if (host != null && daemon.getHost() != null && daemon.getHost().equals(host)) {
                        return daemon;
                    } else if (host == null && daemon.getHost() == null) {
                        return daemon;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Return socket address for given service `serviceName` and Daemon
     * `daemon`.
     *
     * @param serviceName - service name to locate port offset
     * @param daemon - Daemon node requested
     * @return socket address
     */
    private InetSocketAddress constructInetAddress(ServiceName serviceName, DaemonInfo daemon) {
        // Each service listens at the daemon's port plus the service's port offset. For example,
        // port 16520 with an offset of 2 gives 16522.
        InetSocketAddress daemonAddr = daemon.getSocket();
        int servicePort = daemonAddr.getPort() + serviceName.getPortOffset();
        // A daemon without a host yields a wildcard-address socket (new InetSocketAddress(port))
        // rather than one built from the daemon's address.
        if (daemon.getHost() != null) {
            return new InetSocketAddress(daemonAddr.getAddress(), servicePort);
        } else {
            return new InetSocketAddress(servicePort);
        }
    }

    private ServiceSocketAddress constructServiceAddress(
            InetSocketAddress addr,
            ServiceName serviceName,
            StrataService service,
            ServiceRuntimeConfig nullableRuntimeConfig) {
        // Stays null when no runtime config is given, so the connection limit is left unset.
        Integer maxConnect = null;
        if (nullableRuntimeConfig != null) {
            maxConnect = nullableRuntimeConfig.getMaxConnectionsForService(service);
        }
        return new ServiceSocketAddress(addr, serviceName, maxConnect);
    }

    public void setDaemonForToken(StrataNodeType nodeType, StrataNodeInfo nodeInfo, boolean setAddress) throws DistributedConfigException {
        // Throws DistributedConfigException if no daemon has this token.
        DaemonInfo daemon = getDaemonForToken(nodeInfo.getToken());
        // A default group is set only when the daemon has none. Existing groups are kept as they
        // are.
        if (daemon.getServiceGroups().size() == 0) {
            if (nodeType == StrataNodeType.STANDALONE) {
                daemon.getServiceGroups().add(ServiceGroup.STANDALONE);
            } else if (nodeType == StrataNodeType.WORKER) {
                daemon.getServiceGroups().add(ServiceGroup.WORKER);
            } else {
                throw new IllegalStateException("Wrong node type.");
            }
        }

        // Host and port are overwritten only when asked, so the daemon's address changes only
        // then.
        if (setAddress) {
            daemon.setHost(nodeInfo.getHost());
            daemon.setPort(nodeInfo.getPort());
        }
    }

    public void setDaemonOnCurrentHost(StrataNodeType nodeType, StrataNodeInfo nodeInfo, boolean setAddress) throws DistributedConfigException {
        // Locates the daemon by current-host rules: the only daemon if there is one, otherwise the
        // one matching this node's token.
        DaemonInfo daemon = getDaemonForCurrentHost();
        if (daemon.getServiceGroups().size() == 0) {
            if (nodeType == StrataNodeType.STANDALONE) {
                daemon.getServiceGroups().add(ServiceGroup.STANDALONE);
            } else if (nodeType == StrataNodeType.WORKER) {
                daemon.getServiceGroups().add(ServiceGroup.WORKER);
            } else {
                throw new IllegalArgumentException("Wrong node type.");
            }
        }

        if (setAddress) {
            daemon.setHost(nodeInfo.getHost());
            daemon.setPort(nodeInfo.getPort());
        }

        // The token is replaced only when the node info carries one. Otherwise the configured
        // token stays.
        if (nodeInfo.isSetToken()) {
            daemon.setToken(nodeInfo.getToken());
        }
    }

    public void addDaemonOnCurrentHost(StrataNodeType nodeType, StrataNodeInfo nodeInfo) {
        List<ServiceGroup> serviceGroups = new ArrayList<>();
        if (nodeType == StrataNodeType.STANDALONE) {
            serviceGroups.add(ServiceGroup.STANDALONE);
        } else if (nodeType == StrataNodeType.WORKER) {
            serviceGroups.add(ServiceGroup.WORKER);
        } else {
            throw new IllegalArgumentException("Wrong node type.");
        }

        // Always appends a new daemon. No lookup by host and port is done here, unlike loading.
        DaemonInfo daemon = new DaemonInfo(nodeInfo.getHost(), nodeInfo.getPort(), nodeInfo.getToken() , serviceGroups);
        getDaemons().add(daemon);
    }

    private String getMyToken() throws DistributedConfigException {
        try {
            // The token file is read on every call that needs it, not cached here.
            return nodeTokenReader.readNodeToken();
        } catch (IOException e) {
            throw new DistributedConfigException("Cannot read token");
        }
    }
}

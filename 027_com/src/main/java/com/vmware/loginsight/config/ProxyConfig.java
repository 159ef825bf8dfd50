/*
 * Keeps a set of proxy server definitions keyed by UUID and converts them to and from the
 * web-proxy XML section. Each server becomes one proxy child, with each field kept in a child
 * element's value attribute. The map is created once in the constructor and shared: getProxies
 * hands it out directly, setProxy and loadElement write into it, and generateVisibleRoot reads it.
 */
package com.vmware.loginsight.config;

import com.vmware.loginsight.commons.Proxy;
import com.vmware.loginsight.commons.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.jdom.Element;

public class ProxyConfig extends SimpleWriteableSectionHandler {

    protected static final String CONFIG_SECTION = "web-proxy";
    protected static final String PROXY_NODE = "proxy";

    protected static final String ID_TAG = "id";
    protected static final String NAME_TAG = "name";
    protected static final String HOST_NODE = "hostname";
    protected static final String PORT_NODE = "port";
    protected static final String TYPE_NODE = "type";
    protected static final String USERNAME = "username";
    protected static final String PASSWORD = "password";

    protected static final String VALUE_ATTR = "value";

    /**
     * loadElement keys each proxy by its own id, while setProxy uses whatever key the caller
     * passes.
     */
    protected final HashMap<UUID, Proxy> proxies;

    public ProxyConfig() {
        proxies = new HashMap<>();
    }

    @Override
    public Element generateVisibleRoot(boolean outputDefaults)
    {
        Element configElement = new Element(CONFIG_SECTION);
        // With no proxies the section element is returned with no children.
        if (proxies != null && proxies.size() > 0) {
            for (Proxy proxyServer : proxies.values()) {
                Element proxy = new Element(PROXY_NODE);
                XmlConfigSetter.setAttributeValue(proxy, ID_TAG, VALUE_ATTR, StringUtils.safeString(proxyServer.getId().toString()));
                XmlConfigSetter.setAttributeValue(proxy, NAME_TAG, VALUE_ATTR, StringUtils.safeString(proxyServer.getName()));
                XmlConfigSetter.setAttributeValue(proxy, HOST_NODE, VALUE_ATTR, StringUtils.safeString(proxyServer.getHostname()));
                XmlConfigSetter.setAttributeValue(proxy, PORT_NODE, VALUE_ATTR, StringUtils.safeString(String.valueOf(proxyServer.getPort())));
                XmlConfigSetter.setAttributeValue(proxy, TYPE_NODE, VALUE_ATTR, StringUtils.safeString(proxyServer.getType()));
                // Username and password are omitted when they equal the empty string.
                XmlConfigSetter.setAttributeValueIfNotDefault(proxy, USERNAME, VALUE_ATTR, proxyServer.getUsername(), "");
                // The password is written in its stored encrypted form.
                XmlConfigSetter.setAttributeValueIfNotDefault(proxy, PASSWORD, VALUE_ATTR, proxyServer.getEncryptedPassword(), "");
                configElement.addContent(proxy);
            }
        }
        return configElement;
    }

    /**
     * Returning true makes the section be written even when it holds no proxies.
     */
    @Override
    public boolean shouldWriteEmptySection() {
        return true;
    }

    @Override
    public String getConfigSectionName() {
        return CONFIG_SECTION;
    }

    @Override
    protected void loadElement(Element element) throws Exception {
        // Cleared first, so a load replaces the whole set instead of merging into it.
        proxies.clear();
        List<Element> proxyConfigs = element.getChildren(PROXY_NODE);
        for (Element proxyConfig : proxyConfigs) {
            Proxy proxy = new Proxy();
            // An id is required: a missing id reaches UUID.fromString as null, and a malformed one
            // is rejected there too. The exception ends the load, leaving only the proxies read
            // before it in the map.
            proxy.setId(UUID.fromString(XmlConfigReader.readStringAttribute(proxyConfig, ID_TAG, VALUE_ATTR, null)));
            proxy.setName(XmlConfigReader.readStringAttribute(proxyConfig, NAME_TAG, VALUE_ATTR, null));
            proxy.setHostname(XmlConfigReader.readStringAttribute(proxyConfig, HOST_NODE, VALUE_ATTR, null));
            // The port becomes -1 when the element is absent.
            proxy.setPort(XmlConfigReader.readIntAttribute(proxyConfig, PORT_NODE, VALUE_ATTR, -1));
            // The type defaults to the name of java.net.Proxy.Type.HTTP.
            proxy.setType(XmlConfigReader.readStringAttribute(proxyConfig, TYPE_NODE, VALUE_ATTR, java.net.Proxy.Type.HTTP.toString()));
            proxy.setUsername(XmlConfigReader.readStringAttribute(proxyConfig, USERNAME, VALUE_ATTR, ""));
            // Note, provided encrypted password.
            proxy.setEncryptedPassword(XmlConfigReader.readStringAttribute(proxyConfig, PASSWORD, VALUE_ATTR, ""));
            // If two proxy children share an id, the later one replaces the earlier.
            proxies.put(proxy.getId(), proxy);
        }
    }

    @Override
    public void merge(Element element) throws Exception {
        super.mergeFirstChild(element);
    }

    /**
     * Returns the live map itself, so changes callers make to it change this config.
     */
    public HashMap<UUID, Proxy> getProxies()  {
        return this.proxies;
    }

    public void setProxy(UUID uuid, Proxy proxy)
    {
        this.proxies.put(uuid, proxy);
    }
}

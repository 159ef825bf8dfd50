// Stand-in for the gateway client library's ProxyConfiguration (not on Maven Central): the HTTP
// proxy to use for the listed hosts.
package com.vmware.lemans.client;

import java.util.ArrayList;
import java.util.List;

public class ProxyConfiguration {

    public List<ProxyConfiguration> proxies = new ArrayList<>();
    private String host;
    private int port;
    private String user;
    private String password;
    private List<String> hosts = new ArrayList<>();

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public List<String> getHosts() {
        return hosts;
    }

    public List<ProxyConfiguration> getProxies() {
        return proxies;
    }
}

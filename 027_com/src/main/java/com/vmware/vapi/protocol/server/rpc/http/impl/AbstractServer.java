/*
 * Serves as the shared base for HTTP/HTTPS server implementations. It holds the endpoints,
 * services, filters and optional configurator that a concrete server reads, and it validates every
 * array handed to its setters. As soon as services are set, each static-content service is swapped
 * for a default servlet that the subclass builds. Lifecycle calls are forwarded to a
 * BasicLifecycleManager created in the constructor. It also keeps a list of allowed SSL cipher
 * suites and intersects it with, or subtracts it from, the JVM's default suites for use by a
 * subclass.
 */
package com.vmware.vapi.protocol.server.rpc.http.impl;

import com.vmware.vapi.protocol.server.rpc.http.Endpoint;
import com.vmware.vapi.protocol.server.rpc.http.Filter;
import com.vmware.vapi.protocol.server.rpc.http.LifecycleListener;
import com.vmware.vapi.protocol.server.rpc.http.LifecycleManager;
import com.vmware.vapi.protocol.server.rpc.http.Server;
import com.vmware.vapi.protocol.server.rpc.http.ServerConfigurator;
import com.vmware.vapi.protocol.server.rpc.http.Service;
import com.vmware.vapi.protocol.server.rpc.http.StaticContentService;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLSocketFactory;
import javax.servlet.http.HttpServlet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base class for HTTP server and server factory implementations
 */
public abstract class AbstractServer implements  Server, LifecycleManager {

    /**
     * LOG to be used in all subclasses
     */
    protected static Log _logger = LogFactory.getLog(AbstractServer.class);

    /**
     * Shared empty arrays used as the initial services and filters, so these fields are not null
     * before a setter runs.
     */
    protected static final Service[] NO_SERVICES = {};
    protected static final Filter[] NO_FILTERS = {};
    public static int DEFAULT_PORT = 8080;


    /**
     * List of endpoints
     */
    protected Endpoint[] _endpoints;

    /**
     * Service data
     */
    protected Service[] _services;

    /**
     * Servlet filters
     */
    protected Filter[] _filters;

    /**
     * @see LifecycleManager
     */
    protected final LifecycleManager _lifecycleManager;

    /**
     * Server configurator
     */
    protected ServerConfigurator _serverConfig;

    // This method to be implemented by subclass.
    protected abstract Service prepareDefaultServlet(StaticContentService  staticSrv);

    /**
     * Default constructor
     */
    public AbstractServer() {
        // Until setEndpoints is called, the server has a single plain HTTP endpoint on
        // DEFAULT_PORT, read at the moment this constructor runs.
        _endpoints = new Endpoint[] {new HttpEndpoint(DEFAULT_PORT)};
        _services = NO_SERVICES;
        _filters = NO_FILTERS;
        _lifecycleManager = new BasicLifecycleManager();
    }

    /**
     * @see Server#setEndpoints(Endpoint[])
     */
    @Override
    public void setEndpoints(Endpoint[] endpoints) {
        validateArray(endpoints);
        this._endpoints = endpoints;
    }

    /**
     * @see Server#setServices(Service[])
     */
    @Override
    public void setServices(Service[] services) {
        validateArray(services);
        this._services = services;
        // Runs after the assignment because it rewrites entries of _services in place. The field
        // holds the caller's array itself, so the caller's array also sees the replaced entries.
        prepareStaticContentServices();
    }

    /**
     * @see Server#setFilters(Filter[])
     */
    @Override
    public void setFilters(Filter[] filters) {
        validateArray(filters);
        this._filters = filters;
    }

    /**
     * @see Server#setServerConfigurator(ServerConfigurator)
     */
    @Override
    public void setServerConfigurator(ServerConfigurator serverConfig) {
        this._serverConfig = serverConfig;
    }

    /**
     * Validate argument. API-supplied array must be non-empty
     *
     * @param array array to validate
     */
    protected static void validateArray(Object[] array) {
        // A null array and a zero-length array are both rejected, so the setters that call this
        // never store an empty configuration.
        if (null == array || array.length == 0) {
            throw new IllegalArgumentException("Empty array");
        }
        for (int i = 0; i < array.length; i++) {
            // Each element is checked in order; for example, {a, null} fails with a message naming
            // index 1.
            if (null == array[i]) {
                throw new IllegalArgumentException("Empty array element at index " + i);
            }
        }
    }

    /**
     * Replaces static content services with default servlet
     */
    protected void prepareStaticContentServices() {
        for (int i = 0; i < _services.length; i++) {
            // Only StaticContentServiceImpl instances are replaced, and other services stay as
            // given. A missing content base throws before that entry is replaced, but entries
            // earlier in the array have already been swapped.
            if (_services[i] instanceof StaticContentServiceImpl) {
                StaticContentService staticSrv = (StaticContentService) _services[i];
                if (null == staticSrv.getContentBase()) {
                    throw new IllegalArgumentException("contentBase must not be null for service " + staticSrv);
                }
                _services[i] = prepareDefaultServlet(staticSrv);
            }
        }
    }

    /**
     * Injects configuration
     */
    protected void applyServerConfigurator() {
        // Does nothing when no configurator was set; otherwise the configurator's configure method
        // receives this server object.
        if (null != _serverConfig) {
            if (_logger.isDebugEnabled()) {
                _logger.debug("Applying server configurator " + _serverConfig +
                        " to server " + this);
            }
            _serverConfig.configure(this);
        }
    }

    // Backward compatibility shim
    @Deprecated
    @Override
    public void setServiceMap(Map<String, HttpServlet> serviceMap) {
        // Each map entry becomes one ServiceImpl, with the key as its path and the servlet as its
        // handler. The result goes through setServices, so an empty map throws
        // IllegalArgumentException and static-content replacement runs as usual.
        Service[] services = new Service[serviceMap.size()];

        int i = 0;
        for (Map.Entry<String, HttpServlet> e : serviceMap.entrySet()) {
            Service serv = new ServiceImpl();
            serv.setPath(e.getKey());
            serv.setServlet(e.getValue());
            services[i] = serv;
            i++;
        }
        setServices(services);
    }

    // Life cycle manager methods

    @Override
    public void addLifecycleListener(LifecycleListener lifecycleListener) {
        // Each lifecycle method simply forwards to the manager built in the constructor.
        _lifecycleManager.addLifecycleListener(lifecycleListener);
    }

    @Override
    public void setLifecycleListeners(List<LifecycleListener> lifecycleListeners) {
        _lifecycleManager.setLifecycleListeners(lifecycleListeners);
    }

    @Override
    public void shutdown() {
        _lifecycleManager.shutdown();
    }

    @Override
    public void shutdownNow() {
        _lifecycleManager.shutdownNow();
    }

    // Cipher suites standard names
    private static final String[] ENABLED_SSL_CIPHERS = {
        "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA",
        "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
        "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA",
        "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA",
        "TLS_DHE_RSA_WITH_AES_256_CBC_SHA",
        "TLS_DHE_DSS_WITH_AES_256_CBC_SHA",
        "TLS_DH_RSA_WITH_AES_256_CBC_SHA",
        "TLS_DH_DSS_WITH_AES_256_CBC_SHA",
        "TLS_RSA_WITH_AES_256_CBC_SHA",
        "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
        "TLS_RSA_WITH_AES_128_CBC_SHA",
        "TLS_DHE_DSS_WITH_AES_128_CBC_SHA",
        "TLS_DH_RSA_WITH_AES_128_CBC_SHA",
        "TLS_DH_DSS_WITH_AES_128_CBC_SHA",
    };

    private String[] _enabledCiphers = ENABLED_SSL_CIPHERS;

    /**
     * Set allowed SSL ciphersuites for the server.
     *
     * @param enabledCiphers set of ciphers to enable; must not be null or empty
     */
    public void setEnabledSSLCiphers(String[] enabledCiphers) {
        // Null and empty lists both raise NullPointerException, not IllegalArgumentException.
        if (null == enabledCiphers || enabledCiphers.length == 0) {
            throw new NullPointerException("Can not specify empty list");
        }
        this._enabledCiphers = enabledCiphers;
    }

    /**
     * @return the complement of enabled ciphersuites in the set of default SSL ciphersuites.
     */
    protected String[] getDisabledSSLCiphers() {
        SSLSocketFactory sslf = (SSLSocketFactory) SSLSocketFactory.getDefault();
        // Computes the JVM default suites minus the enabled list. With defaults {A, B, C} and
        // enabled {B, D}, the result is {A, C}. Names the JVM does not offer, like D, have no
        // effect, and the returned order is not fixed because a HashSet is used.
        Set<String> ciphers = new HashSet<String>(Arrays.asList(sslf.getDefaultCipherSuites()));
        ciphers.removeAll(Arrays.asList(_enabledCiphers));

        return ciphers.toArray(new String[ciphers.size()]);
    }

    /**
     * @return array of cipher suites enabled on the server
     */
    protected String[] getEnabledSSLCiphers() {
        SSLSocketFactory sslf = (SSLSocketFactory) SSLSocketFactory.getDefault();
        Set<String> ciphers = new HashSet<String>(Arrays.asList(sslf.getDefaultCipherSuites()));
        // Computes the intersection instead of the difference. With the same example the result is
        // {B}: only suites that are both allowed here and offered by the default SSLSocketFactory.
        ciphers.retainAll(Arrays.asList(_enabledCiphers));

        return ciphers.toArray(new String[ciphers.size()]);
    }
}

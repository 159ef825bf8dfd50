package com.vmware.vapi.protocol.server.rpc.http;

import java.util.Map;

import javax.servlet.http.HttpServlet;

/**
 * Provides configuration interface for HTTP/HTTPS servers.
 */
public interface Server {

    /**
     * @param endpoints the endpoints to set
     */
    void setEndpoints(Endpoint[] endpoints);

    /**
     * @param services the services to set
     */
    void setServices(Service[] services);

    /**
     * @param filters the filters to set
     */
    void setFilters(Filter[] filters);

    /**
     * @param serverConfig server configuration object
     */
    void setServerConfigurator(ServerConfigurator serverConfig);

    /**
     * @param serviceMap Map of servlets
     */
    @Deprecated
    void setServiceMap(Map<String, HttpServlet> serviceMap);

    /**
     * Start server
     * @throws Exception
     */
    void start() throws Exception;

    /**
     * Stop server
     * @throws Exception
     */
    void stop() throws Exception;

    /**
     * Await server shutdown.
     */
    void join() throws Exception;

}

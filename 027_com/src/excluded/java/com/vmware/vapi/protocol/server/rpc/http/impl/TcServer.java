/*
 * Builds and runs an embedded Tomcat from the endpoints, services and filters held by the base
 * class. start makes a new Tomcat, adds the optional executor and builds the root context: MIME
 * table, one servlet per service with path mappings and data constraints, then filters. It then
 * adds one connector per endpoint plus a valve on that context, registers the APR listener and
 * applies the server configurator before starting. The context has to exist before the connectors,
 * because createConnectors adds the valve to its pipeline. prepareDefaultServlet records the
 * static content directory that createHandler later uses as the context base.
 */
package com.vmware.vapi.protocol.server.rpc.http.impl;

import com.vmware.vapi.protocol.server.rpc.http.Endpoint;
import com.vmware.vapi.protocol.server.rpc.http.Filter;
import com.vmware.vapi.protocol.server.rpc.http.InternalException;
import com.vmware.vapi.protocol.server.rpc.http.Service;
import com.vmware.vapi.protocol.server.rpc.http.StaticContentService;
import com.vmware.vapi.protocol.server.rpc.http.util.FileUtil;
import com.vmware.vapi.protocol.server.rpc.http.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.HttpConstraintElement;
import javax.servlet.ServletException;
import javax.servlet.ServletSecurityElement;
import javax.servlet.annotation.ServletSecurity;

import org.apache.catalina.Context;
import org.apache.catalina.Executor;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.Server;
import org.apache.catalina.Wrapper;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.AprLifecycleListener;
import org.apache.catalina.core.StandardServer;
import org.apache.catalina.deploy.FilterDef;
import org.apache.catalina.deploy.FilterMap;
import org.apache.catalina.deploy.SecurityConstraint;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.coyote.http11.Http11NioProtocol;

/**
 * HTTP server implementation based on Tomcat.
 */
public class TcServer extends AbstractServer {

    private static final Log _logger = LogFactory.getLog(TcServer.class);

    // Some known connector property names
    public static final String CONN_HOST = "address";
    public static final String CONN_NUM_ACCEPTORS = "acceptorThreadCount";
    public static final String CONN_ACCEPT_QUEUE_SIZE = "acceptCount";
    public static final String CONN_MAX_IDLE_TIME = "connectionTimeout";
    public static final String CONN_SSL_ENABLED = "SSLEnabled";
    public static final String CONN_KEYSTORE_TYPE = "keystoreType";
    public static final String CONN_KEYSTORE_FILE = "keystoreFile";
    public static final String CONN_KEYSTORE_PASS = "keystorePass";
    public static final String CONN_KEYSTORE_PROVIDER = "keystoreProvider";
    public static final String CONN_KEY_PASS = "keyPass";
    public static final String CONN_TRUSTSTORE_TYPE = "truststoreType";
    public static final String CONN_TRUSTSTORE_FILE = "truststoreFile";
    public static final String CONN_TRUSTSTORE_PASS = "truststorePass";
    public static final String CONN_TRUSTSTORE_PROVIDER = "truststoreProvider";
    public static final String CONN_CLIENT_AUTH = "clientAuth";
    public static final String CONN_ALGORITHM = "algorithm";
    public static final String CONN_CIPHERS = "ciphers";
    public static final String CONN_SSL_IMPLEMENTATION = "sslImplementationName";
    /**
     * createConnectors sets this attribute to the same fixed string on every connector.
     */
    public static final String SERVER = "server";

    /**
     * addServices adds this init parameter to each servlet wrapper whenever _asyncTimeout differs
     * from the marker.
     */
    public static final String ASYNC_TIMEOUT_KEY = "asyncTimeout";
    // Marker value meaning that no async timeout was set
    private static final long ASYNC_TIMEOUT_NOT_SET = -1000;

    /**
     * Replaced on every start; stop, join and the getters dereference or return it, so before
     * start they fail with NullPointerException or return null.
     */
    private Tomcat _server;
    private Context _context;
    /**
     * Set only by prepareDefaultServlet; createHandler uses it as the root context's base
     * directory and falls back to the working directory when it is null.
     */
    private String _staticContentBasePath;
    private Executor _threadPool;
    /**
     * Because the marker is an ordinary long, setAsyncTimeout(-1000) is treated the same as never
     * calling it, and no init parameter is added.
     */
    private long _asyncTimeout = ASYNC_TIMEOUT_NOT_SET;

    /**
     * Set the {@link Executor} for the server to use. Must be set before calling
     * start.
     *
     * @param threadPool
     *      Shared thread pool for the server
     */
    public void setThreadPool(final Executor threadPool) {
        _threadPool = threadPool;
    }

    /**
     * Set the async timeout (in millis) for requests processed in an async mode. If the
     * timeout is not set it will default to the system wide default for the container.
     *
     * @param timeout
     *      Timeout for async requests in millis
     */
    public void setAsyncTimeout(final long timeout) {
        _asyncTimeout = timeout;
    }

    @Override
    public void start() throws Exception {
        // A new Tomcat instance per start, so nothing built by an earlier start carries over.
        _server = new Tomcat();
        if (_threadPool != null) {
            _server.getService().addExecutor(_threadPool);
        }
        // Must run before createConnectors, which adds a valve to the pipeline of the context
        // created here.
        createHandler();
        createConnectors();

        final StandardServer server = (StandardServer)_server.getServer();
        final AprLifecycleListener listener = new AprLifecycleListener();
        // Asks Tomcat's APR listener to turn on its native SSL engine when the server starts.
        listener.setSSLEngine("on");
        server.addLifecycleListener(listener);

        // Runs once the context and all connectors exist and before they start, so its changes are
        // in place when the connectors open.
        applyServerConfigurator();
        // Start the server
        if (_logger.isInfoEnabled()) {
            _logger.info("Starting server on " + Arrays.toString(_endpoints));
        }
        _server.start();
    }

    private void createConnectors() {
        for (int i = 0; i < _endpoints.length; i++) {
            // Create connectors with their associated endpoint
            Connector connector = null;

            // Any protocol other than HTTP is handled as HTTPS, and the endpoint is cast to the
            // matching subclass, so a mismatched endpoint object fails with ClassCastException.
            if (_endpoints[i].getProtocol() == Endpoint.Protocol.HTTP) {
                connector = createHttpConnector((HttpEndpoint) _endpoints[i]);
                connector.setScheme("http");
            } else {
                connector = createHttpsConnector((HttpsEndpoint) _endpoints[i]);
                connector.setScheme("https");
            }
            // Set common properties
            connector.setProperty(CONN_HOST, _endpoints[i].getHost());
            connector.setPort(_endpoints[i].getPort());

            // Tomcat maps these attribute names onto the protocol handler: the endpoint's acceptor
            // count, accept queue size and idle time.
            connector.setAttribute(CONN_NUM_ACCEPTORS, _endpoints[i].getNumAcceptors());
            connector.setAttribute(CONN_ACCEPT_QUEUE_SIZE, _endpoints[i].getAcceptQueueSize());
            connector.setAttribute(CONN_MAX_IDLE_TIME, _endpoints[i].getMaxIdleTime());
            // Tomcat sends the value of its server attribute as the Server response header in
            // place of its own.
            connector.setAttribute(SERVER, "Apache");

            // Add the connector to the server instance. They will be started when the server
            // is started.
            _server.getService().addConnector(connector);
            // Set the first handler as the default.
            if (i == 0) {
                // Makes the first endpoint's connector embedded Tomcat's default connector, so
                // Tomcat does not create one of its own.
                _server.setConnector(connector);
            }
        }

        // Added once to the shared root context, so the valve sees requests from every connector,
        // plain HTTP included.
        _context.getPipeline().addValve(new VlsiSslValve());
    }

    private Connector createHttpConnector(final HttpEndpoint endpoint) {
        //Create a connector
        switch (endpoint.getEndpointType()) {
        case NON_BLOCKING_NIO:
            // NIO gets Tomcat's NIO HTTP/1.1 handler; the no-argument Connector uses Tomcat's
            // default HTTP/1.1 protocol.
            return new Connector(Http11NioProtocol.class.getName());
        case BLOCKING:
            return new Connector();
        default:
            throw new IllegalArgumentException("Unknown Endpoint type: " + endpoint.getEndpointType());
        }
    }

    /**
     * Both IO types use a protocol subclass that exposes the endpoint's thumbprint trust manager,
     * then share the same SSL setup.
     */
    private Connector createHttpsConnector(final HttpsEndpoint endpoint) {
        Connector connector = null;

        switch (endpoint.getEndpointType()) {
        case NON_BLOCKING_NIO:
            connector = new Connector(VlsiHttp11NioProtocol.class.getName());
            configureSslConnector(connector, endpoint);
            break;
        case BLOCKING:
            connector = new Connector(VlsiHttp11Protocol.class.getName());
            configureSslConnector(connector, endpoint);
            break;
        default:
            // All IO types must be handled above
            throw new IllegalArgumentException("Unknown Endpoint type: " + endpoint.getEndpointType());
        }
        return connector;
    }

    private void configureSslConnector(final Connector connector,
            final HttpsEndpoint endpoint) {
        connector.setSecure(true);
        connector.setProperty(CONN_SSL_ENABLED, "true");
        // Names the JSSE implementation class that Tomcat instantiates for this connector's SSL
        // handling.
        connector.setProperty(CONN_SSL_IMPLEMENTATION, VlsiJsseImplementation.class.getName());

        // Configure the keystore if set
        if (endpoint.getKeyStoreType() != null) {
            connector.setProperty(CONN_KEYSTORE_TYPE, endpoint.getKeyStoreType());
        }

        if (endpoint.getKeyStorePath() != null) {
            try {
                // The path is made absolute before it reaches Tomcat; a lookup failure becomes
                // IllegalStateException and aborts start.
                connector.setAttribute(CONN_KEYSTORE_FILE, FileUtil.getAbsoluteFilename(endpoint.getKeyStorePath()));
            } catch (IOException e) {
                throw new IllegalStateException("Error loading keystore file", e);
            }
        }
        if (endpoint.getKeyStorePassword() != null) {
            connector.setAttribute(CONN_KEYSTORE_PASS, endpoint.getKeyStorePassword());
        }
        if (endpoint.getKeyPassword() != null) {
            connector.setAttribute(CONN_KEY_PASS, endpoint.getKeyPassword());
        }

        // Configure the truststore if set
        if (endpoint.getTrustStorePath() != null) {
            try {
                connector.setAttribute(CONN_TRUSTSTORE_FILE, FileUtil.getAbsoluteFilename(endpoint.getTrustStorePath()));
            } catch (IOException e) {
                throw new IllegalStateException("Error loading keystore file", e);
            }
        }
        if (endpoint.getTrustStorePassword() != null) {
            connector.setAttribute(CONN_TRUSTSTORE_PASS, endpoint.getTrustStorePassword());
        }
        /*
         * If the trust store and its password are not explicitly set, use the
         * key store as the trust store.
         */
        if (endpoint.getTrustStorePath() == null
                && endpoint.getTrustStorePassword() == null) {
            // Falls back only when both the trust path and the trust password are null. For
            // example, path null with password "x" copies nothing, and no trust store file is set.
            // The values are read back from the connector, so a keystore setting skipped above is
            // copied as null.
            connector.setProperty(CONN_TRUSTSTORE_FILE,
                                  (String) connector.getProperty(CONN_KEYSTORE_FILE));
            connector.setProperty(CONN_TRUSTSTORE_PASS,
                                  (String) connector.getProperty(CONN_KEYSTORE_PASS));
            connector.setProperty(CONN_TRUSTSTORE_TYPE,
                                  (String) connector.getProperty(CONN_KEYSTORE_TYPE));
        }

        // Configure client auth: required, wanted or disabled
        if (endpoint.getNeedClientAuth()) {
            // Need wins over want: need=true gives "true" whatever want is, need=false and
            // want=true gives "want", and both false gives "false".
            connector.setAttribute(CONN_CLIENT_AUTH, "true");
        } else if (endpoint.getWantClientAuth()) {
            connector.setAttribute(CONN_CLIENT_AUTH, "want");
        } else {
            connector.setAttribute(CONN_CLIENT_AUTH, "false");
        }
        // Set available ciphers excluding any disabled ciphers
        final String[] cipherSuites = getEnabledSSLCiphers();

        // The base class supplies the enabled suites, and they are joined into one comma-separated
        // string, e.g. {"A","B"} becomes "A,B".
        connector.setProperty(CONN_CIPHERS, StringUtil.join(cipherSuites, ","));
    }

    private void createHandler() throws ServletException {
        //Create a servlet handler. The context path has to be the root.
        String baseDir = null;

        if (_staticContentBasePath != null) {
            baseDir = _staticContentBasePath;
        } else {
            //Use current directory
            baseDir = new File(".").getAbsolutePath();
        }
        // Tomcat's DefaultServlet serves files relative to the context's docBase, which is why the
        // static content path is applied here rather than as a servlet init parameter.
        _context = _server.addContext("/", baseDir);

        // Register mime mapping definitions with the new context.
        registerMimeMappings();

        _context.setParentClassLoader(getClass().getClassLoader());
        // Checked after the context has been added, so with zero services start fails part-way
        // with IllegalStateException.
        if (_services.length == 0) {
            throw new IllegalStateException("There are no services configured");
        }
        addServices();
        addFilters();
    }

    /**
     * Copy the default mime mappings of a temporary web application context
     * into the new context.
     */
    private void registerMimeMappings() {
        // initWebappDefaults fills the throwaway /dummyContext with Tomcat's default MIME table,
        // which is copied entry by entry before that context is stopped and destroyed. A
        // LifecycleException is only logged, so start continues with whatever was copied.
        Context dummyContext;
        try {
            dummyContext = _server.addContext("/dummyContext", ".");
            Tomcat.initWebappDefaults(dummyContext);
            final String[] mimeMappings = dummyContext.findMimeMappings();
            for (final String mimeMapping : mimeMappings) {
                _context.addMimeMapping(mimeMapping, dummyContext.findMimeMapping(mimeMapping));
            }
            dummyContext.stop();
            dummyContext.destroy();
        } catch (LifecycleException e) {
            if (_logger.isErrorEnabled()) {
                _logger.error(e);
            }
        }
    }

    private void addServices() {
        // Servlets are named "servlet 0", "servlet 1" and so on in service order; the name links
        // each wrapper to its URL mappings.
        int servletNo = 0;

        for (final Service srv : _services) {
            final String servletName =  "servlet " + servletNo++;
            final Wrapper holder = Tomcat.addServlet(_context,
                                                     servletName,
                                                     srv.getServlet());
            // Configure the async timeout if one was set
            if (_asyncTimeout != ASYNC_TIMEOUT_NOT_SET) {
                holder.addInitParameter(ASYNC_TIMEOUT_KEY, String.valueOf(_asyncTimeout));
            }
            if (srv.getInitParameters() != null) {
                for (final Map.Entry<String, String> initParam :
                         srv.getInitParameters().entrySet()) {
                    holder.addInitParameter(initParam.getKey(), initParam.getValue());
                }
            }

            /*
             * If the user has specified a path with a wildcard then
             * use it as is, otherwise map the path without a trailing
             * slash and with a trailing slash as well, that way the service
             * will be accessible from both, /vmodl and /vmodl/
             */
            final String path = srv.getPath();

            _context.addServletMapping(path, servletName);

            if (path.indexOf('*') < 0 && !path.endsWith("/")) {
                final String trailingSlashPath = path + "/";
                _context.addServletMapping(trailingSlashPath, servletName);
            }

            // Every service servlet may run asynchronously, which the async timeout init parameter
            // depends on.
            holder.setAsyncSupported(true);

            //Add data constraint
            final HttpConstraintElement dc = new HttpConstraintElement(resolveDataConstraint(srv.getTransportGuarantee()),
                    new String[0]);
            final SecurityConstraint[] securityConstraints =
                SecurityConstraint.createConstraints(new ServletSecurityElement(dc), path);
            for (final SecurityConstraint securityConstraint : securityConstraints) {
                _context.addConstraint(securityConstraint);
            }
            // Zero makes Tomcat initialise the servlet when the context starts instead of on the
            // first request.
            holder.setLoadOnStartup(0);
        }
    }

    private void addFilters() {
        // Filters are named "filter 0", "filter 1" and so on. The FilterDef and the FilterMap
        // share that name, and each filter gets its single path plus every listed dispatcher by
        // enum name.
        int filterNo = 0;
        for (final Filter flt : _filters) {
            final FilterDef filterDef = new FilterDef();
            final String filterName = "filter " + filterNo++;
            filterDef.setFilterName(filterName);
            filterDef.setFilter(flt.getFilter());

            if (flt.getInitParameters() != null) {
                for (final Map.Entry<String, String> entry : flt.getInitParameters().entrySet()) {
                    filterDef.addInitParameter(entry.getKey(), entry.getValue());
                }
            }

            _context.addFilterDef(filterDef);

            final FilterMap filterMap = new FilterMap();
            filterMap.setFilterName(filterName);
            filterMap.addURLPattern(flt.getPath());

            for (final Filter.Dispatcher t : flt.getDispatchers()) {
                filterMap.setDispatcher(t.name());
            }
            _context.addFilterMap(filterMap);
        }
    }
    /**
     * The servlet annotation enum has only NONE and CONFIDENTIAL, so INTEGRAL is raised to
     * CONFIDENTIAL. A null guarantee throws NullPointerException at the switch.
     */
    private static ServletSecurity.TransportGuarantee resolveDataConstraint(
            final Service.TransportGuarantee tg) {
        switch (tg) {
        case NONE:
            return ServletSecurity.TransportGuarantee.NONE;
        case INTEGRAL:
            return ServletSecurity.TransportGuarantee.CONFIDENTIAL;
        case CONFIDENTIAL:
            return ServletSecurity.TransportGuarantee.CONFIDENTIAL;
        default:
            throw new InternalException("Unknown transport guarantee " + tg);
        }
    }

    /**
     * The Tomcat server is stopped only if not already stopped and destroyed only if not already
     * destroyed, so a repeated call leaves an already-destroyed server alone.
     */
    @Override
    public void stop() throws Exception {
        shutdown();

        // Destroy the server and associated connectors
        if (_logger.isInfoEnabled()) {
            _logger.info("Stopping server.");
        }
        // Note: The connectors are managed by the server, so stopping the server stops
        // all connectors.
        if (_server.getServer() != null) {
            final Server tcServer = _server.getServer();
            if (tcServer.getState() != LifecycleState.DESTROYED) {
                if (tcServer.getState() != LifecycleState.STOPPED) {
                    tcServer.stop();
                }
                tcServer.destroy();
            }
        }
    }

    @Override
    public void join() throws Exception {
        // Blocks the caller in the Tomcat server's await until that server is told to stop.
        _server.getServer().await();
    }

    public Tomcat getServer() {
        return _server;
    }

    public Context getContext() {
        return _context;
    }

    /**
     * Construct a static service from a static content service
     */
    @Override
    protected Service prepareDefaultServlet(final StaticContentService staticSrv) {
        // Records the absolute content path in _staticContentBasePath, which affects createHandler
        // only if this runs before start. The "listings" init parameter switches DefaultServlet's
        // directory listings on or off.
        final Map<String, String> initParams = new HashMap<String, String>();
        final File staticContentBase = new File(staticSrv.getContentBasePath());
        _staticContentBasePath = staticContentBase.getAbsolutePath();
        initParams.put("listings", String.valueOf(staticSrv.getDirListing()));
        final Service converted = new ServiceImpl();
        converted.setServlet(new DefaultServlet());
        converted.setInitParameters(initParams);
        converted.setPath(staticSrv.getPath());
        converted.setTransportGuarantee(staticSrv.getTransportGuarantee());

        return converted;
    }

}

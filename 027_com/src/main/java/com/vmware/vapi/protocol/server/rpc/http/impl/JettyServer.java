package com.vmware.vapi.protocol.server.rpc.http.impl;

import com.vmware.vapi.protocol.server.rpc.http.Endpoint;
import com.vmware.vapi.protocol.server.rpc.http.Filter;
import com.vmware.vapi.protocol.server.rpc.http.InternalException;
import com.vmware.vapi.protocol.server.rpc.http.Service;
import com.vmware.vapi.protocol.server.rpc.http.StaticContentService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mortbay.jetty.AbstractConnector;
import org.mortbay.jetty.Connector;
import org.mortbay.jetty.Handler;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.bio.SocketConnector;
import org.mortbay.jetty.nio.SelectChannelConnector;
import org.mortbay.jetty.security.Constraint;
import org.mortbay.jetty.security.ConstraintMapping;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.DefaultServlet;
import org.mortbay.jetty.servlet.FilterHolder;
import org.mortbay.jetty.servlet.ServletHolder;
import org.mortbay.thread.ThreadPool;

/**
 * Server implementation based on Jetty.
 */
public class JettyServer extends AbstractServer {
    /**
     * Jetty's PathMap uses this character to split one mapping string into several path specs,
     * which is how addServices maps two paths at once.
     */
    private static final char PATH_SEPARATOR;

    static {
        // This is read once at class load, so changing the property afterwards has no effect here.
        final String prop = System.getProperty("org.mortbay.http.PathMap.separators"); //$NON-NLS-1$

        // Only the first character counts. An unset or empty property falls back to ':', Jetty's
        // own default.
        PATH_SEPARATOR = ((prop != null) && (prop.length() > 0)) ? prop.charAt(0) : ':';
    }

    private final Server _server;
    private Context _context;
    private ThreadPool _threadPool;

    private static final Log LOG = LogFactory.getLog(JettyServer.class);

    public JettyServer() {
        _server = new Server();
    }

    /**
     * Set the {@link ThreadPool} for the server to use. If no thread pool is
     * set then the default thread pool is used.
     */
    public void setThreadPool(final ThreadPool threadPool) {
        _threadPool = threadPool;
    }

    /**
     * Connectors and the handler are rebuilt from _endpoints and _services on every call. The
     * thread pool is only replaced when one was set.
     */
    @Override
    public void start() throws Exception {
        if (_threadPool != null) {
            _server.setThreadPool(_threadPool);
        }
        _server.setConnectors(createConnectors());
        _server.setHandler(createHandler());
        // Keeps the Jetty version out of the Server response header.
        _server.setSendServerVersion(false);

        // Runs after connectors and the handler are installed and before the server starts.
        applyServerConfigurator();
        // Start the server
        if (LOG.isInfoEnabled()) {
            LOG.info("Starting server on " + Arrays.toString(_endpoints));
        }
        _server.start();
    }

    private Connector[] createConnectors() {
        // One connector per endpoint, at the same index, handed to Jetty in endpoint order.
        final AbstractConnector[] connectors = new AbstractConnector[_endpoints.length];

        for (int i = 0; i < _endpoints.length; i++) {
            // Any endpoint that isn't HTTP is treated as HTTPS. It must then be an HttpsEndpoint
            // or the cast throws ClassCastException.
            if (_endpoints[i].getProtocol() == Endpoint.Protocol.HTTP) {
                connectors[i] = createHttpConnector((HttpEndpoint) _endpoints[i]);
            } else {
                connectors[i] = createHttpsConnector((HttpsEndpoint) _endpoints[i]);
            }

            // Host, port and tuning values apply to both connector kinds, so they are set after
            // the kind-specific setup.
            connectors[i].setHost(_endpoints[i].getHost());
            connectors[i].setPort(_endpoints[i].getPort());
            connectors[i].setAcceptors(_endpoints[i].getNumAcceptors());
            connectors[i].setAcceptQueueSize(_endpoints[i].getAcceptQueueSize());
            connectors[i].setMaxIdleTime(_endpoints[i].getMaxIdleTime());
        }

        return connectors;
    }

    private AbstractConnector createHttpConnector(final HttpEndpoint endpoint) {
        //Create a connector
        switch (endpoint.getEndpointType()) {
        case NON_BLOCKING_NIO:
            return new SelectChannelConnector();
        case BLOCKING:
            return new SocketConnector();
        default:
            throw new IllegalArgumentException("Unknown Endpoint type: " + endpoint.getEndpointType());
        }
    }
    private AbstractConnector createHttpsConnector(final HttpsEndpoint endpoint) {
        switch (endpoint.getEndpointType()) {
        case NON_BLOCKING_NIO:
        {
            final VlsiSslSelectChannelConnector channelConn =
                    new VlsiSslSelectChannelConnector();

            configureSslConnector(channelConn, endpoint);

            return channelConn;
        }
        case BLOCKING:
        {
            final VlsiSslSocketConnector socketConn = new VlsiSslSocketConnector();
            configureSslConnector(socketConn, endpoint);

            return socketConn;
        }
        default:
            throw new IllegalArgumentException("Unknown Endpoint type: " + endpoint.getEndpointType());
        }
    }

    private void configureSslConnector(final VlsiSslConnector connector, final HttpsEndpoint endpoint) {
        //If the key store type is not set use the default
        //Jetty does not define some default constant for that so
        //do not call the setter if no particular KeyStore type
        //is required.
        if (endpoint.getKeyStoreType() != null) {
            connector.setKeystoreType(endpoint.getKeyStoreType());
        }

        // The keystore path and passwords are passed through even when null.
        connector.setKeystore(endpoint.getKeyStorePath());
        connector.setPassword(endpoint.getKeyStorePassword());
        connector.setKeyPassword(endpoint.getKeyPassword());

        //Set the trust store path and password if set
        if (endpoint.getTrustStorePath() != null) {
            connector.setTruststore(endpoint.getTrustStorePath());
            connector.setTrustPassword(endpoint.getTrustStorePassword());
        }

        connector.setNeedClientAuth(endpoint.getNeedClientAuth());

        //Jetty assumes that if we "want" client auth we do not "need"
        //client auth. The check reverses that because typically if a feature
        //is required it implies that the weaker requirements still hold.
        if (!endpoint.getNeedClientAuth()) {
            connector.setWantClientAuth(endpoint.getWantClientAuth());
        }

        // Jetty takes an exclusion list, so the disabled ciphers are passed here; TcServer passes
        // the enabled ones instead.
        connector.setExcludeCipherSuites(getDisabledSSLCiphers());
    }

    private Handler createHandler() {
        //Create a servlet handler. The context path has to be the root.
        _context = new Context(_server, "/", Context.SESSIONS | Context.SECURITY);
        _context.setErrorHandler(new JettyErrorHandler());

        _context.setClassLoader(getClass().getClassLoader());
        // Checked after the context is built, so an empty service list fails before any servlet or
        // filter is added.
        if (_services.length == 0) {
            throw new IllegalStateException("There are no services configured");
        }
        addServices();
        addFilters();

        return _context;
    }

    /**
     * Create service handlers and map each to the appropriate path.
     */
    private void addServices() {
        final List<ConstraintMapping> security = new ArrayList<ConstraintMapping>();
        // Servlets are named "servlet 0", "servlet 1", and so on in service order, which keeps
        // names unique within the context.
        int servletNo = 0;
        for (final Service srv : _services) {
            final ServletHolder holder = new ServletHolder(srv.getServlet());
            holder.setInitParameters(srv.getInitParameters());
            holder.setName("servlet " + servletNo++);

            /*
             * If the user has specified a path with a wildcard then
             * use it as is, otherwise map the path without a trailing
             * slash and with a trailing slash as well, that way the service
             * will be accessible from both, /vmodl and /vmodl/
             */
            String path = srv.getPath();

            if (path.indexOf('*') < 0 && !path.endsWith("/")) {
                final String trailingSlashPath = path + "/";
                path = path + PATH_SEPARATOR + trailingSlashPath;
            }

            _context.addServlet(holder, path);

            //TRACE and OPTIONS requests will not be matched by ConstraintMappings
            //that handle authentication and data constraints, we need to disable
            //the whole path for TRACE
            security.add(createDisableTraceConstraint(srv.getPath()));

            //Add the constraint, if the service path is mapped as well
            //as a path/ then disable data constraints on the trailing
            //slash URI as well
            security.add(createDataConstraint(srv.getTransportGuarantee(), srv.getPath()));

            // This is the same wildcard and trailing-slash test as above, so the constraints cover
            // exactly the paths the servlet was mapped to.
            if ((srv.getPath().indexOf('*') < 0) && !srv.getPath().endsWith("/")) {
                security.add(createDisableTraceConstraint(srv.getPath() + "/"));
                security.add(createDataConstraint(srv.getTransportGuarantee(), srv.getPath() + "/"));
            }
        }

        //Install the security constraints
        _context.getSecurityHandler()
                .setConstraintMappings(security.toArray(new ConstraintMapping[security.size()]));
    }

    /**
     * No method is set on the mapping, so the data constraint applies to every HTTP method on the
     * path.
     */
    private ConstraintMapping createDataConstraint(
            final Service.TransportGuarantee tg, final String path) {
        final Constraint dc = new Constraint();
        dc.setDataConstraint(resolveDataConstraint(tg));

        final ConstraintMapping dcMapping = new ConstraintMapping();
        dcMapping.setConstraint(dc);
        dcMapping.setPathSpec(path);

        return dcMapping;
    }

    /**
     * An authenticated constraint with an empty role list can never be satisfied, so TRACE on the
     * path is always refused.
     */
    private ConstraintMapping createDisableTraceConstraint(
            final String path) {
        final Constraint disableTraceConstraint = new Constraint();
        disableTraceConstraint.setName("Disable TRACE");
        disableTraceConstraint.setRoles(new String[0]);
        disableTraceConstraint.setAuthenticate(true);

        final ConstraintMapping disableTraceConstraintMapping = new ConstraintMapping();
        disableTraceConstraintMapping.setConstraint(disableTraceConstraint);
        disableTraceConstraintMapping.setPathSpec(path);
        disableTraceConstraintMapping.setMethod("TRACE");

        return disableTraceConstraintMapping;
    }

    private void addFilters() {
        int filterNo = 0;
        for (final Filter flt : _filters) {
            final FilterHolder holder = new FilterHolder(flt.getFilter());
            holder.setInitParameters(flt.getInitParameters());
            holder.setName("filter " + filterNo++);

            // Dispatchers are OR-ed into Jetty's bit mask; an empty list leaves the mask at 0.
            int dispatchers = 0;
            for (final Filter.Dispatcher t : flt.getDispatchers()) {
                dispatchers |= resolveFilterDispatcher(t);
            }
            _context.addFilter(holder, flt.getPath(), dispatchers);
        }
    }

    /**
     * Unknown values fail with InternalException rather than falling back to no constraint.
     */
    private static int resolveDataConstraint(final Service.TransportGuarantee tg) {
        switch (tg) {
        case NONE:
            return Constraint.DC_NONE;
        case INTEGRAL:
            return Constraint.DC_INTEGRAL;
        case CONFIDENTIAL:
            return Constraint.DC_CONFIDENTIAL;
        default:
            throw new InternalException("Unknown transport guarantee " + tg);
        }
    }

    private static int resolveFilterDispatcher(final Filter.Dispatcher disp) {
        switch (disp) {
        case INCLUDE:
            return Handler.INCLUDE;

        case FORWARD:
            return Handler.FORWARD;
        case REQUEST:
            return Handler.REQUEST;
        default:
            throw new InternalException("Unknown filter dispatcher " + disp);
        }
    }

    @Override
    public void stop() throws Exception {
        shutdown();

        if (LOG.isInfoEnabled()) {
            LOG.info("Stopping server.");
        }
        _server.stop();
    }

    @Override
    public void join() throws Exception {
        _server.join();
    }

    public Server getServer() {
        return _server;
    }

    /**
     * Null until start() has built the context.
     */
    public Context getContext() {
        return _context;
    }

    /**
     * Construct a static service from a static content service
     */
    @Override
    protected Service prepareDefaultServlet(StaticContentService staticSrv) {
        // These are Jetty DefaultServlet init parameters: resourceBase serves from the content
        // base path, dirAllowed follows the listing flag, and gzip is turned off.
        final Map<String, String> initParams = new HashMap<String, String>();
        initParams.put("resourceBase", staticSrv.getContentBasePath());
        initParams.put("dirAllowed", String.valueOf(staticSrv.getDirListing()));
        initParams.put("gzip", String.valueOf(false));

        // The static service becomes a plain service, so addServices maps and constrains it like
        // any other.
        Service converted = new ServiceImpl();
        converted.setServlet(new DefaultServlet());
        converted.setInitParameters(initParams);
        converted.setPath(staticSrv.getPath());
        converted.setTransportGuarantee(staticSrv.getTransportGuarantee());

        return converted;
    }
}

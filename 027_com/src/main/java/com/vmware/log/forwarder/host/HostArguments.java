package com.vmware.log.forwarder.host;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Holds host startup settings as public mutable fields, each defaulting to a constant below.
 * Instance defaults can use constants declared later because static initialization finishes before
 * any instance exists.
 */
public class HostArguments {

    /**
     * Match HTTP default port
     */
    public static final int PORT_VALUE_HTTP_DEFAULT = 8000;

    /**
     * HTTP or HTTPS port to listen on
     */
    public int port = DEFAULT_PORT;

    /**
     * Secure port to listen on; disabled by default
     */
    public int securePort = PORT_VALUE_LISTENER_DISABLED;

    /**
     * SSL certificate key file
     */
    public Path keyFile;

    /**
     * SSL key file passphrase
     */
    public String keyPassphrase;

    /**
     * SSL certificate file
     */
    public Path certificateFile;

    /**
     * Directory where service state is stored
     */
    public Path sandbox = DEFAULT_SANDBOX;

    /**
     * Network interface IP address to bind to for binding sockets. Default is 127.0.0.1
     */
    public String bindAddress = DEFAULT_BIND_ADDRESS;

    /**
     * Directory to use for local file persistence
     */
    public String dataDir;

    /**
     * URI of the Lemans service
     */
    public String lemansServiceUri;

    /**
     * Whether Vert.x is enabled
     */
    public boolean enableVertx;

    /**
     * Has no default, so it stays null until assigned.
     */
    public String adminPassword;

    /**
     * Read once when the class loads, so later changes to java.io.tmpdir do not move the default
     * sandbox.
     */
    static final Path DEFAULT_TMPDIR = Paths.get(System.getProperty("java.io.tmpdir"));

    static final Path DEFAULT_SANDBOX = DEFAULT_TMPDIR.resolve("xenon");

    public static final int DEFAULT_PORT = PORT_VALUE_HTTP_DEFAULT;

    public static final String LOOPBACK_ADDRESS = "127.0.0.1";

    public static final String DEFAULT_BIND_ADDRESS = LOOPBACK_ADDRESS;

    /**
     * Any negative port would be ambiguous, so -1 alone marks a listener as off.
     */
    public static final int PORT_VALUE_LISTENER_DISABLED = -1;

}

package com.vmware.loginsight.vsphere.config;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.enums.SyslogProtocol;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedList;
import java.util.List;

class Target {
    private String host;
    /**
     * Defaults for a raw string without scheme or port; port is initialised after protocol, so it
     * takes that protocol's default port.
     */
    private SyslogProtocol protocol = SyslogProtocol.getDefault();
    private int port = protocol.getDefaultPort();
    private final URI uri;

    public Target(VimVsphereConfigurer configurer, ConfigureVsphereHostsRequest request) throws MalformedTargetException {
        SyslogTarget target = request.getTarget();
        Transport transport = request.getTransport();
        host = configurer.getHost(target);
        protocol = SyslogProtocol.forTransport(transport);
        port = configurer.getSyslogPort(transport, target);
        uri = buildURI(protocol, host, port);
    }

    public Target(String raw) throws MalformedTargetException {
        int i;
        host = raw;
        // With a scheme prefix, the host part starts after the three characters of "://" and the
        // port resets to that protocol's default until an explicit one is found.
        i = host.indexOf("://");
        if (i >= 0) {
            protocol = SyslogProtocol.fromInternalName(raw.substring(0, i), protocol);
            host = raw.substring(i + 3);
            port = protocol.getDefaultPort();
        }
        i = host.lastIndexOf(':');
        if (i >= 0) {
            String tokens[];
            tokens = host.split(":");
            if (tokens.length > 9) {
                // This is definitely not IPv6 representation
                throw new MalformedTargetException("No valid host: " + host);
            }
            // Only 9 tokens (uncompressed IPv6 plus port), 2 tokens (name or IPv4 plus port) or a
            // ']' before the last colon count as carrying a port: "[f6f7::103:c0a8]:443" splits
            // into 5 tokens, so port 443 and host "[f6f7::103:c0a8]", while "f6f7::1" gives 3
            // tokens and stays whole as the host.
            if (
                    (tokens.length == 9) // Full IPv6 representation (w/o compression)
                            || (tokens.length == 2) // FQDN or IPv4 address with port
                            || // Here can be IPv6 representation with several groups compressed with port like: [f6f7::103:c0a8]:443
                            ((i > 4) && (host.charAt(i - 1) == (']')))
            ) {
                try {
                    port = Integer.valueOf(tokens[tokens.length - 1]);
                } catch (NumberFormatException nfe) {
                    throw new MalformedTargetException("Bad port number", nfe);
                }
                host = host.substring(0, i);
            }
        }
        uri = buildURI(protocol, host, port);
    }

    protected Target(SyslogProtocol protocol, String host, int port) throws MalformedTargetException {
        uri = buildURI(protocol, host, port);
        this.host = host;
        this.protocol = protocol;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public SyslogProtocol getProtocol() {
        return protocol;
    }

    public int getPort() {
        return port;
    }

    public String toString() {
        return uri.toString();
    }

    /**
     * An empty string yields an empty list; one malformed entry aborts the whole parse with its
     * exception.
     */
    static List<Target> parse(String raw) throws MalformedTargetException {
        LinkedList<Target> targets = new LinkedList<Target>();
        if (StringUtils.notEmpty(raw)) {
            for (String target : raw.split(",")) {
                targets.add(new Target(target));
            }
        }

        return targets;
    }

    public Protocol toProtocol() {
        return (new Protocol(protocol.toTransport())).setPort(port);
    }

    public String uriString() {
        return toString();
    }

    /**
     * The protocol's internal name becomes the URI scheme, with no user info, path, query or
     * fragment; URISyntaxException is rewrapped so callers handle a single exception type.
     */
    private URI buildURI(SyslogProtocol protocol, String host, int port) throws MalformedTargetException {
        try {
            return new URI(protocol.getInternalName(), null, host, port, null, null, null);
        } catch (URISyntaxException e) {
            throw new MalformedTargetException(e);
        }
    }

}

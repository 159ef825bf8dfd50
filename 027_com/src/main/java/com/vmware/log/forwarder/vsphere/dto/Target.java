package com.vmware.log.forwarder.vsphere.dto;

import com.vmware.log.forwarder.vsphere.enums.SyslogProtocol;
import com.vmware.log.forwarder.vsphere.enums.Transport;
import com.vmware.log.forwarder.vsphere.exception.MalformedTargetException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class Target
{
    private String host;

    private SyslogProtocol protocol;

    private int port;

    private final URI uri;

    {
        protocol = SyslogProtocol.getDefault();
        port = protocol.getDefaultPort();
    }

    /**
     * Requires request.syslogTarget to be non-null. The port is the target's port for the
     * request's transport; for example SSL picks syslogSslPort, which is 1514 unless it was set.
     */
    public Target(ConfigureVsphereHostsReq request) throws MalformedTargetException {
        SyslogTarget target = request.syslogTarget;
        Transport transport = request.transport;
        this.host = target.address;
        this.protocol = SyslogProtocol.forTransport(transport);
        this.port = target.getSyslogPort(transport);
        this.uri = buildURI(protocol, host, port);
    }

    public Target(String raw) throws MalformedTargetException
    {
        this.host = raw;

        int schemeIndex = host.indexOf("://");
        // With a scheme prefix, the protocol is looked up by name with the current default passed
        // as the second argument. The port then resets to that protocol's default, which an
        // explicit port below can still override.
        if (schemeIndex >= 0) {
            protocol = SyslogProtocol.fromInternalName(raw.substring(0, schemeIndex), protocol);
            host = raw.substring(schemeIndex + 3);
            port = protocol.getDefaultPort();
        }

        // 58 is ':'
        int lastColonIndex = host.lastIndexOf(58);
        if (lastColonIndex >= 0)
        {
            String[] tokens = host.split(":");
            // An eight-group IPv6 address plus a port gives 9 tokens, so more than 9 is rejected.
            if (tokens.length > 9) {
                throw new MalformedTargetException("No valid host: " + host);
            }
            // A port is taken from the last token only for host:port (2 tokens), for eight IPv6
            // groups plus a port (9 tokens), or for a bracketed literal. In [::1]:514 the last
            // colon is at index 5 and follows ']', so the host becomes [::1] and the port 514. An
            // unbracketed fe80::1 splits into 3 tokens with no ']' before its last colon, so it
            // stays whole as the host with the default port.
            if ((tokens.length == 9) || (tokens.length == 2) || ((lastColonIndex > 4) && (host.charAt(lastColonIndex - 1) == ']')))
            {
                try
                {
                    this.port = Integer.valueOf(tokens[(tokens.length - 1)]);
                }
                catch (NumberFormatException nfe)
                {
                    // A non-numeric last token, including one with spaces, ends parsing here.
                    throw new MalformedTargetException("Bad port number", nfe);
                }
                // The host keeps everything before the last colon, brackets included.
                this.host = host.substring(0, lastColonIndex);
            }
        }

        this.uri = buildURI(this.protocol, this.host, this.port);
    }

    public Target(SyslogProtocol protocol, String host, int port) throws MalformedTargetException
    {
        // The URI is built first, so bad values throw MalformedTargetException before any field is
        // assigned.
        this.uri = buildURI(protocol, host, port);
        this.host = host;
        this.protocol = protocol;
        this.port = port;
    }

    public String getHost()
    {
        return this.host;
    }

    public SyslogProtocol getProtocol()
    {
        return this.protocol;
    }

    public int getPort()
    {
        return this.port;
    }

    @Override
    public String toString()
    {
        return this.uri.toString();
    }

    /**
     * Null or empty input gives an empty list. Each comma-separated piece is parsed as it is,
     * without trimming, and the first bad piece throws.
     */
    public static List<Target> parse(String raw) throws MalformedTargetException {
        List<Target> targets = new LinkedList<>();

        if (StringUtils.isNotEmpty(raw))
        {
            for (String target : raw.split(","))
            {
                targets.add(new Target(target));
            }
        }

        return targets;
    }

    public Protocol toProtocol() {
        Protocol p = new Protocol(protocol.toTransport());
        p.port = this.port;

        return p;
    }

    public String uriString() {
        return this.toString();
    }

    /**
     * Uses the protocol's internal name as the URI scheme, with no user info, path, query or
     * fragment. java.net.URI adds square brackets around an unbracketed IPv6 host, and a syntax
     * error is rethrown as MalformedTargetException.
     */
    private URI buildURI(SyslogProtocol protocol, String host, int port) throws MalformedTargetException {
        try {
            return new URI(protocol.getInternalName(), null, host, port, null, null, null);
        } catch (URISyntaxException e) {
            throw new MalformedTargetException(e);
        }
    }
}

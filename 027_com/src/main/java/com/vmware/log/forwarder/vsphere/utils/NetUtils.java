/*
 * Builds URL strings and compares host addresses. httpsURL checks the file and delegates to
 * assembleURL with HTTPS and no port. assembleURL makes the file path start with "/" and lets
 * java.net.URL render the result, using the lowercase scheme names from Protocol. equalIPs
 * resolves both names and compares the resulting addresses.
 */
package com.vmware.log.forwarder.vsphere.utils;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

import org.apache.commons.lang.StringUtils;

public class NetUtils {

    public enum Protocol {
        HTTP,
        HTTPS;

        @Override
        public String toString() {
            // Lowercase name as the URL scheme, e.g. HTTPS gives "https".
            return super.toString().toLowerCase();
        }

        public String toStringWithSeparator() {
            return super.toString().toLowerCase() + "://";
        }
    }

    /**
     * Assemble a https://{hostname}/{file} string
     */
    public static String httpsURL(String hostname, String file)
            throws MalformedURLException {
        // An empty file is rejected here even though assembleURL accepts one; the message says
        // null but also covers "".
        if (StringUtils.isEmpty(file)) {
            throw new IllegalArgumentException("parameter file cannot be null");
        }
        return assembleURL(Protocol.HTTPS, hostname, null, file);
    }

    /**
     * Assemble a {protocol}://{hostname}[:{port}][/{file}] string
     * <br>The "host" must not be null or empty.
     * If the "port" is null, it is ignored.
     * If the "file" is null or empty, it is ignored.
     */
    public static String assembleURL(
            Protocol protocol,
            String host,
            Integer port,
            String file)
            throws MalformedURLException {

        if (StringUtils.isEmpty(host)) {
            throw new MalformedURLException("host cannot be null or empty string");
        }

        String f = "";
        if (StringUtils.isNotEmpty(file)) {
            f = file;
            if (f.charAt(0) != '/') {
                f = "/" + f;
            }
        }

        String protocolString = protocol.toString();
        // A null port uses the constructor without a port, so no explicit port appears in the
        // result.
        URL url = (port == null) ?
                new URL(protocolString, host, f) :
                new URL(protocolString, host, port.intValue(), f);
        return url.toString();
    }

    /**
     * Both names may be resolved by lookup. If either cannot be resolved, the result is false
     * instead of an exception.
     */
    public static boolean equalIPs(String lhs, String rhs) {
        try {
            return InetAddress.getByName(lhs).equals(
                    InetAddress.getByName(rhs));
        } catch (UnknownHostException e) {
            // swallow, addresses were not resolved
        }

        return false;
    }
}

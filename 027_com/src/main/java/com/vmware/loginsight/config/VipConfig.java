/*
 * Bundles the virtual IP settings, namely the IP, the fully qualified name and the network
 * interface, as a serializable value object. Equality and hashing cover all three fields, while
 * ordering uses the IP alone. getHighAvailabilityAddress picks the name to reach the address by,
 * preferring the FQDN over the IP.
 */
package com.vmware.loginsight.config;

import com.vmware.loginsight.commons.StringUtils;

import java.io.Serializable;

/**
 * The virtual IP configuration settings for a Log Insight node.
 *
 */
public class VipConfig implements Serializable, Comparable<VipConfig> {
    /**
     * Changing this value makes instances serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 1L;
    private String highAvailabilityIP;
    private String highAvailabilityFQDN;
    private String networkInterface;

    /**
     * Leaves all three fields null, so the getters return null, and equals and hashCode treat null
     * as a value of its own.
     */
    public VipConfig() {
        super();
    }

    public VipConfig(String highAvailabilityIP, String highAvailabilityFQDN, String networkInterface) {
        super();
        this.highAvailabilityIP = highAvailabilityIP;
        this.highAvailabilityFQDN = highAvailabilityFQDN;
        this.networkInterface = networkInterface;
    }

    /**
     * @return the highAvailabilityIP
     */
    public String getHighAvailabilityIP() {
        return highAvailabilityIP;
    }

    /**
     * @param highAvailabilityIP the highAvailabilityIP to set
     */
    public void setHighAvailabilityIP(String highAvailabilityIP) {
        this.highAvailabilityIP = highAvailabilityIP;
    }

    /**
     * @return the highAvailabilityFQDN
     */
    public String getHighAvailabilityFQDN() {
        return highAvailabilityFQDN;
    }

    /**
     * @param highAvailabilityFQDN the highAvailabilityFQDN to set
     */
    public void setHighAvailabilityFQDN(String highAvailabilityFQDN) {
        this.highAvailabilityFQDN = highAvailabilityFQDN;
    }

    /**
     * @return the networkInterface
     */
    public String getNetworkInterface() {
        return networkInterface;
    }

    /**
     * @param networkInterface the networkInterface to set
     */
    public void setNetworkInterface(String networkInterface) {
        this.networkInterface = networkInterface;
    }

    /**
     * Prefers the FQDN: if StringUtils.notEmpty accepts it after safeString, the FQDN is returned.
     * Otherwise the IP is returned, also passed through safeString. For example, with the FQDN
     * unset and the IP set, the IP comes back.
     */
    public String getHighAvailabilityAddress() {
        String stringAddress = "";
        final String fqdn = StringUtils.safeString(getHighAvailabilityFQDN());
        if (StringUtils.notEmpty(fqdn)) {
            stringAddress = fqdn;
        } else {
            stringAddress = StringUtils.safeString(getHighAvailabilityIP());
        }
        return stringAddress;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "VipConfig [highAvailabilityIP=" + highAvailabilityIP + ", highAvailabilityFQDN=" + highAvailabilityFQDN
                + ", networkInterface=" + networkInterface + "]";
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Starts at 1 and folds in the FQDN, the IP and the interface in that order, multiplying
        // the running result by 31 each time, with null counting as 0. It uses the same fields as
        // equals, so equal objects hash alike.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((highAvailabilityFQDN == null) ? 0 : highAvailabilityFQDN.hashCode());
        result = prime * result + ((highAvailabilityIP == null) ? 0 : highAvailabilityIP.hashCode());
        result = prime * result + ((networkInterface == null) ? 0 : networkInterface.hashCode());
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Comparing exact classes means an instance of a subclass is never equal to a plain
        // VipConfig, even with the same fields.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final VipConfig other = (VipConfig) obj;
        // Each field pair counts as equal when both are null or when equals on this side returns
        // true.
        if (this.highAvailabilityFQDN == null) {
            if (other.highAvailabilityFQDN != null) {
                return false;
            }
        } else if (!this.highAvailabilityFQDN.equals(other.highAvailabilityFQDN)) {
            return false;
        }
        if (this.highAvailabilityIP == null) {
            if (other.highAvailabilityIP != null) {
                return false;
            }
        } else if (!this.highAvailabilityIP.equals(other.highAvailabilityIP)) {
            return false;
        }
        if (this.networkInterface == null) {
            if (other.networkInterface != null) {
                return false;
            }
        } else if (!this.networkInterface.equals(other.networkInterface)) {
            return false;
        }
        return true;
    }

    /**
     * Orders by IP only, so two configs with the same IP but a different FQDN or interface compare
     * as 0 while equals returns false. Both IPs must be non-null, or a NullPointerException is
     * thrown.
     */
    @Override
    public int compareTo(VipConfig other) {
        return this.getHighAvailabilityIP().compareTo(other.getHighAvailabilityIP());
    }

}

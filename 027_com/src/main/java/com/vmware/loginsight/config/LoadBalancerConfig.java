/*
 * Holds the load-balancer settings section: leadership lease timing, high-availability and layer-4
 * switches, keyspace, alert and ARP intervals, and a sorted set of VIP entries. loadElement reads
 * the scalar settings first and then replaces the VIP set from the vips subsection. merge instead
 * adds the single VIP an element carries, or hands the element to mergeFirstChild. The
 * single-address accessors for IP and FQDN work on getDefaultVip, the first VIP in sort order,
 * which is created as a blank placeholder when the set is empty. generateVisibleRoot writes the
 * state back as a JDOM element, and equals compares VIPs by membership plus the scalar settings.
 */
package com.vmware.loginsight.config;

import com.vmware.loginsight.commons.StringUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.jdom.Element;

public class LoadBalancerConfig extends SimpleWriteableSectionHandler
{
    /**
     * Element name of this section; getConfigSectionName returns it and generateVisibleRoot uses
     * it as the root element's name.
     */
    public static final String CONFIG_SECTION="load-balancer";
    public static final String VIPS_SUBSECTION="vips";
    /**
     * Each setting is stored as a child element whose value attribute carries the data, so the
     * keyspace is read from the keyspace child's value attribute.
     */
    public static final String VALUE_ATT="value";
    public static final String VIP_TAG="vip";
    public static final String LEADERSHIP_LEASE_SECS_TAG="leadership-lease-secs";
    public static final String LEADERSHIP_LEASE_RENEWAL_SECS_TAG="leadership-lease-renewal-secs";
    public static final String HIGH_AVAILABILITY_ENABLED_TAG="high-availability-enabled";
    public static final String HIGH_AVAILABILITY_IP_TAG="high-availability-ip";
    public static final String HIGH_AVAILABILITY_FQDN_TAG="high-availability-fqdn";
    public static final String NETWORK_INTERFACE_TAG="network-interface";
    public static final String LAYER4_ENABLED_TAG="layer4-enabled";
    public static final String LAYER4_VIP_OFFLOAD_ENABLED_TAG="layer4-vip-offload-enabled";
    public static final String KEYSPACE_TAG="keyspace";
    public static final String UI_BALANCING_ENABLED="ui-balancing-enabled";
    public static final String MULTIPLE_VIPS_ENABLED="multiple-vips-enabled";
    public static final String VALIDATE_VIP_SAME_SUBNET="validate-vip-same-subnet";
    public static final String GRATUITOUS_ARP_INTERVAL_MINUTES="gratuitous-arp-interval-minutes";
    public static final String NO_LEADER_ALERT_WINDOW_MINUTES="no-leader-alert-window-minutes";
    public static final String VIP_TAGS = "tags";

    public static final int DEFAULT_THRIFT_PORT = 9161;
    public static final int DEFAULT_LEADERSHIP_LEASE_SECS = 60;
    public static final int DEFAULT_LEADERSHIP_LEASE_RENEWAL_SECS = 10;
    public static final boolean DEFAULT_HIGH_AVAILABILITY_ENABLED = false;
    public static final String DEFAULT_HIGH_AVAILABILITY_IP = "";
    public static final String DEFAULT_HIGH_AVAILABILITY_FQDN = "";
    /**
     * Interface given to the placeholder from getDefaultVip and to a VIP added by merge without an
     * interface child; loadVips falls back to an empty string instead.
     */
    public static final String DEFAULT_NETWORK_INTERFACE = "eth0";
    public static final boolean DEFAULT_LAYER4_ENABLED = false;
    public static final boolean DEFAULT_LAYER4_VIP_OFFLOAD_ENABLED = false;
    public static final boolean DEFAULT_MULTIPLE_VIPS_ENABLED = true;
    public static final String DEFAULT_KEYSPACE = "loadbalancer";
    public static final boolean DEFAULT_UI_BALANCING_ENABLED = false;
    public static final boolean DEFAULT_VALIDATE_VIP_SAME_SUBNET = true;
    public static final int DEFAULT_GRATUITOUS_ARP_INTERVAL_MINUTES = 5;
    public static final int DEFAULT_NO_LEADER_ALERT_WINDOW_MINUTES = 10;
    public static final String DEFAULT_VIP_TAGS = "";

    /**
     * Scalar settings; each starts at its DEFAULT_ constant in the constructor and is afterwards
     * set through loadAttributes or the public setters.
     */
    private int leadershipLeaseSecs;
    private int leadershipLeaseRenewalSecs;
    private boolean highAvailabilityEnabled;
    private boolean layer4Enabled;
    private boolean layer4VipOffloadEnabled;
    private String keyspace;
    private boolean uiBalancingEnabled;
    private boolean multipleVipsEnabled;
    private boolean validateVipSameSubnet;
    private int gratuitousArpIntervalMinutes;
    private int noLeaderAlertWindowMinutes;

    /**
     * Kept in VipConfig's natural ordering, so first() picks the default VIP and entries that
     * compare equal collapse into one; setVips refills this same set object, and getVips hands it
     * out directly.
     */
    private SortedSet<VipConfig> vips = new TreeSet<>();

    /**
     * The VIP set starts empty here; the first call to getDefaultVip fills it with a placeholder.
     * Multiple VIPs default to enabled, so setVips accepts several entries until loaded
     * configuration turns the flag off.
     */
    public LoadBalancerConfig()
    {
        setLeadershipLeaseSecs(DEFAULT_LEADERSHIP_LEASE_SECS);
        setLeadershipLeaseRenewalSecs(DEFAULT_LEADERSHIP_LEASE_RENEWAL_SECS);
        setHighAvailabilityEnabled(DEFAULT_HIGH_AVAILABILITY_ENABLED);
        setLayer4Enabled(DEFAULT_LAYER4_ENABLED);
        setLayer4VipOffloadEnabled(DEFAULT_LAYER4_VIP_OFFLOAD_ENABLED);
        setKeyspace(DEFAULT_KEYSPACE);
        setUiBalancingEnabled(DEFAULT_UI_BALANCING_ENABLED);
        setValidateVipSameSubnet(DEFAULT_VALIDATE_VIP_SAME_SUBNET);
        setGratuitousArpIntervalMinutes(DEFAULT_GRATUITOUS_ARP_INTERVAL_MINUTES);
        setNoLeaderAlertWindowMinutes(DEFAULT_NO_LEADER_ALERT_WINDOW_MINUTES);
        setMultipleVipsEnabled(DEFAULT_MULTIPLE_VIPS_ENABLED);
    }

    @Override
    protected void loadElement(Element elmt) throws ConfigurationException {
        loadAttributes(elmt);
        // Replaces rather than extends the VIP set, so a section without a vips subsection leaves
        // it empty; with the flag off, more than one loaded VIP throws ConfigurationException
        // before anything is cleared.
        setVips(loadVips(elmt));
    }

    /**
     * Each read passes the field's current value as the fallback: on a fresh instance that is the
     * constructor default, and on a later call it is whatever an earlier load or merge left
     * behind.
     */
    private void loadAttributes(Element elmt) {
        setLeadershipLeaseSecs(XmlConfigReader.readIntAttribute(elmt, LEADERSHIP_LEASE_SECS_TAG, VALUE_ATT, leadershipLeaseSecs));
        setLeadershipLeaseRenewalSecs(XmlConfigReader.readIntAttribute(elmt, LEADERSHIP_LEASE_RENEWAL_SECS_TAG, VALUE_ATT, leadershipLeaseRenewalSecs));
        setHighAvailabilityEnabled(XmlConfigReader.readBooleanAttribute(elmt, HIGH_AVAILABILITY_ENABLED_TAG, VALUE_ATT, highAvailabilityEnabled));
        setLayer4Enabled(XmlConfigReader.readBooleanAttribute(elmt, LAYER4_ENABLED_TAG, VALUE_ATT, layer4Enabled));
        setLayer4VipOffloadEnabled(XmlConfigReader.readBooleanAttribute(elmt, LAYER4_VIP_OFFLOAD_ENABLED_TAG, VALUE_ATT, layer4VipOffloadEnabled));
        setKeyspace(XmlConfigReader.readStringAttribute(elmt, KEYSPACE_TAG, VALUE_ATT, keyspace));
        setUiBalancingEnabled(XmlConfigReader.readBooleanAttribute(elmt, UI_BALANCING_ENABLED, VALUE_ATT, isUiBalancingEnabled()));
        setValidateVipSameSubnet(XmlConfigReader.readBooleanAttribute(elmt, VALIDATE_VIP_SAME_SUBNET, VALUE_ATT, validateVipSameSubnet));
        setGratuitousArpIntervalMinutes(XmlConfigReader.readIntAttribute(elmt, GRATUITOUS_ARP_INTERVAL_MINUTES, VALUE_ATT, gratuitousArpIntervalMinutes));
        setNoLeaderAlertWindowMinutes(XmlConfigReader.readIntAttribute(elmt, NO_LEADER_ALERT_WINDOW_MINUTES, VALUE_ATT, noLeaderAlertWindowMinutes));
        setMultipleVipsEnabled(XmlConfigReader.readBooleanAttribute(elmt, MULTIPLE_VIPS_ENABLED, VALUE_ATT, isMultipleVipsEnabled()));
    }

    @Override
    public void merge(Element element) throws Exception {
        // Built before the branch because the branch tests its IP; the IP and FQDN fallbacks are
        // empty strings, matching the placeholder's blank fields.
        VipConfig vip = new VipConfig();
        vip.setHighAvailabilityIP(XmlConfigReader.readStringAttribute(element, HIGH_AVAILABILITY_IP_TAG, VALUE_ATT, ""));
        vip.setHighAvailabilityFQDN(XmlConfigReader.readStringAttribute(element, HIGH_AVAILABILITY_FQDN_TAG, VALUE_ATT, ""));
        vip.setNetworkInterface(XmlConfigReader.readStringAttribute(element, NETWORK_INTERFACE_TAG, VALUE_ATT, DEFAULT_NETWORK_INTERFACE));

        // An element carrying a VIP address adds that VIP; anything else uses the default merge
        if (!StringUtils.empty(vip.getHighAvailabilityIP())) {
            // The VIP's IP, FQDN and interface are read from this element's own children. A
            // missing interface falls back to DEFAULT_NETWORK_INTERFACE here, unlike loadVips.
            // A VIP without IP or FQDN, as inserted by getDefaultVip, gives way to this one.
            vips.removeIf(v -> StringUtils.empty(StringUtils.safeString(v.getHighAvailabilityIP()))
                    && StringUtils.empty(StringUtils.safeString(v.getHighAvailabilityFQDN())));
            // Top-level values in a VIP-carrying element are applied only on this branch. Any
            // other element goes through mergeFirstChild. As in loadElement, they come before the
            // VIPs, because setVips checks isMultipleVipsEnabled.
            loadAttributes(element);
            // Copied into a new set because setVips clears this.vips before adding the argument's
            // elements, so passing vips itself would empty it. A VIP comparing equal to an
            // existing one keeps the existing entry and leaves the count unchanged.
            SortedSet<VipConfig> merged = new TreeSet<>(vips);
            merged.add(vip);
            // With multiple VIPs disabled and one real VIP already present, the merged set holds
            // two entries and setVips throws before clearing; the placeholder removal and
            // loadAttributes above have already taken effect by then.
            setVips(merged);
        } else {
            super.mergeFirstChild(element);
        }
    }

    public int getLeadershipLeaseSecs() {
        return leadershipLeaseSecs;
    }

    public void setLeadershipLeaseSecs(int leadershipLeaseSecs) {
        this.leadershipLeaseSecs = leadershipLeaseSecs;
    }

    public int getLeadershipLeaseRenewalSecs() {
        return leadershipLeaseRenewalSecs;
    }

    public void setLeadershipLeaseRenewalSecs(int leadershipLeaseRenewalSecs) {
        this.leadershipLeaseRenewalSecs = leadershipLeaseRenewalSecs;
    }

    public boolean getHighAvailabilityEnabled() {
        return highAvailabilityEnabled;
    }

    public void setHighAvailabilityEnabled(boolean highAvailabilityEnabled) {
        this.highAvailabilityEnabled = highAvailabilityEnabled;
    }

    /**
     * Writes into the default VIP in place, creating the blank placeholder first when no VIP
     * exists; with several VIPs only the first in sort order changes.
     */
    public void setHighAvailabilityIP(String value) {
        getDefaultVip().setHighAvailabilityIP(value);
    }

    public void setHighAvailabilityFQDN(String value) {
        getDefaultVip().setHighAvailabilityFQDN(value);
    }

    /**
     * Prefers the FQDN and falls back to the IP, reading null as empty: an empty FQDN yields the
     * IP, and both empty yield an empty string. On an empty VIP set the getters add the
     * placeholder VIP as a side effect.
     */
    public String getHighAvailabilityAddress()
    {
        String stringAddress = "";
        String fqdn = StringUtils.safeString(getHighAvailabilityFQDN());
        if (StringUtils.notEmpty(fqdn)) {
            stringAddress = fqdn;
        } else {
            stringAddress = StringUtils.safeString(getHighAvailabilityIP());
        }
        return stringAddress;
    }

    /**
     * Reads the first VIP in sort order, inserting the placeholder when the set is empty, as the
     * setters do.
     */
    public String getHighAvailabilityIP() {
        return getDefaultVip().getHighAvailabilityIP();
    }

    public String getHighAvailabilityFQDN() {
        return getDefaultVip().getHighAvailabilityFQDN();
    }

    public boolean getLayer4Enabled() {
        return layer4Enabled;
    }

    public void setLayer4Enabled(boolean layer4Enabled) { this.layer4Enabled = layer4Enabled; }

    public boolean getLayer4VipOffloadEnabled() {
        return layer4VipOffloadEnabled;
    }

    public void setLayer4VipOffloadEnabled(boolean value) { layer4VipOffloadEnabled = value; }

    public boolean isUiBalancingEnabled() {
        return uiBalancingEnabled;
    }

    public void setUiBalancingEnabled(boolean uiBalancingEnabled) { this.uiBalancingEnabled = uiBalancingEnabled; }

    public void setValidateVipSameSubnet(boolean validateVipSameSubnet)
    {
        this.validateVipSameSubnet = validateVipSameSubnet;
    }

    public boolean getValidateVipSameSubnet()
    {
        return validateVipSameSubnet;
    }

    public int getGratuitousArpIntervalMinutes()
    {
        return gratuitousArpIntervalMinutes;
    }

    public void setGratuitousArpIntervalMinutes(int arpingIntervalMinutes)
    {
        gratuitousArpIntervalMinutes = arpingIntervalMinutes;
    }

    @Override
    public Element generateVisibleRoot(boolean outputDefaults) {
        Element configElement = new Element(CONFIG_SECTION);

        Element vipsElement = new Element(VIPS_SUBSECTION);
        for (VipConfig vip : vips) {
            Element vipEl = new Element(VIP_TAG);
            // Only the IP is passed with a default to compare against; FQDN and interface go to
            // setAttributeValue with no default, and VIP tags are not written.
            XmlConfigSetter.setAttributeValueIfNotDefault(vipEl, HIGH_AVAILABILITY_IP_TAG, VALUE_ATT, vip.getHighAvailabilityIP(), DEFAULT_HIGH_AVAILABILITY_IP);
            XmlConfigSetter.setAttributeValue(vipEl, HIGH_AVAILABILITY_FQDN_TAG, VALUE_ATT, vip.getHighAvailabilityFQDN());
            XmlConfigSetter.setAttributeValue(vipEl, NETWORK_INTERFACE_TAG, VALUE_ATT, vip.getNetworkInterface());
            vipsElement.addContent(vipEl);
        }
        configElement.addContent(vipsElement);
        XmlConfigSetter.setAttributeValue(configElement, LEADERSHIP_LEASE_SECS_TAG, VALUE_ATT, String.valueOf(leadershipLeaseSecs), !outputDefaults, String.valueOf(DEFAULT_LEADERSHIP_LEASE_SECS));
        XmlConfigSetter.setAttributeValue(configElement, LEADERSHIP_LEASE_RENEWAL_SECS_TAG, VALUE_ATT, String.valueOf(leadershipLeaseRenewalSecs), !outputDefaults, String.valueOf(DEFAULT_LEADERSHIP_LEASE_RENEWAL_SECS));
        XmlConfigSetter.setAttributeValue(configElement, HIGH_AVAILABILITY_ENABLED_TAG, VALUE_ATT, String.valueOf(highAvailabilityEnabled), !outputDefaults, String.valueOf(DEFAULT_HIGH_AVAILABILITY_ENABLED));
        XmlConfigSetter.setAttributeValue(configElement, LAYER4_ENABLED_TAG, VALUE_ATT, String.valueOf(layer4Enabled), !outputDefaults, String.valueOf(DEFAULT_LAYER4_ENABLED));
        XmlConfigSetter.setAttributeValue(configElement, LAYER4_VIP_OFFLOAD_ENABLED_TAG, VALUE_ATT, String.valueOf(layer4VipOffloadEnabled), !outputDefaults, String.valueOf(DEFAULT_LAYER4_VIP_OFFLOAD_ENABLED));
        // From here on outputDefaults is not consulted; each value is compared only with its
        // default string, such as the keyspace against loadbalancer or String.valueOf(true)
        // against String.valueOf(false).
        XmlConfigSetter.setAttributeValueIfNotDefault(configElement, KEYSPACE_TAG, VALUE_ATT, keyspace, DEFAULT_KEYSPACE);
        XmlConfigSetter.setAttributeValueIfNotDefault(configElement, UI_BALANCING_ENABLED, VALUE_ATT, String.valueOf(uiBalancingEnabled), String.valueOf(DEFAULT_UI_BALANCING_ENABLED));
        XmlConfigSetter.setAttributeValueIfNotDefault(configElement, VALIDATE_VIP_SAME_SUBNET, VALUE_ATT, String.valueOf(validateVipSameSubnet), String.valueOf(DEFAULT_VALIDATE_VIP_SAME_SUBNET));
        XmlConfigSetter.setAttributeValueIfNotDefault(configElement, GRATUITOUS_ARP_INTERVAL_MINUTES, VALUE_ATT, String.valueOf(gratuitousArpIntervalMinutes), String.valueOf(DEFAULT_GRATUITOUS_ARP_INTERVAL_MINUTES));
        XmlConfigSetter.setAttributeValueIfNotDefault(configElement, NO_LEADER_ALERT_WINDOW_MINUTES, VALUE_ATT, String.valueOf(noLeaderAlertWindowMinutes), String.valueOf(DEFAULT_NO_LEADER_ALERT_WINDOW_MINUTES));
        XmlConfigSetter.setAttributeValueIfNotDefault(configElement, MULTIPLE_VIPS_ENABLED, VALUE_ATT, String.valueOf(multipleVipsEnabled), String.valueOf(DEFAULT_MULTIPLE_VIPS_ENABLED));

        return configElement;
    }

    public String getKeyspace()
    {
        return keyspace;
    }

    public void setKeyspace(String keyspace)
    {
        this.keyspace = keyspace;
    }

    public boolean isMultipleVipsEnabled() {
        return multipleVipsEnabled;
    }

    public void setMultipleVipsEnabled(boolean multipleVipsEnabled) {
        this.multipleVipsEnabled = multipleVipsEnabled;
    }

    public int getNoLeaderAlertWindowMinutes()
    {
        return noLeaderAlertWindowMinutes;
    }

    public void setNoLeaderAlertWindowMinutes(int noLeaderAlertWindowMinutes)
    {
        this.noLeaderAlertWindowMinutes = noLeaderAlertWindowMinutes;
    }

    @Override
    public String getConfigSectionName() { return CONFIG_SECTION; }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof  LoadBalancerConfig)) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        LoadBalancerConfig that = (LoadBalancerConfig) obj;
        if (that.getVips().size() != this.getVips().size()) {
            return false;
        }
        for(VipConfig thatVip: that.getVips()) {
            boolean exists =  false;
            for(VipConfig thisVip: this.getVips()) {
                if (thisVip.equals(thatVip)) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                return false;
            }
        }
        return new EqualsBuilder()
                .append(this.getHighAvailabilityEnabled(), that.getHighAvailabilityEnabled())
                .append(this.getLeadershipLeaseSecs(), that.getLeadershipLeaseSecs())
                .append(this.getLeadershipLeaseRenewalSecs(), that.getLeadershipLeaseRenewalSecs())
                .append(this.getLayer4Enabled(), that.getLayer4Enabled())
                .append(this.getLayer4VipOffloadEnabled(), that.getLayer4VipOffloadEnabled())
                .append(this.getKeyspace(), that.getKeyspace())
                .append(this.isUiBalancingEnabled(), that.isUiBalancingEnabled())
                .append(this.getValidateVipSameSubnet(), that.getValidateVipSameSubnet())
                .append(this.getGratuitousArpIntervalMinutes(), that.getGratuitousArpIntervalMinutes())
                .append(this.getNoLeaderAlertWindowMinutes(), that.getNoLeaderAlertWindowMinutes())
                .isEquals();
    }

    /**
     * Gathers VIPs from every child named vips; each child of those becomes one VipConfig whatever
     * its own name, built from its IP, FQDN and interface children. An absent child leaves the
     * empty default, and a child without a value attribute gives null, as JDOM returns null for a
     * missing attribute.
     */
    private Set<VipConfig> loadVips(Element element) {
        Set<VipConfig> vipConfigs = new HashSet<>();
        List<Element> allElements = element.getChildren();
        for (Element e : allElements) {
            if(!e.getName().equals("vips")) {
                continue;
            }
            List<Element> keyspacesEl = e.getChildren();
            for (Element keyspaceEl: keyspacesEl) {
                String highAvailabilityIP = DEFAULT_HIGH_AVAILABILITY_IP;
                String highAvailabilityFQDN = DEFAULT_HIGH_AVAILABILITY_FQDN;
                String networkInterface = "";
                String tags = DEFAULT_VIP_TAGS;
                List<Element> vips = keyspaceEl.getChildren();
                for (Element elements: vips) {
                    if (elements.getName().equals(HIGH_AVAILABILITY_IP_TAG)) {
                        highAvailabilityIP = elements.getAttributeValue(VALUE_ATT);
                    } else if (elements.getName().equals(HIGH_AVAILABILITY_FQDN_TAG)) {
                        highAvailabilityFQDN = elements.getAttributeValue(VALUE_ATT);
                    } else if(elements.getName().equals(NETWORK_INTERFACE_TAG)) {
                        networkInterface = elements.getAttributeValue(VALUE_ATT);
                    } else if(elements.getName().equals(VIP_TAGS)) {
                        tags = elements.getAttributeValue(VALUE_ATT);
                    }
                }
                // Entries equal under VipConfig's equals and hashCode collapse in this HashSet;
                // setVips then orders the rest by VipConfig's natural ordering.
                vipConfigs.add(new VipConfig(highAvailabilityIP,highAvailabilityFQDN, networkInterface));
            }
        }
        return vipConfigs;
    }

    /**
     * Returns the live internal set, not a copy, so changes made by callers alter this
     * configuration; the lock covers only fetching the reference.
     */
    public synchronized Set<VipConfig> getVips(){
        return vips;
    }

    /**
     * Matches case-insensitively and returns the IP of the first match in sort order, or an empty
     * string when none matches; a null fqdn throws NullPointerException once any VIP exists, while
     * an empty set returns an empty string.
     */
    public String getIPByFQDN(String fqdn) {
        for (VipConfig vip : getVips()) {
            if (fqdn.equalsIgnoreCase(vip.getHighAvailabilityFQDN())) {
                return vip.getHighAvailabilityIP();
            }
        }
        return "";
    }

    /**
     * Guarantees callers a VIP by inserting one with empty IP and FQDN on
     * DEFAULT_NETWORK_INTERFACE. The returned object is the stored entry, so changing it changes
     * the set's contents.
     */
    public synchronized VipConfig
    getDefaultVip() {
        if (vips.isEmpty()) {
            VipConfig vip = new VipConfig("", "", DEFAULT_NETWORK_INTERFACE);
            vips.add(vip);
        }
        return vips.first();
    }

    /**
     * Validates before mutating, so a rejected argument leaves the current VIPs untouched.
     * Elements are copied into the existing TreeSet rather than the argument kept; an empty
     * argument clears all VIPs, after which getDefaultVip recreates the placeholder.
     */
    public synchronized void setVips(Set<VipConfig> vips) throws ConfigurationException {
        if (!isMultipleVipsEnabled() && vips.size() > 1) {
            throw new ConfigurationException("Multiple vips feature is disabled, cannot add more than 1 VIP");
        }
        if (!this.vips.isEmpty()) {
            this.vips.clear();
        }
        this.vips.addAll(vips);
    }
}

/*
 * Holds the "leader-election" section: lease length, lease renewal period, keyspace name and an
 * on/off flag, defaulting to 60 seconds, 10 seconds, "election" and on. The constructor and
 * loadElement both go through the setters, and loadElement passes the current values as fallbacks,
 * so elements missing from the XML keep what the object already held. generateVisibleRoot builds
 * the section back into XML, leaving out values equal to their defaults when asked, and equals
 * compares all four values.
 */
package com.vmware.loginsight.config;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.jdom.Element;

public class LeaderElectionConfig extends SimpleWriteableSectionHandler {

    // XML tags
    public static final String CONFIG_SECTION = "leader-election";
    public static final String VALUE_ATT = "value";
    public static final String LEADERSHIP_LEASE_SECS_TAG = "leadership-lease-secs";
    public static final String LEADERSHIP_LEASE_RENEWAL_SECS_TAG = "leadership-lease-renewal-secs";
    public static final String LEADER_ELECTION_ENABLED_TAG = "leader-election-enabled";
    public static final String KEYSPACE_TAG = "keyspace";

    // Default values
    public static final int DEFAULT_LEADERSHIP_LEASE_SECS = 60;
    public static final int DEFAULT_LEADERSHIP_LEASE_RENEWAL_SECS = 10;
    public static final String DEFAULT_KEYSPACE = "election";
    public static final boolean DEFAULT_LEADER_ELECTION_ENABLED_TAG = true;

    /**
     * No range or ordering checks are made on these values; they hold whatever the setters or XML
     * supply.
     */
    private int leadershipLeaseSecs;
    private int leadershipLeaseRenewalSecs;
    private String keyspace;
    private boolean leaderElectionEnabled;

    public LeaderElectionConfig() {
        setLeadershipLeaseSecs(DEFAULT_LEADERSHIP_LEASE_SECS);
        setLeadershipLeaseRenewalSecs(DEFAULT_LEADERSHIP_LEASE_RENEWAL_SECS);
        setKeyspace(DEFAULT_KEYSPACE);
        setLeaderElectionEnabled(DEFAULT_LEADER_ELECTION_ENABLED_TAG);
    }

    @Override
    protected void loadElement(Element elmt) {
        setLeadershipLeaseSecs(XmlConfigReader.readIntAttribute(elmt, LEADERSHIP_LEASE_SECS_TAG, VALUE_ATT,
                leadershipLeaseSecs));
        setLeadershipLeaseRenewalSecs(XmlConfigReader.readIntAttribute(elmt, LEADERSHIP_LEASE_RENEWAL_SECS_TAG,
                VALUE_ATT, leadershipLeaseRenewalSecs));
        setKeyspace(XmlConfigReader.readStringAttribute(elmt, KEYSPACE_TAG, VALUE_ATT, keyspace));
        setLeaderElectionEnabled(XmlConfigReader.readBooleanAttribute(elmt, LEADER_ELECTION_ENABLED_TAG, VALUE_ATT,
                leaderElectionEnabled));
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

    public String getKeyspace() {
        return keyspace;
    }

    public void setKeyspace(String keyspace) {
        this.keyspace = keyspace;
    }

    public boolean isLeaderElectionEnabled() {
        return leaderElectionEnabled;
    }

    public void setLeaderElectionEnabled(boolean leaderElectionEnabled) {
        this.leaderElectionEnabled = leaderElectionEnabled;
    }

    @Override
    public String getConfigSectionName() {
        return CONFIG_SECTION;
    }

    @Override
    public Element generateVisibleRoot(boolean outputDefaults) {
        Element configElement = new Element(CONFIG_SECTION);

        XmlConfigSetter.setAttributeValue(configElement, LEADERSHIP_LEASE_SECS_TAG, VALUE_ATT,
                String.valueOf(leadershipLeaseSecs), !outputDefaults, String.valueOf(DEFAULT_LEADERSHIP_LEASE_SECS));

        XmlConfigSetter.setAttributeValue(configElement, LEADERSHIP_LEASE_RENEWAL_SECS_TAG, VALUE_ATT,
                String.valueOf(leadershipLeaseRenewalSecs), !outputDefaults,
                String.valueOf(DEFAULT_LEADERSHIP_LEASE_RENEWAL_SECS));

        XmlConfigSetter.setAttributeValueIfNotDefault(configElement, KEYSPACE_TAG, VALUE_ATT, keyspace,
                DEFAULT_KEYSPACE);

        // The boolean is compared as text, so true is matched against the default string "true".
        XmlConfigSetter.setAttributeValueIfNotDefault(configElement, LEADER_ELECTION_ENABLED_TAG, VALUE_ATT,
                String.valueOf(leaderElectionEnabled), String.valueOf(DEFAULT_LEADER_ELECTION_ENABLED_TAG));

        return configElement;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof LeaderElectionConfig)) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        LeaderElectionConfig that = (LeaderElectionConfig) obj;

        return new EqualsBuilder().append(this.getLeadershipLeaseSecs(), that.getLeadershipLeaseSecs())
                .append(this.getLeadershipLeaseRenewalSecs(), that.getLeadershipLeaseRenewalSecs())
                .append(this.getKeyspace(), that.getKeyspace())
                .append(this.isLeaderElectionEnabled(), that.isLeaderElectionEnabled()).isEquals();
    }

    @Override
    public void merge(Element element) throws Exception {
        super.mergeFirstChild(element);
    }
}

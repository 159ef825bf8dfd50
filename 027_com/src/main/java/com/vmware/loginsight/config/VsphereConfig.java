/*
 * Holds the settings of the "vsphere" configuration section: global collection intervals and
 * flags, plus one VsphereCredential per configured host. loadElement reads them from an XML
 * element tree, and generateVisibleRoot writes them back in the same layout. Each global option
 * and each host field is a child element whose "value" attribute carries the setting, so reading
 * and writing must agree on tag names and on that attribute. buildVSphereTagsMap turns the loaded
 * credentials' user-tag strings into per-source tag maps. The credentials list is a single mutable
 * instance that is exposed directly and refilled in place on every load.
 */
package com.vmware.loginsight.config;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.enums.SyslogProtocol;
import com.vmware.loginsight.commons.tagging.TagUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.jdom.Element;

/**
 * Section handler that overrides loading, XML generation, the section name, the empty-section
 * answer and merging, keeping all values in the fields below between a load and the next write.
 */
public class VsphereConfig extends SimpleWriteableSectionHandler
{

    /**
     * Used both as the root element name in generateVisibleRoot and as the value of
     * getConfigSectionName, so the element written and the name reported always match.
     */
    public static final String  CONFIG_SECTION                              = "vsphere";

    // XML tags/attributes, correspond to options
    private static final String ATT_VALUE                                   = "value";
    /**
     * Child name that marks a credential; loadElement skips every child with another name, which
     * lets the global option tags sit beside host elements without being read as hosts.
     */
    private static final String HOST_TAG                                    = "host";
    private static final String UUID_TAG                                    = "uuid";
    private static final String VSPHERE_EVENTS_ENABLED_TAG                  = "enabled";
    private static final String USERNAME_TAG                                = "username";
    private static final String PASSWORD_TAG                                = "password";
    private static final String PROTOCOL_TAG                                = "syslog-protocol";
    private static final String TARGET_TAG                                  = "syslog-target";
    private static final String ESXI_CONFIGURED_TAG                         = "esxi-hosts-were-configured";
    private static final String CONFIGURE_ESXI_AUTOMATICALLY_TAG            = "configure-esxi-automatically";
    private static final String USER_TAGS_TAG                               = "user-tags";
    private static final String ASSIGNEE_CLUSTER_NODE_TAG                   = "assignee-cluster-node";
    private static final String VERIFY_SSL_CERTIFICATE                          = "verify-ssl-certificate";
    private static final String HIDE_UI_TAGS = "hide-ui-tags";
    /**
     * These strings are the tag names stored in existing files, so changing the spelling of any of
     * them makes values already written be ignored on load and replaced by their defaults.
     */
    private static final String AUTO_CONFIGURE_UPDATE_FREQUENCY_IN_MILLIS = "auto-configure-update-frequency-milllis";
    private static final String EVENT_COLLECTION_FREQUENCY_IN_MILLIS = "event-collection-frequency-millis";
    private static final String EVENT_COLLECTION_TIMEOUT_IN_MILLIS = "event-collection-timeout-millis";
    private static final String INVENTORY_UPDATE_FREQUENCY_IN_MILLIS = "inventory-update-frequency-millis";
    private static final String AUTO_ENTITLEMENT_CHECK_FREQUENCY_IN_MILLIS = "auto-entitlement-check-frequency-millis";
    private static final String DISTRIBUTE_TO_CLUSTER_NODES = "distribute-to-cluster-nodes";
    private static final String WCP_COLLECTION_ENABLED = "wcp-collection-enabled";

    // Default values
    protected static final boolean                      DEFAULT_ENABLED                              = false;
    protected static final String                       DEFAULT_SERVER                               = "";
    protected static final String                       DEFAULT_USERNAME                             = "";
    protected static final String                       DEFAULT_ENCRYPTED_PASSWORD                   = "";
    protected static final String                       DEFAULT_TARGET                               = "";
    protected static final String                       DEFAULT_ASSIGNEE_NODE                        = "";
    /**
     * Public and passed to SyslogProtocol.fromInternalName as the fallback when a host's protocol
     * tag is read.
     */
    public static final SyslogProtocol                  DEFAULT_PROTOCOL                             = SyslogProtocol.UDP;
    protected static final boolean                      DEFAULT_ESXI_CONFIGURED                      = false;
    protected static final boolean                      DEFAULT_CONFIGURE_ESXI_AUTOMATICALLY         = false;
    protected static final String                       DEFAULT_USER_TAGS                            = "";
    protected static final String                       DEFAULT_UUID                                 = "";
    protected static final boolean                      DEFAULT_VERIFY_SSL_CERTIFICATE               = true;
    protected static final boolean                      DEFAULT_HIDE_UI_TAGS = false;
    /**
     * Durations are converted to milliseconds and narrowed to int, for example 10 minutes becomes
     * 600,000. The largest, one day for the entitlement check, is 86,400,000, well below
     * Integer.MAX_VALUE (2,147,483,647), so none of these casts overflow; about 24.8 days is the
     * most that would fit.
     */
    protected static final int                          DEFAULT_AUTO_CONFIGURE_UPDATE_FREQUENCY_IN_MILLIS = (int) TimeUnit.MINUTES.toMillis( 10 );
    protected static final int                          DEFAULT_EVENT_COLLECTION_FREQUENCY_IN_MILLIS = (int) TimeUnit.MINUTES.toMillis( 2 );
    private static final int                            DEFAULT_EVENT_COLLECTION_TIMEOUT_IN_MILLIS = (int) TimeUnit.MINUTES.toMillis( 10 );
    protected static final int                          DEFAULT_INVENTORY_UPDATE_FREQUENCY_IN_MILLIS = (int) TimeUnit.HOURS.toMillis( 1 );
    protected static final int                          DEFAULT_AUTO_ENTITLEMENT_CHECK_FREQUENCY_IN_MILLIS = (int) TimeUnit.DAYS.toMillis( 1 );
    /**
     * Defaults to true, which makes generateVisibleRoot write each host's assignee cluster node.
     */
    protected static final boolean                      DEFAULT_DISTRIBUTE_TO_CLUSTER_NODES = true;
    protected static final boolean                      DEFAULT_WCP_COLLECTION_ENABLED = true;
    
    /**
     * The reference is final, but the list is public and mutable; loadElement clears and refills
     * this same instance, so any holder of it sees the reloaded hosts.
     */
    public final List<VsphereCredential>         credentials;

    // Containers for holding the values.
    private boolean                                     verifySslCertificate                                                = DEFAULT_VERIFY_SSL_CERTIFICATE;
    private boolean                                     hideUiTags                                                          = DEFAULT_HIDE_UI_TAGS;
    /**
     * Every field starts at its default, so an instance written before any load carries the same
     * values that loading an element with none of these tags would give.
     */
    private int                                     autoConfigureUpdateFrequencyMillis                                = DEFAULT_AUTO_CONFIGURE_UPDATE_FREQUENCY_IN_MILLIS;
    private int                                     eventCollectionFrequencyMillis                                      = DEFAULT_EVENT_COLLECTION_FREQUENCY_IN_MILLIS;
    private int                                     eventCollectionTimeoutMillis                                        = DEFAULT_EVENT_COLLECTION_TIMEOUT_IN_MILLIS;
    private int                                     inventoryUpdateFrequencyMillis                                      = DEFAULT_INVENTORY_UPDATE_FREQUENCY_IN_MILLIS;
    private int                                     autoEntitlementCheckFrequencyMillis                                 = DEFAULT_AUTO_ENTITLEMENT_CHECK_FREQUENCY_IN_MILLIS;
    /**
     * When false, generateVisibleRoot leaves out each host's assignee node, so after a write and
     * reload those credentials hold DEFAULT_ASSIGNEE_NODE.
     */
    private boolean                                     distributionFlag                                    = DEFAULT_DISTRIBUTE_TO_CLUSTER_NODES;
    private boolean                                     wcpCollectionEnabled                                = DEFAULT_WCP_COLLECTION_ENABLED;

    /**
     * Starts with an empty host list; loadElement fills it.
     */
    public VsphereConfig()
    {
        this.credentials = new ArrayList<VsphereCredential>();
    }

    @Override
    protected void loadElement( Element element ) throws Exception
    {
        // Each global option is read from its own child element, for example a
        // verify-ssl-certificate child with value "false"; a missing tag yields the default named
        // in the call.
        this.verifySslCertificate =  XmlConfigReader.readBooleanAttribute( element, VERIFY_SSL_CERTIFICATE, ATT_VALUE, DEFAULT_VERIFY_SSL_CERTIFICATE );
        this.hideUiTags =  XmlConfigReader.readBooleanAttribute( element, HIDE_UI_TAGS, ATT_VALUE, DEFAULT_HIDE_UI_TAGS );
        this.autoConfigureUpdateFrequencyMillis =  XmlConfigReader.readIntAttribute( element, AUTO_CONFIGURE_UPDATE_FREQUENCY_IN_MILLIS, ATT_VALUE, DEFAULT_AUTO_CONFIGURE_UPDATE_FREQUENCY_IN_MILLIS );
        this.eventCollectionFrequencyMillis = XmlConfigReader.readIntAttribute( element, EVENT_COLLECTION_FREQUENCY_IN_MILLIS, ATT_VALUE, DEFAULT_EVENT_COLLECTION_FREQUENCY_IN_MILLIS );
        this.eventCollectionTimeoutMillis = XmlConfigReader.readIntAttribute( element, EVENT_COLLECTION_TIMEOUT_IN_MILLIS, ATT_VALUE, DEFAULT_EVENT_COLLECTION_TIMEOUT_IN_MILLIS );
        this.inventoryUpdateFrequencyMillis = XmlConfigReader.readIntAttribute( element, INVENTORY_UPDATE_FREQUENCY_IN_MILLIS, ATT_VALUE, DEFAULT_INVENTORY_UPDATE_FREQUENCY_IN_MILLIS );
        this.autoEntitlementCheckFrequencyMillis = XmlConfigReader.readIntAttribute( element, AUTO_ENTITLEMENT_CHECK_FREQUENCY_IN_MILLIS, ATT_VALUE, DEFAULT_AUTO_ENTITLEMENT_CHECK_FREQUENCY_IN_MILLIS );
        this.distributionFlag = XmlConfigReader.readBooleanAttribute( element, DISTRIBUTE_TO_CLUSTER_NODES, ATT_VALUE, DEFAULT_DISTRIBUTE_TO_CLUSTER_NODES );
        this.wcpCollectionEnabled = XmlConfigReader.readBooleanAttribute( element, WCP_COLLECTION_ENABLED, ATT_VALUE, DEFAULT_WCP_COLLECTION_ENABLED );
        
        // Clearing first makes a load replace the list instead of appending to it, so loading the
        // same element twice does not duplicate hosts.
        credentials.clear();
        // getChildren returns all direct children, including the global option tags read above,
        // hence the name check in the loop.
        List<Element> hostsElements = element.getChildren();
        for (Element hostElement : hostsElements)
        {
            if ( ! hostElement.getName().equals( HOST_TAG ) )
            {
                continue;
            }
            VsphereCredential credential = new VsphereCredential();
            // The hostname is the host element's own value attribute, while every other credential
            // field is a nested child element with a value attribute.
            credential.setHostname( hostElement.getAttributeValue( ATT_VALUE ) );
            credential.setVsphereEventsEnabled(XmlConfigReader.readBooleanAttribute( hostElement, VSPHERE_EVENTS_ENABLED_TAG, ATT_VALUE, DEFAULT_ENABLED ) );
            credential.setUuidString( XmlConfigReader.readStringAttribute( hostElement, UUID_TAG, ATT_VALUE, DEFAULT_UUID ));
            credential.setUsername( XmlConfigReader.readStringAttribute( hostElement, USERNAME_TAG, ATT_VALUE, DEFAULT_USERNAME ));
            credential.setEncryptedPassword( XmlConfigReader.readStringAttribute( hostElement, PASSWORD_TAG, ATT_VALUE, DEFAULT_ENCRYPTED_PASSWORD ));
            credential.setEsxiHostsWereConfigured( XmlConfigReader.readBooleanAttribute( hostElement, ESXI_CONFIGURED_TAG, ATT_VALUE, DEFAULT_ESXI_CONFIGURED ));
            credential.setConfigureNewEsxiHostsAutomatically( XmlConfigReader.readBooleanAttribute( hostElement, CONFIGURE_ESXI_AUTOMATICALLY_TAG, ATT_VALUE, DEFAULT_CONFIGURE_ESXI_AUTOMATICALLY ));
            credential.setUserTags( XmlConfigReader.readStringAttribute( hostElement, USER_TAGS_TAG, ATT_VALUE, DEFAULT_USER_TAGS ));
            credential.setTarget( XmlConfigReader.readStringAttribute( hostElement, TARGET_TAG, ATT_VALUE, DEFAULT_TARGET ));
            credential.setClusterNode( XmlConfigReader.readStringAttribute( hostElement, ASSIGNEE_CLUSTER_NODE_TAG, ATT_VALUE, DEFAULT_ASSIGNEE_NODE ));
            // An absent protocol tag reads as the empty string, which is handed with
            // DEFAULT_PROTOCOL to fromInternalName to choose the protocol.
            String protocolStr = XmlConfigReader.readStringAttribute( hostElement, PROTOCOL_TAG, ATT_VALUE, "" );
            credential.setSyslogProtocol(SyslogProtocol.fromInternalName( protocolStr, DEFAULT_PROTOCOL ));
            credentials.add(credential);
        }
    }

    /**
     * Returns the live list, so changes made through it are what generateVisibleRoot later writes.
     */
    public List<VsphereCredential> getCredentials()
    {
        return credentials;
    }

    public boolean isVerifySslCertificate()
    {
        return verifySslCertificate;
    }

    public void setVerifySslCertificate( boolean verifySslCertificate )
    {
        this.verifySslCertificate = verifySslCertificate;
    }

    public boolean getHideUiTags()
    {
        return hideUiTags;
    }

    public void setHideUiTags( boolean hideUiTags )
    {
        this.hideUiTags = hideUiTags;
    }

    public int getAutoConfigureUpdateFrequencyMillis() {
        return this.autoConfigureUpdateFrequencyMillis;
    }

    public void setAutoConfigureUpdateFrequencyMillis( int  value )
    {
        this.autoConfigureUpdateFrequencyMillis = value;
    }

    public int getEventCollectionFrequencyMillis() {
        return this.eventCollectionFrequencyMillis;
    }

    public void setEventCollectionFrequencyMillis( int  value )
    {
        this.eventCollectionFrequencyMillis = value;
    }

    public boolean getWcpCollectionEnabled() {
        return this.wcpCollectionEnabled;
    }

    public void setWcpCollectionEnabled( boolean  value )
    {
        this.wcpCollectionEnabled = value;
    }

    public int getEventCollectionTimeoutMillis() {
        return this.eventCollectionTimeoutMillis;
    }

    public void setEventCollectionTimeoutMillis( int  value )
    {
        this.eventCollectionTimeoutMillis = value;
    }

    public int getAutoEntitlementCheckFrequencyMillis() {
        return this.autoEntitlementCheckFrequencyMillis;
    }

    public int getInventoryUpdateFrequencyMillis() {
        return this.inventoryUpdateFrequencyMillis;
    }

    public void setInventoryUpdateFrequencyMillis( int  value )
    {
        this.inventoryUpdateFrequencyMillis = value;
    }

    public boolean getDistributionFlag() {
        return this.distributionFlag;
    }

    public void setDistributionFlag( boolean  value )
    {
        this.distributionFlag = value;
    }

    /**
     * Builds a new section element from the current fields, with no link to any element passed to
     * loadElement. Verify-SSL and WCP collection are written through the setter that also receives
     * !includeDefault along with the default string, so the caller's includeDefault bears on them.
     * The other globals shown go through setAttributeValueIfNotDefault with their default string,
     * and includeDefault has no effect on them.
     */
    @Override
    public Element generateVisibleRoot( boolean includeDefault )
    {
        Element configElement = new Element( CONFIG_SECTION );

        XmlConfigSetter.setAttributeValue( configElement, VERIFY_SSL_CERTIFICATE, ATT_VALUE, String.valueOf( this.verifySslCertificate ), !includeDefault,  String.valueOf( DEFAULT_VERIFY_SSL_CERTIFICATE ));
        XmlConfigSetter.setAttributeValueIfNotDefault( configElement, HIDE_UI_TAGS, ATT_VALUE, String.valueOf( this.hideUiTags ),  String.valueOf( DEFAULT_HIDE_UI_TAGS ));
        XmlConfigSetter.setAttributeValueIfNotDefault( configElement, AUTO_CONFIGURE_UPDATE_FREQUENCY_IN_MILLIS, ATT_VALUE, String.valueOf( this.autoConfigureUpdateFrequencyMillis ), String.valueOf( DEFAULT_AUTO_CONFIGURE_UPDATE_FREQUENCY_IN_MILLIS ) );
        XmlConfigSetter.setAttributeValueIfNotDefault( configElement, EVENT_COLLECTION_FREQUENCY_IN_MILLIS, ATT_VALUE, String.valueOf( this.eventCollectionFrequencyMillis ),  String.valueOf( DEFAULT_EVENT_COLLECTION_FREQUENCY_IN_MILLIS ));
        XmlConfigSetter.setAttributeValueIfNotDefault( configElement, EVENT_COLLECTION_TIMEOUT_IN_MILLIS, ATT_VALUE, String.valueOf( this.eventCollectionTimeoutMillis ),  String.valueOf( DEFAULT_EVENT_COLLECTION_TIMEOUT_IN_MILLIS ));
        XmlConfigSetter.setAttributeValueIfNotDefault( configElement, INVENTORY_UPDATE_FREQUENCY_IN_MILLIS, ATT_VALUE, String.valueOf( this.inventoryUpdateFrequencyMillis ),  String.valueOf( DEFAULT_INVENTORY_UPDATE_FREQUENCY_IN_MILLIS ));
        XmlConfigSetter.setAttributeValueIfNotDefault( configElement, DISTRIBUTE_TO_CLUSTER_NODES, ATT_VALUE, String.valueOf( this.distributionFlag ),  String.valueOf( DEFAULT_DISTRIBUTE_TO_CLUSTER_NODES ));
        XmlConfigSetter.setAttributeValue( configElement, WCP_COLLECTION_ENABLED, ATT_VALUE, String.valueOf( this.wcpCollectionEnabled ),  !includeDefault, String.valueOf( DEFAULT_WCP_COLLECTION_ENABLED ));

        // Each credential becomes one host element in list order, laid out the way loadElement
        // reads it: the hostname in the value attribute and the other fields as child elements.
        for ( VsphereCredential credential : this.credentials )
        {
            Element childElement = new Element( HOST_TAG );
            childElement.setAttribute( ATT_VALUE, credential.getHostname() );
            XmlConfigSetter.setAttributeValue( childElement, VSPHERE_EVENTS_ENABLED_TAG,  ATT_VALUE, String.valueOf( credential.getVsphereEventsEnabled()  ) );
            // Written as the UUID's string form, which loadElement hands back to setUuidString.
            XmlConfigSetter.setAttributeValue( childElement, UUID_TAG,  ATT_VALUE, credential.getUuid().toString()  );
            XmlConfigSetter.setAttributeValue( childElement, USERNAME_TAG,  ATT_VALUE, StringUtils.safeString( credential.getUsername() ) );
            XmlConfigSetter.setAttributeValue( childElement, PASSWORD_TAG,  ATT_VALUE, StringUtils.safeString( credential.getEncryptedPassword() ) );
            // The protocol is stored by its internal name, the same form fromInternalName receives
            // on load, so the protocol survives a write and reload.
            XmlConfigSetter.setAttributeValue( childElement, PROTOCOL_TAG,  ATT_VALUE, credential.getSyslogProtocol().getInternalName() );
            XmlConfigSetter.setAttributeValue( childElement, TARGET_TAG,  ATT_VALUE, StringUtils.safeString( credential.getTarget() )  );
            XmlConfigSetter.setAttributeValue( childElement, ESXI_CONFIGURED_TAG,  ATT_VALUE, String.valueOf( credential.getEsxiHostsWereConfigured() ) );
            XmlConfigSetter.setAttributeValue( childElement, CONFIGURE_ESXI_AUTOMATICALLY_TAG,  ATT_VALUE, String.valueOf( credential.getConfigureNewEsxiHostsAutomatically() ) );
            XmlConfigSetter.setAttributeValue( childElement, USER_TAGS_TAG,  ATT_VALUE, StringUtils.safeString( credential.getUserTags() )  );
            // For example, with distributionFlag false, a host assigned to node "n2" is written
            // without that tag and comes back from a load with the empty default node.
            if  (distributionFlag) {
                XmlConfigSetter.setAttributeValue( childElement, ASSIGNEE_CLUSTER_NODE_TAG, ATT_VALUE, String.valueOf(credential.getClusterNode()));
            }
            configElement.addContent( childElement );
        }

        return configElement;
    }

    /**
     * Returns the same constant used as the root element name.
     */
    @Override
    public String getConfigSectionName()
    {
        return CONFIG_SECTION;
    }

    /**
     * Answers true whatever the current values are, including when there are no hosts.
     */
    @Override
    public boolean shouldWriteEmptySection()
    {
        return true;
    }

    /**
     * Maps each credential's source id to its parsed user tags. The outer map is a HashMap, so its
     * iteration order is not defined. Each inner map is a TreeMap, whose keys are kept in sorted
     * order.
     */
    public Map<String, TreeMap<String, String>> buildVSphereTagsMap()
    {
        Map<String, TreeMap<String, String>> newTagsMap = new HashMap<String, TreeMap<String, String>>();
        for ( VsphereCredential vc : this.credentials )
        {
            try
            {
                // put replaces existing entries, so when two credentials share a source id, the
                // one later in the list wins.
                newTagsMap.put( vc.getVSphereSourceId(), TagUtils.tagsStringToTagsMap( vc.getUserTags() ) );
            }
            catch ( Exception e )
            {
                // hosts whose tags cannot be parsed are left out of the map
            }
        }
        return newTagsMap;
    }

    /**
     * Hands the incoming node to the base class's mergeFirstChild and adds no handling of its own.
     */
    @Override
    public void merge(Element node) throws Exception
    {
        super.mergeFirstChild(node);
    }
}

/*
 * Holds the cloud channel list for the cloud section. loadElement rebuilds the list from channel
 * child elements and keeps only valid, distinct entries up to MAX_CHANNEL_COUNT.
 * generateVisibleRoot writes the list back as channel elements carrying name, cloud-url and
 * cloud-key. The list is the only state, and equality and hashing of the whole config rest on it,
 * so two configs with the same channels in the same order compare equal.
 */
package com.vmware.loginsight.config;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.jdom.Element;

/**
 * Allows the management of Cloud channels. Each cloud channel comprises name, cloud URL and cloud key.
 * Limits the maximum number of cloud channels.
 */
public class CloudChannelConfig extends SimpleWriteableSectionHandler {
    private final Logger logger = CustomLogger.getLogger(CloudChannelConfig.class);

    /**
     * List of configured cloud channels.
     */
    private ArrayList<CloudChannelDTO> channelDTOs = new ArrayList<>();
    /**
     * Returns the live list, not a copy, so changes made by callers alter this configuration and
     * its equality.
     */
    public ArrayList<CloudChannelDTO> getChannelDTOs() {
        return channelDTOs;
    }

    /* Class constants */
    protected static final String CONFIG_SECTION = "cloud";
    protected static final String CHANNEL_NODE = "channel";
    protected static final String CHANNEL_URL = "cloud-url";
    protected static final String CHANNEL_KEY = "cloud-key";
    protected static final String NAME_ATTR = "name";
    protected static final String VALUE_ATTR = "value";
    public static final int MAX_CHANNEL_COUNT = 1;

    /**
     * Returns the XML DOM object containing the cloud channel configuration.
     *
     * @return XML representation of the Channel Configuration
     */
    @Override
    public Element generateVisibleRoot(boolean outputDefaults) {
        Element root = new Element(CONFIG_SECTION);
        if ((channelDTOs == null) || (channelDTOs.isEmpty())) {
            //no cloud channels
            return root;
        }
        // Channels are written in list order; URL and key go under cloud-url and cloud-key with an
        // empty-string default, mirroring how loadElement reads them.
        for (CloudChannelDTO channel : channelDTOs) {
            Element channelNode = new Element(CHANNEL_NODE);
            channelNode.setAttribute(NAME_ATTR, channel.getName());
            XmlConfigSetter.setAttributeValue(channelNode, CHANNEL_URL, VALUE_ATTR,
                    StringUtils.safeString(channel.getCloudUrl()), !outputDefaults, "");
            XmlConfigSetter.setAttributeValue(channelNode, CHANNEL_KEY, VALUE_ATTR,
                    StringUtils.safeString(channel.getCloudKey()), !outputDefaults, "");
            root.addContent(channelNode);
        }
        return root;
    }

    @Override
    protected void loadElement(Element element) throws Exception {
        // A fresh list replaces the old one, so loading discards channels from any earlier load
        // rather than adding to them.
        channelDTOs = new ArrayList<>();
        List<Element> channels = element.getChildren(CHANNEL_NODE);
        Set<String> channelNames = new HashSet<>();

        for (Element channelNode : channels) {
            String channelName = channelNode.getAttributeValue(NAME_ATTR);

            // The cap is checked before any other rule, so once one channel is accepted every
            // later node is skipped; with valid nodes A, B and C, only A is kept and B and C are
            // logged and ignored.
            if (channelDTOs.size() == MAX_CHANNEL_COUNT) {
                logger.warn("The number of cloud channels should not exceed {}. Ignoring channel '{}'.", MAX_CHANNEL_COUNT, channelName);
                continue;
            }

            if (StringUtils.empty(channelName)) {
                logger.warn("Ignoring channel configuration with empty channel name.");
                continue;
            }

            // channelNames records only accepted channels, so a name counts as a duplicate only if
            // an earlier node with it was kept.
            if (channelNames.contains(channelName)) {
                logger.warn("A duplicate channel name was encountered: '{}'. Ignoring appropriately.", channelName);
                continue;
            }

            String cloudUrl = XmlConfigReader.readStringAttribute(channelNode, CHANNEL_URL, VALUE_ATTR, "");
            if (cloudUrl.isEmpty()) {
                logger.warn("Empty Cloud URL was encountered. Ignoring channel '{}'.", channelName);
                continue;
            }

            String cloudKey = XmlConfigReader.readStringAttribute(channelNode, CHANNEL_KEY, VALUE_ATTR, "");
            if (cloudKey.isEmpty()) {
                logger.warn("Empty Cloud key was encountered. Ignoring channel '{}'.", channelName);
                continue;
            }

            // The constructor also parses the URL; a malformed one throws
            // IllegalArgumentException, which is not caught here and ends the load.
            CloudChannelDTO channelDTO = new CloudChannelDTO(channelName, cloudUrl, cloudKey);

            // contains uses CloudChannelDTO.equals, which compares only URL and key, so a
            // differently named channel with the same URL and key counts as a duplicate.
            if (channelDTOs.contains(channelDTO)) {
                logger.warn("Duplicate cloud channel was encountered. Ignoring channel '{}'.", channelName);
                continue;
            }
            channelDTOs.add(channelDTO);
            channelNames.add(channelName);

        }
    }

    @Override
    public boolean shouldWriteEmptySection() {
        // Always true, matching generateVisibleRoot returning a bare cloud element when no
        // channels exist.
        return true;
    }

    @Override
    public String getConfigSectionName() {
        return CONFIG_SECTION;
    }

    @Override
    public void merge(Element element) throws Exception {
        this.mergeFirstChild(element);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return channelDTOs.equals(((CloudChannelConfig) o).getChannelDTOs());
    }

    @Override
    public int hashCode() {
        return channelDTOs.hashCode();
    }
}

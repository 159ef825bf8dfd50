/*
 * Reads and writes the cloud-forwarding configuration section as a list of forwarder DTOs.
 * loadElement validates each forwarder child element in document order and builds the list. A bad
 * name, channel id or filter drops the forwarder with a warning, while out-of-range numbers fall
 * back to their defaults. generateVisibleRoot turns the current list back into XML. Each load
 * replaces the list as a whole, and equality and hashing depend only on that list.
 */
package com.vmware.loginsight.config;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.expr.DefaultParserContext;
import com.vmware.loginsight.commons.expr.ExprNode;
import com.vmware.loginsight.commons.expr.ParseError;
import com.vmware.loginsight.commons.expr.Parser;
import com.vmware.loginsight.commons.tagging.TagUtils;
import com.vmware.loginsight.ingestion.forwarding.CloudForwarderDTO;
import com.vmware.loginsight.ingestion.forwarding.EmptyFilterExpr;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.logging.log4j.Logger;
import org.jdom.Element;

public class CloudForwardingConfig extends SimpleWriteableSectionHandler {
    private final Logger logger = CustomLogger.getLogger(CloudForwardingConfig.class);

    protected static final String CONFIG_SECTION = "cloud-forwarding";
    protected static final String FORWARDER_NODE = "forwarder";
    protected static final String FORWARDER_CLOUD_CHANNEL_ID = "cloud-channel-id";
    protected static final String FORWARDER_DISK_CACHE_SIZE = "disk-cache-size";
    protected static final String FORWARDER_WORKER_COUNT = "worker-count";
    protected static final String FORWARDER_TAG = "tag";
    protected static final String FORWARDER_FILTER = "filter";

    protected static final String NAME_ATTR = "name";
    protected static final String VALUE_ATTR = "value";

    /**
     * The cap counts accepted forwarders, not elements seen. If the second of seven elements is
     * rejected, the sixth can still be accepted as the fifth entry.
     */
    protected static final int MAX_FORWARDER_COUNT = 5;
    /**
     * 32 * 1024 * 1024 = 33554432. The bounds below work out to 10485760 and 209715200, and both
     * are inclusive in loadElement.
     */
    protected static final int DEFAULT_FORWARDER_DISK_CACHE_SIZE = 32 * 1024 * 1024;
    protected static final int MIN_FORWARDER_DISK_CACHE_SIZE = 10 * 1024 * 1024;
    protected static final int MAX_FORWARDER_DISK_CACHE_SIZE = 200 * 1024 * 1024;
    protected static final int DEFAULT_FORWARDER_WORKER_COUNT = 16;
    public static final int MAX_FORWARDER_WORKER_COUNT = 64;

    public static int getMaxForwarderCount() {
        return MAX_FORWARDER_COUNT;
    }

    public static int getDefaultForwarderDiskCacheSize() {
        return DEFAULT_FORWARDER_DISK_CACHE_SIZE;
    }

    public static int getMinForwarderDiskCacheSize() {
        return MIN_FORWARDER_DISK_CACHE_SIZE;
    }

    public static int getMaxForwarderDiskCacheSize() {
        return MAX_FORWARDER_DISK_CACHE_SIZE;
    }

    public static int getDefaultForwarderWorkerCount() {
        return DEFAULT_FORWARDER_WORKER_COUNT;
    }

    public static int getMaxForwarderWorkerCount() {
        return MAX_FORWARDER_WORKER_COUNT;
    }

    /**
     * The getter returns this list itself, so changes a caller makes to it change this config and
     * its equality.
     */
    private ArrayList<CloudForwarderDTO> forwarderDTOs = new ArrayList<>();

    public ArrayList<CloudForwarderDTO> getForwarderDTOs() {
        return forwarderDTOs;
    }

    @Override
    protected void loadElement(Element element) throws Exception {
        // A single parser serves every filter in this load.
        Parser filterParser = new Parser(new DefaultParserContext());

        // A new list is built on every load, so reloading never adds to the entries of an earlier
        // load.
        forwarderDTOs = new ArrayList<>();

        List<Element> forwarders = element.getChildren(FORWARDER_NODE);
        Set<String> forwarderNames = new HashSet<>();

        for (Element forwarderNode : forwarders) {
            String forwarderName = forwarderNode.getAttributeValue(NAME_ATTR);
            // This check runs before any validation. Once five forwarders are accepted, every
            // later element is dropped, valid or not.
            if (forwarderDTOs.size() == MAX_FORWARDER_COUNT) {
                logger.warn("The number of cloud forwarders should not exceed {}. Ignoring forwarder '{}'.", MAX_FORWARDER_COUNT, forwarderName);
                continue;
            }
            if (StringUtils.empty(forwarderName)) {
                logger.warn("Ignoring cloud forwarder configuration with empty forwarder name.");
                continue;
            }
            // Names are compared case-sensitively, and the first accepted forwarder with a name
            // wins.
            if (forwarderNames.contains(forwarderName)) {
                logger.warn("A duplicate cloud forwarder name was encountered: '{}'. Ignoring appropriately.", forwarderName);
                continue;
            }
            // A missing element or attribute gives the "" fallback, so it is rejected just like an
            // explicit empty value.
            String cloudChannelId = XmlConfigReader.readStringAttribute(forwarderNode, FORWARDER_CLOUD_CHANNEL_ID, VALUE_ATTR, "");
            if (cloudChannelId.isEmpty()) {
                logger.warn("Empty cloud channel id was encountered. Ignoring cloud forwarder '{}'.", forwarderName);
                continue;
            }
            // An out-of-range value is replaced, not clamped. For example, 5242880 is below
            // 10485760, so the forwarder gets 33554432 rather than the minimum.
            int diskCacheSize = XmlConfigReader.readIntAttribute(forwarderNode, FORWARDER_DISK_CACHE_SIZE, VALUE_ATTR, DEFAULT_FORWARDER_DISK_CACHE_SIZE);
            if (diskCacheSize < MIN_FORWARDER_DISK_CACHE_SIZE || diskCacheSize > MAX_FORWARDER_DISK_CACHE_SIZE) {
                logger.warn("Cache size is out of range [{}, {}] for cloud forwarder '{}'. Using the default value of {}.", MIN_FORWARDER_DISK_CACHE_SIZE, MAX_FORWARDER_DISK_CACHE_SIZE, forwarderName, DEFAULT_FORWARDER_DISK_CACHE_SIZE);
                diskCacheSize = DEFAULT_FORWARDER_DISK_CACHE_SIZE;
            }
            // Again the default replaces a bad value. For example, 0 or 65 both become 16.
            int workerCount = XmlConfigReader.readIntAttribute(forwarderNode, FORWARDER_WORKER_COUNT, VALUE_ATTR, DEFAULT_FORWARDER_WORKER_COUNT);
            if (workerCount < 1 || workerCount > MAX_FORWARDER_WORKER_COUNT) {
                logger.warn("Worker count is out of range [{}, {}] for cloud forwarder '{}'. Using the default value of {}.", 1, MAX_FORWARDER_WORKER_COUNT, forwarderName, DEFAULT_FORWARDER_WORKER_COUNT);
                workerCount = DEFAULT_FORWARDER_WORKER_COUNT;
            }
            // The TreeMap keeps tags sorted by name, so generateVisibleRoot writes them in a
            // stable order.
            TreeMap<String, String> tags = new TreeMap<>();
            List<Element> tagNodes = forwarderNode.getChildren(FORWARDER_TAG);
            for (Element tagNode : tagNodes) {
                // The name is lowercased before the empty, duplicate and reserved checks. "Env"
                // followed by "env" keeps only the first, under the key "env".
                String tagName = StringUtils.safeString(tagNode.getAttributeValue(NAME_ATTR)).toLowerCase();
                if (StringUtils.empty(tagName)) {
                    logger.warn("Ignoring empty tag for cloud forwarder '{}'.", forwarderName);
                    continue;
                }
                if (tags.containsKey(tagName)) {
                    logger.warn("Ignoring duplicate tag '{}' for cloud forwarder '{}'.", tagName, forwarderName);
                    continue;
                }
                if (isReservedFieldName(tagName)) {
                    logger.warn("Ignoring disallowed tag '{}' for cloud forwarder '{}'.", tagName, forwarderName);
                    continue;
                }
                tags.put(tagName, StringUtils.safeString(tagNode.getTextTrim()));
            }
            // With no filter element the string is empty, and the EmptyFilterExpr placeholder
            // stays as the filter.
            String filterStr = StringUtils.safeString(forwarderNode.getChildTextTrim(FORWARDER_FILTER));
            ExprNode filter = new EmptyFilterExpr();
            try {
                if (!filterStr.isEmpty()) {
                    filter = filterParser.parse(filterStr);
                }
            } catch (ParseError e) {
                logger.warn("Invalid filter '{}' was encountered. Ignoring cloud forwarder '{}'.", filterStr, forwarderName);
                continue;
            }
            CloudForwarderDTO forwarderDto = new CloudForwarderDTO.Builder()
                .name(forwarderName)
                .cloudChannelId(cloudChannelId)
                .diskCacheSize(diskCacheSize)
                .workerCount(workerCount)
                .tags(tags)
                .filter(filter)
                .build();

            // The name is recorded only after every check has passed. A rejected forwarder
            // therefore does not stop a later one with the same name from loading.
            forwarderDTOs.add(forwarderDto);
            forwarderNames.add(forwarderName);
        }
    }

    @Override
    public Element generateVisibleRoot(boolean outputDefaults) {
        // The root is returned even with no forwarders, giving an empty section element.
        Element root = new Element(CONFIG_SECTION);
        if (forwarderDTOs != null && !forwarderDTOs.isEmpty()) {
            for (CloudForwarderDTO forwarderDto : forwarderDTOs) {
                Element forwarderNode = new Element(FORWARDER_NODE);

                // The name is always written as an attribute. The other scalar fields go through
                // XmlConfigSetter with !outputDefaults and each field's default value.
                forwarderNode.setAttribute(NAME_ATTR, forwarderDto.getName());
                XmlConfigSetter.setAttributeValue(forwarderNode, FORWARDER_CLOUD_CHANNEL_ID, VALUE_ATTR, StringUtils.safeString(forwarderDto.getCloudChannelId()), !outputDefaults, "");
                XmlConfigSetter.setAttributeValue(forwarderNode, FORWARDER_DISK_CACHE_SIZE, VALUE_ATTR, String.valueOf(forwarderDto.getDiskCacheSize()), !outputDefaults, String.valueOf(DEFAULT_FORWARDER_DISK_CACHE_SIZE));
                XmlConfigSetter.setAttributeValue(forwarderNode, FORWARDER_WORKER_COUNT, VALUE_ATTR, String.valueOf(forwarderDto.getWorkerCount()), !outputDefaults, String.valueOf(DEFAULT_FORWARDER_WORKER_COUNT));

                for (Map.Entry<String, String> tag : forwarderDto.getTags().entrySet()) {
                    Element tagNode = new Element(FORWARDER_TAG);

                    tagNode.setAttribute(NAME_ATTR, tag.getKey());
                    tagNode.setText(tag.getValue());

                    forwarderNode.addContent(tagNode);
                }
                // The filter is written back as its string form. When that string is empty no
                // filter element is written, and loading then falls back to EmptyFilterExpr again.
                String filterStr = forwarderDto.getFilter().toString();
                if (!filterStr.isEmpty()) {
                    Element filterNode = new Element(FORWARDER_FILTER);

                    filterNode.setText(filterStr);

                    forwarderNode.addContent(filterNode);
                }

                root.addContent(forwarderNode);
            }
        }
        return root;
    }

    @Override
    public boolean shouldWriteEmptySection() {
        return true;
    }

    @Override
    public void merge(Element element) throws Exception {
        super.mergeFirstChild(element);
    }

    @Override
    public String getConfigSectionName() {
        return CONFIG_SECTION;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        return forwarderDTOs.equals(((CloudForwardingConfig) o).getForwarderDTOs());
    }

    @Override
    public int hashCode() {
        return forwarderDTOs.hashCode();
    }

    /**
     * Callers pass the already lowercased tag name.
     */
    private boolean isReservedFieldName(String name) {
        return TagUtils.RESERVED_KEYS.contains(name);
    }
}

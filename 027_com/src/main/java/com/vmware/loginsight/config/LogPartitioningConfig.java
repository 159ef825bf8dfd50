/*
 * Converts the log-partitioning section between XML and a list of DataPartitionDef: loadElement
 * parses partition children, generateVisibleRoot writes the list back, and merge folds
 * originalElement's children into a user element before loading. Loading skips partitions with bad
 * or duplicate names, extras past the limit, or unparsable filters, and logs a warning for each.
 * Named partitions are sorted by name and the empty-named default partition is appended last. When
 * the XML has no default partition, one is built from legacy LogUiConfig retention and
 * RepositoryConfig archive settings, which are looked up through ConfigReader and fall back to
 * defaults on any exception.
 */
package com.vmware.loginsight.config;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.expr.DefaultParserContext;
import com.vmware.loginsight.commons.expr.ExprNode;
import com.vmware.loginsight.commons.expr.ParseError;
import com.vmware.loginsight.commons.expr.Parser;
import com.vmware.loginsight.ingestion.forwarding.EmptyFilterExpr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Represents the "log-partitioning" configuration section.
 */
public class LogPartitioningConfig extends SimpleWriteableSectionHandler {
    /**
     * Used both as the root element name and as the value returned by getConfigSectionName.
     */
    protected static final String CONFIG_SECTION = "log-partitioning";
    private static final String PARTITION_NODE = "partition";
    private static final String PARTITION_ROUTING_FILTER_TAG = "filter";
    private static final String PARTITION_RETENTION_PERIOD_SECONDS_TAG = "retention";
    private static final String PARTITION_RETENTION_BUCKET_COUNT_TAG = "retention-bucket-count";
    private static final String PARTITION_ARCHIVE_TAG = "archive";
    private static final String NAME_ATTR = "name";
    private static final String VALUE_ATTR = "value";
    private static final String ENABLED_ATTR = "enabled";
    private static final String INTERNAL_ATTR = "internal";

    /**
     * Max number of named partitions, not counting the default partition
     */
    private static final int MAX_PARTITION_COUNT = 5;

    /**
     * After a load, this holds the named partitions sorted by name with the default partition
     * last. loadElement replaces the whole list, so a list obtained earlier from getPartitions
     * goes stale.
     */
    private List<DataPartitionDef> partitions = new ArrayList<>();

    /**
     * Uses String.compareTo, which orders by UTF-16 code units and is case-sensitive, so "B" sorts
     * before "a".
     */
    private class DataPartitionDefComparator implements Comparator<DataPartitionDef> {
        @Override
        public int compare(DataPartitionDef lhs, DataPartitionDef rhs) {
            return lhs.getName().compareTo(rhs.getName());
        }
    }

    /**
     * Returns the live list, so changes made by a caller show up in what generateVisibleRoot
     * writes.
     */
    public List<DataPartitionDef> getPartitions() {
        return partitions;
    }


    @Override
    public Element generateVisibleRoot(boolean outputDefaults) {
        Element root = new Element(CONFIG_SECTION);

        // An empty or null list yields a bare section element with no partition children.
        if (partitions == null || partitions.size() == 0) {
            return root;
        }

        for (DataPartitionDef partitionDef : partitions) {
            Element partitionNode = new Element(PARTITION_NODE);

            partitionNode.setAttribute(NAME_ATTR, partitionDef.getName());
            partitionNode.setAttribute(ENABLED_ATTR, Boolean.toString(partitionDef.getEnabled()));
            // The attribute is written only when true; loadElement reads a missing attribute as
            // false, so a round trip keeps the value.
            if(partitionDef.isInternal()){
                partitionNode.setAttribute(INTERNAL_ATTR, Boolean.toString(partitionDef.isInternal()));
            }

            Element routingFilterNode = new Element(PARTITION_ROUTING_FILTER_TAG);
            // The filter is stored as its toString text and parsed back by Parser in loadElement,
            // so a round trip relies on that text being parsable.
            routingFilterNode.setText(partitionDef.getRoutingFilter().toString());

            partitionNode.addContent(routingFilterNode);

            Element retentionPeriodNode = new Element(PARTITION_RETENTION_PERIOD_SECONDS_TAG);
            retentionPeriodNode.setAttribute(VALUE_ATTR, Long.toString(partitionDef.getRetentionPeriodSeconds()));

            partitionNode.addContent(retentionPeriodNode);

            // A zero count is omitted; loadElement reads a missing element as 0, so the value
            // survives.
            if (partitionDef.getRetentionBucketCount() != 0) {
                Element maxBucketCountNode = new Element(PARTITION_RETENTION_BUCKET_COUNT_TAG);
                maxBucketCountNode.setAttribute(VALUE_ATTR, Long.toString(partitionDef.getRetentionBucketCount()));

                partitionNode.addContent(maxBucketCountNode);
            }


            // Archive settings are written only for a non-default location. On reload, the default
            // location is swapped for the legacy repository settings anyway, so writing it would
            // change nothing.
            if (partitionDef.getArchiveLocation() != null
                    && !partitionDef.getArchiveLocation().equals(DataPartitionDef.getDefaultArchiveLocation())) {
                Element archiveNode = new Element(PARTITION_ARCHIVE_TAG);
                archiveNode.setAttribute(ENABLED_ATTR, Boolean.toString(partitionDef.getArchiveEnabled()));
                archiveNode.setAttribute(VALUE_ATTR, partitionDef.getArchiveLocation());

                partitionNode.addContent(archiveNode);
            }


            root.addContent(partitionNode);
        }

        return root;
    }

    @Override
    protected void loadElement(Element element) throws Exception {
        // One parser instance is reused for every partition's routing filter.
        Parser routingFilterParser = new Parser(new DefaultParserContext());

        // For backward compatibility, the archive settings are
        // taken from the old-style parameters.
        DataPartitionDef legacyArchive = retrieveLegacyArchiveLocation();

        // Reset before parsing so a reload does not pile onto the previous list.
        partitions = new ArrayList<>();

        List<Element> partitionNodes = element.getChildren(PARTITION_NODE);

        // Used to detect duplicate names
        Set<String> partitionNames = new HashSet<>();
        // If several partitions have empty names, each replaces the previous one here, so the last
        // one wins; they are never added to partitionNames for the duplicate check.
        DataPartitionDef defaultPartitionDef = null;
        for (Element partitionNode : partitionNodes) {
            String partitionName = partitionNode.getAttributeValue(NAME_ATTR);

            // The name must be present and match DataPartitionDef's pattern; otherwise the
            // partition is skipped.
            if (partitionName == null || !DataPartitionDef.PARTITION_NAME_PATTERN.matcher(partitionName).matches()) {
                logger.warn(String.format(
                        "Invalid partition name '%s': doesn't match the required pattern ('%s').",
                        partitionName,
                        DataPartitionDef.PARTITION_NAME_PATTERN.toString()));
                continue;
            }

            // The first partition with a given name is kept and later ones are dropped.
            if (partitionNames.contains(partitionName)) {
                logger.warn("A duplicate partition name was encountered: '" + partitionName + "'. Ignoring the latter.");
                continue;
            }

            // Only accepted named partitions are counted. Once five exist, any later partition is
            // skipped, including an empty-named default, which is then rebuilt from the legacy
            // settings.
            if(partitions.size() == MAX_PARTITION_COUNT) {
                logger.warn(String.format(
                        "The number of data partitions should not exceed %d. Ignoring partition named '%s'.",
                        MAX_PARTITION_COUNT,
                        partitionName
                ));
                continue;
            }

            Attribute enabledAttr = partitionNode.getAttribute(ENABLED_ATTR);
            // A missing attribute means enabled. Boolean.valueOf is true only for "true" (ignoring
            // case), so any other text disables the partition.
            boolean enabled = true;
            if (enabledAttr != null) {
                enabled = Boolean.valueOf(enabledAttr.getValue());
            }

            Attribute internalAttr = partitionNode.getAttribute(INTERNAL_ATTR);
            boolean internal = false;
            if (internalAttr != null) {
                internal = Boolean.valueOf(internalAttr.getValue());
            }

            // getChildTextTrim gives null for a missing child; null or blank text leaves the
            // EmptyFilterExpr in place.
            String routingFilterStr = partitionNode.getChildTextTrim(PARTITION_ROUTING_FILTER_TAG);
            ExprNode filterExpr = new EmptyFilterExpr();
            if (!StringUtils.empty(routingFilterStr)) {
                try {
                    filterExpr = routingFilterParser.parse(routingFilterStr);
                } catch (ParseError parseError) {
                    logger.warn("Invalid routing expression is specified for partition '"
                            + partitionName
                            + "'. Ignoring the partition."
                    );
                    continue;
                }
            }

            int retentionPeriodSeconds = XmlConfigReader.readIntAttribute(
                    partitionNode,
                    PARTITION_RETENTION_PERIOD_SECONDS_TAG,
                    VALUE_ATTR,
                    DataPartitionDef.getDefaultRetentionPeriodSeconds());

            int retentionBucketCount = XmlConfigReader.readIntAttribute(
                    partitionNode,
                    PARTITION_RETENTION_BUCKET_COUNT_TAG,
                    VALUE_ATTR,
                    0);

            boolean archiveEnabled = XmlConfigReader.readBooleanAttribute(
                    partitionNode,
                    PARTITION_ARCHIVE_TAG,
                    ENABLED_ATTR,
                    DataPartitionDef.getDefaultArchiveEnabled());

            String archiveLocation = XmlConfigReader.readStringAttribute(
                    partitionNode,
                    PARTITION_ARCHIVE_TAG,
                    VALUE_ATTR,
                    DataPartitionDef.getDefaultArchiveLocation());

            // For backward compatibility, a default archive location
            // is replaced with the legacy archive settings.
            if (archiveLocation.equals(DataPartitionDef.getDefaultArchiveLocation())) {
                // For example, a partition with no archive element reads the default location and
                // then takes the enabled flag and directory from RepositoryConfig.
                archiveEnabled = legacyArchive.getArchiveEnabled();
                archiveLocation = legacyArchive.getArchiveLocation();
            }


            DataPartitionDef partitionDef = new DataPartitionDef.Builder()
                    .name(partitionName)
                    .enabled(enabled)
                    .routingFilter(filterExpr)
                    .retentionPeriodSeconds(retentionPeriodSeconds)
                    .archiveEnabled(archiveEnabled)
                    .archiveLocation(archiveLocation)
                    .retentioMaxBucketCount(retentionBucketCount)
                    .internal(internal)
                    .build();

            // An empty name marks the default partition. It is held aside rather than added, so it
            // can be placed after the sort.
            if (StringUtils.empty(partitionDef.getName())) {
                defaultPartitionDef = partitionDef;
            } else {
                partitions.add(partitionDef);
                partitionNames.add(partitionName);
            }
        }

        // The user didn't specify the default partition explicitly.
        // Create one with the legacy retention period and archive settings.
        if (defaultPartitionDef == null) {
            // The built default partition is always enabled and takes the legacy retention and
            // archive settings; the routing filter and bucket count are left to the Builder.
            defaultPartitionDef = new DataPartitionDef.Builder()
                    .name(DataPartitionDef.getDefaultPartitionName())
                    .enabled(true)
                    .retentionPeriodSeconds(retrieveLegacyRetentionPeriodSeconds())
                    .archiveEnabled(legacyArchive.getArchiveEnabled())
                    .archiveLocation(legacyArchive.getArchiveLocation())
                    .build();
        }

        // add the default partition AFTER sorting the rest:
        Collections.sort(partitions, new DataPartitionDefComparator());

        // Added after sorting, so the default partition is always the final element and the list
        // is never empty after a load.
        partitions.add(defaultPartitionDef);
    }

    @Override
    public void merge(Element element) throws Exception {
        // The element is loaded as given when children are to be overwritten or when there is
        // nothing to merge from.
        if (XmlConfigReader.overwriteChildren(element) || originalElement == null) {
            loadElement(element);
            return;
        }

        // Works on a clone so the caller's element is left unchanged.
        Element mergedElement = (Element) element.clone();
        List<Element> defaultChilds = originalElement.getChildren();

        // Each original child is copied in unless the user element has a child with the same tag
        // and the same name attribute. For example, original partitions named "" and "a" with a
        // user partition "a" add only the "" partition. Objects.equals also matches children that
        // both lack a name attribute.
        for (final Element e : defaultChilds) {
            List<Element> children = mergedElement.getChildren(e.getName());
            Element userChild = children.stream()
                    .filter(child -> Objects.equals(child.getAttributeValue("name"), e.getAttributeValue("name")))
                    .findAny()
                    .orElse(null);

            if (userChild == null) {
                mergedElement.addContent((Element) e.clone());
            }
        }
        loadElement(mergedElement);
    }

    @Override
    public String getConfigSectionName() {
        return CONFIG_SECTION;
    }

    /**
     * Returns 0 when retention is disabled or the lookup fails.
     */
    private static int retrieveLegacyRetentionPeriodSeconds() {
        int result = 0;

        try {
            // An empty result makes get(0) throw, and the catch below turns that into the 0
            // fallback.
            List<IConfigSectionHandler> sections = ConfigReader.getConfigSections(new ConfigReader.ConfigSections(Arrays.asList(LogUiConfig.class)));

            if (sections.get(0).getClass() != LogUiConfig.class) {
                throw new Exception("Corresponding configuration section wasn't found.");
            }

            LogUiConfig config = (LogUiConfig) sections.get(0);
            // The value is clamped so that, for example, 3,000,000,000 seconds becomes 2147483646.
            if (config.getBucketRetentionEnabled()) {
                // Make sure the number of seconds still fits in signed 32-bit integer.
                // Reserve one number for the special meaning which is "the value specified is too big".
                result = (int) Math.min(config.getBucketRetentionPeriodSec(), Integer.MAX_VALUE - 1);
            }
        } catch (Exception e) {
            logger.info("Wasn't able to retrieve legacy data retention configuration: " + e.getMessage());
        }

        return result;
    }

    private static DataPartitionDef retrieveLegacyArchiveLocation() {
        // Returned as is if the lookup below throws, so the caller then gets a no-argument
        // DataPartitionDef's archive values.
        DataPartitionDef result = new DataPartitionDef();

        try {
            List<IConfigSectionHandler> sections = ConfigReader.getConfigSections(new ConfigReader.ConfigSections(Arrays.asList(RepositoryConfig.class)));

            if (sections.get(0).getClass() != RepositoryConfig.class) {
                throw new Exception("Corresponding configuration section wasn't found.");
            }

            RepositoryConfig config = (RepositoryConfig) sections.get(0);
            // Archiving is enabled exactly when the repository archive directory is non-empty;
            // otherwise the location is set to "".
            result = new DataPartitionDef.Builder().archiveEnabled(StringUtils.notEmpty(config.getArchiveDirectory()))
                    .archiveLocation(StringUtils.notEmpty(config.getArchiveDirectory()) ? config.getArchiveDirectory() : "")
                    .build();
        } catch (Exception e) {
            logger.info("Wasn't able to retrieve legacy archive location configuration: " + e.getMessage());
        }

        return result;
    }
}

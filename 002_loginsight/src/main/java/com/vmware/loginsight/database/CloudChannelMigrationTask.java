/*
 * Turns cloud forwarding channels from the raw user XML config into forwarder entries and pushes
 * the result to the local daemon. execute loads the current CloudForwardingConfig and
 * LogFilterConfig, then parses the user config file. For each channel under the cloud element it
 * checks cache size and worker count, collects tags, parses the filter, adds a log filter rule for
 * relay-only channels and appends a forwarder. Both sections are written to XML and sent with
 * setConfig after every channel, so each request carries every channel handled so far. Any failure
 * is wrapped in a CustomChangeException.
 */
package com.vmware.loginsight.database;

import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.expr.DefaultParserContext;
import com.vmware.loginsight.commons.expr.ExprNode;
import com.vmware.loginsight.commons.expr.ParseError;
import com.vmware.loginsight.commons.expr.Parser;
import com.vmware.loginsight.commons.rpc.clientconnpool.DaemonCommandsClientPools;
import com.vmware.loginsight.commons.tagging.TagUtils;
import com.vmware.loginsight.config.CloudForwardingConfig;
import com.vmware.loginsight.config.ConfigReader;
import com.vmware.loginsight.config.ConfigWriter;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.LogFilterConfig;
import com.vmware.loginsight.config.LogFilterRuleDef;
import com.vmware.loginsight.config.XmlConfigReader;
import com.vmware.loginsight.daemon.protocol.commands.DaemonCommands;
import com.vmware.loginsight.daemon.protocol.commands.SetConfigRequest;
import com.vmware.loginsight.ingestion.forwarding.CloudForwarderDTO;
import com.vmware.loginsight.ingestion.forwarding.EmptyFilterExpr;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.Reader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

import liquibase.database.Database;
import liquibase.exception.CustomChangeException;

import org.apache.logging.log4j.Logger;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class CloudChannelMigrationTask extends BaseMigrationTask {

    private static final Logger logger = CustomLogger.getLogger(CloudChannelMigrationTask.class);

    /**
     * Child of the root element that holds the channel nodes.
     */
    private static final String CHANNEL_CONFIG_SECTION = "cloud";
    private static final String CHANNEL_NODE = "channel";

    /**
     * Names of children of a channel node: disk-cache-size, worker-count and relay-only keep their
     * setting in a value attribute, while tag and filter carry element text.
     */
    protected static final String FORWARDER_DISK_CACHE_SIZE = "disk-cache-size";
    protected static final String FORWARDER_WORKER_COUNT = "worker-count";
    protected static final String CHANNEL_RELAY_ONLY = "relay-only";
    protected static final String FORWARDER_TAG = "tag";
    protected static final String FORWARDER_FILTER = "filter";
    protected static final String NAME_ATTR = "name";
    protected static final String VALUE_ATTR = "value";

    /**
     * 32 << 20 equals 33,554,432, that is 32 times 2^20; the allowed range runs from 10 << 20 to
     * 200 << 20.
     */
    public static final int DEFAULT_FORWARDER_DISK_CACHE_SIZE = 32 << 20;
    public static final int MIN_FORWARDER_DISK_CACHE_SIZE = 10 << 20;
    public static final int MAX_FORWARDER_DISK_CACHE_SIZE = 200 << 20;
    /**
     * Worker counts must lie between 1 and 64; the lower bound is the literal 1 in execute.
     */
    public static final int DEFAULT_FORWARDER_WORKER_COUNT = 16;
    public static final int MAX_FORWARDER_WORKER_COUNT = 64;

    public CloudChannelMigrationTask() {
    }

    @Override
    public void execute(Database database) throws CustomChangeException {

        try {
            // New forwarders and filter rules are added to the lists these loaded sections return,
            // and both sections are then written out together.
            final CloudForwardingConfig forwardingConfig = ConfigReader
                    .getConfigSection(CloudForwardingConfig.class);
            LogFilterConfig logFilterConfig = ConfigReader
                    .getConfigSection(LogFilterConfig.class);

            // Channel settings come from the raw user config file parsed with SAXBuilder, not from
            // the typed sections above.
            String configBlob = FileUtils.getFileAsString(ConfigReader.currentUserConfigFile());
            SAXBuilder builder = new SAXBuilder();
            Element channelElement = builder.build(new StringReader(configBlob)).getRootElement()
                    .getChild(CHANNEL_CONFIG_SECTION);

            // Without a cloud element there is nothing to migrate, and the method returns without
            // sending any config.
            if (channelElement == null) {
                return;
            }

            List<Element> channels = channelElement.getChildren(CHANNEL_NODE);

            for (Element channelNode : channels) {
                String channelName = channelNode.getAttributeValue(NAME_ATTR);
                // readIntAttribute is given the default, and an out-of-range value is replaced
                // with the default as well; for example, 5 << 20 is below 10 << 20 and becomes 32
                // << 20.
                int diskCacheSize = XmlConfigReader.readIntAttribute(channelNode, FORWARDER_DISK_CACHE_SIZE,
                        VALUE_ATTR, DEFAULT_FORWARDER_DISK_CACHE_SIZE);
                if ((diskCacheSize < MIN_FORWARDER_DISK_CACHE_SIZE) || (diskCacheSize > MAX_FORWARDER_DISK_CACHE_SIZE)) {
                    logger.warn("Cache size is out of range [{}, {}] for channel '{}'. Using the default value of {}.",
                            MIN_FORWARDER_DISK_CACHE_SIZE, MAX_FORWARDER_DISK_CACHE_SIZE, channelName, DEFAULT_FORWARDER_DISK_CACHE_SIZE);
                    diskCacheSize = DEFAULT_FORWARDER_DISK_CACHE_SIZE;
                }
                int workerCount = XmlConfigReader.readIntAttribute(channelNode, FORWARDER_WORKER_COUNT, VALUE_ATTR,
                        DEFAULT_FORWARDER_WORKER_COUNT);
                // For example, a worker count of 0 or 100 falls outside 1 to 64 and becomes 16.
                if ((workerCount < 1) || (workerCount > MAX_FORWARDER_WORKER_COUNT)) {
                    logger.warn("Worker count is out of range [{}, {}] for channel '{}'. Using the default value of {}.",
                            1, MAX_FORWARDER_WORKER_COUNT, channelName, DEFAULT_FORWARDER_WORKER_COUNT);
                    workerCount = DEFAULT_FORWARDER_WORKER_COUNT;
                }

                // Read static tags.
                TreeMap<String, String> tags = new TreeMap<String, String>();
                List<Element> tagNodes = channelNode.getChildren(FORWARDER_TAG);
                for (Element tagNode : tagNodes) {
                    // Names are lowercased before the checks, so Env and env count as duplicates
                    // and the first one is kept; the TreeMap also keeps tags sorted by name.
                    String tagName = tagNode.getAttributeValue(NAME_ATTR).toLowerCase();
                    if (StringUtils.empty(tagName)) {
                        logger.warn("Ignoring empty tag for channel '{}'.", channelName);
                        continue;
                    }
                    if (tags.containsKey(tagName)) {
                        logger.warn("Ignoring duplicate tag '{}' for channel '{}'.", tagName, channelName);
                        continue;
                    }
                    // Names in TagUtils.RESERVED_KEYS are dropped so that a static tag cannot use
                    // a reserved field name.
                    if (isReservedFieldName(tagName)) {
                        logger.warn("Ignoring disallowed tag '{}' for channel '{}'.", tagName, channelName);
                        continue;
                    }
                    tags.put(tagName, StringUtils.safeString(tagNode.getTextTrim()));
                }

                // Read the filter expression.
                String filterStr = StringUtils.safeString(channelNode.getChildTextTrim(FORWARDER_FILTER));
                // Starts as an EmptyFilterExpr so a channel without filter text still gets a
                // filter object; only non-empty text is parsed.
                ExprNode filterExpr = new EmptyFilterExpr();
                try {
                    Parser filterParser = new Parser(new DefaultParserContext());
                    if (!filterStr.isEmpty()) {
                        filterExpr = filterParser.parse(filterStr);
                    }
                } catch (ParseError e) {
                    // A filter that fails to parse skips the whole channel, so no filter rule,
                    // forwarder or daemon update is made for it.
                    logger.warn("Invalid filter '{}' was encountered. Ignoring channel '{}'.", filterStr, channelName);
                    continue;
                }

                boolean relayOnly = XmlConfigReader.readBooleanAttribute(channelNode, CHANNEL_RELAY_ONLY,
                        VALUE_ATTR, false);

                // For relay-only channels, the same filter expression is also registered as a log
                // filter rule named after the channel, with the fixed arguments true and 1001.
                if (relayOnly) {
                    LogFilterRuleDef filterRule = new LogFilterRuleDef(channelName, filterExpr, true, 1001);
                    logFilterConfig.getLogFilterRules().add(filterRule);
                }
                // The channel id is a name-based UUID built from the channel name's bytes, so the
                // same name always gives the same id; getBytes uses the platform default charset.
                CloudForwarderDTO forwarder = new CloudForwarderDTO.Builder().name(channelName)
                        .cloudChannelId(UUID.nameUUIDFromBytes(channelName.getBytes()).toString())
                        .diskCacheSize(diskCacheSize)
                        .workerCount(workerCount)
                        .tags(tags)
                        .filter(filterExpr)
                        .build();
                forwardingConfig.getForwarderDTOs().add(forwarder);
                // The XML holds both sections as built so far, and the config generation is set to
                // -42.
                SetConfigRequest setConfigRequest = new SetConfigRequest()
                        .setConfigBlob(
                                ConfigWriter.generateConfigXml(Arrays
                                        .<IConfigSectionHandler>asList(forwardingConfig, logFilterConfig), (Reader) null, true))
                        .setConfigGeneration(-42);

                // Sent to the local daemon's client stub once per channel, inside the loop.
                DaemonCommands.Iface daemonCommand = DaemonCommandsClientPools.getInstance()
                        .getLocalClientStub();
                daemonCommand.setConfig(setConfigRequest);
            }
        } catch (Exception ex) {
            // Any failure, including file, XML parse and daemon errors, is rethrown as the
            // CustomChangeException that execute declares.
            throw new CustomChangeException(ex);
        }
    }

    /**
     * Receives tag names already lowercased by execute and checks them against the reserved key
     * set.
     */
    private boolean isReservedFieldName(String name) {
        return TagUtils.RESERVED_KEYS.contains(name);
    }

}

package com.vmware.loginsight.commons.logging;

import java.io.Serializable;

import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Log4J2 Appender used to send log events to a remote host.
 */
@Plugin(name = "LoLApiAppender", category = "Core", elementType = "appender")
public class LoLApiAppender extends StructuredRemoteLogAppender {
    public static final String CLUSTER_GUID_FIELD = "cluster_guid";

    protected LoLApiAppender(String name, Filter filter, Layout<? extends Serializable> layout, boolean ignoreExceptions, Property[] properties, String remoteHost) {
        super(name, filter, layout, ignoreExceptions, properties, remoteHost);
    }


    /**
     * Factory method used for Log4J object creation. Creates a new instance of a log4j2 appender,
     * falling back to the default pattern layout when no layout is given.
     */
    @PluginFactory
    public static LoLApiAppender createAppender(
            @PluginAttribute("name") String name,
            @PluginAttribute("remoteHost") String remoteHost,
            @PluginAttribute("ignoreExceptions") boolean ignoreExceptions,
            @PluginElement("Layout") Layout layout,
            @PluginElement("Filter") Filter filter) {

        Layout layoutToUse = layout;

        // A missing Layout element falls back to log4j2's default pattern layout.
        if (layoutToUse == null) {
            layoutToUse = PatternLayout.createDefaultLayout();
        }

        // No extra properties are passed to the base appender.
        Property[] properties = new Property[]{

        };

        return new LoLApiAppender(name, filter, layoutToUse, ignoreExceptions, properties, remoteHost);
    }

    /**
     * Adds no fields, so messages carry only what the base appender sets.
     */
    @Override
    protected void addFields(StructuredRemoteLogAppender.Message m, LogEvent event) {

    }

}

/*
 * Log4j2 pattern converter plugin for the "client" key, so a layout pattern using %client gets one
 * fixed value that LoggingConfig supplies, whatever the event.
 */
package com.vmware.loginsight.commons.logging;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.pattern.ConverterKeys;
import org.apache.logging.log4j.core.pattern.LogEventPatternConverter;
import org.apache.logging.log4j.core.pattern.PatternConverter;

@Plugin(name = "ClientConverter", category = PatternConverter.CATEGORY)
@ConverterKeys({"client"})
public class ClientConverter extends LogEventPatternConverter {
    // Read once when the class initializes, so a later change to LoggingConfig's default does not
    // reach already-loaded converters.
    private static final String CLIENT_VALUE = LoggingConfig.getLoggingClientMdcPropDefaultValue();

    protected ClientConverter(String name, String style) {
        super(name, style);
    }

    /**
     * Called by log4j2 pattern determination logic.
     */
    public static ClientConverter newInstance(final String[] options) {
        // Options are ignored; each call builds a new converter named and styled "client".
        return new ClientConverter("client","client");
    }

    public void format(LogEvent logEvent, StringBuilder stringBuilder) {
        // The event is not consulted, so every line gets the same text.
        stringBuilder.append(CLIENT_VALUE);
    }
}

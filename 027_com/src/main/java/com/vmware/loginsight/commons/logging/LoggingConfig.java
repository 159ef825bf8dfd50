/*
 * Rebuilds the process-wide Log4j 2 configuration in one of three modes: a rolling file under the
 * projects root, standard output, or a Socket appender aimed at a host and port. The file and
 * remote modes assemble a Properties object, serialize it into a ConfigurationSource, build a
 * PropertiesConfiguration from it and pass that to Configurator.reconfigure; the console mode uses
 * the builder API instead. The entry points driven by configuration read the Log4JConfig section
 * through ConfigReader. If anything throws, they fall back to a DEBUG default: a remote socket or
 * a log file. Every call replaces the active configuration, so the last call wins.
 */
package com.vmware.loginsight.commons.logging;

import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.environment.IInstallationNames;
import com.vmware.loginsight.config.ConfigReader;
import com.vmware.loginsight.config.Log4JConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.builder.api.AppenderComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.api.FilterComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.LayoutComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.LoggerComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.RootLoggerComponentBuilder;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;
import org.apache.logging.log4j.core.config.properties.PropertiesConfiguration;
import org.apache.logging.log4j.core.config.properties.PropertiesConfigurationBuilder;

/**
 * Holds only static members behind a private constructor, so it is used without creating
 * instances.
 */
public class LoggingConfig {
    private static final String FILE_LOGGER = "FILE";
    private static final String CONSOLE_LOGGER = "CONSOLE";
    private static final String REMOTE_LOGGER = "REMOTE";
    /**
     * Level used by the no-argument entry points and by every fallback path after an exception.
     */
    private static final Level DEFAULT_LOGGING_LEVEL = Level.DEBUG;
    /**
     * Written into the REMOTE appender's reconnectionDelayMillis property.
     */
    private static final int DEFAULT_RECONNECTION_DELAY_IN_MILLIS = 5000;

    /**
     * Together with DEFAULT_HOST, this is the target of configForDistributedLogging(Level).
     */
    private static final int DEFAULT_PORT = 59778;
    private static final String DEFAULT_HOST = "localhost";

    public static final String DEFAULT_LAYOUT = "com.vmware.loginsight.commons.logging.XPatternLayout";

    // %c - category
    // %d - date
    // %m - message
    // %t - thread
    public static final String DEFAULT_LAYOUT_PATTERN = "[%d{yyyy-MM-dd HH:mm:ss.SSSZ}] [%t%client %p] [%c] [%m]%n";
    public static final String LOGGING_CLIENT_MDC_PROP_NAME = "client";
    /**
     * Not final: it stays null until getLoggingClientMdcPropDefaultValue first fills it, and that
     * value is then reused.
     */
    private static String LOGGING_CLIENT_MDC_PROP_DEFAULT_VALUE = null;
    public static final String DEFAULT_MAX_BACKUP_INDEX  = "10";
    public static final String DEFAULT_MAX_FILE_SIZE  = "50MB";

    public static final String USAGE_LOGGER = "com.vmware.loginsight.usage";

    /**
     * Private constructor so that logging config cannot be initialised.
     */
    private LoggingConfig(){

    }

    /**
     * The same Properties feed both the serialized source and the builder's root properties. The
     * built config is initialized before Configurator.reconfigure swaps it in for the current one.
     */
    private static void reconfigureByProperties(Properties properties){
        ConfigurationSource configurationSource = convertPropertiesToLog4jConfigurationSource(properties);

        PropertiesConfiguration config = new PropertiesConfigurationBuilder()
                .setConfigurationSource(configurationSource)
                .setRootProperties(properties)
                .build();

        config.initialize();
        Configurator.reconfigure(config);
    }

    /**
     * Configures logging only for the application to log to some specific host.
     *
     * @param remoteHost host to where the logs need be redirected
     * @param port log port on the remote host
     */
    public static void configForDistributedLogging(Level level, String remoteHost, int port) {
        Properties props = distributedLoggingProps(level, remoteHost, port);
        // Routes the root logger at the given level to the REMOTE appender only; for INFO this
        // sets rootLogger to "INFO, REMOTE".
        props.setProperty("rootLogger", appendersProperty(level.toString(), REMOTE_LOGGER));
        reconfigureByProperties(props);
    }

    public static void configForDistributedLogging(Level level) {
        // Sends to localhost on port 59778.
        configForDistributedLogging(level, DEFAULT_HOST, DEFAULT_PORT);
    }

    public static void configForDistributedLogging() {
        // Uses the properties of the Log4JConfig section, with log4j.appender.*.File values
        // rebased by changeFilePaths. Any exception thrown while reading or applying them falls
        // back to DEBUG remote logging on localhost.
        try {
            Log4JConfig config = ConfigReader.getConfigSection(Log4JConfig.class);
            Properties properties = config.getConfigureProperties();
            changeFilePaths(properties);
            reconfigureByProperties(properties);
        } catch (Exception exception) {
            configForDistributedLogging(DEFAULT_LOGGING_LEVEL);
        }

    }

    public static void applyLoggingConfiguration() {
        // Takes a ready-built Configuration from the Log4JConfig section rather than Properties.
        // If reading it, initializing it, reconfiguring or printing the logger status throws,
        // logging falls back to a DEBUG rolling file at IInstallationNames.DEFAULT_LOG_FILE under
        // the projects root.
        try {
            Log4JConfig log4JConfig = ConfigReader.getConfigSection(Log4JConfig.class);
            Configuration config = log4JConfig.getLog4jConfiguration();

            config.initialize();
            Configurator.reconfigure(config);

            Log4JConfig.printLoggerStatus();
            Log4JConfig.printLoggerStatus();
        } catch (Exception e) {
            manuallyConfigureDefaultLogger(DEFAULT_LOGGING_LEVEL, IInstallationNames.DEFAULT_LOG_FILE);
        }
    }

    private static void setLoggerLevel(String packagePath, String level) {
        try {
            if (packagePath.equals("root")) {
                Configurator.setRootLevel(Level.toLevel(level));
            } else {
                Configurator.setLevel(packagePath, Level.toLevel(level));
            }
        } catch (Exception e) {
            manuallyConfigureDefaultLogger(DEFAULT_LOGGING_LEVEL, IInstallationNames.DEFAULT_LOG_FILE);
        }
    }


    /**
     * Sets up a file logger with a specific configuration.
     *
     * @param level log level
     */
    public static void manuallyConfigureDefaultLogger(Level level, String logFile) {
        // The given logFile is joined onto the projects root location, so callers pass a path
        // relative to that root.
        String absoluteLogFile = FileUtils.joinUnsafely(
                FileManager.unsafeProjectsRootLocation(), logFile);

        Properties props = new Properties();
        props.setProperty("name", "PropertiesConfig");
        props.setProperty("packages", "com.vmware.loginsight");
        props.setProperty("appenders", "file");

        // A single RollingFile appender named FILE writes the default pattern. Its rolled files
        // use the same path with .gz appended.
        props.setProperty("appender.file.type", "RollingFile");
        props.setProperty("appender.file.name", FILE_LOGGER);
        props.setProperty("appender.file.fileName", absoluteLogFile);
        props.setProperty("appender.file.filePattern", absoluteLogFile + ".gz");
        props.setProperty("appender.file.layout.type", "PatternLayout");
        props.setProperty("appender.file.layout.pattern", DEFAULT_LAYOUT_PATTERN);
        props.setProperty("appender.file.policies.type", "Policies");

        // Rolling strategy
        props.setProperty("appender.file.policies.size.type", "SizeBasedTriggeringPolicy");
        // The file rolls once it passes 10MB, and DefaultRolloverStrategy keeps at most 20 rolled
        // files.
        props.setProperty("appender.file.policies.size.size", "10MB");
        props.setProperty("appender.file.strategy.type", "DefaultRolloverStrategy");
        props.setProperty("appender.file.strategy.max", "20");

        //Set Log level here
        props.setProperty("rootLogger.level", level.toString());
        // The ref value must match the appender name FILE set above; the stdout segment of the key
        // is only an identifier.
        props.setProperty("rootLogger.appenderRef.stdout.ref", "FILE");

        reconfigureByProperties(props);
    }

    public static void configForFileLogging(String logFile) {
        // Gives DEBUG-level file logging to logFile under the projects root.
        manuallyConfigureDefaultLogger(DEFAULT_LOGGING_LEVEL, logFile);
    }

    /**
     * Sets up a console logger with the default configuration.
     */
    public static void configForConsoleLogging(Level level ) {

        // A new builder is made on each call, because createConsoleConfiguration adds its
        // components to whatever builder it receives.
        ConfigurationBuilder<BuiltConfiguration> builder = ConfigurationBuilderFactory.newConfigurationBuilder();
        Configuration configuration = createConsoleConfiguration("STD_OUT", level, builder);
        Configurator.reconfigure(configuration);
    }

    /**
     * Root logs the given level and above to Stdout, while log4j's own loggers log from DEBUG.
     * Events carrying the FLOW marker are dropped at the appender.
     */
    static Configuration createConsoleConfiguration(final String name, Level level, ConfigurationBuilder<BuiltConfiguration> builder) {
        builder.setConfigurationName(name);
        // Only errors from Log4j's own status logger are reported while this configuration is
        // built and used.
        builder.setStatusLevel(Level.ERROR);
        // A configuration-wide ThresholdFilter accepts events at DEBUG or more severe and leaves
        // the rest NEUTRAL.
        builder.add( builder.newFilter("ThresholdFilter", Filter.Result.ACCEPT, Filter.Result.NEUTRAL).addAttribute("level", Level.DEBUG) );
        AppenderComponentBuilder appenderBuilder = builder.newAppender("Stdout", "CONSOLE").addAttribute("target", ConsoleAppender.Target.SYSTEM_OUT);
        appenderBuilder.add( builder.newLayout("PatternLayout").addAttribute("pattern", "%d [%t] %-5level: %msg%n%throwable"));
        appenderBuilder.add( builder.newFilter("MarkerFilter", Filter.Result.DENY, Filter.Result.NEUTRAL).addAttribute("marker", "FLOW"));
        builder.add( appenderBuilder );
        // With additivity off, Log4j's own events reach Stdout only through this logger and not a
        // second time through root, so they are not printed twice.
        builder.add( builder.newLogger("org.apache.logging.log4j", Level.DEBUG)
                .add( builder.newAppenderRef("Stdout"))
                .addAttribute("additivity", false));
        // The root logger uses the caller's level, and both loggers share the one Stdout appender.
        builder.add( builder.newRootLogger(level)
                .add( builder.newAppenderRef("Stdout")));
        return builder.build();
    }

    public static void configForConsoleLogging() {
        configForConsoleLogging(DEFAULT_LOGGING_LEVEL);
    }

    /**
     * Keys follow the log4j 2 "appender.<name>.<prop>" form for a Socket appender named REMOTE,
     * which writes the default pattern. The reconnection delay is 5000 ms.
     */
    private static Properties distributedLoggingProps(Level level, String remoteHost, int port) {
        Properties props = new Properties();
        String key = "appender." + REMOTE_LOGGER;
        props.setProperty(key + ".type", "Socket");
        props.setProperty(key + ".name", REMOTE_LOGGER);
        props.setProperty(key + ".layout.type", "PatternLayout");
        props.setProperty(key + ".layout.pattern", DEFAULT_LAYOUT_PATTERN);
        // From here, key names the appender's threshold filter, so events below the level are
        // dropped at the socket even when a logger passes them.
        key = key + ".filter.threshold";
        props.setProperty(key + ".type", "ThresholdFilter");
        props.setProperty(key + ".level", level.toString());
        // The key is rebuilt from the appender prefix because it still carries the
        // .filter.threshold suffix.
        key = "appender." + REMOTE_LOGGER + ".host";
        props.setProperty(key, remoteHost);
        key = "appender." + REMOTE_LOGGER + ".port";
        props.setProperty(key, String.valueOf(port));
        key = "appender." + REMOTE_LOGGER + ".reconnectionDelayMillis";
        props.setProperty(key, String.valueOf(DEFAULT_RECONNECTION_DELAY_IN_MILLIS));
        // Location capture is turned on for the root logger, so caller location data is available
        // to the events sent to the socket.
        key = "rootLogger.includeLocation";
        props.setProperty(key, "true");
        return props;
    }

    public static ConfigurationSource convertPropertiesToLog4jConfigurationSource(Properties properties ) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // Properties.store writes the key=value text that the properties configuration format
            // reads back. A failure only prints a stack trace and continues with whatever was
            // written.
            properties.store(out, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
        InputStream in = new ByteArrayInputStream(out.toByteArray());

        // Stays null if ConfigurationSource cannot read the stream; the error goes to stderr and
        // the caller gets null.
        ConfigurationSource configSrc = null;
        try {
            configSrc = new ConfigurationSource(in);
        } catch (IOException i) {
            System.err.println(i);
        }
        return configSrc;
    }

    private static Properties getDefaultLoggingSchema( String logAppenderName, Level level) {
        Properties props = new Properties();

        props.setProperty("status", "warn");
        props.setProperty("name", "PropertiesConfig");

    props.setProperty("appender."+ logAppenderName +".type", "RollingFile");
    props.setProperty("appender."+ logAppenderName +".name", logAppenderName);
    props.setProperty("appender."+ logAppenderName +".layout.type", "PatternLayout");
    props.setProperty("appender."+ logAppenderName +".layout.pattern", DEFAULT_LAYOUT_PATTERN);
    props.setProperty("appender."+ logAppenderName +".policies.type", "Policies");
    props.setProperty("appender."+ logAppenderName +".policies.size.type", "SizeBasedTriggeringPolicy");
    props.setProperty("appender."+ logAppenderName +".policies.size.size", "500MB");
    props.setProperty("appender."+ logAppenderName +".strategy.type", "DefaultRolloverStrategy");
    props.setProperty("appender."+ logAppenderName +".strategy.max", "10");

        return props;
    }

    private static void addAll(Properties props1, Properties props2) {
        for (Object key: props1.keySet()){
            String keyStr = (String) key;
            String value = props1.getProperty(keyStr);
            props2.setProperty(keyStr, value);
        }
    }

    /**
     * Rewrites values in place, and only for keys that start with log4j.appender. and end in
     * .File. For example, log4j.appender.A.File=logs/a.log gets the projects root joined in front.
     * Every other key is set back to its own value. Updating existing keys while iterating over
     * keySet changes values only, never the set of keys.
     */
    public static void changeFilePaths(Properties props) {
        for (Object key: props.keySet()) {
            String property = (String)key;
            String value = props.getProperty(property);
            String newValue = value;
            if(property.startsWith("log4j.appender.") && property.endsWith(".File")){
                newValue = FileUtils.joinUnsafely(FileManager.unsafeProjectsRootLocation(), value);
            }
            props.setProperty(property, newValue);
        }
    }

    public static void removeLocalLogAppenders() {
    }


    private static void removeLocalAppenders(Logger logger) {
    }

    public static String getLoggingClientMdcPropDefaultValue() {
        // The IP lookup of the current host runs only while the cached value is null; later calls
        // return the stored "/" plus address string.
        if (LOGGING_CLIENT_MDC_PROP_DEFAULT_VALUE == null) {
            LOGGING_CLIENT_MDC_PROP_DEFAULT_VALUE = "/" + NetUtils.getIPForCurrentHost();
        }
        return LOGGING_CLIENT_MDC_PROP_DEFAULT_VALUE;
    }

    /**
     * Builds the level followed by comma-separated appender names. For example, ("DEBUG",
     * "REMOTE", "FILE") gives "DEBUG, REMOTE, FILE", and with no appenders the result is just the
     * level.
     */
    private static String appendersProperty(String level, String... appendersName) {
        StringBuffer property = new StringBuffer();
        property.append(level);
        for (String appender : appendersName) {
            property.append(", " + appender);
        }
        return property.toString();
    }
}

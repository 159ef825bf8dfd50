/*
 * Reads the logging configuration section into per-event visibility flags, snapshots of its
 * properties and appenders, and a live log4j2 Configuration built from its XML, after forcing the
 * basePath property to the projects root. merge layers the given element over the stored
 * originalElement: defaults the user left out are copied in, and then loadElement runs on the
 * result. loadElement must have run before getLog4jConfiguration, getLolRemoteHost or
 * generateVisibleRoot return loaded data. generateVisibleRoot writes back only properties and
 * event flags, comparing current properties against those loaded from originalElement.
 */
package com.vmware.loginsight.config;

import com.vmware.loginsight.commons.collections.TinyMap;
import com.vmware.loginsight.commons.enums.UsageEventType;
import com.vmware.loginsight.commons.environment.FileManager;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.ConfigurationFactory;
import org.apache.logging.log4j.core.config.ConfigurationSource;
import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class Log4JConfig extends SimpleWriteableSectionHandler
{
    public static final String CONFIG_SECTION = "logging";
    public static final String CONFIGURATION_TAG = "configuration";
    public static final String PROPERTIES_TAG = "properties";
    public static final String APPENDERS_TAG = "appenders";
    public static final String LOGGERS_TAG = "loggers";
    public static final String PROPERTY_TAG = "property";

    protected static final String NAME_ATT = "name";
    protected static final String BASEPAT_ATT = "basePath";

    /**
     * Replaced by each loadElement call; null until the first successful load.
     */
    Configuration configuration;

    /**
     * Property name to text from the last load; refilled in place, never reassigned.
     */
    Map<String, String> configProperties = new HashMap<String, String>();
    /**
     * Properties of originalElement's configuration, the baseline for skipping defaults in
     * generateVisibleRoot; stays empty when there is no original element.
     */
    Map<String, String> origConfigProperties = new HashMap<String, String>();

    /**
     * Cloned appender elements from the last load, searched by getLolRemoteHost.
     */
    List<Element> configAppenders = new LinkedList<Element>();

    protected Properties properties = new Properties();

    public static final boolean DEFAULT_SHOW = true;
    public static final String EVENT_ATT = "enabled";
    public static final String REMOTE_HOST_PROP = "RemoteHost";
    public static final String LOL_APPENDER_NAME = "LoL";
    public static final String DEFAULT_LOL_HOST = "logs.example";
    public static final String LOL_APPENDER_CLASS = "com.vmware.loginsight.commons.logging.LoLApiAppender";
    protected static final String APPENDER_PROP_NAME_PREFIX = "log4j.appender.";
    public static final String LOL_PROP_KEY = "log4j.appender.LoL";
    public static final String LOL_REMOTE_HOST_PROP_KEY = "log4j.appender.LoL.RemoteHost";

    /**
     * Event flags; events not in the map fall back to DEFAULT_SHOW through checkEvent.
     */
    protected final Map<UsageEventType, Boolean> logMessages = new TinyMap<UsageEventType, Boolean>();

    /**
     * Rewrites only the first property child whose name attribute is basePath, ignoring case, and
     * reports whether one was found. Example: a property named "BasePath" holding "/x" gets the
     * projects root location as its text, and true is returned.
     */
    private static boolean correctBasePath(Element propertiesEl)
    {
        @SuppressWarnings("unchecked")
        List<Element> properties = propertiesEl.getChildren(PROPERTY_TAG);
        for (Element e : properties)
        {
            String value = e.getAttributeValue(NAME_ATT);
            if (BASEPAT_ATT.equalsIgnoreCase(value))
            {
                String newValue = FileManager.unsafeProjectsRootLocation();
                e.setText(newValue);
                return true;
            }
        }
        return false;

    }

    public Configuration getLog4jConfiguration()
    {
        return configuration;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void loadElement(Element element) throws Exception
    {
        // Order matters: the event flags are read first, then the three required children are
        // checked, then basePath is rewritten so that both the property snapshot and the built
        // Configuration see the new value, and the Configuration is built last from the edited
        // tree.
        Element configurationEl = element.getChild(CONFIGURATION_TAG);

        for (UsageEventType event : UsageEventType.getEventArray())
        {
            // Reads the enabled attribute of the child named by the event string, defaulting to
            // true.
            boolean show = (XmlConfigReader.readBooleanAttribute(element, event.getEventString(), EVENT_ATT, DEFAULT_SHOW));
            logMessages.put(event, show);
        }

        Element propertiesEl = configurationEl.getChild(PROPERTIES_TAG);
        Element appendersEl = configurationEl.getChild(APPENDERS_TAG);
        Element loggersEl = configurationEl.getChild(LOGGERS_TAG);
        // When this throws, logMessages already holds the new flags, while the other fields keep
        // the values from the previous load.
        if (propertiesEl == null || appendersEl == null || loggersEl == null)
        {
            throw new Exception("Incorrect format for logging section.");
        }

        // A missing basePath is only logged, and loading continues with the XML as it is.
        if (!correctBasePath(propertiesEl))
        {
            logger.error("basePath property was not properly modified. Expect logging incorrect place.");
        }

        setProperties(loadProperties(propertiesEl));
        // The original's properties are read without the basePath rewrite; generateVisibleRoot
        // never writes basePath, so that difference never shows in its output.
        if (this.originalElement != null)
        {
            Element origConfigurationEl = this.originalElement.getChild(CONFIGURATION_TAG);
            Element origPropertiesEl = origConfigurationEl.getChild(PROPERTIES_TAG);
            setOrigProperties(loadProperties(origPropertiesEl));
        }


        configAppenders = loadAppenders(appendersEl);

        XMLOutputter output = new XMLOutputter();
        // XMLOutputter emits no declaration for a lone element, so one is prepended, and the
        // string is turned into UTF-8 bytes for the source.
        String context = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" + output.outputString(configurationEl);
        ConfigurationSource source = new ConfigurationSource(IOUtils.toInputStream(context, Charset.forName("UTF-8")));
        // A new Configuration object replaces the previous one; nothing here starts it or installs
        // it as the active logging setup.
        configuration = ConfigurationFactory.getInstance().getConfiguration(null, source);
    }

    /**
     * Takes every child, not only property elements, keyed by the name attribute. A later
     * duplicate name overwrites the earlier one, and a child without a name is stored under the
     * null key.
     */
    private static Map<String, String> loadProperties(Element propertiesEl)
    {
        Map<String, String> map = new HashMap<String, String>();
        @SuppressWarnings("unchecked")
        List<Element> propertyList = propertiesEl.getChildren();
        for (Element e : propertyList)
        {
            map.put(e.getAttributeValue(NAME_ATT), e.getText());
        }
        return map;
    }

    /**
     * Clears and refills rather than reassigning, so the field keeps the same map instance.
     */
    private void setProperties(Map<String, String> map)
    {
        configProperties.clear();
        configProperties.putAll(map);
    }
    private void setOrigProperties(Map<String, String> map)
    {
        origConfigProperties.clear();
        origConfigProperties.putAll(map);
    }


    /**
     * Each child is cloned, so the list holds detached copies rather than elements of the loaded
     * tree.
     */
    private static List<Element> loadAppenders(Element appendersEl)
    {
        List<Element> list = new LinkedList<Element>();

        List<Element> appenderList = appendersEl.getChildren();
        for (Element e : appenderList)
        {
            list.add((Element) e.clone());
        }
        return list;
    }

    @Override
    public void merge(Element element) throws Exception
    {
        // Without overwrite and with an original present, a clone of the user element is filled
        // from the original. The configuration child is merged more deeply, and any other
        // top-level child is copied only when the user has no child of that name.
        if (!XmlConfigReader.overwriteChildren(element) && this.originalElement != null)
        {
            Element mergedElement = (Element) element.clone();

            @SuppressWarnings("unchecked")
            List<Element> defaultChildren = originalElement.getChildren();
            for (Element e : defaultChildren)
            {
                if (e.getName().equalsIgnoreCase(CONFIGURATION_TAG))
                {
                    Element mergedConfigEl = getChildOrCreate(mergedElement, CONFIGURATION_TAG);
                    mergeConfigurationFromOriginal(mergedConfigEl, e);
                }
                else
                {
                    Element userChild = mergedElement.getChild(e.getName());
                    if (userChild == null)
                    {
                        mergedElement.addContent((Element) e.clone());
                    }
                }
            }

            // loadElement takes its flags from the merged tree, which includes event children
            // copied from the original.
            loadElement(mergedElement);

            //merge messages
            for (UsageEventType event : UsageEventType.getEventArray())
            {
                boolean def = checkEvent(event);
                boolean show = (XmlConfigReader.readBooleanAttribute(element, event.getEventString(), EVENT_ATT, def));
                logMessages.put(event, show);
            }
        }
        else
        {
            // Overwrite requested or no original: the element is loaded as given, and no defaults
            // are filled in.
            loadElement(element);
        }
    }

    @SuppressWarnings("unchecked")
    private void mergeConfigurationFromOriginal(Element mergedConfigurationEl, Element origConfigurationEl)
    {
        // Original attributes replace user attributes of the same name, so for attributes on
        // configuration the defaults win.
        List<Attribute> list = origConfigurationEl.getAttributes();
        for (Attribute e : list)
        {
            mergedConfigurationEl.setAttribute((Attribute) e.clone());
        }

        List<Element> defaultChildren = origConfigurationEl.getChildren();
        for (Element e : defaultChildren)
        {
            // Properties merge per name. Any other child, such as appenders or loggers, is taken
            // whole from the original only when the user has none, so a user appenders block
            // replaces the default block entirely.
            if (e.getName().equalsIgnoreCase(PROPERTIES_TAG))
            {
                Element mergedProperties = getChildOrCreate(mergedConfigurationEl, PROPERTIES_TAG);
                mergePropertiesFromOriginal(mergedProperties, e);
            }
            else
            {
                Element userChild = mergedConfigurationEl.getChild(e.getName());
                if (userChild == null)
                {
                    mergedConfigurationEl.addContent((Element) e.clone());
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void mergePropertiesFromOriginal(Element mergedPropertiesEl, Element origPropertiesEl)
    {
        // Adds the original properties whose names the user did not set. Example: the user sets A,
        // and the original has A and B, so the result holds the user's A plus the original B.
        Set<String> mergedProps = new HashSet<String>();
        List<Element> mergedPropertyList = mergedPropertiesEl.getChildren();
        for (Element e : mergedPropertyList)
        {
            mergedProps.add(e.getAttributeValue(NAME_ATT));
        }

        List<Element> origPropertyList = origPropertiesEl.getChildren();
        for (Element e : origPropertyList)
        {
            if (!mergedProps.contains(e.getAttributeValue(NAME_ATT)))
            {
                mergedPropertiesEl.addContent((Element) e.clone());
            }
        }
    }


    public Properties getConfigureProperties()
    {
        return properties;
    }

    public String getLolRemoteHost()
    {
        // Returns the remoteHost attribute of the first appender named "LoL", or null when no
        // appender has that name.
        if (configAppenders == null)
        {
            return null;
        }

        for (Element e : configAppenders)
        {
            if (e.getAttributeValue("name").equals(LOL_APPENDER_NAME))
            {
                return e.getAttributeValue("remoteHost");
            }
        }
        return null;
    }

    public void setProperty(String key, String value)
    {
        properties.setProperty(key, value);
    }

    public boolean checkEvent(UsageEventType type)
    {
        // Events never loaded report DEFAULT_SHOW.
        if (logMessages.containsKey(type))
        {
            return logMessages.get(type);
        }
        //return default
        return DEFAULT_SHOW;
    }

    @Override
    public Element generateVisibleRoot(boolean outputDefaults)
    {
        // Only the properties and the event flags are rebuilt; appenders and loggers are not
        // written back.
        Element loggingEl = new Element(CONFIG_SECTION);

        Element configurationEl = new Element(CONFIGURATION_TAG);
        Element propertiesEl = new Element(PROPERTIES_TAG);
        loggingEl.addContent(configurationEl);
        configurationEl.addContent(propertiesEl);

        for (Map.Entry<String, String> e : configProperties.entrySet())
        {
            //never write out the base path; unless defaults are wanted, skip properties missing from or equal to the defaults
            if (e.getKey().equalsIgnoreCase(BASEPAT_ATT)
                    || !outputDefaults && (!origConfigProperties.containsKey(e.getKey()) || origConfigProperties.get(e.getKey()).equalsIgnoreCase(configProperties.get(e.getKey()))))
            {
                continue;
            }

            // Example with outputDefaults false: the default "info" and the current "debug" gives
            // a written property, while "DEBUG" against "debug" is skipped because the comparison
            // ignores case.
            Element propertyEl = new Element(PROPERTY_TAG);
            propertyEl.setAttribute(NAME_ATT, e.getKey());
            propertyEl.setText(e.getValue());
            propertiesEl.addContent((Element) propertyEl.clone());
        }

        for (UsageEventType event : logMessages.keySet())
        {
            XmlConfigSetter.setAttributeValue(loggingEl, event.getEventString(), EVENT_ATT, String.valueOf(logMessages.get(event)), !outputDefaults, String.valueOf(DEFAULT_SHOW));
        }
        return loggingEl;
    }

    @Override
    public String getConfigSectionName()
    {
        return CONFIG_SECTION;
    }

    public static void printLoggerStatus()
    {
    }
}

/*
 * Reads typed configuration values from attributes of named child elements of a JDOM element and
 * falls back to a caller-supplied default instead of throwing. Every read method follows the same
 * path: a null parent, a missing child or unusable attribute text each return the default. Only
 * the first matching child is consulted, because getChild returns a single element. The numeric
 * readers also catch NumberFormatException, so malformed text yields the default.
 * overwriteChildren differs from the readers in that it checks an attribute on the given element
 * itself rather than on a child.
 */
package com.vmware.loginsight.config;

import com.vmware.loginsight.commons.StringUtils;

import org.jdom.Element;

/**
 * Class for reading config values from xml objects
 */
public class XmlConfigReader {
    
    /**
     * Attribute name read by overwriteChildren; its value is compared to true without regard to
     * letter case.
     */
    public static final String OVERWRITE_CHILDREN = "overwrite-children";
    
    public static boolean overwriteChildren(Element element) {
        if (element != null) {
            String value = element.getAttributeValue(OVERWRITE_CHILDREN);
            // Matching ignores case, so TRUE or True both count; a missing attribute gives null,
            // which equalsIgnoreCase treats as unequal, so the result is false.
            return "true".equalsIgnoreCase(value);
        } else {
            return false;
        }
    }
    
    /**
     * Returns the attribute value of the named child element, or the default value
     * if the element or the attribute is missing.
     * 
     * @param configElement
     * @param elementName
     * @param attributeName
     * @param defaultValue
     * @return might be <code>null</code>
     */
    public static String readStringAttribute(Element configElement, String elementName, String attributeName, String defaultValue) {
        if (configElement == null) {
            return defaultValue;
        }
        // getChild returns only the first direct child with this name, so any later children with
        // the same name are ignored.
        Element element = configElement.getChild(elementName);
        if (element == null) {
            return defaultValue;
        }

        String value = element.getAttributeValue(attributeName);
        // An attribute that is present but empty comes back as the empty string rather than the
        // default, unlike the numeric readers.
        if (value == null) {
            return defaultValue;
        } else {
            return value;
        }
    }

    public static int readIntAttribute(Element configElement, String elementName, String attributeName, int defaultValue) {
        if (configElement == null) {
            return defaultValue;
        }
        Element element = configElement.getChild(elementName);
        if (element == null) {
            return defaultValue;
        }
        
        String attr = element.getAttributeValue(attributeName);
        // Text judged empty by StringUtils.empty goes straight to the default without going
        // through the parse and exception path.
        if (StringUtils.empty(attr)) {
            return defaultValue;
        }
        
        int value;
        try {
            // parseInt accepts an optional sign but no surrounding whitespace or decimal point:
            // "42" gives 42, while " 42" or "4.2" throw and fall back to the default, as do values
            // outside int range.
            value = Integer.parseInt(attr);
        } catch (NumberFormatException nfe) {
            value = defaultValue;
        }
        
        return value; 
    }
    
    public static long readLongAttribute(Element configElement, String elementName, String attributeName, long defaultValue) {
        if (configElement == null) {
            return defaultValue;
        }
        Element element = configElement.getChild(elementName);
        if (element == null) {
            return defaultValue;
        }
        
        String attr = element.getAttributeValue(attributeName);
        if (StringUtils.empty(attr)) {
            return defaultValue;
        }
        
        long value;
        try {
            // Follows the same rules as the int reader, but the wider range means "3000000000"
            // parses here, while readIntAttribute would return the default for it.
            value = Long.parseLong(attr);
        } catch (NumberFormatException nfe) {
            value = defaultValue;
        }
        
        return value; 
    }
    
    public static double readDoubleAttribute(Element configElement, String elementName, String attributeName, double defaultValue) {
        if (configElement == null) {
            return defaultValue;
        }
        Element element = configElement.getChild(elementName);
        if (element == null) {
            return defaultValue;
        }
        
        String attr = element.getAttributeValue(attributeName);
        if (StringUtils.empty(attr)) {
            return defaultValue;
        }
        
        double value;
        try {
            // parseDouble trims surrounding whitespace and accepts forms such as "1e3" (1000.0),
            // "NaN" and "Infinity", so those are returned rather than the default.
            value = Double.parseDouble(attr);
        } catch (NumberFormatException nfe) {
            value = defaultValue;
        }
        
        return value; 
    }

    public static float readFloatAttribute(Element configElement, String elementName, String attributeName, float defaultValue) {
        if (configElement == null) {
            return defaultValue;
        }
        Element element = configElement.getChild(elementName);
        if (element == null) {
            return defaultValue;
        }
        
        String attr = element.getAttributeValue(attributeName);
        if (StringUtils.empty(attr)) {
            return defaultValue;
        }
        
        float value;
        try {
            // Text too large for a float parses to Infinity instead of throwing; "1e40" therefore
            // returns Infinity, not the default.
            value = Float.parseFloat(attr);
        } catch (NumberFormatException nfe) {
            value = defaultValue;
        }
        
        return value; 
    }
    
    public static boolean readBooleanAttribute(Element configElement, String elementName, String attributeName, boolean defaultValue) {
        if (configElement == null) {
            return defaultValue;
        }
        Element element = configElement.getChild(elementName);
        if (element == null) {
            return defaultValue;
        }
        
        String value = element.getAttributeValue(attributeName);
        // Only true or false in any letter case are recognised; anything else, including a missing
        // attribute, "yes" or "1", yields the default.
        if ("false".equalsIgnoreCase(value)) {
            return false;
        }  else if ("true".equalsIgnoreCase(value)) {
            return true;
        }
        else {
            return defaultValue;
        }
    }
}

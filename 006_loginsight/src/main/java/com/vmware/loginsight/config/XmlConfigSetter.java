package com.vmware.loginsight.config;

import com.vmware.loginsight.commons.GeneralUtils;

import org.jdom.Element;

/**
 * Edits an XML document (JDOM XML Element) using methods similar to 
 * XML DOM methods.
 */
public class XmlConfigSetter {
    
    public static class MissingElementException extends Exception {
        private static final long serialVersionUID = 1L;
        
        public MissingElementException(String message) {
            super(message);
        }
    }
    
    /**
     * Sets the value for a given element's attribute.
     * 
     * If the element doesn't exist, it is created with the specified attribute.
     * 
     * @param parent
     * @param elmtName
     * @param attrName
     * @param attrValue
     */
    public static void setAttributeValue(Element parent, 
                                         String elmtName, String attrName, 
                                         String attrValue) {
        if (parent == null) {
            return;
        }
        
        Element element = parent.getChild(elmtName);

        if (element != null) {  //  Element exists. Overwrite attribute
            element.setAttribute(attrName, attrValue);
        } else {  // Element didn't exist. Create and add
            element = new Element(elmtName); 
            element.setAttribute(attrName, attrValue);
            parent.addContent((Element)element.clone());
        }
    }
    
    /**
     * Sets the value for a given element's attribute.
     * 
     * @param parent 
     * @param elementName
     * @param attributeName
     * @param attributeValue
     * @param ignoreDefault
     * @param defaultValue
     */
    public static void setAttributeValue(Element parent, 
                                         String elementName, String attributeName, 
                                         String attributeValue, 
                                         boolean ignoreDefault, String defaultValue) {
        
        if (ignoreDefault) {
            setAttributeValueIfNotDefault(parent, elementName, attributeName, 
                                          attributeValue, defaultValue);    
        } else {
            setAttributeValue(parent, elementName, attributeName, attributeValue);
        }
    }
    
    /**
     * Sets the value for a given element's attribute.
     * 
     * @param parent 
     * @param elementName
     * @param attributeName
     * @param attributeValue
     * @param defaultValue
     */
    public static void setAttributeValueIfNotDefault(Element parent, 
                                                     String elementName, 
                                                     String attributeName, 
                                                     String attributeValue, 
                                                     String defaultValue) {
        if (parent == null) {
            return;
        }
        
        Element element = parent.getChild(elementName);

        if (GeneralUtils.safeEquals(attributeValue, defaultValue)) {
            if (element != null) {
                parent.removeChild(elementName);
            }
        } else {
            if (element != null) {  //  Element exists. Set attribute
                element.setAttribute(attributeName, attributeValue);
            } else {  // Element didn't exist. Create element and add it
                element = new Element(elementName); 
                element.setAttribute(attributeName, attributeValue);
                parent.addContent((Element)element.clone());
            }
        }
    }
    
    /**
     * Only sets attribute if the element exists.
     * @param parent
     */
    public static void setAttributeValueForExistingElement(Element parent,
                                                           String elmtName,
                                                           String attrName,
                                                           String attrValue) throws MissingElementException {
        if (parent == null) {
            return;
        }
        
        Element elmt = parent.getChild(elmtName);

        if (elmt != null) {  //  Element exists. Set attribute
            elmt.setAttribute(attrName, attrValue);
        } else {  // Element doesn't exist. Throw exception
            throw new MissingElementException("No element found: " + 
                                              elmtName);
        }
    }
}

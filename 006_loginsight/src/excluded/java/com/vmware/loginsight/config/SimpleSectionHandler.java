package com.vmware.loginsight.config;

import java.io.OutputStream;
import java.util.List;

import org.jdom.Element;

public abstract class SimpleSectionHandler implements IConfigSectionHandler {
    /**
     * hold the raw XML element of the default configuration from the code.
     */
    protected Element originalElement = null;
    
    /**
     * Default load for configuration section. Saves the raw element for later merges
     * and loads it. The method is final so subclasses cannot call load() and
     * loadElement() in the wrong order.
     */
    public final void load(Element el) throws Exception
    {
        /*
         * saved raw XML, used as the base for later merges
         */
        originalElement = el;
        loadElement(el);
    }
    
    protected abstract void loadElement(Element el) throws Exception;
    
    abstract public void merge(Element el) throws Exception;

    protected void mergeFirstChild(Element el) throws Exception
    {
        /*
         * only do merge when current is not overwriteChildren and an original element was loaded,
         * otherwise load the current element as is
         */
        if (!XmlConfigReader.overwriteChildren(el) && originalElement != null) {
            Element mergedElement = mergeFirstChild(el, originalElement);
            loadElement(mergedElement);
        }
        else
        {
            loadElement(el);
        }
    }

    protected static Element mergeFirstChild(Element el, Element configDefault) throws Exception
    {
    	Element merged = (Element) el.clone();

    	// add default children the user element does not have
    	List<Element> defaultChilds = configDefault.getChildren();
    	for (Element e : defaultChilds)
    {
            Element userChild = merged.getChild(e.getName());
            if (userChild == null)
            {
                // Add clone of default child element
                merged.addContent((Element) e.clone());
            }
    }
    return merged;
    }

    public void store(OutputStream os, boolean outputDefaults) throws Exception {
        throw new UnsupportedOperationException("to be implemented");
    }
}

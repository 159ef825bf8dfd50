package com.vmware.loginsight.config;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public abstract class SimpleWriteableSectionHandler extends SimpleSectionHandler {
    protected static final Logger logger = Logger.getLogger(SimpleWriteableSectionHandler.class);
    
    abstract public Element generateVisibleRoot(boolean outputDefaults);
    
    /**
     * Store the content of the section into a output stream.
     * 
     * @param os
     *            the output stream to receive the XML content.
     * @throws Exception
     */
    public void store(OutputStream os, boolean outputDefaults) throws Exception {
        Element root = generateVisibleRoot(outputDefaults); 
        if ((root != null) && ((root.getContentSize() > 0) || shouldWriteEmptySection()))
        {
            XMLOutputter outputter = new XMLOutputter(XML_OUTPUT_FORMAT);
            outputter.output(root, os);                       
        }
    }
    
    // Whether the section is to be written into config file even if it is completely empty (no content).
    public boolean shouldWriteEmptySection(){ return false; }
    
    public String toXmlString(boolean outputDefaults){
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            store(os, outputDefaults);
        } catch (Exception e) {
            logger.error("Failed to get config as XML string", e);
        }
        return os.toString();
    }
}

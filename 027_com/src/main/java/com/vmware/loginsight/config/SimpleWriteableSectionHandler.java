/*
 * Base for section handlers that can serialize themselves. A subclass builds a JDOM element, and
 * store writes it to the stream only when it is non-null and either has content or
 * shouldWriteEmptySection is overridden to return true.
 */
package com.vmware.loginsight.config;

import com.vmware.loginsight.lib.CustomLogger;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.apache.logging.log4j.Logger;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public abstract class SimpleWriteableSectionHandler extends SimpleSectionHandler {

    protected static final Logger logger = CustomLogger.getLogger(SimpleWriteableSectionHandler.class);

    public abstract Element generateVisibleRoot(boolean leaveOutDefaults);

    @Override
    public void store(OutputStream os, boolean leaveOutDefaults) throws Exception {
        Element rootNode = generateVisibleRoot(leaveOutDefaults);
        if (rootNode != null && (rootNode.getContentSize() > 0 || shouldWriteEmptySection())) {
            new XMLOutputter(XML_OUTPUT_FORMAT).output(rootNode, os);
        }
    }

    public boolean shouldWriteEmptySection() {
        return false;
    }

    /**
     * Any exception from store is logged, not thrown, so the result holds whatever was written
     * before the failure, possibly an empty string; the bytes are decoded with the platform
     * default charset.
     */
    public String toXmlString(boolean leaveOutDefaults) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            store(baos, leaveOutDefaults);
        } catch (Exception e) {
            logger.error("Failed to get config as XML string", e);
        }
        return baos.toString();
    }
}

package com.vmware.loginsight.config;

import java.io.OutputStream;

import org.jdom.Element;
import org.jdom.output.Format;

public interface IConfigSectionHandler
{
	static final Format XML_OUTPUT_FORMAT = Format.getPrettyFormat().setLineSeparator(System.getProperty("line.separator"));

	/**
	 * Load section from configuration file.
	 * 
	 * @param el
	 *            the XML element pointed to the configuration section.
	 * @throws Exception
	 */
	public abstract void load(Element el) throws Exception;

    /**
     * Merge the configuration the user specified in the configuration file with
     * the current configuration. Defaults values for properties that are not
     * specified by the user need to flow through.
     * 
     * @param el
     *        the XML element pointed to the configuration section.
     */
    public abstract void merge(Element el) throws Exception;

	/**
	 * Store the content of the section into a output stream.
	 * 
	 * @param os
	 *            the output stream to receive the XML content.
	 * @throws Exception
	 */
	public void store(OutputStream os, boolean outputDefaults) throws Exception;

	/**
	 * Name of configuration section which this class knows to handle.
	 * 
	 * @return name of configuration section
	 */
	public String getConfigSectionName();
}

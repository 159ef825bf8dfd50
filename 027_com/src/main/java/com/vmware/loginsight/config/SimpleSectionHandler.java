/*
 * Base for configuration section handlers that keeps the first element passed to load as a
 * baseline. Subclasses parse through loadElement and can implement merge with mergeFirstChild,
 * which fills gaps in a later element from that baseline. If merge runs before load, there is no
 * baseline and the new element is parsed as is.
 */
package com.vmware.loginsight.config;

import java.io.OutputStream;
import java.util.List;

import org.jdom.Element;

public abstract class SimpleSectionHandler implements IConfigSectionHandler {
	protected Element originalElement = null;

	public SimpleSectionHandler() {
	}

	@Override
	public final void load(Element element) throws Exception {
		originalElement = element;
		// Merged loads go straight to loadElement, so the baseline stays the element from the last
		// load call.
		loadElement(element);
	}

	protected abstract void loadElement(Element element) throws Exception;

	@Override
	public abstract void merge(Element element) throws Exception;

	protected void mergeFirstChild(Element element) throws Exception {
		// With overwriting requested or no baseline, the new element replaces the previous
		// settings entirely.
		if (XmlConfigReader.overwriteChildren(element) || originalElement == null) {
			loadElement(element);
			return;
		}
		Element mergedElement = mergeFirstChild(element, originalElement);
		loadElement(mergedElement);
	}

	protected static Element mergeFirstChild(Element element, Element originalElement) throws Exception {
		// The copy keeps the caller's element unchanged. Matching is by child name at the top
		// level only: baseline <a/><b/> merged into user <b x="1"/> gives <b x="1"/><a/>, with
		// missing children appended at the end.
		Element mergedElement = (Element) element.clone();
		List<Element> defaultChilds = originalElement.getChildren();
		for (Element e : defaultChilds) {
			Element userChild = mergedElement.getChild(e.getName());
			if (userChild == null) {
				mergedElement.addContent((Element) e.clone());
			}
		}
		return mergedElement;
	}

	@Override
	public void store(OutputStream output, boolean outputDefaults)
			throws Exception {
		throw new UnsupportedOperationException("to be implemented");
	}

	/**
	 * Adds an empty child to the parent when none with that name exists, so calling this changes
	 * the parent.
	 */
	protected static Element getChildOrCreate(Element parent, String childName) {
		Element child = parent.getChild(childName);
		if (child == null) {
			child = new Element(childName);
			parent.addContent(child);
		}
		return child;
	}

}

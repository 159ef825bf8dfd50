/*
 * Sends each top-level child of one XML configuration root to a handler for that section, and
 * writes the sections back under the same root. registerSectionHandler and ignoreSection set up
 * the routing. load then records each child as a name/handler pair in the ordered sections list,
 * and store rebuilds the root's element children from each handler's output in that order. A
 * Configurator is itself a section handler, so it can be nested for sub-sections.
 */
package com.vmware.loginsight.config;

import com.vmware.loginsight.commons.collections.Pair;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.filter.ContentFilter;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class Configurator
implements IConfigSectionHandler
{
    /**
     * Handler for sections with no registered handler: it keeps the element it was loaded with and
     * returns that same element as its visible root, so an unrecognised section still stays in the
     * sections list.
     */
    private static class DummySectionHandler extends SimpleWriteableSectionHandler {
        private Element element;
        @Override
        protected void loadElement(Element conf) {
            element = conf;
        }
        @Override
        public void merge(Element element) throws Exception {
            super.mergeFirstChild(element);
        }
        @Override
        public Element generateVisibleRoot(boolean outputDefaults) {
            return element;
        }
        @Override
        public String getConfigSectionName() {
            return "";
        }
    }


    /**
     * Clone of the root passed to load. store reads its name and replaces its element children, so
     * load must have run with a non-null root before store is called.
     */
    private Element rootElement;

    /**
     * Maps section names to handlers; ignoreSection stores a null value here.
     */
    protected Map<String, IConfigSectionHandler> handlers = new HashMap<String, IConfigSectionHandler>();
    protected Set<String> ignoredSections;

    /**
     * Name/handler pairs in load or insertion order; store writes sections in this order, and load
     * appends to it without clearing.
     */
    protected List<Pair<String, IConfigSectionHandler>> sections = new LinkedList<>();

    public Configurator() {
        ignoredSections = new HashSet<>();
    }

    /**
     * Each new pair replaces, in place, the first existing pair whose name matches ignoring case,
     * and is removed from newSections through its iterator; what remains is appended. For example,
     * sections [a, b] with new [B2, c] gives [a, B2, c], and newSections ends as [c], so the list
     * passed in must be modifiable.
     */
    public void replaceSections(List<Pair<String, IConfigSectionHandler>> newSections) {
        if (newSections != null) {
            for(Iterator<Pair<String, IConfigSectionHandler>> iterator = newSections.iterator(); iterator.hasNext();) {
                Pair<String, IConfigSectionHandler> newSection = iterator.next();

                Pair<String, IConfigSectionHandler> toRemove = null;
                for(Pair<String, IConfigSectionHandler> existingSection : sections) {
                    if (existingSection.getFirst().equalsIgnoreCase(newSection.getFirst())) {
                        toRemove = existingSection;
                        break;
                    }
                }
                if (toRemove != null) {
                    int position = sections.indexOf(toRemove);
                    sections.remove(toRemove);
                    sections.add(position, newSection);
                    iterator.remove();
                }
            }
            sections.addAll(newSections);
        }
    }

    @Override
    public void load(Element conf) throws Exception {
        if (conf == null) return;

        rootElement = (Element)conf.clone();  // Hold on to this document.

        List<Element> topLevel = conf.getChildren();

        for(Element elmt : topLevel) {
            String section = elmt.getName();

            // Ignored names are skipped before the handler lookup, so the null that ignoreSection
            // stored is never used as a handler.
            if (ignoredSections.contains(section)) continue;

            IConfigSectionHandler handler = handlers.get(section);

            if (handler == null) {
                handler = new DummySectionHandler();
            }

            handler.load(elmt);

            sections.add(new Pair<>(section, handler));
        }
    }

    @Override
    public void merge(Element element) throws Exception
    {
        if (element == null) return;

        List<Element> topLevel = element.getChildren();
        for(Element elmt : topLevel) {
            String section = elmt.getName();
            if (ignoredSections.contains(section)) continue;
            IConfigSectionHandler handler = handlers.get(section);
            // Unlike load, this drops children with no registered handler instead of giving them a
            // pass-through handler, and it leaves rootElement unchanged.
            if (handler != null) {
                handler.merge(elmt);
            }
        }
    }

    @Override
    public void store(OutputStream output, boolean outputDefaults) throws Exception {
        // Every handler appends its XML fragment to this one buffer, so the fragments end up
        // joined together in sections order.
        OutputStream childrenOutput = new ByteArrayOutputStream();

        for (Pair<String, IConfigSectionHandler> section : sections) {
            // A handler whose store throws UnsupportedOperationException is skipped and adds
            // nothing to the output.
            try {
                if (ignoredSections.contains(section.getFirst())) {
                    continue;
                }

                if (section.getSecond() != null) {
                    section.getSecond().store(childrenOutput, outputDefaults);
                }
            } catch (UnsupportedOperationException unop) {
                // do nothing
            }
        }

        String rootName = rootElement.getName();

        // The joined fragments are not one XML document, so they are wrapped in the root tag and
        // parsed to get them back as elements.
        String reconstruct = String.format("<%s>%s</%s>",
                rootName,
                childrenOutput.toString(),
                rootName);

        Element reconstructedRoot = new org.jdom.input.SAXBuilder().build(new StringReader(reconstruct)).getRootElement();

        List<Element> children = reconstructedRoot.cloneContent();

        // Only element children are removed, so the loaded root's comments and text stay, and the
        // rebuilt elements are appended after them.
        rootElement.removeContent(new ContentFilter(ContentFilter.ELEMENT));
        rootElement.addContent(children);

        new org.jdom.output.XMLOutputter(XML_OUTPUT_FORMAT).output(rootElement, output);
    }

    /**
     * Loads configuration from external file.
     * @param xmlFile The source file. May be <code>null</code>.
     * @throws Exception
     */
    public void load(File xmlFile) throws Exception {
        if (xmlFile == null) {
            return;
        }
        SAXBuilder builder = new SAXBuilder();
        // Do not resolve external entities or external DTDs.
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document xmlDoc = builder.build(xmlFile);
        Element xmlRoot = xmlDoc.getRootElement();
        load(xmlRoot);
    }

    /**
     * Adds new {@link IConfigSectionHandler section handler}.
     * @param section The name of configuration section. Must no be <code>null</code>.
     * @param handler The handler for given configuration section. Must no be <code>null</code>.
     */
    public void registerSectionHandler(String section, IConfigSectionHandler handler) {
        // A later registration for the same name replaces the earlier handler.
        if (handlers.containsKey(section)) {
        }
        handlers.put(section, handler);
    }
    
    /**
     * Registers, under section, a nested Configurator that routes subSection to handler. This
     * replaces any previous handler for section, including one set by an earlier call with a
     * different subSection.
     */
    public void registerSubSectionHandler(String section, String subSection, IConfigSectionHandler handler) {
        Configurator sectionConfig = new Configurator();
        sectionConfig.registerSectionHandler(subSection, handler);
        handlers.put(section, sectionConfig);
    }

    /**
     * Prevents {@link IConfigSectionHandler section handler} from processing the given section.
     * Useful when the handling of the given section is done externally.
     * @param sectionName The name of the ignored section. Must no be <code>null</code>.
     */
    public void ignoreSection(String sectionName) {
        handlers.put(sectionName, null);
        ignoredSections.add(sectionName);

        // Pairs already loaded under this exact name are dropped, so store no longer writes them;
        // this match is case-sensitive, unlike the one in replaceSections.
        for (ListIterator<Pair<String, IConfigSectionHandler>> check = sections.listIterator();
                check.hasNext();) {
            Pair<String, IConfigSectionHandler> section = check.next();
            if (section.getFirst().equals(sectionName)) {
                check.remove();
            }
        }
    }

    @Override
    public String getConfigSectionName() {
        return "";
    }
}

/*
 * Collects client-info header names from the usage-log section into a sorted, duplicate-free set.
 * load replaces the set, while merge adds to it unless XmlConfigReader.overwriteChildren says the
 * headers element replaces it. Writing the section back is not supported.
 */
package com.vmware.loginsight.config;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.jdom.Element;

public class UsageLogConfig implements IConfigSectionHandler {

    public static final String CONFIG_SECTION = "usage-log";
    public static final String CLIENTINFO_HEADERS_CONFIG_SECTION = "clientinfo-headers";
    public static final String CLIENTINFO_HEADER_NAME = "header";

    /**
     * TreeSet keeps names in natural String order with duplicates dropped, so getHeaders returns
     * them alphabetically.
     */
    private Set<String> headers = new TreeSet<>();

    @Override
    public void load(Element element) {
        // A null element leaves the headers unchanged; a non-null element without a headers child
        // empties them.
        if (element != null) {
            headers.clear();
            Element headersElement = element.getChild(CLIENTINFO_HEADERS_CONFIG_SECTION);
            headers.addAll(loadHeaderNames(headersElement));
        }
    }

    @Override
    public void merge(Element element) throws Exception {
        if (element != null) {
            Element headersElement = element.getChild(CLIENTINFO_HEADERS_CONFIG_SECTION);
            if (XmlConfigReader.overwriteChildren(headersElement)) {
                headers.clear();
            }
            headers.addAll(loadHeaderNames(headersElement));
        }
    }

    @Override
    public void store(OutputStream output, boolean outputDefaults) {
        throw new UnsupportedOperationException("to be implemented");
    }

    public List<String> getHeaders() {
        // Returns a fresh list, so callers cannot change the stored set through it.
        List<String> h = new ArrayList<>();
        h.addAll(headers);
        return h;
    }

    @Override
    public String getConfigSectionName() {
        return CONFIG_SECTION;
    }

    protected Set<String> loadHeaderNames(Element headersElement) {
        Set<String> headerNames = new TreeSet<>();
        if (headersElement != null) {
            List<?> entries = headersElement.getChildren();
            for (Object o : entries) {
                Element entry = (Element)o;
                // Children with any other element name are skipped.
                if (entry.getName().equals(CLIENTINFO_HEADER_NAME)) {
                    // Trimming makes names that differ only in surrounding whitespace collapse
                    // into one entry; an entry without a name attribute makes trim throw
                    // NullPointerException.
                    headerNames.add(entry.getAttributeValue("name").trim());
                }
            }
        }
        return headerNames;
    }
}

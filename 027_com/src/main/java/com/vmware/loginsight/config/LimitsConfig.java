/*
 * Loads, merges and writes the limits section, a list of limit elements that each have a name, a
 * numeric value and a reference, kept as LimitDef objects. EventForwardingConfig searches this
 * list by name. Unlike event forwarding targets, one bad limit aborts the whole load with an
 * exception.
 */
package com.vmware.loginsight.config;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jdom.Element;

public class LimitsConfig extends SimpleWriteableSectionHandler {

    public static final String CONFIG_SECTION = "limits";

    private static final String LIMIT_NODE = "limit";

    private static final String NAME_ATTR = "name";

    private static final String VALUE_ATTR = "value";

    private static final String REFERENCE_ATTR = "ref";

    private static final String REGEX_FOR_VALID_NAME = "^[a-zA-Z0-9-]*$";

    /**
     * List of Limit attributes defined under limits config.
     */
    private List<LimitDef> limitsList = new ArrayList<>();

    public List<LimitDef> getLimits() {
        return this.limitsList;
    }

    @Override
    public String getConfigSectionName() {
        return CONFIG_SECTION;
    }

    @Override
    protected void loadElement(Element element) throws Exception {
        // Built in a temporary list and assigned only at the end, so a load that throws leaves the
        // previous limits in place.
        List<LimitDef> limitsListTemp = new ArrayList<>();

        //Check and validate limit definitions
        List<Element> limitNodes = element.getChildren(LIMIT_NODE);
        Set<String> limitNames = new HashSet<String>();

        for (Element limitNode : limitNodes) {
            //check if limit name is valid and there are no duplicate limit definitions.
            String limitName = limitNode.getAttributeValue(NAME_ATTR);
            String limitValue = limitNode.getAttributeValue(VALUE_ATTR);
            String limitReference = limitNode.getAttributeValue(REFERENCE_ATTR);

            // Names compare case-sensitively here, so entries differing only in case both load,
            // while the forwarder-count lookup ignores case and takes the first match.
            if (limitNames.contains(limitName)) {
                throw new ConfigurationException("Limits config load failed as duplicate limit definition is encountered with same name as " + limitName);
            }

            if (!limitName.matches(REGEX_FOR_VALID_NAME)) {
                throw new ConfigurationException("Limits config load failed as the limit name contains invalid characters");
            }

            // Parsed as a long so values beyond int range are caught, e.g. 3000000000 is rejected;
            // a non-numeric value makes Long.valueOf throw and also aborts the load.
            if (Long.valueOf(limitValue) < 0 || Long.valueOf(limitValue) > Integer.MAX_VALUE) {
                throw new ConfigurationException("Limits config load failed as the value is not in positive integer range");
            }

            LimitDef limitDef = new LimitDef.Builder().name(limitName).value(limitValue).reference(limitReference).build();
            limitsListTemp.add(limitDef);

            limitNames.add(limitName);
        }

        this.limitsList = limitsListTemp;
    }

    @Override
    public void merge(Element element) throws Exception {

        // With overwrite requested, or no original element, the given element is loaded as is.
        // Otherwise each default child whose name attribute no user child of the same element name
        // shares is added. For example, defaults a=10 and b=20 with user b=5 load as b=5 and a=10.
        if (XmlConfigReader.overwriteChildren(element) || originalElement == null) {
            loadElement(element);
            return;
        }

        // Cloned so the caller's element is left unchanged.
        Element mergedElement = (Element) element.clone();

        List<Element> defaultChildren = originalElement.getChildren();
        for (Element e : defaultChildren) {
            List<Element> children = mergedElement.getChildren(e.getName());
            Element userChild = children.stream().filter(child -> child.getAttributeValue(NAME_ATTR).equals(e.getAttributeValue(NAME_ATTR))).findAny().orElse(null);

            if (userChild == null) {
                mergedElement.addContent((Element) e.clone());
            }
        }
        loadElement(mergedElement);
    }

    @Override
    public Element generateVisibleRoot(boolean outputDefaults) {
        Element root = new Element(CONFIG_SECTION);

        if (limitsList == null || limitsList.size() == 0) {
            return root;
        }

        for (LimitDef limitDef : limitsList) {
            Element limitNode = new Element(LIMIT_NODE);
            limitNode.setAttribute(NAME_ATTR, limitDef.getName());
            limitNode.setAttribute(VALUE_ATTR, limitDef.getValue());
            limitNode.setAttribute(REFERENCE_ATTR, limitDef.getReference());
            root.addContent(limitNode);
        }

        return root;
    }
}

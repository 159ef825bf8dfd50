/*
 * Holds the tagging section: an on/off flag plus tagging rules grouped by rule type, and converts
 * both to and from JDOM elements. loadElement reads the flag, then loadRules walks each "rules"
 * child: each child under it names a rule type, and each grandchild becomes a TaggingRule carrying
 * that type, an identifier and tags. generateVisibleRoot writes the same shape back, as rule
 * elements holding tag elements. Loading and addTagingRule fill one shared map, which
 * getTaggingRules hands out directly, so callers see and can change live state.
 */
package com.vmware.loginsight.config;

import com.vmware.loginsight.commons.enums.TaggingRuleType;
import com.vmware.loginsight.commons.tagging.TaggingRule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class TaggingConfig extends SimpleWriteableSectionHandler {

    public static final String CONFIG_SECTION = "tagging";
    public static final String RULES_SUBSECTION = "rules";

    public static final String VALUE_ATT = "value";
    public static final String NAME_ATT = "name";
    public static final String IDENTIFIER_ATT = "identifier";
    public static final String RULE_TAG = "rule";
    public static final String TAG_TAG = "tag";

    public static final String TAGGING_ENABLED = "tagging-enabled";
    public static final boolean DEFAULT_TAGGING_ENABLED = true;

    private boolean taggingEnabled = DEFAULT_TAGGING_ENABLED;

    /**
     * Keyed by rule type, each list keeps the order its rules were read or added; as a HashMap,
     * the order in which types are written out is not fixed.
     */
    private final Map<TaggingRuleType, List<TaggingRule>> taggingRules = new HashMap<TaggingRuleType, List<TaggingRule>>();

    public TaggingConfig() {
    }

    @Override
    public String getConfigSectionName() {
        return CONFIG_SECTION;
    }

    @Override
    public Element generateVisibleRoot(boolean outputDefaults) {
        Element configElement = new Element(CONFIG_SECTION);
        Element rulesElement = new Element(RULES_SUBSECTION);

        // One rule element per map entry, named by the type's rule-type name, containing one tag
        // element per rule with its identifier and tags.
        for (Map.Entry<TaggingRuleType, List<TaggingRule>> rules : taggingRules.entrySet()) {
            Element rulesEl = new Element(RULE_TAG);
            rulesEl.setAttribute(NAME_ATT, rules.getKey().getRuleTypeName());
            for (TaggingRule rule : rules.getValue()) {
                Element ruleElement = new Element(TAG_TAG);
                ruleElement.setAttribute(IDENTIFIER_ATT, rule.getIndentifier());
                ruleElement.setAttribute(VALUE_ATT, rule.getTags());
                rulesEl.addContent(ruleElement);
            }
            rulesElement.addContent(rulesEl);
        }

        // The rules subsection is attached only when at least one type is present; a type mapped
        // to an empty list still yields an empty rule element.
        if (!taggingRules.isEmpty()) {
            configElement.addContent(rulesElement);
        }
        XmlConfigSetter.setAttributeValue(configElement, TAGGING_ENABLED, VALUE_ATT, String.valueOf(taggingEnabled), !outputDefaults, String.valueOf(DEFAULT_TAGGING_ENABLED));
        return configElement;
    }

    @Override
    protected void loadElement(Element element) throws Exception {
        // The current flag is the fallback, so a section without the element keeps the previous
        // value; rules are added to the existing map, which is never cleared here.
        setTaggingEnabled(XmlConfigReader.readBooleanAttribute(element, TAGGING_ENABLED, VALUE_ATT, taggingEnabled));
        loadRules(element);
    }

    public boolean isTaggingEnabled() {
        return taggingEnabled;
    }

    public void setTaggingEnabled(boolean taggingEnabled) {
        this.taggingEnabled = taggingEnabled;
    }

    public Map<TaggingRuleType, List<TaggingRule>> getTaggingRules() {
        return taggingRules;
    }

    /**
     * The list for a type is created on first use; unlike loadRules, repeated calls for one type
     * simply append.
     */
    public void addTagingRule(TaggingRule rule) {
        if (!taggingRules.containsKey(rule.getTaggingRuleType())) {
            taggingRules.put(rule.getTaggingRuleType(), new ArrayList<TaggingRule>());
        }
        taggingRules.get(rule.getTaggingRuleType()).add(rule);
    }

    private void loadRules(Element element) throws Exception {
        List<Element> allElements = element.getChildren();
        for (Element e : allElements) {
            if (!e.getName().equals(RULES_SUBSECTION)) {
                continue;
            }

            List<Element> rulesEl = e.getChildren();
            for (Element ruleEl : rulesEl) {
                String ruleName = ruleEl.getAttributeValue(NAME_ATT);
                TaggingRuleType ruleType = TaggingRuleType.getByName(ruleName);

                // Any type already in the map, whether from an earlier rule element, an earlier
                // load or addTagingRule, aborts with a ConfigurationException; types stored before
                // the failure remain in the map.
                if (taggingRules.containsKey(ruleType)) {
                    throw new ConfigurationException("Tagging rule '" + ruleName + "' is defined more than once");
                }

                if (!TaggingRuleType.containsRuleType(ruleName)) {
                    throw new ConfigurationException("Tagging rule '" + ruleName + "' does not exist");
                }

                List<Element> rulesElement = ruleEl.getChildren();
                List<TaggingRule> rules = new ArrayList<TaggingRule>();
                // Every child becomes a rule whatever its element name; an absent identifier or
                // value attribute gives null, as JDOM returns for missing attributes.
                for (Element elements : rulesElement) {
                    TaggingRule taggingRule = new TaggingRule();
                    taggingRule.setTaggingRuleType(ruleType);
                    taggingRule.setIndentifier(elements.getAttributeValue(IDENTIFIER_ATT));
                    taggingRule.setTags(elements.getAttributeValue(VALUE_ATT));
                    rules.add(taggingRule);
                }
                taggingRules.put(ruleType, rules);
            }
        }
    }

    @Override
    public String toString() {
        return "TaggingConfig [taggingEnabled=" + taggingEnabled + ", taggingRules=" + taggingRules + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the same constants Boolean.hashCode uses for true and false.
        result = prime * result + (taggingEnabled ? 1231 : 1237);
        result = prime * result + ((taggingRules == null) ? 0 : taggingRules.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison means a subclass instance is never equal to a TaggingConfig.
        if (getClass() != obj.getClass())
            return false;
        TaggingConfig other = (TaggingConfig) obj;
        if (taggingEnabled != other.taggingEnabled)
            return false;
        if (taggingRules == null) {
            if (other.taggingRules != null)
                return false;
        } else if (!taggingRules.equals(other.taggingRules))
            return false;
        return true;
    }

    @Override
    public void merge(Element element) throws Exception {
        super.mergeFirstChild(element);
    }
}

/*
 * Parses the log-filter section into an ordered list of LogFilterRuleDef and writes that list back
 * in the same element shapes. loadElement rebuilds the list each time, taking the filter-rule
 * elements in document order. It skips, with a warning, each one whose name fails the pattern,
 * whose name repeats, that would exceed the rule cap, or whose filter does not parse. merge
 * delegates to the superclass's mergeFirstChild, and the section is written even when it holds no
 * rules.
 */
package com.vmware.loginsight.config;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.expr.DefaultParserContext;
import com.vmware.loginsight.commons.expr.ExprNode;
import com.vmware.loginsight.commons.expr.ParseError;
import com.vmware.loginsight.commons.expr.Parser;
import com.vmware.loginsight.ingestion.forwarding.EmptyFilterExpr;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Section handler with support for writing configuration data to disk.
 *
 */
public class LogFilterConfig extends SimpleWriteableSectionHandler
{
    protected static final String CONFIG_SECTION = "log-filter";

    private static final String LOG_FILTER_RULE_NODE      = "filter-rule";
    private static final String LOG_FILTER_RULE_FILTER_TAG  = "filter";
    private static final String LOG_FILTER_RULE_PROCESSING_STAGE_TAG  = "processing-stage";

    private static final String NAME_ATTR          = "name";
    private static final String VALUE_ATTR         = "value";
    private static final String ENABLED_ATTR       = "enabled";

    /**
     * Counted against accepted rules only, so rejected rules use no slot.
     */
    public static final int MAX_LOG_FILTER_RULE_COUNT = 5;

    /**
     * Fallback stage for rules with no processing-stage value.
     */
    public static final int DEFAULT_PROCESSING_STAGE = 1000;

    private List<LogFilterRuleDef> logFilterRules = new ArrayList<>();

    public List<LogFilterRuleDef> getLogFilterRules()
    {
        return logFilterRules;
    }

    @Override
    public Element generateVisibleRoot(boolean outputDefaults)
    {
        Element root = new Element(CONFIG_SECTION);
        if (logFilterRules == null || logFilterRules.size() == 0) {
            return root;
        }

        for (LogFilterRuleDef logFilterRuleDef : logFilterRules) {
            Element logFilterRuleNode = new Element(LOG_FILTER_RULE_NODE);
            logFilterRuleNode.setAttribute(NAME_ATTR, logFilterRuleDef.getName());
            logFilterRuleNode.setAttribute(ENABLED_ATTR, Boolean.toString(logFilterRuleDef.getEnabled()));

            Element filterNode = new Element(LOG_FILTER_RULE_FILTER_TAG);
            filterNode.setText(logFilterRuleDef.getFilter().toString());
            logFilterRuleNode.addContent(filterNode);

            Element fieldStageNode = new Element(LOG_FILTER_RULE_PROCESSING_STAGE_TAG);
            fieldStageNode.setAttribute(VALUE_ATTR,  String.valueOf(logFilterRuleDef.getProcessingStage()));
            logFilterRuleNode.addContent(fieldStageNode);

            root.addContent(logFilterRuleNode);
        }
        return root;
    }

    @Override
    public boolean shouldWriteEmptySection()
    {
        return true;
    }

    @Override
    protected void loadElement(Element element) throws Exception
    {
        // A single parser serves all rules of this load.
        Parser filterParser = new Parser(new DefaultParserContext());

        // A new list is assigned rather than the old one cleared, so a list returned earlier by
        // getLogFilterRules keeps the previous rules.
        logFilterRules = new ArrayList<>();
        List<Element> logFilterRuleNodes = element.getChildren(LOG_FILTER_RULE_NODE);
        Set<String> logFilterRuleNames = new HashSet<String>();

        for (Element filterRule : logFilterRuleNodes)
        {
            String logFilterRuleName = filterRule.getAttributeValue(NAME_ATTR);

            // An empty name passes, since the pattern allows zero characters.
            if (!LogFilterRuleDef.LOG_FILTER_RULE_NAME_PATTERN.matcher(logFilterRuleName).matches())
            {
                logger.warn(String.format("Invalid log filter rule name '%s': doesn't match the required pattern ('%s').",
                    logFilterRuleName, LogFilterRuleDef.LOG_FILTER_RULE_NAME_PATTERN.toString()));
                continue;
            }

            // The first occurrence of a name wins, and names are compared case-sensitively, so "a"
            // and "A" are both kept.
            if (logFilterRuleNames.contains(logFilterRuleName))
            {
                logger.warn("A duplicate log filter rule name was encountered: '" + logFilterRuleName + "'. Ignoring the latter.");
                continue;
            }

            // Example: with seven valid rules, the first five are kept and the sixth and seventh
            // are logged and skipped.
            if (logFilterRules.size() == LogFilterConfig.MAX_LOG_FILTER_RULE_COUNT)
            {
                logger.warn("The number of log filter rules should not exceed "
                        + LogFilterConfig.MAX_LOG_FILTER_RULE_COUNT
                        + ". Ignoring log filter rule named '" + logFilterRuleName + "'.");
                continue;
            }
            Attribute enabledAttr = filterRule.getAttribute(ENABLED_ATTR);
            // A missing enabled attribute means enabled. Any other value except "true", in any
            // case, gives false through Boolean.valueOf.
            boolean enabled = true;
            if (enabledAttr != null)
            {
                enabled = Boolean.valueOf(enabledAttr.getValue());
            }
            String filterStr = filterRule.getChildTextTrim(LOG_FILTER_RULE_FILTER_TAG);
            // Empty filter text keeps EmptyFilterExpr instead of rejecting the rule.
            ExprNode filterExpr = new EmptyFilterExpr();
            if (!StringUtils.empty(filterStr))
            {
                try
                {
                    filterExpr = filterParser.parse(filterStr);
                }
                catch (ParseError e)
                {
                    logger.warn("Invalid filter expression is specified for log filter rule '" + logFilterRuleName + "'. Ignoring the log filter rule.");
                    continue;
                }
            }

            // Reads the value attribute of the processing-stage child, falling back to
            // DEFAULT_PROCESSING_STAGE.
            int processingStage = XmlConfigReader.readIntAttribute(filterRule, LOG_FILTER_RULE_PROCESSING_STAGE_TAG, VALUE_ATTR, LogFilterConfig.DEFAULT_PROCESSING_STAGE);

            LogFilterRuleDef logFilterDef = new LogFilterRuleDef(logFilterRuleName, filterExpr, enabled, processingStage);

            logFilterRules.add(logFilterDef);
            // The name is recorded only once the rule is accepted, so a rejected rule does not
            // block a later rule of the same name.
            logFilterRuleNames.add(logFilterRuleName);
        }
    }

    @Override
    public void merge(Element element) throws Exception
    {
        super.mergeFirstChild(element);
    }

    @Override
    public String getConfigSectionName()
    {
        return CONFIG_SECTION;
    }
}

/*
 * Parses the log-mask section into an ordered list of LogMaskRuleDef and writes that list back in
 * the same element shapes. loadElement rebuilds the list, taking the mask-rule elements in
 * document order. It skips, with a warning, each one with a missing or invalid name, a repeated
 * name, a count past the cap, an unparseable apply-logs filter, an empty field name, or a selector
 * regex that fails to compile or has no capture group. merge delegates to mergeFirstChild, and the
 * section is written even when empty.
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
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Section handler with support for writing configuration data to disk.
 *
 */
public class LogMaskConfig extends SimpleWriteableSectionHandler
{
    protected static final String CONFIG_SECTION = "log-mask";

    private static final String LOG_MASK_RULE_NODE              = "mask-rule";
    private static final String LOG_MASK_APPLY_TO_LOGS_TAG      = "apply-logs";
    private static final String LOG_MASK_FIELD_NAME_TAG         = "field-name";
    private static final String LOG_MASK_FIELD_SELECTOR_TAG     = "selector";
    private static final String LOG_MASK_FIELD_MASK_VALUE_TAG   = "mask-value";

    private static final String NAME_ATTR          = "name";
    private static final String VALUE_ATTR         = "value";
    private static final String ENABLED_ATTR         = "enabled";

    /**
     * Counted against accepted rules only; rejected rules use no slot.
     */
    private static final int MAX_LOG_MASK_RULE_COUNT = 5;

    private List<LogMaskRuleDef> logMasks = new ArrayList<>();

    public List<LogMaskRuleDef> getMaskRules()
    {
        return logMasks;
    }

    @Override
    public Element generateVisibleRoot(boolean outputDefaults)
    {
        Element root = new Element(CONFIG_SECTION);
        if (logMasks == null || logMasks.size() == 0) {
            return root;
        }

        for (LogMaskRuleDef maskRule : logMasks) {
            Element logMaskRuleNode = new Element(LOG_MASK_RULE_NODE);
            logMaskRuleNode.setAttribute(NAME_ATTR, maskRule.getName());
            logMaskRuleNode.setAttribute(ENABLED_ATTR, Boolean.toString(maskRule.getEnabled()));

            Element applyLogsFilterNode = new Element(LOG_MASK_APPLY_TO_LOGS_TAG);
            applyLogsFilterNode.setText(maskRule.getApplyLogsFilter().toString());
            logMaskRuleNode.addContent(applyLogsFilterNode);


            Element fieldNameNode = new Element(LOG_MASK_FIELD_NAME_TAG);
            fieldNameNode.setAttribute(VALUE_ATTR, maskRule.getFieldName());
            logMaskRuleNode.addContent(fieldNameNode);

            Element selectorNode = new Element(LOG_MASK_FIELD_SELECTOR_TAG);
            selectorNode.setAttribute(VALUE_ATTR, maskRule.getSelector().toString());
            logMaskRuleNode.addContent(selectorNode);

            Element maskValueNode = new Element(LOG_MASK_FIELD_MASK_VALUE_TAG);
            maskValueNode.setAttribute(VALUE_ATTR, maskRule.getMaskValue());
            logMaskRuleNode.addContent(maskValueNode);

            root.addContent(logMaskRuleNode);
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
        Parser filterParser = new Parser(new DefaultParserContext());

        // A new list is assigned, so a list returned earlier by getMaskRules keeps its old rules.
        logMasks = new ArrayList<>();
        List<Element> maskNodes = element.getChildren(LOG_MASK_RULE_NODE);
        Set<String> logMaskingRuleNames = new HashSet<String>();

        for (Element maskNode : maskNodes)
        {
            String logMaskRuleName = maskNode.getAttributeValue(NAME_ATTR);

            // A missing name is rejected here before matching; an empty name still passes the
            // pattern.
            if (logMaskRuleName == null || ! LogMaskRuleDef.LOG_MASK_RULE_NAME_PATTERN.matcher(logMaskRuleName).matches())
            {
                logger.warn(String.format("Invalid log mask rule name '%s': doesn't match the required pattern ('%s').",
                    logMaskRuleName, LogMaskRuleDef.LOG_MASK_RULE_NAME_PATTERN.toString()));
                continue;
            }

            // The first rule with a name wins, with names compared case-sensitively.
            if (logMaskingRuleNames.contains(logMaskRuleName))
            {
                logger.warn("A duplicate log mask rule name was encountered: '" + logMaskRuleName + "'. Ignoring the latter.");
                continue;
            }

            // Example: with six valid rules, the sixth is logged and skipped.
            if (logMasks.size() == LogMaskConfig.MAX_LOG_MASK_RULE_COUNT)
            {
                logger.warn("The number of log mask rules should not exceed "
                        + LogMaskConfig.MAX_LOG_MASK_RULE_COUNT
                        + ". Ignoring log mask rule named '" + logMaskRuleName + "'.");
                continue;
            }
            Attribute enabledAttr = maskNode.getAttribute(ENABLED_ATTR);
            // Missing means enabled; any value other than "true", ignoring case, gives false.
            boolean enabled = true;
            if (enabledAttr != null)
            {
                enabled = Boolean.valueOf(enabledAttr.getValue());
            }
            String filterStr = maskNode.getChildTextTrim(LOG_MASK_APPLY_TO_LOGS_TAG);
            // An empty apply-logs text leaves EmptyFilterExpr in place.
            ExprNode filterExpr = new EmptyFilterExpr();
            if (!StringUtils.empty(filterStr))
            {
                try
                {
                    filterExpr = filterParser.parse(filterStr);
                }
                catch (ParseError e)
                {
                    logger.warn("Invalid filter expression is specified for log mask rule '" + logMaskRuleName + "'. Ignoring the log mask rule.");
                    continue;
                }
            }
            String fieldName = XmlConfigReader.readStringAttribute(maskNode, LOG_MASK_FIELD_NAME_TAG, VALUE_ATTR, "");
            // The field name comes from the field-name child's value attribute and is required.
            if (fieldName.isEmpty()) {
                logger.warn("Empty field name is specified for log mask rule '" + logMaskRuleName + "'. Ignoring the log mask rule.");
                continue;
            }
            String selector = XmlConfigReader.readStringAttribute(maskNode, LOG_MASK_FIELD_SELECTOR_TAG, VALUE_ATTR, "");
            Pattern pattern;
            try {
                pattern = Pattern.compile(selector);
                // groupCount depends only on the pattern, so matching against "" just supplies a
                // matcher. Example: "(\d+)" has one group and is kept, while "\d+" has none and is
                // skipped. An empty selector compiles but is rejected explicitly.
                if (selector.isEmpty() || pattern.matcher("").groupCount() == 0) {
                    logger.warn("Invalid selector. Selector must have at least one capture group '" + logMaskRuleName + "'. Ignoring the log mask rule.");
                    continue;
                }
            } catch (PatternSyntaxException ex) {
                logger.warn("Invalid regex expression is specified for log mask rule '" + logMaskRuleName + "'. Ignoring the log mask rule.");
                continue;
            }
            // The mask value may be empty and defaults to "".
            String value        = XmlConfigReader.readStringAttribute(maskNode, LOG_MASK_FIELD_MASK_VALUE_TAG, VALUE_ATTR, "");
            LogMaskRuleDef logMask = new LogMaskRuleDef(logMaskRuleName, filterExpr, fieldName, pattern, value, enabled);
            // The name is recorded only after every check passes, so a rejected rule does not
            // block a later one of the same name.
            logMaskingRuleNames.add(logMaskRuleName);

            logMasks.add(logMask);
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

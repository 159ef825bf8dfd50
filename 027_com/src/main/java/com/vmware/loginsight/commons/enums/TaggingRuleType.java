/*
 * Holds one tagging rule kind keyed by a hyphenated name, with lookups by that name that ignore
 * case.
 */
package com.vmware.loginsight.commons.enums;

public enum TaggingRuleType {
    INCOMING_ADDRESS_BASED_TAGGING("incoming-address");
    private String ruleTypeName;

    private TaggingRuleType(String ruleTypeName) {
        this.ruleTypeName = ruleTypeName;
    }

    public String getRuleTypeName() {
        return ruleTypeName;
    }

    /**
     * Returns true for "Incoming-Address" as well, because case is ignored; null never matches.
     */
    public static boolean containsRuleType(String ruleTypeName) {
        for (TaggingRuleType rule : TaggingRuleType.values()) {
            if (rule.getRuleTypeName().equalsIgnoreCase(ruleTypeName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same scan as containsRuleType but returns the constant, or null when nothing
     * matches, including for null input.
     */
    public static TaggingRuleType getByName(String ruleTypeName) {
        for (TaggingRuleType rule : TaggingRuleType.values()) {
            if (rule.getRuleTypeName().equalsIgnoreCase(ruleTypeName)) {
                return rule;
            }
        }
        return null;
    }
}

package com.vmware.loginsight.commons.tagging;

import com.vmware.loginsight.commons.enums.TaggingRuleType;

import java.util.Map;
import java.util.TreeMap;

/**
 * Tags given to events whose source matches the identifier (for incoming address rules, an IP
 * address or host name).
 */
public class TaggingRule {
    private TaggingRuleType taggingRuleType;
    private String indentifier;
    private String tags;

    public TaggingRuleType getTaggingRuleType() {
        return taggingRuleType;
    }

    public void setTaggingRuleType(TaggingRuleType taggingRuleType) {
        this.taggingRuleType = taggingRuleType;
    }

    public String getIndentifier() {
        return indentifier;
    }

    public void setIndentifier(String indentifier) {
        this.indentifier = indentifier;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    /**
     * The tags as a map, read by TagUtils from the "key=value, key2=value2" text (a later key
     * replaces an earlier one). Tags that cannot be read give an empty map.
     */
    public Map<String, String> getTagsMap() {
        try {
            return TagUtils.tagsStringToTagsMap(tags, true);
        } catch (Exception e) {
            return new TreeMap<>();
        }
    }

    @Override
    public String toString() {
        return "TaggingRule [type=" + taggingRuleType + ", identifier=" + indentifier + ", tags=" + tags + "]";
    }
}

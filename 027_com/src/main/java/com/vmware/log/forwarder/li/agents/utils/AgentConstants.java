package com.vmware.log.forwarder.li.agents.utils;

import com.vmware.log.forwarder.li.agents.expr.VersionVal;

import java.util.regex.Pattern;

/**
 * <p>This interface provides string constants shared by the agent utilities.</p>
 */
public interface AgentConstants {

    String CONFIG_HASH_FIELD = "config_hash";
    String CONFIG_FIELD = "config";
    String AVAILABLE_VERSION = "availableVersion";
    String FORCE_UPGRADE = "forced";
    String SECTION_TYPE_SEPARATOR = "|";
    /**
     * Section keys are a type prefix plus the section name, e.g. "filelog|" followed by the name.
     */
    String WINLOG_SECTION_PREFIX = "winlog" + SECTION_TYPE_SEPARATOR;
    String FILELOG_SECTION_PREFIX = "filelog" + SECTION_TYPE_SEPARATOR;
    String PARSER_SECTION_PREFIX = "parser" + SECTION_TYPE_SEPARATOR;
    String COMMON_SECTION_PREFIX = "common" + SECTION_TYPE_SEPARATOR;
    String JOURNALDLOG_SECTION_PREFIX = "journaldlog" + SECTION_TYPE_SEPARATOR;
    /**
     * The new and old forms join a namespace and a name with "." and "_" respectively.
     */
    String NAMESPACE_AND_NAME_SEPARATOR_NEW = ".";
    String NAMESPACE_AND_NAME_SEPARATOR_OLD = "_";

    // Characters that are not allowed in a namespace
    Pattern namespaceSanitizePattern = Pattern.compile("[,;:{}~!@#$%\\^&*()?<>\\[\\]'\"]");

    // same as namespace but also should not contain '.' character
    Pattern sectionNameSanitizePattern = Pattern.compile("[.,;:{}~!@#$%\\^&*()?<>\\[\\]'\"]");

    /**
     * Same character as the old namespace/name separator.
     */
    String REPLACEMENT_CHAR = "_";

    VersionVal NEW_AGENT_VER = new VersionVal("2.6");

    /**
     * isValidVersion rejects any version ordered below this one.
     */
    VersionVal MIN_UPGRADABLE_VER = new VersionVal("4.3.0");
}

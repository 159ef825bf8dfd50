package com.vmware.loginsight.api.v2.providers.usage_reports;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public enum UsageType
{
    INGESTION ("ingestion"),
    STORAGE   ("storage"),
    ARCHIVE   ("archive");

    /**
     * The label is used both as the query constraint value and as the lookup key in fromString.
     * Changing it changes both.
     */
    private final String label;

    // Map to be able to convert from string to enum.
    private static final Map<String, UsageType> BY_LABEL = new HashMap<>();
    static {
        // Populate the map.
        for (UsageType e: values()) {
            // Enum constants are constructed before this block runs, so values() already holds all
            // three.
            BY_LABEL.put(e.label, e);
        }
    }
    /**
     * The same fixed-size list is returned for every empty request, so callers must not modify it.
     */
    private static final List<UsageType> DEFAULT_TYPES =
            Arrays.asList(INGESTION, STORAGE, ARCHIVE);

    UsageType(String label) {
        this.label = label;
    }

    // Override to be able to get type value as string.
    @Override
    public String toString()
    {
        return this.label;
    }

    /**
     * Return {@link UsageType} enumeration type for its corresponding string label.
     *
     * Note: by default, if invalid/unknown label is given, {@code null} is returned.
     *
     * @param   label  String corresponding to the enumeration type.
     *
     * @return         Enumeration type corresponding to the label.
     */
    public static UsageType fromString(String label)
    {
        // Lookup is exact and case-sensitive. An unknown label or null gives null.
        return BY_LABEL.get(label);
    }

    /**
     * Translate a list of string labels to a list of enumeration types.
     *
     * @param usageTypes  List of string labels for enumeration types
     *
     * @return            List of enumeration types
     */
    public static List<UsageType> fromList(List<String> usageTypes)
    {
        // A null list would throw here. fromQueryString always passes a list.
        if (usageTypes.isEmpty())
        {
            return DEFAULT_TYPES;
        }
        // Order and duplicates are kept, and unknown labels map to null entries.
        return usageTypes.stream()
                .map(UsageType::fromString)
                .collect(Collectors.toList());
    }
}

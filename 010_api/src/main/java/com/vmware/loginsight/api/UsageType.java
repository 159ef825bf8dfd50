/*
 * Names the kinds of usage reported and converts between the constants and their lowercase labels,
 * which are also the values usage queries filter on.
 */
package com.vmware.loginsight.api;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public enum UsageType {
    INGESTION("ingestion"),
    STORAGE("storage"),
    ARCHIVE("archive");

    private final String label;

    private static final Map<String, UsageType> BY_LABEL = new HashMap<>();
    public static final List<UsageType> DEFAULT_TYPES = Arrays.asList(INGESTION, STORAGE, ARCHIVE);

    static {
        // Runs after all constants exist, because enum constants are created before the class's
        // other static initializers.
        for (UsageType e : values()) {
            BY_LABEL.put(e.label, e);
        }
    }

    private UsageType(String label) {
        this.label = label;
    }

    @Override
    public String toString() { return label; }

    public static UsageType fromString(String label) {
        // Exact, case-sensitive lookup; an unknown or null label returns null.
        return BY_LABEL.get(label);
    }

    public static List<UsageType> fromList(List<String> usageTypes) {
        // An empty list stands for all three types and returns the shared DEFAULT_TYPES list;
        // otherwise each label is looked up in order, and unknown ones become null entries.
        if (usageTypes.isEmpty()) {
            return DEFAULT_TYPES;
        } else {
            return usageTypes.stream().map(UsageType::fromString).collect(Collectors.toList());
        }
    }
}

package com.vmware.loginsight.spock.tip;

import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.spock.tip.types.Any;
import com.vmware.loginsight.spock.util.AnnotatedString;
import com.vmware.loginsight.spock.util.AnnotatedSubstring;
import com.vmware.loginsight.spock.util.FieldType;
import com.vmware.loginsight.spock.util.Stream;

/**
 * Entry point over a single Any root. Type lookups use Any's static registry, which is shared by
 * all Tip instances.
 */
public class Tip {

    private final Any any = new Any();

    /**
     * Returns a FieldType instance of the top-most common denominator for the given Iterable of AnnotatedSubstrings.
     *
     * @param eventSubstrings the set of Iterable of AnnotatedSubstrings representing a set of Strings that are associated with corresponding AnnotatedStrings of the same index.
     *
     * @return a FieldType instance of the top-most common denominator for the given Iterable of AnnotatedSubstrings.
     */
    public FieldType detect(Stream<AnnotatedSubstring> eventSubstrings) {
        // Detection always starts from the root type Any.
        return any.detect(eventSubstrings);
    }

    /**
     * Returns an AnnotatedString result of annotating the given LogMessage with all possible FieldTypes.
     *
     * @param message The message to annotate
     *
     * @return An annotated wrapper around the results
     */
    public AnnotatedString annotate(LogMessage message) {
        return any.annotate(message);
    }

    /**
     * Returns the FieldType implementation with the given name.
     *
     * @param name The name of the FieldType
     *
     * @return The FieldType of the given name
     */
    public FieldType getType(String name) {
        // Finds only types whose classes have already registered themselves, for example through a
        // static initialiser.
        return Any.getRegistry().getType(name);
    }

}

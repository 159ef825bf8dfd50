/*
 * Test helper that wraps raw text in a LogMessage and annotates it with one shared Tip; the stream
 * overload annotates each string in order into a receiver created from the input stream.
 */
package com.vmware.loginsight.spock.tip;

import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.spock.util.AnnotatedString;
import com.vmware.loginsight.spock.util.Stream;

public class TipTestBase {

    protected Stream<AnnotatedString> annotate(Stream<String> strings) {
        Stream<AnnotatedString> annotatedStrings = strings.createReceiver();
        for (String string : strings) {
            annotatedStrings.add(annotate(string));
        }
        return annotatedStrings;
    }

    protected AnnotatedString annotate(String string) {
        // Only the original text is set on the message before it is annotated.
        LogMessage message = new LogMessage().setOriginalText(string);
        return tip.annotate(message);
    }

    protected AnnotatedString annotate(LogMessage message) {
        return tip.annotate(message);
    }

    private final Tip tip = new Tip();

}

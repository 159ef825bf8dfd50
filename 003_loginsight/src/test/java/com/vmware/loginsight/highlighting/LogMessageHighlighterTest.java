/*
 * Checks that a queried field whose value in the message is empty yields no match.
 */
package com.vmware.loginsight.highlighting;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import com.vmware.loginsight.commons.parsedlog.LogField;
import com.vmware.loginsight.commons.parsedlog.LogMessage;

import org.junit.Test;

public class LogMessageHighlighterTest {

    @Test
    public void skipsQueriedFieldWithEmptyValue() throws Exception {
        LogMessageHighlighter highlighter = new LogMessageHighlighter(
                "SELECT m FROM text:\"error\" OR user:\"bob\" AS m");
        LogMessage message = new LogMessage().setOriginalText("error user= ok")
                .setFields(Collections.singletonMap("user", new LogField().setValue("").setStartPosition(11)));

        // Only the text term error should match; the user field, present with an empty value at
        // offset 11, must add nothing.
        assertEquals(1, highlighter.locateMatches(message).size());
    }
}

/*
 * Checks that values joined into CSV and split again come back unchanged, and that splitLines
 * handles line breaks both with and without keeping them.
 */
package com.vmware.loginsight.commons;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class StringUtilsTest {

    @Test
    public void constraintValuesSurviveCsvRoundTrip() {
        List<String> values = Arrays.asList("a,b", "c\\d", "plain");
        String csv = StringUtils.joinCsvPretty(values);
        // The comma in "a,b" is escaped as "\,", the backslash in "c\d" is doubled, and the items
        // are separated by ", ".
        assertEquals("a\\,b, c\\\\d, plain", csv);
        // Splitting undoes both escapes and the separator spaces.
        assertEquals(values, StringUtils.splitCsv(csv, false));
        assertEquals("a,b", StringUtils.unescapeJoinCsv(StringUtils.escapeJoinCsv("a,b")));
    }

    @Test
    public void splitLinesKeepsBreaksForPositions() {
        assertEquals(Arrays.asList("ab\n", "cd"), StringUtils.splitLines("ab\ncd", true));
        // "\r\n" and "\n" each count as one break, so the empty line between them stays as "".
        assertEquals(Arrays.asList("ab", "", "cd"), StringUtils.splitLines("ab\r\n\ncd"));
    }
}

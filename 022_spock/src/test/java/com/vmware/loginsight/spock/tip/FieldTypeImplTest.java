package com.vmware.loginsight.spock.tip;

import com.vmware.loginsight.spock.tip.types.Num;
import com.vmware.loginsight.spock.tip.types.URL;
import com.vmware.loginsight.spock.util.AnnotatedString;
import com.vmware.loginsight.spock.util.Annotation;

import org.junit.Assert;
import org.junit.Test;

public class FieldTypeImplTest {

    /**
     * Numbers found by Num in the range [start, end) of "11 22 33 44", after a URL, which subsumes
     * Num, was noted over [spanStart, spanEnd).
     */
    private static String numbersBeside(final int spanStart, final int spanEnd, final int start, final int end) {
        final AnnotatedString astring = new AnnotatedString("11 22 33 44");
        astring.note(new Annotation(new URL(), new int[] {spanStart}, new int[] {spanEnd}));
        final Annotation annotation = new Num().doAnnotate(astring, start, end);
        String found = "";
        for (int index = 0; annotation != null && index < annotation.starts.length; index++) {
            found += "[" + astring.getString().substring(annotation.starts[index], annotation.ends[index]) + "]";
        }
        return found;
    }

    @Test
    public void aSubsumingSpanAcrossTheRangeStartStaysForbidden() {
        // The URL covers "1 22" and the range is "22 33 44": only 33 and 44 are left.
        Assert.assertEquals("[33][44]", numbersBeside(1, 5, 3, 11));
    }

    @Test
    public void aSubsumingSpanAcrossTheRangeEndStaysForbidden() {
        // The URL covers "22 33" and the range is "11 22 ": only 11 is left.
        Assert.assertEquals("[11]", numbersBeside(3, 8, 0, 6));
    }

    @Test
    public void aSubsumingSpanAcrossBothRangeEndsLeavesNothing() {
        // The URL covers "1 22 33 " and the range is "22 ".
        Assert.assertEquals("", numbersBeside(1, 10, 3, 6));
    }
}

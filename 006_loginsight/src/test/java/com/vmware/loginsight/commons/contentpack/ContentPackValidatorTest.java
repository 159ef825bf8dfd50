/*
 * Feeds a small content pack JSON to ContentPackValidator and checks the error lists it fills:
 * metadata, queries, alerts, extracted fields and dashboards. The pack has an empty author, two
 * queries, and no alerts, fields or dashboards. It then checks the standalone rules for
 * namespaces, alert intervals and field names.
 */
package com.vmware.loginsight.commons.contentpack;

import org.junit.Assert;
import org.junit.Test;

public class ContentPackValidatorTest {

    @Test
    public void testValidationRules() {
        // The text is pasted into the JSON unescaped, so it must contain no double quote or
        // backslash.
        String info = "Dashboards, queries and alerts for the widget server; see https://www.example.com for what the values mean.";
        // The escaped quotes inside each messageQuery leave quoted field values in the parsed
        // query text.
        String pack = "{\"name\":\"Example - Widgets\",\"namespace\":\"com.example.widgets\",\"contentVersion\":\"1.0\","
                + "\"author\":\"\",\"url\":\"https://www.example.com\",\"info\":\"" + info + "\",\"icon\":\"aWNvbg==\","
                + "\"queries\":[{\"name\":\"Errors\",\"info\":\"Error lines\",\"messageQuery\":\"appname:\\\"w\\\" hostname:\\\"web01\\\" error\"},"
                + "{\"name\":\"Slow\",\"info\":\"Slow requests\",\"messageQuery\":\"appname:\\\"w\\\" text:\\\"slow\\\"\"}]}";

        ContentPackValidator validator = new ContentPackValidator();
        validator.validateFromString(pack);

        Assert.assertFalse(validator.isValid());
        // the empty author is the only metadata error
        Assert.assertEquals(1, validator.getMetadataErrors().size());
        Assert.assertEquals("The Content Pack requires an author", validator.getMetadataErrors().get(0));
        // the query naming a host without a text keyword fails twice, the good one passes
        Assert.assertEquals(2, validator.getQueryErrors().size());
        // Both query errors are expected for the Errors query, in this order: the keyword rule
        // first, then the source or hostname rule.
        Assert.assertTrue(validator.getQueryErrors().get(0).startsWith("Query 'Errors' needs at least one full text keyword"));
        Assert.assertTrue(validator.getQueryErrors().get(1).startsWith("Query 'Errors' may not use source or hostname"));
        // too few alerts, fields and dashboards
        Assert.assertTrue(validator.getAlertErrors().contains("Content Pack must have at least 5 alerts (found 0)"));
        Assert.assertTrue(validator.getExtractedFieldErrors().contains("At least 20 extracted fields are required"));
        Assert.assertTrue(validator.getDashboardErrors().contains("Must have at least 3 dashboard groups (found 0)"));

        Assert.assertTrue(ContentPackValidator.isValidNamespace("com.example.widgets"));
        Assert.assertFalse(ContentPackValidator.isValidNamespace("widgets"));
        // 60 * 1000L is one minute in milliseconds, which the test expects to be rejected as an
        // alert interval.
        Assert.assertFalse(validator.isValidAlertInterval(60 * 1000L));
        // widget_port is expected to pass and port to fail, which shows the rule on field names on
        // a valid and an invalid example.
        Assert.assertTrue(validator.isValidFieldName("widget_port"));
        Assert.assertFalse(validator.isValidFieldName("port"));
    }
}

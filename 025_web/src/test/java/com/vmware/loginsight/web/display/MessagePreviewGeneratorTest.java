/*
 * Builds previews for two messages matched by a query on token b, with highlighting on. The
 * message whose hostname field starts at offset 10, past the end of its 7-character text, is
 * expected to give no preview. No preview may carry that message's raw unescaped text.
 */
package com.vmware.loginsight.web.display;

import com.vmware.loginsight.analytics.MessageIdTimestamp;
import com.vmware.loginsight.commons.parsedlog.LogField;
import com.vmware.loginsight.commons.parsedlog.LogMessage;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class MessagePreviewGeneratorTest {

    @Test
    public void aMessageWhoseHtmlFailsGivesNoPreviewWithRawText() {
        MessageIdTimestamp plain = new MessageIdTimestamp().setMsgId(1)
                .setMsgContent(new LogMessage().setOriginalText("a <b> c"));
        // The hostname field's position lies past the end of the text, so it cannot be highlighted.
        MessageIdTimestamp misplacedField = new MessageIdTimestamp().setMsgId(2)
                .setMsgContent(new LogMessage().setOriginalText("d <e> f")
                        .setFields(Collections.singletonMap("hostname", new LogField().setValue("web01").setStartPosition(10))));

        List<MessagePreview> previews = new MessagePreviewGenerator()
                .retrieveMessagePreviews(Arrays.asList(plain, misplacedField), "SELECT m FROM text:\"b\" AS m", true);

        for (MessagePreview preview : previews) {
            Assert.assertFalse("raw text returned as HTML: " + preview.message.getOriginalText(),
                    preview.message.getOriginalText().contains("<e>"));
        }
        Assert.assertEquals(1, previews.size());
        // Escaping turns < and > into entities and the matched b is wrapped in a foundToken span,
        // so "a <b> c" becomes the string below.
        Assert.assertEquals("a &lt;<span class=\"foundToken\">b</span>&gt; c", previews.get(0).message.getOriginalText());
    }
}

/*
 * Builds a UDP syslog forwarder and checks that encodeSyslogForUDP cuts a long message made of
 * two-byte characters so that its UTF-8 form fits one datagram. No datagram is sent, so nothing
 * needs to listen on port 514.
 */
package com.vmware.loginsight.ingestion.forwarding;

import static org.junit.Assert.assertTrue;

import com.vmware.loginsight.commons.parsedlog.LogMessage;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import org.junit.Test;

/**
 * A message forwarded over UDP is cut so that it fits into one datagram.
 */
public class SyslogForwarderTest {

    @Test
    public void udpMessageOfMultiByteCharactersFitsOneDatagram() throws Exception {
        SyslogForwarder forwarder = new SyslogForwarder(new EventTargetDef("udp-target", "127.0.0.1", 514, "raw",
                false, 10 * 1024 * 1024, 1, new TreeMap<>(), new EmptyFilterExpr(), "udp", false));
        try {
            // 40000 characters of two UTF-8 bytes each.
            String text = String.join("", Collections.nCopies(40000, "\u00e9"));
            List<String> encoded = forwarder.encodeSyslogForUDP(Collections.singletonList(new LogMessage()
                    .setOriginalText(text).setTimestamp(System.currentTimeMillis()).setFields(new HashMap<>())));
            int bytes = encoded.get(0).getBytes(StandardCharsets.UTF_8).length;
            // 40000 characters give 80000 bytes, above the limit of 56 × 1024 = 57344. The result
            // must be at most 57344 bytes and more than 57340, so the cut wastes fewer than the 4
            // bytes a UTF-8 character can take.
            assertTrue(String.valueOf(bytes), bytes <= 56 * 1024 && bytes > 56 * 1024 - 4);
        } finally {
            forwarder.unregister();
        }
    }
}

/*
 * Runs two checks. In the first, a two-line file goes from a FileLogInputSource through the event
 * finder LogParser chooses for it, and then through parseMessages. In the second, a single
 * RegexParser must accept a line through both filter and find.
 */
package com.vmware.loginsight.logparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.ingestion.importer.UnparsedMessage;
import com.vmware.loginsight.repository.FileLogInputSource;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A syslog file is split into events and each event parsed by the entry its file name selects.
 */
public class LogParserFileTest extends LogParserTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void parsesEventsOfASyslogFile() throws Exception {
        File file = tmp.newFile("syslog.log");
        // Each line begins with a syslog-style timestamp, so each is expected to become its own
        // event.
        Files.write(file.toPath(), ("Jan 12 10:11:12 host-a sshd started\n"
                + "Jan 12 10:11:13 host-b cron ran\n").getBytes(StandardCharsets.UTF_8));

        LogParser parser = new LogParser(getConfig());
        FileLogInputSource source = new FileLogInputSource(file);
        List<UnparsedMessage> found;
        try (InputStream is = source.newInputStream()) {
            // The no-argument findMessages sets no size or count limit, so it reads until the
            // finder returns null.
            found = parser.createEventFinder(source, is).findMessages();
        }
        List<LogMessage> parsed = parser.parseMessages(found, 0L);

        assertEquals(2, parsed.size());
        // The field names are those defined by the syslog entry in the configuration that
        // getConfig supplies.
        assertEquals("host-a", parsed.get(0).getFields().get("systemID").getValue());
        assertEquals("cron ran", parsed.get(1).getFields().get("message").getValue());
    }

    @Test
    public void dotInLiteralPartDoesNotRejectMatchingLine() throws Exception {
        RegexParser regex = new RegexParser("Connection from .* port (\\d+)", false);
        String line = "Connection from 10.0.0.1 port 22";
        // Because of &&, find runs only when filter accepts the line, and the assertion needs both
        // to accept it.
        assertTrue(regex.filter(line) && regex.find(line));
    }
}

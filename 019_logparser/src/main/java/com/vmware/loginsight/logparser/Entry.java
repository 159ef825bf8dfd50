package com.vmware.loginsight.logparser;

import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.ingestion.importer.UnparsedMessage;

/**
 * Pairs one message's text with its position in the source. The two-argument constructor leaves
 * the timestamp at 0.
 */
public class Entry {

    public final UnparsedMessage unparsedMessage;        // the UnparsedMessage which holds text
    public final long position;    // position of the message in whatever medium it was represented

    public Entry(String text, long position, long timestamp) {
        this.unparsedMessage = new UnparsedMessage().setText(text).setTimestamp(timestamp);
        this.position = position;
    }

    public Entry(String text, long position) {
        this(text, position, 0);
    }

    /**
     * Returns null when the text is null or the parser fails.
     */
    public LogMessage parse(EntryParser parser, ISection section) {
        return parser.parse(this.unparsedMessage, section);
    }
}

/*
 * Turns stored log data into parsed LogMessages. createEventFinder selects an EventFinder by the
 * source's original path and positions it on a stream, which splits the stream into
 * UnparsedMessages. parseMessages parses each message with an EntryParser chosen from the
 * message's __li_source_path field, copies the message's own fields in, and fills in zero
 * timestamps. The last EntryParser and its source key are kept in instance fields between calls,
 * so runs of messages from the same source reuse one parser.
 */
package com.vmware.loginsight.logparser;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.parsedlog.LogField;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.commons.parsedlog.LogStructUtility;
import com.vmware.loginsight.commons.parsedlog.MessageField;
import com.vmware.loginsight.ingestion.importer.UnparsedMessage;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.repository.ILogInputSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.naming.InvalidNameException;

import org.apache.logging.log4j.Logger;
import org.jdom.JDOMException;

public class LogParser {

    private static Logger logger = CustomLogger.getLogger(LogParser.class);
    private final EventFinderFactory eventFinderFactory;
    private final EntryParserFactory entryParserFactory;
    /**
     * Cache pair: currentParser was built for currentSource, and a null source stands for the
     * default entry parser.
     */
    private EntryParser currentParser;
    private String currentSource;

    public LogParser(ParserConfigReader config) throws IOException, JDOMException {
         this.eventFinderFactory = new EventFinderFactory(config);
         this.entryParserFactory = new EntryParserFactory(config);
    }

    public EventFinder createEventFinder(ILogInputSource inputSource, InputStream is, long startOffset) throws IOException {
         EventFinder ef = null;
         try {
             ef = eventFinderFactory.getEventFinder(inputSource.getOriginalPath());
             ef.setInputStream(is, startOffset);
             return ef;
         } catch (JDOMException e) {
             throw new IOException("Unable to load event finder for " + inputSource, e);
         }
    }

    public EventFinder createEventFinder(ILogInputSource inputSource, InputStream is) throws IOException {
         return createEventFinder(inputSource, is, 0L);
    }

    /**
     * Reads messages starting at startOffset, limited by maxBytesToRead and
     * maxMessagesToRead, and parses them.
     *
     * @param inputSource
     * @param startOffset
     * @param maxBytesToRead
     * @param maxMessagesToRead
     * @param position
     *            This object is populated with the information from the customized
     *            event finders to resolve a final offset to continue parsing.
     * @return the parsed messages
     * @throws IOException
     */
    protected List<LogMessage> parseMessages(ILogInputSource inputSource, long startOffset, long maxBytesToRead,
             int maxMessagesToRead, ParsePosition position) throws IOException {
         // The stream is closed in the finally block as soon as findMessages returns, so the
         // finder must read everything it needs before then.
         InputStream is = inputSource.newInputStream();
         List<UnparsedMessage> messages;
         try {
             EventFinder ef = createEventFinder(inputSource, is, startOffset);
             messages = ef.findMessages(maxBytesToRead, maxMessagesToRead, position);
         } finally {
             is.close();
         }
         // The file's last-modified time becomes the fallback for messages that have no timestamp
         // at all.
         return parseMessages(messages, inputSource.lastModified());
    }

    private EntryParser getEntryParserForMessage(UnparsedMessage msg) throws JDOMException, InvalidNameException, IOException {

         String source = null;
         if(msg.isSetFields()) {
             for (MessageField f : msg.getFields()) {
                 // The first field with this name wins; without one, source stays null.
                 if (f.getName().equals("__li_source_path")) {
                     source = f.getContent();
                     break;
                 }
             }
         }

         // Reuses the cached parser when the source matches, including when both sources are null.
         if (currentParser != null && ((currentSource != null && currentSource.equals(source)) || (currentSource == null && source == null))) {
             return currentParser;
         } else {
             // A null or empty source selects the default entry parser, and the key is still
             // recorded for reuse.
             if (StringUtils.notEmpty(source)) {
                 currentParser = entryParserFactory.getEntryParser(source);
             } else {
                 currentParser = entryParserFactory.getDefaultEntryParser();
             }
             currentSource = source;
             return currentParser;
         }
    }

    public List<LogMessage> parseMessages(List<UnparsedMessage> messages, long fallbackTimestamp) throws IOException {

        List<LogMessage> results = new ArrayList<LogMessage>();
        if (messages.size() == 0) {
             return results;
        }
        // Starts at 0, so zero timestamps that come before the first real timestamp stay 0 until
        // the backward pass below.
        long fixUpTimestamp = 0L;

        for (UnparsedMessage unparsed : messages) {

             EntryParser entryParser = null;
             try {
                 entryParser = getEntryParserForMessage(unparsed);
             } catch (JDOMException | InvalidNameException e) {
                 throw new IOException("Unable to retrieve entry parser", e);
             }

             LogMessage parsedMsg = entryParser.parse(unparsed, null);
             // Messages that the entry parser cannot handle are logged and dropped, so the result
             // can be shorter than the input.
             if (parsedMsg == null) {
                 logger.info("Parser fails to parse message: " + unparsed.getText());
                 continue;
             }
             // Here we fixup the outstanding zero timestamps
             if (parsedMsg.getTimestamp() == 0L) {
                 parsedMsg.setTimestamp(fixUpTimestamp);
             } else {
                 fixUpTimestamp = parsedMsg.getTimestamp();
             }

             if (unparsed.isSetFields()) {
                 for (MessageField field : unparsed.getFields()) {
                     // The date field was already used by the parser; every other field is
                     // converted and copied, unless its resulting name is empty.
                     if ("__li_date__".equals(field.getName())) {
                        continue;
                     }
                     Pair<String, LogField> p = LogStructUtility.toLogField(field, unparsed.getText());
                     if (StringUtils.notEmpty(p.getFirst())) {
                        parsedMsg.putToFields(p.getFirst(), p.getSecond());
                     }
                 }
             }

             if (unparsed.isSetNonIndexedFields()) {
                 parsedMsg.setNonIndexedFields(unparsed.getNonIndexedFields());
             }

             results.add(parsedMsg);
        }

        // After the forward pass, zeros can remain only at the front. Walking back from the end
        // with the example [0, 0, 100, 100, 200]: 200 and 100 set fixUp to 100, then both leading
        // zeros become 100. If every timestamp is zero, all of them receive fallbackTimestamp.
        if (!results.isEmpty() && results.get(0).getTimestamp() == 0L) {
             // Leading zero timestamps take the next known timestamp, or the fallback
             fixUpTimestamp = fallbackTimestamp;
             for (int i = results.size() - 1; i >= 0; i--) {
                 if (results.get(i).getTimestamp() != 0L) {
                     fixUpTimestamp = results.get(i).getTimestamp();
                 } else {
                     results.get(i).setTimestamp(fixUpTimestamp);
                 }
             }
        }

        return results;

    }

}

/*
 * Parses one log entry with a tree of field parsers read from a config reader, whose "logentry"
 * parser is the root. Each parse call runs that root over the message text, folds the section and
 * log attributes it reports into two maps that keep growing across calls, and turns the result
 * into a LogMessage using the configured timestamp parser. clear resets both maps to the config's
 * defaults, and collectFieldTypeMap gathers field types from every parser and attribute.
 */
package com.vmware.loginsight.logparser;

import com.vmware.loginsight.commons.parsedlog.FieldType;
import com.vmware.loginsight.commons.parsedlog.FieldTypeConflictException;
import com.vmware.loginsight.commons.parsedlog.FieldTypeMap;
import com.vmware.loginsight.commons.parsedlog.LogField;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.commons.parsedlog.MessageField;
import com.vmware.loginsight.ingestion.importer.UnparsedMessage;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InvalidNameException;

import org.jdom.JDOMException;

/**
 * Main class for "log-entry" parser.
 * <p>
 * A single "entry" in a log is often (but not always) a line of a file; the entry parser parses one such "entry".
 */
public class EntryParser {

    public final String name;
    private final Map<String, FieldParser> parserMap;
    private final FieldParser parser;
    private final TimestampParser timestampParser;
    public final Map<String, LogField> logAttributes;
    public final Map<String, LogField> sectionAttributes;
    private final EntryParserConfigReader parserConfigReader;

    public EntryParser(EntryParserConfigReader parserConfigReader) throws IOException, JDOMException, InvalidNameException {
        this(parserConfigReader, true);
    }

    EntryParser(EntryParserConfigReader parserConfigReader, boolean loadTimestampPatterns) throws IOException, JDOMException, InvalidNameException {
        this.parserConfigReader = parserConfigReader;

        this.name = parserConfigReader.name;
        this.parserMap = parserConfigReader.getParsers();
        this.timestampParser = parserConfigReader.timestampParser;
        // The root parser is looked up once here, so the config must define a parser named
        // "logentry" for parse to work.
        this.parser = this.parserMap.get("logentry");
        this.sectionAttributes = new HashMap<String, LogField>();
        this.logAttributes = new HashMap<String, LogField>();

        // Runs after both maps exist, seeding them with the config's default attributes.
        clear();
    }

    /**
     * Apply the parsing operations on the message
     *
     * @param msg the message to be parsed
     * @return The parsed LogMessage. Return null if failed in parsing.
     */
    public LogMessage parse(UnparsedMessage msg, ISection section) {
        if (msg == null || msg.getText() == null) {
            return null;
        }

        // Fields already attached to the message are passed on, or null when none are set.
        List<MessageField> incomingFields = msg.isSetFields() ? msg.getFields() : null;
        // Parsing starts at offset 0 over the whole text, treated as a plain string.
        Result result = this.parser.parse(0, msg.getText(), FieldType.STRING, this.parserMap, incomingFields, section);
        if (result == null) {
            return null;
        }

        // putAll lets a later result replace an attribute of the same name; entries stay until
        // clear is called.
        this.sectionAttributes.putAll(result.getSectionAttributes());
        this.logAttributes.putAll(result.getLogAttributes());
        return result.toParsedMessage(this.timestampParser, msg);
    }

    /**
     * Convenience overload of {@link #parse(UnparsedMessage, ISection)} for plain text
     */
    protected LogMessage parse(String text, ISection section) {
        return parse(new UnparsedMessage().setText(text), section);
    }

    /**
     * Drops attributes gathered by earlier parse calls, then restores the config defaults, so the
     * maps match their state right after construction.
     */
    public void clear() {
        this.logAttributes.clear();
        this.sectionAttributes.clear();
        this.logAttributes.putAll(this.parserConfigReader.logAttributes);
        this.sectionAttributes.putAll(this.parserConfigReader.sectionAttributes);
    }

    public FieldTypeMap collectFieldTypeMap() throws FieldTypeConflictException {
        FieldTypeMap typeMap = new FieldTypeMap();
        typeMap.addAll(this.parser.collectFieldTypeMap());
        for (FieldParser fieldParser: this.parserMap.values()) {
            typeMap.addAll(fieldParser.collectFieldTypeMap());
        }

        // Attribute types are added after those from the parsers, section attributes before log
        // attributes.
        for (Map.Entry<String, LogField> attr: this.sectionAttributes.entrySet()) {
            typeMap.add(attr.getKey(), attr.getValue().getType(), attr.getValue().getFlag());
        }

        for (Map.Entry<String, LogField> attr: this.logAttributes.entrySet()) {
            typeMap.add(attr.getKey(), attr.getValue().getType(), attr.getValue().getFlag());
        }

        return typeMap;
    }

}

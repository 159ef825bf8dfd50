/*
 * Result is a tree node: a leaf holds one named LogField, while an inner node gathers child
 * results and per-node section and log attribute maps. RegexParser builds the tree, and getFields,
 * getLogAttributes and getSectionAttributes flatten it depth first, so a later child overwrites an
 * earlier key of the same name. toParsedMessage flattens the fields, takes the timestamp, drops
 * internal keys and builds the LogMessage.
 */
package com.vmware.loginsight.logparser;

import com.vmware.loginsight.commons.CollectionUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.parsedlog.LogField;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.ingestion.importer.UnparsedMessage;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;

public class Result {
    public final String name;
    public final String configValue;
    public final LogField value;
    public final List<Result> results;
    public final Map<String, LogField> sectionAttributes;
    public final Map<String, LogField> logAttributes;
    private final ISection section;
    
    private static Logger logger = CustomLogger.getLogger(Result.class);
    /**
     * These keys are removed from the message fields only after the timestamp has been read from
     * them.
     */
    private static List<String>DEFAULT_EXCLUDE_FIELDS= CollectionUtils.list( "__li_date__");
    
    
    public Result(String name, LogField value, String configValue, ISection section) {
        this.name = name;
        this.value = value;
        this.configValue = configValue;
        this.section = section;
        this.sectionAttributes = new HashMap<String, LogField>();
        this.logAttributes = new HashMap<String, LogField>();
        this.results = new ArrayList<Result>();
    }

    public void addResult(Result r) {
        // A null result is ignored, so callers can pass a sub parser's result without checking it.
        if(r!=null){
            this.results.add(r);
        }
    }
    
    public String toXml() {
        String retval = "";
        // A leaf renders its own name and value. A node with children renders only the children,
        // and its own name and value are left out.
        if(this.results.isEmpty()) {
            retval += "<attr name='" + this.name + "' value='" + this.value + "'/>";
        } else {
            for(Result r: this.results) {
                retval += r.toXml();
            }
        }
        return retval;
    }
    
    public String toJson() {
        String retval = "";
        if(this.results.isEmpty()) {
            retval += "{'" + this.name + "':'" + this.value + "'}";
        } else {
            retval += "[";
            for(Result r:this.results) {
                retval += r.toJson() + ",";
            }
            retval += "]";
        }
        
        return retval;
    }

    public String toString() {
        String retval = "";
        if(this.results.isEmpty()) {
            retval += "(" + this.name + "," + this.value + ")";
        } else {
            retval += this.results.toString();
        }
        return retval;
    }
    
    public LogMessage toParsedMessage(TimestampParser timestampParser, UnparsedMessage unparsed)
    {
        Map<String, LogField> fields = getFields();
        // The timestamp is taken before the loops below, because getTime reads __li_date__, which
        // is removed afterwards.
        long time = this.getTime(fields, unparsed, timestampParser);  

        for (Iterator<Map.Entry<String, LogField>> it = fields.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry<String,LogField> entry = it.next();
            String fieldname = entry.getKey();
            // A "$"-prefixed key comes from a field with an empty name that was keyed by its group
            // reference, such as "$2", in getFields. Such keys are dropped from the message.
            if(fieldname.startsWith("$"))
            {
                it.remove();
            }
        }

        for (String fieldname : DEFAULT_EXCLUDE_FIELDS)
        {
            fields.remove(fieldname);
        }
        LogMessage message = new LogMessage(time, unparsed.getText(), fields);

        message.setIncomingAddress(unparsed.getIncomingAddress());
        return message;
    }

    /**
     * Get fields representing in results, including sub results
     * @return result fields
     */
    protected Map<String, LogField> getFields() {
        Map<String, LogField> fields = new HashMap<String, LogField>();
        // A node adds itself only when it has both a name and a value, so container nodes
        // contribute only their children.
        if (this.name!=null && this.value!=null) {
            // an empty name falls back to the configured value as key
        	if(StringUtils.empty(this.name))
            fields.put(this.configValue, this.value);
        	else
        	 fields.put(this.name, this.value);
        }
        if(this.results != null){
            for(Result r: this.results) {
                // Children are merged in insertion order. A sub parser's fields, added before
                // their parent field, can therefore be overwritten by that field when the names
                // match.
                fields.putAll(r.getFields());
            }
        }
        
        return fields;
    }
    
    protected Map<String, LogField> getLogAttributes() {
        Map<String, LogField> attributes = new HashMap<String, LogField>();

        attributes.putAll(this.logAttributes);

        if(this.results != null){
            for(Result r: this.results) {
                attributes.putAll(r.getLogAttributes());
            }
        }

        return attributes;
    }

    protected Map<String, LogField> getSectionAttributes() {
        Map<String, LogField> attributes = new HashMap<String, LogField>();

        attributes.putAll(this.sectionAttributes);

        if(this.results != null){
            for(Result r: this.results) {
                attributes.putAll(r.getSectionAttributes());
            }
        }

        return attributes;
    }

    protected long getTime(Map<String, LogField>fields, UnparsedMessage unparsed, TimestampParser timestampParser)
    {
        // The timestamp is chosen in order: first __li_date__ parsed with the user format, then a
        // nonzero timestamp on the unparsed message, then a timestamp parsed from the message
        // text.
        if(fields.containsKey("__li_date__"))
        {
            TimestampParseResult timestampResult = timestampParser.parseByUserFormat(fields.get("__li_date__").getValue());
            if(timestampResult.succeed)
            {
                return timestampResult.dateTime.getMillis();
            }
            else
            {
                logger.trace("Could not parse date '" + fields.get("__li_date__").getValue() + "' with user defined dataTime format");
            }
        }
        if(unparsed.getTimestamp() != 0)
        {
            return unparsed.getTimestamp();
        }
        long ts = timestampParser.parseTimestampToMills(unparsed.getText());
        // A result of 0 means no format matched. It is logged at trace level and still returned as
        // the time.
        if(ts == 0)
        {
            logger.trace("Could not parse date '" + unparsed.getText() + "' with common list");
        }
        return ts;
    }
}

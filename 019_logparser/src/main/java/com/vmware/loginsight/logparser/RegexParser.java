/*
 * RegexParser turns one configured pattern into a compiled regex by replacing each $(name=regex)
 * with its bare regex, then extracts fields, constants and attributes from the text that regex
 * matches. parse finds a first match and records constant fields and literal attributes once. For
 * that match, and for each further match when catchAll is set, it reads names and values from "$N"
 * group references, hands values to named sub parsers and records attributes. It then resolves
 * copy fields from the incoming fields or from what was just extracted. The add methods fill the
 * maps and lists that parse reads, and filter is a cheap substring pre-check whose filter order
 * and hit counts change as it runs.
 */
package com.vmware.loginsight.logparser;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.parsedlog.FieldFlag;
import com.vmware.loginsight.commons.parsedlog.FieldType;
import com.vmware.loginsight.commons.parsedlog.FieldTypeConflictException;
import com.vmware.loginsight.commons.parsedlog.FieldTypeMap;
import com.vmware.loginsight.commons.parsedlog.LogField;
import com.vmware.loginsight.commons.parsedlog.MessageField;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.InvalidNameException;

import org.apache.logging.log4j.Logger;

public class RegexParser {

    private static Logger logger = CustomLogger.getLogger(RegexParser.class);

    /**
     * A literal chunk of the pattern that every match must contain, with a running score of how
     * often it rejected input.
     */
    private static final class SubstringFilter implements Comparable<SubstringFilter> {
        String substring;
        int hits = 0;
        SubstringFilter(String substr) {
            substring = substr;
        }
        
        /**
         * Sorts by more hits first, then by longer substring, then alphabetically. For example
         * ("abcde", 3) sorts before ("abcdefg", 1), and with equal hits "abcdefg" sorts before
         * "abcde".
         */
        @Override
        public int compareTo(SubstringFilter that) {
            if (that == null) {
                return 1;
            } else if (hits > that.hits){
                return -1;
            } else if (hits < that.hits) {
                return 1;
            } else {
                int len1 = substring.length();
                int len2 = that.substring.length();
                if (len1 > len2) {
                    return -1;
                } else if (len1 < len2) {
                    return 1;
                } else {
                    return substring.compareTo(that.substring);
                }
                
            }
        }
        
        public String toString() {
            return String.format("(%s, %d)", substring, hits);
        }
    }
    
    /**
     * Counts the rejections made by filter(). Every 100th rejection re-sorts the filters, and
     * every 10000th halves all hit counts so older rejections weigh less.
     */
    private int adjustFilterCount = 0;
    private final static int ADJUST_FILTER_PERIOD = 100;
    private final static int ADJUST_HIT_PERIOD = 10000;
    

    private final String pattern;
    private final Pattern compiledRegex;
    private final Map<String, Field> fields;
    private final boolean catchAll;
    private final Map<String, Field> copyFields;
    private final Map<String, Field> constFields;
    private final List<Attribute> sectionAttributes;
    private final List<Attribute> logAttributes;
    private final List<SubstringFilter> filters;
    private final static int MIN_FILTER_LEN = 5;
    private final static int MAX_CHECKING_SUBSTRINGS = 3;

    public RegexParser(String pattern, boolean catchAll) throws InvalidNameException {
        this.pattern = pattern;
        // this.pattern must be assigned before this line, because convertPatternToMatchRegex reads
        // the field rather than the parameter.
        this.compiledRegex = Pattern.compile(convertPatternToMatchRegex(), Pattern.DOTALL | Pattern.MULTILINE);
        // Filters come from the raw pattern, with the $(...) wrappers still in it, not from the
        // converted regex.
        this.filters = extractSubstringFilters(pattern);
        this.catchAll = catchAll;
        this.fields = new HashMap<String, Field>();
        this.copyFields = new HashMap<String, Field>();
        this.constFields = new HashMap<String, Field>();
        this.sectionAttributes = new ArrayList<Attribute>();
        this.logAttributes = new ArrayList<Attribute>();
    }

    /**
     * Checks whether <code>input</code> matches the defined pattern
     * 
     * @param input
     *            - input string
     * @return true if input is matched, false otherwise
     */
    public boolean find(String input) {

        // find() succeeds on a match anywhere in the input; the whole input does not have to
        // match.
        Matcher matcher = this.compiledRegex.matcher(input);

        return matcher.find();
    }

    /**
     * Tries to find matching within <code>input</code> string
     * 
     * @param startCharMark started Character mark of the string
     * @param input string that will be parsed by this RegexParser
     * @param parserMap it is used to look up the sub parser of a field
     * @param incomingFields it is used to copy field
     */
    public Result parse(int startCharMark, String input, Map<String, FieldParser> parserMap,
            List<MessageField> incomingFields, ISection section) {
        // A container with null name and value that collects child results; it is returned empty
        // when the regex does not match.
        Result result = new Result(null, null, null, section);

        Matcher matcher = this.compiledRegex.matcher(input);
        
        if(!matcher.find()) {
            return result;
        }
        
        // Const fields
        for (Map.Entry<String, Field> entry : this.constFields.entrySet()) {
            // Constant fields are added once per parse, even when catchAll finds several matches,
            // and they carry no text position.
            result.addResult(new Result(entry.getKey(), FieldFactory.newField(entry.getValue().type, entry.getValue().value, entry.getValue().flag), null, section));
        }

        // Section attribute
        for (Attribute attr : this.sectionAttributes) {
            // An attribute with a null id is literal: its configured value is stored under its
            // name without reading any group.
            if (attr.id == null) {
                result.sectionAttributes.put(attr.name, FieldFactory.newField(attr.type, attr.value, attr.flag));
            }
        }

        // Log Attribute
        for (Attribute attr : this.logAttributes) {
            if (attr.id == null) {
                result.logAttributes.put(attr.name, FieldFactory.newField(attr.type, attr.value, attr.flag));
            }
        }

        /**
         * Consider the situation that group can be matched more than once,
         * when catchAll is set
         */
        do {
            // Name-Value pair
            for (Field field : this.fields.values()) {
                // Get name and value from string
                Pair<Integer, String> fieldNameResult = getMatchValueById(matcher, field.name, field.name);
                String fieldName = fieldNameResult.getSecond();
                // A null here means the group took no part in the match, or its index is out of
                // range, so the field is skipped.
                if (fieldName == null) {
                    continue;
                }
                Pair<Integer, String> valueResult = getMatchValueById(matcher, field.value, field.value);
                String value = valueResult.getSecond();
                if (value == null) {
                    continue;
                }
                // Sub parser results are added before the field itself. An unknown sub parser name
                // is ignored, and the raw field is still recorded.
                if (field.subParser != null) {
                    FieldParser parser = parserMap.get(field.subParser);
                    if (parser != null) {
                        // Positions are made absolute in the whole message. For example,
                        // startCharMark 10 plus a group starting at 4 gives 14.
                        int start = startCharMark + valueResult.getFirst();
                        result.addResult(parser.parse(start, value, field.type, parserMap, incomingFields, section));
                    }
                }
                if (value != null) {
                    LogField logField = FieldFactory.newField(field.type, value, field.flag,
                            startCharMark + valueResult.getFirst());
                    // field.value is kept as configValue so that Result can key a field with an
                    // empty name by it.
                    result.addResult(new Result(fieldName, logField, field.value, section));
                }
            }

            // Section attribute
            for(Attribute attr : this.sectionAttributes){
                // Literal attributes (null id) give a null value here, so they are skipped in this
                // loop after having been handled above.
                Pair<Integer, String> nameResult = getMatchValueById(matcher, attr.name, attr.name);
                String name = nameResult.getSecond();
                Pair<Integer, String> valueResult = getMatchValueById(matcher, attr.id, attr.id);
                String value = valueResult.getSecond();
                if(name != null && value != null){
                    LogField field = FieldFactory.newField(attr.type, value, attr.flag, startCharMark + valueResult.getFirst());
                    result.sectionAttributes.put(name, field);
                }
            }

            // Log Attribute
            for(Attribute attr : this.logAttributes){
                Pair<Integer, String> nameResult = getMatchValueById(matcher, attr.name, attr.name);
                String name = nameResult.getSecond();
                Pair<Integer, String> valueResult = getMatchValueById(matcher, attr.id, attr.id);
                String value = valueResult.getSecond();
                if(name != null && value != null){
                    LogField field = FieldFactory.newField(attr.type, value, attr.flag, startCharMark + valueResult.getFirst());
                    result.logAttributes.put(name, field);
                }
            }
            
        } while(catchAll && matcher.find());
        

        // Copy fields
        for (Map.Entry<String, Field> entry : this.copyFields.entrySet()) {
            // For a copy field, the value slot holds the name of the field to copy from.
            String fieldToCopy = entry.getValue().value;
            boolean found = false;
            if (incomingFields != null) { // copy from incoming fields
                for (MessageField field : incomingFields) {
                    // Only the first incoming field with a matching name is considered. If it has
                    // no content, the loop stops without finding a value and falls back to the
                    // extracted fields.
                    if (field.getName().equals(fieldToCopy)) {
                        if (field.isSetContent()) {
                            result.addResult(new Result(entry.getKey(),
                                    FieldFactory.newField(entry.getValue().type, field.getContent(), entry.getValue().flag), null,
                                    section));
                            found = true;
                        }
                        break;
                    }
                }

            }
            if (!found) { // copy from field that is previously extracted
                // The fields are flattened again for each entry, so a copy field added earlier in
                // this loop is visible to later ones. HashMap iteration order decides which entry
                // comes first.
                Map<String, LogField> fieldMap = result.getFields();
                if (fieldMap.containsKey(fieldToCopy)) {
                    // The extracted LogField object itself is placed under the new name.
                    result.addResult(new Result(entry.getKey(), fieldMap.get(fieldToCopy), null, section));
                }
            }
        }

        return result;
    }

    /**
     * "$N" gives group N and its start offset. An N above groupCount is logged and gives (0,
     * null). A group that did not take part gives (-1, null), since Matcher returns null and -1
     * for it. A non-"$" or null id gives (0, defaultValue). Text after "$" that is not an integer
     * makes Integer.valueOf throw NumberFormatException.
     */
    private static Pair<Integer, String> getMatchValueById(Matcher matcher, String id, String defaultValue) {
        if (id != null && id.startsWith("$")) {
            int idx = Integer.valueOf(id.substring(1));
            if (idx > matcher.groupCount()) {
                logger.error("Out of bound for match group " + id);
                return new Pair<Integer, String>(0, null);
            }
            String result = matcher.group(idx);
            int start = matcher.start(idx);
            return new Pair<Integer, String>(start, result);
        }
        return new Pair<Integer, String>(0, defaultValue);
    }

    public void addSectionAttributeMap(Attribute attribute) {
        this.sectionAttributes.add(attribute);
    }

    public void addLogAttributeMap(Attribute attribute) {
        this.logAttributes.add(attribute);
    }

    public void addField(String name, FieldType type, FieldFlag flag, String subParserName, String value)
            throws InvalidNameException {
        EntryParserConfigReader.validateIdentifierName(name);
        // An unnamed field is keyed by its value expression, so several unnamed fields can coexist
        // when their values differ, and a repeated key replaces the earlier field.
        if (StringUtils.empty(name)) {
            this.fields.put(value, new Field(name, type, flag, subParserName, value));
        } else {
            this.fields.put(name, new Field(name, type, flag, subParserName, value));
        }
    }

    public void addCopyField(String name, FieldType type, String from) throws InvalidNameException {
        EntryParserConfigReader.validateIdentifierName(name);
        // Copy and constant fields are always given FieldFlag.INDEX and have no sub parser.
        this.copyFields.put(name, new Field(name, type, FieldFlag.INDEX, null, from));
    }

    public void addConstField(String name, FieldType type, String value) throws InvalidNameException {
        EntryParserConfigReader.validateIdentifierName(name);
        this.constFields.put(name, new Field(name, type, FieldFlag.INDEX, null, value));
    }

    /**
     * Gathers the name, type and flag of every configured field and attribute. Any exception from
     * FieldTypeMap.add propagates, so a name given conflicting types fails here.
     */
    public FieldTypeMap collectFieldTypeMap() throws FieldTypeConflictException {
        FieldTypeMap typeMap = new FieldTypeMap();
        for (Field field : this.fields.values()) {
            typeMap.add(field.name, field.type, field.flag);
        }
        for (Field field : this.copyFields.values()) {
            typeMap.add(field.name, field.type, field.flag);
        }
        for (Field field : this.constFields.values()) {
            typeMap.add(field.name, field.type, field.flag);
        }
        for (Attribute attr : this.sectionAttributes) {
            typeMap.add(attr.name, attr.type, attr.flag);
        }
        for (Attribute attr : this.logAttributes) {
            typeMap.add(attr.name, attr.type, attr.flag);
        }

        return typeMap;
    }

    // Replaces each $(name=regex) in the pattern with its regex
    protected String convertPatternToMatchRegex() {
        // For example, "a $(x=\d+) b" becomes "a \d+ b". The pattern allows an escaped \) inside
        // the inner regex, and the replacement "$1" inserts group 1 unchanged.
        Matcher matcher = MATCH_VAR_VALUE_PATTERN.matcher(pattern);
        return matcher.replaceAll("$1");
    }

    public String toString() {
        String retval = "";
        retval += "  " + this.pattern + "\n";
        for (Map.Entry<String, Field> fieldEntry : this.fields.entrySet()) {
            Field field = fieldEntry.getValue();
            retval += String.format("     %s --> Type: %s, Parser: %s, Constant value: %s\n",
                    field.name, field.type, field.subParser, field.value);
        }
        return retval;
    }

    /**
     * Collects literal chunks of at least MIN_FILTER_LEN characters that any match must contain.
     * For example, "^error: (\d+) items found$" loses its anchors and splits around "(\d+)" into
     * "error: " and " items found". Both are long enough and free of metacharacters, so both
     * become filters.
     */
    private static List<SubstringFilter> extractSubstringFilters(String regex) {
        String[] items;
        Set<String> substrs = new HashSet<String>();
        
        
        String stripped = regex;
        
        
        if(stripped.charAt(0) == '^') {
            stripped = stripped.substring(1);
        }
        
        if(stripped.charAt(stripped.length() - 1) == '$') {
            stripped = stripped.substring(0, stripped.length() - 1);
        }
        
        // Splits on parenthesized groups, on the escapes \s \S \w \W \d \D, and on + and *.
        items = stripped.split("(\\([^)]+\\))|(\\\\[sSwWdD])|\\+|\\*");
        for(String item: items) {
            // A chunk holding regex metacharacters is not literal text. Alternation means no chunk
            // is certain to occur in every match.
            if (item.matches("(?s).*[.?\\[\\]{}()|^$].*")) {
                if (item.indexOf('|') >= 0) {
                    // Because of the alternation, all filters are dropped, so filter() passes
                    // every input for this pattern.
                    substrs.clear();
                    break;
                }
                continue;
            }
            // Dropping backslashes turns escaped characters into their literal form.
            String sub = item.replaceAll("\\\\", "");
            if(sub.length() >= MIN_FILTER_LEN) {
                substrs.add(sub);
            }
        }
        
        List<SubstringFilter> filters = new ArrayList<SubstringFilter>();
        for (String substr : substrs) {
            filters.add(new SubstringFilter(substr));
        }
        
        // All hit counts start at zero, so the initial order is longest substring first.
        Collections.sort(filters);
        
        return filters;
    }
    
    /**
     * 
     * @param input incoming log message
     * @return true if the message has a chance to be parsed, false otherwise
     */
    protected boolean filter(String input) {
        int i = 0;
        // Only the first MAX_CHECKING_SUBSTRINGS filters in the current order are tested, which
        // keeps the pre-check cheap.
        for(SubstringFilter filter: filters)
        {
            i++;

            if(i > MAX_CHECKING_SUBSTRINGS) {
                break;
            }
            
            if(input.indexOf(filter.substring) < 0) {
                filter.hits++;
                // j covers every filter tested in this call, positions 0 through i-1, including
                // the one that just missed.
                for(int j = 0; j < i; j++) {
                    filters.get(j).hits--;
                }
                adjustFilterCount++;
                if(adjustFilterCount % ADJUST_FILTER_PERIOD == 0) {
                    Collections.sort(filters);
                }
                if(adjustFilterCount % ADJUST_HIT_PERIOD == 0) {
                    for(SubstringFilter f: filters) {
                        // Integer division truncates toward zero, so 7 becomes 3 and -3 becomes
                        // -1.
                        f.hits = f.hits / 2;
                    }
                }
                return false;
            }
        }
        
        // Reached when every tested substring is present or there are no filters; this input still
        // has to go through the regex.
        return true;
    }

    
    /**
     * Matches the reserved structure $(name=regex); group 1 holds the regex.
     */
    public final static Pattern MATCH_VAR_VALUE_PATTERN = Pattern.compile("\\$\\([^=]+=((((\\\\\\))|[^)])*?))\\)", Pattern.DOTALL | Pattern.MULTILINE);
}

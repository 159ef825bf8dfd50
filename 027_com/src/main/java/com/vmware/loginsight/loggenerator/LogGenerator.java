/*
 * Builds synthetic LogUnit test logs from two weighted message dictionaries read from a directory.
 * Every random choice draws from one seeded Random, so a given seed, settings and call order
 * produce the same logs. The constructor stores the path, seeds the generator and calls init to
 * load the event and config dictionaries. generateRandomTestLog then fills log attributes, one
 * MESSAGES section of timestamped event messages and some config sections. Each message comes from
 * a dictionary template whose % placeholders are filled by replacePattern.
 */
package com.vmware.loginsight.loggenerator;

import com.vmware.loginsight.commons.Range;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.commons.parsedlog.LogSection;
import com.vmware.loginsight.commons.parsedlog.LogUnit;
import com.vmware.loginsight.commons.parsedlog.StringLogField;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;

/*
 *  Utility class to generate synthetic logs for testing purpose.
 *  All randomly generated fields are consistent with a given seed.
 */
public class LogGenerator {
    private static final Logger logger = CustomLogger.getLogger(LogGenerator.class);
    
    private static final long TIME_RANGE_FROM = Timestamp.valueOf("2008-01-01 00:00:00.0").getTime();
    private static final long TIME_RANGE_TO = Timestamp.valueOf("2010-01-01 00:00:00.0").getTime();
    /**
     * Thirty days in milliseconds (2,592,000,000), which exceeds int range, hence the long
     * literals.
     */
    private static final long MAX_LOG_TIME_LENGTH = 30L*24L*60L*60L*1000L;
    /**
     * Pool for the "OS" attribute; HARDWARE_PLATFORMS below feeds the "Hardware" attribute.
     */
    private static final String[] OS_VALUES = {"Windows 98", "Windows ME", "Windows NT", "Windows 2000", "Windows XP", "Windows Vista", "Mac OS X", "Linux", "FreeBSD" , "BeOS", "OS/2", "OSF/1", "SunOS", "Solaris", "OpenSolaris"};
    private static final String[] HARDWARE_PLATFORMS = {"DEC", "Macintosh", "PC", "Sun", "Other"};
    
    // some settings with default members
    private long timeRangeFrom = TIME_RANGE_FROM;    
    private long timeRangeTo = TIME_RANGE_TO;
    /**
     * Each range is used as nextInt(range()) + start, so range() must be positive or
     * Random.nextInt throws IllegalArgumentException.
     */
    private Range numConfigSectionsRange = new Range(0, 20);
    private Range numAttributesRange = new Range(0, 10);
    private Range numFieldsRange = new Range(0, 3);
    private String dictionaryPath = "../../testdata/logs/seeds";
    
    public static final String EVENT_MESSAGE_SIGNATURE_FILE = "signatures.txt";
    public static final String CONFIG_MESSAGE_DICT_FILE = "cfgdict.txt";    
    /**
     * Filled by init from the two files named above; each stays null if its file was not read.
     */
    private Dictionary eventDict;
    private Dictionary configDict;
    
    /**
     * Shared by every draw, so any extra or reordered call shifts all later values.
     */
    private Random randomGenerator;
    private boolean inited = false;	
    
    
    /**
     * Cumulative frequency table: for frequencies 3, 1, 2, accumulation holds the start offsets
     * [0, 3, 4] and totalCount is 6.
     */
    private static final class Distribution {
        private List<Integer> accumulation = new ArrayList<Integer>();
        protected int totalCount = 0;
        
        public void addFrequency(int frequency) {
            accumulation.add(totalCount);
            totalCount += frequency;
        }
        
        //  return -1 if value > totalCount
        public int getIndex(int value) {
            // A value equal to totalCount still passes this check and maps to the last entry, and
            // a negative value ends the search with high at -1.
            if (value > totalCount)
                return -1;
            
            // Binary search for the last start offset not above value. With starts [0, 3, 4],
            // value 3 moves low to 2, then high drops to 1, so it returns 1. A zero-frequency
            // entry shares its start with the next one and is never returned.
            int low = 0, high = accumulation.size() - 1;
            while (low <= high) {
                int mid = (low + high)/2;
                if (value >= accumulation.get(mid)) {
                    low = mid + 1;
                } else {
                    high = mid -1;
                }
            }
            // high has fallen to the entry whose span holds value.
            return high;        
        }
    }
    
    /**
     * Keeps messages and distribution entries in step, so message i is weighted by the i-th
     * frequency.
     */
    private static final class Dictionary {
        private List<String> messages = new ArrayList<String>();
        private Distribution distribution = new Distribution();

        public Dictionary() {
        }
        
        public void addMessage(String msg, int freq) {
            messages.add(msg);
            distribution.addFrequency(freq);
        }
        
        public String getRandomMessage(Random rndGenerator) {
            // Draws 0..totalCount-1, so the dictionary needs a positive total weight, otherwise
            // nextInt throws.
            int rnd = rndGenerator.nextInt(distribution.totalCount);
            int index = distribution.getIndex(rnd);            
            return messages.get(index);
        }
    }
           
    public LogGenerator(String path, long seed) {     
        this.dictionaryPath = path;
        // The seed fixes the whole random sequence for this instance.
        this.randomGenerator = new Random(seed);
        init();
    }
    
    // dictionaryPath: the directory where message templates are stored 
    public void setDictionaryPath(String path) {
        // Takes effect only if dictionaries are loaded again, and init runs only from the
        // constructor.
        this.dictionaryPath = path;
    }
    
    // the number of config sections
    public void setNumConfigSectionsRange(Range range) {
        this.numConfigSectionsRange = range;
    }
    
    // each log unit has a number of attributes in this range
    public void setNumAttributesRange(Range range) {
        this.numAttributesRange = range;
    }
    
    // each message has a number of fields in this range
    public void setNumFieldsRange(Range range) {
        this.numFieldsRange = range;
    }
    
    public void setTimeRange(long from, long to) {
        // An empty or inverted range is ignored and the previous bounds stay.
        if (from >= to)
            return;
        this.timeRangeFrom = from;
        this.timeRangeTo = to;
    }
    
    /**
     * Builds the log in a fixed order: log attributes, then the event section, then config
     * sections. Each event message gets a timestamp, calendar fields and words copied from its
     * text as extra fields.
     */
    public LogUnit generateRandomTestLog(int numEvents, int numConfigMsgs) {
        
        LogUnit log = new LogUnit();
        log.setAttributes(new HashMap<>());
        log.setSections(new ArrayList<>());
        
        // log attributes
        log.attributes.put("__li_logname", new StringLogField("L"+randomGenerator.nextInt()));
        // For example, a range() of 10 with start 0 gives 0 to 9 attributes.
        int numAttributes = randomGenerator.nextInt(numAttributesRange.range()) + numAttributesRange.start;
        for (int ai = 0; ai < numAttributes; ai++) {
            String attrName = "", value = "";
            // Slots 0 and 1 always get the fixed OS and Hardware names, so they appear only when
            // numAttributes reaches 1 and 2.
            if (ai == 0) {    // first attribute
                attrName = "OS";
                value = getRandomValue(OS_VALUES);
            }
            else if (ai == 1) {    // second attribute
                attrName = "Hardware";
                value = getRandomValue(HARDWARE_PLATFORMS);
            }
            else {
                attrName = "Attribute" + String.valueOf(ai);
                // Each call draws a whole event message, so it consumes several random values.
                value = getRandomWord();
            }
            log.attributes.put(attrName, new StringLogField(value));
        }
        
        // log messages (as a single log section)
        LogSection evSection = new LogSection();
        evSection.setAttributes(new HashMap<>());
        evSection.setMessages(new ArrayList<>());
        evSection.putToAttributes("__li_sec_name", new StringLogField("MESSAGES"));
        evSection.putToAttributes("type", new StringLogField("syslog"));
        
        // generate timestamps
        long evTime = getRandomTime(timeRangeFrom, timeRangeTo);
        // The window runs from a random start for up to thirty days, clipped to timeRangeTo.
        long endTime = evTime + (long)((double)MAX_LOG_TIME_LENGTH*randomGenerator.nextDouble());
        if (endTime > timeRangeTo)
            endTime = timeRangeTo;
        
        // Average gap per event. A 1000 ms window with 10 events gives 100, and each advance is a
        // random fraction of it, so on average events span about half the window.
        double timeStep = (double)(endTime-evTime)/(double)numEvents;
        // A window of zero length would give a step of 0, so the step falls back to one
        // millisecond.
        if (timeStep <= 0)
            timeStep = 1.0; // increase the time by one millisecond
        
        for (int i = 0; i < numEvents; i++) {
            // random time
            Date ts = new Date(evTime);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(ts);	        
            // The compound assignment narrows the sum back to long, dropping the fraction. With a
            // step of 1.0 every advance is under 1 ms and adds nothing. The timestamp is captured
            // before this advance, so the first event sits exactly at the window start.
            evTime += randomGenerator.nextDouble() * timeStep;
            
            String msgText = getRandomEventMessage();
            // The message text is prefixed with Date.toString of its timestamp.
            LogMessage ev = new LogMessage(ts.getTime(), ts.toString()+" "+msgText, new HashMap<>());
            
            // add some fields (more fields will be added below)
            ev.putToFields("month", new StringLogField(String.valueOf(calendar.get(Calendar.MONTH))));
            ev.putToFields("day_of_week", new StringLogField(String.valueOf(calendar.get(Calendar.DAY_OF_WEEK))));
            ev.putToFields("day_of_month", new StringLogField(String.valueOf(calendar.get(Calendar.DATE))));
            ev.putToFields("length", new StringLogField(String.valueOf(msgText.length())));
            
            // add a number of fields
            int numFields = randomGenerator.nextInt(numFieldsRange.range()) + numFieldsRange.start;
            // The four fixed fields above count toward numFields, so numFields 6 adds only Field0
            // and Field1.
            for (int fi = 0; fi < numFields - 4; fi++) {
                ev.putToFields("Field" + String.valueOf(fi),new StringLogField(getWordInString(msgText, fi)));
            }
            
            evSection.addToMessages(ev);
        }
        log.addToSections(evSection);	        
        
        // generate config section
        int numConfigSections = randomGenerator.nextInt(numConfigSectionsRange.range()) + numConfigSectionsRange.start;
        // Section names are numbered from SECTION-0 in creation order.
        for (int ci = 0; ci < numConfigSections; ci++) {
            LogSection infoSection = new LogSection();
            infoSection.setAttributes(new HashMap<>());
            infoSection.setMessages(new ArrayList<>());
            infoSection.putToAttributes("__li_sec_name", new StringLogField("SECTION-"+String.valueOf(ci)));
            
            for (int i = 0; i < numConfigMsgs; i++) {
                String msgText = getRandomConfigMessage();
                // Config messages all carry timestamp 0.
                LogMessage info = new LogMessage(0, msgText, new HashMap<>());
                info.putToFields("length", new StringLogField(String.valueOf(msgText.length())));
                // add a number of fields
                int numFields = randomGenerator.nextInt(numFieldsRange.range()) + numFieldsRange.start;
                // The one fixed "length" field counts toward numFields here.
                for (int fi = 0; fi < numFields -1; fi++) {
                    info.putToFields("Field" + String.valueOf(fi), new StringLogField(getWordInString(msgText, fi)));
                }
                
                infoSection.addToMessages(info);
            }
            log.addToSections(infoSection);
        }
        return log;
    }
    
    /**
     * Counts are skewed toward small values. For an average of 100, the count is 1 plus
     * nextInt(11) plus (int)(1000*u^9). With u = 0.5 the last term is 1, and it nears 1000 only
     * when u is close to 1. The event count is drawn before the config count.
     */
    public LogUnit generateRandomTestLogWithRandomNumber(int avgEventMsgs, int avgConfigMsgs) {
        // the number of event messages
        int minEventMsgs = 1, maxEventMsgs = 10*avgEventMsgs;
        int numEvents = minEventMsgs + randomGenerator.nextInt(avgEventMsgs/10 + 1) + 
            (int)(maxEventMsgs*Math.pow(randomGenerator.nextDouble(), 9));
        
        // then, the number of config messages
        int minConfigMsgs = 1, maxConfigMsgs = 10*avgConfigMsgs;
        int numConfigMsgs = minConfigMsgs + randomGenerator.nextInt(avgConfigMsgs/10 + 1) + 
            (int)(maxConfigMsgs*Math.pow(randomGenerator.nextDouble(), 9));
        
        return generateRandomTestLog(numEvents, numConfigMsgs);
    }
    
    /**
     * A missing directory skips reading and returns false. An IOException is logged, and if it
     * comes from the config file, the event dictionary stays loaded.
     */
    private boolean init() {
        File dict = new File(dictionaryPath);
        inited = false;
        if (dict.exists()) {
            try {                    
                readEventMessageDict();
                readConfigMessageDict();
                inited = true;
            } catch (IOException e) {
                logger.error("Error occurred when initializing dictionaries: " + e);
            }
        }
        return inited;
    }
    
    private void readEventMessageDict() throws IOException {        
        eventDict = readDictionary(new BufferedReader(new FileReader(new File(dictionaryPath, EVENT_MESSAGE_SIGNATURE_FILE))));            
    }
    
    private void readConfigMessageDict() throws IOException {
        configDict = readDictionary(new BufferedReader(new FileReader(new File(dictionaryPath, CONFIG_MESSAGE_DICT_FILE))));            
    }
    
    /**
     * Each non-empty line is either "<frequency> <message>" or a bare message with weight 1; for
     * example "5 disk %n full" adds "disk %n full" with weight 5. If the digits overflow int,
     * parseInt fails, the weight stays 1 and the text after the number is still kept.
     */
    private Dictionary readDictionary(BufferedReader reader) throws IOException {
        Dictionary dictionary = new Dictionary();
        
        Pattern patt = Pattern.compile("^(\\d+)\\s+(.+)$");
        // build up the dictionaries
        {
            String line = reader.readLine();
            while (line != null) {
                if (line.length() > 0) {
                    // Check whether the message has frequency field
                    Matcher matcher = patt.matcher(line);
                    String msg = line;
                    int freq = 1;
                    if (matcher.find()) {   // there is a frequency field
                        try {
                        freq = Integer.parseInt(matcher.group(1));
                        } catch (NumberFormatException e) {}
                        msg = matcher.group(2);
                    }
                    
                    dictionary.addMessage(msg, freq);
                }
                line = reader.readLine();
            }
            reader.close();
        }
        return dictionary;
    }
    
    /**
     * Placeholders: %e email, %h host, %n number below 256, %p path, %t time as H:M:S without zero
     * padding. For example "%h up at %t" might become "host17 up at 3:5:42". Unknown codes,
     * including "%%", are copied as typed, and a trailing lone % is kept. %t uses three random
     * draws and each other code one.
     */
    private String replacePattern(String signature) {
        StringBuffer msg = new StringBuffer();
        char[] bytes = signature.toCharArray();
        String ranstr = "";
        for (int ci = 0; ci < bytes.length; ci++)   {           
            if (bytes[ci] == '%') {
                ci++;
                if (ci >= bytes.length) {
                    msg.append("%");
                    break;
                }
                
                switch (bytes[ci]) {
                case 'e' : ranstr = "user"+String.valueOf(randomGenerator.nextInt(256))+"@test.com"; break;
                case 'h' : ranstr = "host"+String.valueOf(randomGenerator.nextInt(256)); break;
                case 'n' : ranstr = String.valueOf(randomGenerator.nextInt(256)); break;
                case 'p' : ranstr = "/path/file"+String.valueOf(randomGenerator.nextInt(256))+".dat"; break;
                case 't' : ranstr = String.valueOf(randomGenerator.nextInt(24)) + ":" + 
                    String.valueOf(randomGenerator.nextInt(60)) + ":" + 
                    String.valueOf(randomGenerator.nextInt(60)); break;
                default: ranstr = "%" + bytes[ci];
                }
                msg.append(ranstr);
            }
            else 
                msg.append(bytes[ci]);
        }
        
        return msg.toString();
    }
    
    /**
     * Picks a template by weight and then fills its placeholders, so both steps draw from the
     * shared Random.
     */
    private String getRandomEventMessage() {
        String msg = eventDict.getRandomMessage(randomGenerator);
        return replacePattern(msg);    
    }
    
    private String getRandomConfigMessage() {
        String msg = configDict.getRandomMessage(randomGenerator);
        return replacePattern(msg);
    }
    
    /**
     * Splitting on non-word characters can yield empty elements, as "/path/file3.dat" gives ["",
     * "path", "file3", "dat"], so an empty pick repeats the loop with a new message.
     */
    private String getRandomWord() {
        String word = "";
        while (word.length() == 0) {
            String msg = getRandomEventMessage();
            String words[] = msg.split("\\W");  // split by non-word characters
            if (words.length > 0)	{           
                word = words[randomGenerator.nextInt(words.length)];
            }
        }
        return word;
    }
    
    /**
     * The index wraps by modulo, so field 5 of a three-word string takes word 2. "empty" is
     * returned only when the split yields no elements, as for a string of separators only.
     */
    private String getWordInString(String str, int index) {
        String words[] = str.split("\\W");  // split by non-word characters
        if (words.length > 0)           
            return words[index % words.length];
        return "empty";
    }
    
    /**
     * Returns a value in [fromTime, fromTime + len), and exactly fromTime for equal bounds.
     */
    private long getRandomTime(long fromTime, long toTime) {
        long len = toTime - fromTime;
        if (len == 0)
            return fromTime;
        if (len < 0)
            len = -len;
        return fromTime + (long)(randomGenerator.nextDouble() * len);
    }
    
    /**
     * Uniform pick; the array must be non-empty for nextInt.
     */
    private String getRandomValue(String[] values) {
        return values[randomGenerator.nextInt(values.length)];    
    }
}

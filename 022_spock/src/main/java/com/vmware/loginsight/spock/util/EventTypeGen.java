/*
 * Generates synthetic log events from the command line, either printing them or sending them to a
 * syslog server. It first builds a catalog of event types, one per source and type index, and
 * prints a description of each. Each type is a fixed sequence of items (literals, a severity
 * label, timestamps, numbers, hex, IPv4, free text and an optional unique token) joined by
 * separators. The catalog comes from a seeded random stream, so it is the same for the same
 * options. A generator task then picks types, uniformly or by a Zipfian distribution, from an
 * unseeded stream and renders fresh values until a shared atomic counter reaches the event count.
 * Each rendered event goes to an emitter together with its host, app name, msg id and severity.
 */
package com.vmware.loginsight.spock.util;

import com.google.common.util.concurrent.Uninterruptibles;
import com.vmware.loginsight.commons.actions.commandline.CliOption;
import com.vmware.loginsight.commons.actions.commandline.SimpleColorizingCLI;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.enums.SyslogProtocol;
import com.vmware.loginsight.commons.statistics.ZipfianDistribution;

import java.net.InetAddress;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.graylog2.syslog4j.Syslog;
import org.graylog2.syslog4j.SyslogIF;
import org.graylog2.syslog4j.SyslogMessageIF;

public class EventTypeGen extends SimpleColorizingCLI<EventTypeGen> {

    public static void main(String[] args) throws Exception {
        EventTypeGen cli = new EventTypeGen();
        cli.run(EventTypeGen.class, "Utility for creating events of various types", args);
    }

    /**
     * Used only by SyslogEmitter, which sets it as the target host on the syslog4j config;
     * --stdout ignores it.
     */
    @CliOption(shortOption = "H",
               longOption = "host",
               description = "syslog server to which logs are sent (default: 127.0.0.1)",
               hasArg = true,
               isRequired = false)
    public String syslogHost = "127.0.0.1";

    @CliOption(shortOption = "p",
               longOption = "port",
               description = "syslog port to which logs are sent (default: 514)",
               hasArg = true,
               isRequired = false)
    public int syslogPort = SyslogProtocol.getDefault().getDefaultPort();

    /**
     * Passed as-is to Syslog.getInstance, which selects the syslog4j protocol instance by this
     * name.
     */
    @CliOption(shortOption = "P",
               longOption = "protocol",
               description = "syslog protocol with which logs are sent (default: TCP)",
               hasArg = true,
               isRequired = false)
    public String syslogProtocol = "tcp";

    /**
     * Sources are numbered 0 to sourceCount-1 and each gets its own literal pool; createEventTypes
     * builds sourceCount times eventTypesPerSource types, 2,000 with the field values 20 and 100.
     */
    @CliOption(shortOption = "s",
               longOption = "source",
               description = "number of event sources to simulate (default: 20)",
               hasArg = true,
               isRequired = false)
    public int sourceCount = 20;

    @CliOption(shortOption = "t",
               longOption = "types",
               description = "number of event types per source (default: 200)",
               hasArg = true,
               isRequired = false)
    public int eventTypesPerSource = 100;

    /**
     * Shared cap for all generator tasks, and also the base for the minimum unique-token length in
     * validateUnique and the progress step in SyslogEmitter.
     */
    @CliOption(shortOption = "e",
               longOption = "events",
               description = "number of events to generate (default: 1,000,000)",
               hasArg = true,
               isRequired = false)
    public long eventCount = 1000000;

    @CliOption(shortOption = "o",
               longOption = "stdout",
               description = "write events to stdout instead of syslog (default: use syslog)",
               hasArg = false,
               isRequired = false)
    public boolean stdout = false;

    /**
     * Applied only in SyslogEmitter after each send, so it throttles syslog output but not
     * --stdout; at 1 ms, one million events spend at least 1,000 seconds asleep.
     */
    @CliOption(shortOption = "l",
               longOption = "sleep",
               description = "sleep for this many milliseconds between sending events (default: 1)",
               hasArg = true,
               isRequired = false)
    public int sleep = 1;

    @CliOption(shortOption = "z",
               longOption = "zipfian",
               description = "pick event-types from a Zipfian distribution with skew = 2 (default: uniform distribution)",
               hasArg = false,
               isRequired = false)
    public boolean zipfian = false;

    /**
     * 0 disables the token and a positive value is the token length; any negative value, not only
     * -1, makes validateUnique replace it with a derived length before event types are built.
     */
    @CliOption(shortOption = "u",
               longOption = "unique",
               description = "add to every event a globally unique token with the given length (use -1 to derive a reasonable value from '--events'; default: do not add a unique token)",
               hasArg = true,
               isRequired = false)
    public int unique = 0;

    /**
     * Both bounds are inclusive, because EventType draws its item count from eventTypeMinItems to
     * eventTypeMaxItems + 1 exclusive; run rejects max below min before building anything.
     */
    @CliOption(shortOption = "M",
               longOption = "max",
               description = "the maximum number of items per event-type (default: 16)",
               hasArg = true,
               isRequired = false)
    public int eventTypeMaxItems = EVENT_TYPE_MAX_ITEMS;

    @CliOption(shortOption = "m",
               longOption = "min",
               description = "the minimum number of items per event-type (default: 4)",
               hasArg = true,
               isRequired = false)
    public int eventTypeMinItems = EVENT_TYPE_MIN_ITEMS;

    /**
     * Number of Generator tasks and pool threads; all of them share one counter, one emitter and
     * the same event-type array.
     */
    private static final int CONCURRENCY = 1;
    private static final int EVENT_TYPE_MIN_ITEMS = 4;
    private static final int EVENT_TYPE_MAX_ITEMS = 16;
    private static final int MAX_TEXT_ITEMS_RATIO = 10; // max 10% of items of each event-type can be {Text*}
    /**
     * Number of attempts per source; the pool is a set, so duplicate words collapse and a pool can
     * hold fewer than 500 entries.
     */
    private static final int LITERALS_PER_SOURCE = 500;
    /**
     * Chance that each literal drawn for a source above 0 is copied from a lower-numbered source's
     * pool instead of being freshly made.
     */
    private static final double LITERALS_OVERLAP = .05;
    /**
     * These are passed to rInt, whose upper bound is exclusive, so a new literal is 1 to 14
     * letters long.
     */
    private static final int MIN_LITERAL_LENGTH = 1;
    private static final int MAX_LITERAL_LENGTH = 15;
    private static final String LITERALS_CHARS = "abcdefghijklmnopqrstuvwxyz";
    /**
     * A single space, so every separator is one or two spaces.
     */
    private static final String SEPARATOR_CHARS = " ";
    // syslog severities (0 = emergency ... 7 = debug), weighted by repetition
    private static Integer[] LEVELS = new Integer[]{
        0, 1, 2,
        3, 3, 3, 3,
        4, 4, 4, 4, 4, 4,
        5,
        6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6,
        7, 7, 7};

    /**
     * Maps the severities in LEVELS to the labels printed by Level items and levelLabel.
     */
    private static Map<Integer, String> LEVEL_LABELS = new HashMap<Integer, String>();

    static {
        LEVEL_LABELS.put(7, "DEBUG");
        LEVEL_LABELS.put(6, "INFO");
        LEVEL_LABELS.put(5, "NOTICE");
        LEVEL_LABELS.put(4, "WARN");
        LEVEL_LABELS.put(3, "ERROR");
        LEVEL_LABELS.put(2, "CRITICAL");
        LEVEL_LABELS.put(1, "ALERT");
        LEVEL_LABELS.put(0, "EMERGENCY");

    }

    /**
     * Each Timestamp item picks one entry once through repeatingRand, so repetition weights the
     * choice: of 39 entries, the ISO time pattern fills 18.
     */
    private static final DateFormat[] TIMESTAMP_FORMATS = new DateFormat[]{
        // ISO 8601
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"),
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"),
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"),
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"),
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"),
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"),
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"),
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSSZ"),

        new SimpleDateFormat(DateFormatUtils.ISO_TIME_FORMAT.getPattern()),
        new SimpleDateFormat(DateFormatUtils.ISO_TIME_FORMAT.getPattern()),
        new SimpleDateFormat(DateFormatUtils.ISO_TIME_FORMAT.getPattern()),
        new SimpleDateFormat(DateFormatUtils.ISO_TIME_FORMAT.getPattern()),
        new SimpleDateFormat(DateFormatUtils.ISO_TIME_FORMAT.getPattern()),
        new SimpleDateFormat(DateFormatUtils.ISO_TIME_FORMAT.getPattern()),

        new SimpleDateFormat(DateFormatUtils.ISO_DATE_TIME_ZONE_FORMAT.getPattern()),
        new SimpleDateFormat(DateFormatUtils.ISO_DATE_TIME_ZONE_FORMAT.getPattern()),
        new SimpleDateFormat(DateFormatUtils.ISO_DATE_TIME_ZONE_FORMAT.getPattern()),
        new SimpleDateFormat(DateFormatUtils.ISO_DATE_TIME_ZONE_FORMAT.getPattern()),
        new SimpleDateFormat(DateFormatUtils.ISO_DATE_TIME_ZONE_FORMAT.getPattern()),
        new SimpleDateFormat(DateFormatUtils.ISO_DATE_TIME_ZONE_FORMAT.getPattern()),

        new SimpleDateFormat(DateFormatUtils.ISO_TIME_FORMAT.getPattern()),
        new SimpleDateFormat(DateFormatUtils.ISO_TIME_FORMAT.getPattern()),
        new SimpleDateFormat(DateFormatUtils.ISO_TIME_FORMAT.getPattern()),
        new SimpleDateFormat(DateFormatUtils.ISO_TIME_FORMAT.getPattern()),
        new SimpleDateFormat(DateFormatUtils.ISO_TIME_FORMAT.getPattern()),
        new SimpleDateFormat(DateFormatUtils.ISO_TIME_FORMAT.getPattern()),
        new SimpleDateFormat(DateFormatUtils.ISO_TIME_FORMAT.getPattern()),
        new SimpleDateFormat(DateFormatUtils.ISO_TIME_FORMAT.getPattern()),
        new SimpleDateFormat(DateFormatUtils.ISO_TIME_FORMAT.getPattern()),
        new SimpleDateFormat(DateFormatUtils.ISO_TIME_FORMAT.getPattern()),
        new SimpleDateFormat(DateFormatUtils.ISO_TIME_FORMAT.getPattern()),
        new SimpleDateFormat(DateFormatUtils.ISO_TIME_FORMAT.getPattern()),

        new SimpleDateFormat(DateFormatUtils.ISO_TIME_TIME_ZONE_FORMAT.getPattern()),
        new SimpleDateFormat(DateFormatUtils.ISO_TIME_TIME_ZONE_FORMAT.getPattern()),
        new SimpleDateFormat(DateFormatUtils.ISO_TIME_TIME_ZONE_FORMAT.getPattern()),
        new SimpleDateFormat(DateFormatUtils.ISO_TIME_TIME_ZONE_FORMAT.getPattern()),
        new SimpleDateFormat(DateFormatUtils.ISO_TIME_TIME_ZONE_FORMAT.getPattern()),
        new SimpleDateFormat(DateFormatUtils.ISO_TIME_TIME_ZONE_FORMAT.getPattern()),
        new SimpleDateFormat(DateFormatUtils.ISO_TIME_TIME_ZONE_FORMAT.getPattern())
};
    /**
     * 64 characters (26 lower, 26 upper, 10 digits, two symbols); validateUnique uses this length
     * as the log base.
     */
    public static final String UNIQUE_TOKEN_CHARS = LITERALS_CHARS + LITERALS_CHARS.toUpperCase() + "0123456789+/";

    private static final boolean EVENT_TYPE_SEND_APPNAME_MSGID = false;
    /**
     * Chance that an event type carries an app name of the form s<source> or, on the next line, a
     * msg id of the form s<source>t<type>.
     */
    private static final double EVENT_TYPE_APPNAME_FRACTION = .25;
    private static final double EVENT_TYPE_MSGID_FRACTION = .05;

    /**
     * Centre of the host count per event type: EventType calls rInt(4, 6), which yields 4 or 5
     * names.
     */
    private static final int HOSTS_PER_SOURCE = 5;

    /**
     * Fixed epoch-millisecond instant used by Timestamp.describe so the printed catalog does not
     * change between runs.
     */
    private static final long SAMPLE_TIME = 1392445546123L;

    @Override
    protected void run() throws Exception {
        // Must precede createEventTypes, because EventType reads unique to decide whether to
        // insert a UniqueToken, so a negative value has to be resolved first.
        if (!validateUnique()) {
            return;
        }

        // With max below min, EventType would pass an exclusive bound at or below min to rInt, and
        // Random.nextInt would throw IllegalArgumentException.
        if (eventTypeMaxItems < eventTypeMinItems) {
            System.err.println(alert("ERROR") + " Minimum items per event type cannot be set greater than maximum items per event type.");
            return;
        }

        // Built on repeatingRand, so for the same options the catalog printed here is identical
        // from run to run.
        EventType[] eventTypes = createEventTypes();

        // Each generator claims one event slot per getAndIncrement, so the tasks together emit
        // eventCount events.
        AtomicLong sent = new AtomicLong(0);

        Emitter emitter = stdout ? new StdoutEmitter() : new SyslogEmitter();

        ExecutorService threadPool = Executors.newFixedThreadPool(CONCURRENCY);
        for (int i = 0; i < CONCURRENCY; i++) {
            threadPool.submit(new Generator(eventTypes, sent, emitter));
        }

        // shutdown accepts no new tasks but lets the submitted ones run; awaitTermination blocks
        // up to an hour, and the emitter is closed only after that wait returns.
        threadPool.shutdown();
        threadPool.awaitTermination(1, TimeUnit.HOURS);
        emitter.close();
    }

    /**
     * The minimum token length is ceil(log base 64 of eventCount). Example: 1,000,000 events gives
     * 13.82 / 4.16 = 3.32, so min is 4 (64^4 = 16,777,216). An explicit --unique 3 is then
     * rejected, and a negative value becomes 4 + 5 = 9. Returns false only for a too-short
     * explicit value, and 0 skips the check.
     */
    private boolean validateUnique() {
        if (unique != 0) {
            int min = (int)Math.ceil(Math.log(eventCount) / Math.log(UNIQUE_TOKEN_CHARS.length()));
            if (unique > 0) { // --unique was specified
                if (unique < min) {
                    System.err.println(alert("ERROR") + ": '--events " + eventCount + "' requires '--unique " + min + "' or larger, but '--unique " + unique + "' was specified");
                    return false;
                }
            }
            else { // automatically decide on a unique length
                unique = min + 5;
                System.out.println(note("NOTE") + ": Automatically derived '--unique " + unique + "' from '--events " + eventCount + "'");
            }
        }
        return true;
    }

    /**
     * Runnable that emits events until the shared counter reaches eventCount; all the state it
     * changes lives in the counter and the emitter.
     */
    private final class Generator implements Runnable {
        private final AtomicLong sent;
        private final EventType[] eventTypes;
        private final Emitter emitter;

        public Generator(EventType[] eventTypes, AtomicLong sent, Emitter emitter) {
            this.eventTypes = eventTypes;
            this.sent = sent;
            this.emitter = emitter;
        }

        @Override
        public void run() {
            // the Zipfian map is only computed when required and reused for every pick
            double[] zmap = zipfian ? nonrepeatingRand.rElementZipfianMap(eventTypes.length) : null;
            
            // getAndIncrement returns the old value, so with eventCount 3 a task sends for 0, 1
            // and 2 and stops on reading 3, which leaves the counter one past per task.
            while (sent.getAndIncrement() < eventCount) {
                // The choice uses nonrepeatingRand, so which types appear, and in what order,
                // differs on every run even though the types themselves do not.
                EventType eventType = 
                    zipfian ? nonrepeatingRand.rElementZipfian(eventTypes, zmap) : nonrepeatingRand.rElement(eventTypes);
                // generate is told whether the emitter can show color, so variable parts are
                // highlighted on stdout but sent plain to syslog.
                emitter.emit(eventType.generateHost(), eventType.getAppName(), eventType.getMsgId(), eventType.getLevel(), 
                    eventType.getTrueEventType(), eventType.generate(emitter.canColor()));
            }
        }
    }

    /**
     * Event template whose items, level, hosts, app name and msg id are fixed at construction from
     * repeatingRand, while generate renders new values for the variable items on every call.
     */
    private class EventType {
        private final int level;
        private Item[] items;
        private final String trueEventType;
        private final String appName;
        private final String msgId;
        private final Set<String> hosts;

        public EventType(int source, int eventType) {
            // Label such as s3.t17, used as the ident on syslog and as the line prefix on stdout.
            trueEventType = "s" + source + ".t" + eventType;

            // Weighted pick from LEVELS: of 33 entries, 16 are INFO, 6 WARN, 4 ERROR and 3 DEBUG,
            // and the other severities have one each, so INFO comes up about 48% of the time.
            level = repeatingRand.rElement(LEVELS);

            // order matters
            int nitems = repeatingRand.rInt(eventTypeMinItems, eventTypeMaxItems + 1);
            // Integer division caps Text items: 4 to 9 items allow none, and 10 to 16 allow one.
            int nTextItems = nitems / MAX_TEXT_ITEMS_RATIO;
            // n items are interleaved with n-1 separators: with nitems 4 the array has 7 slots,
            // items at indices 0, 2, 4, 6 and separators at 1, 3, 5.
            items = new Item[2 * nitems - 1];
            int i = 0;
            boolean gotTimestamp = false;
            boolean gotLevel = false;
            // Each pass fills an odd slot with a separator, then the following even slot with an
            // item; a rejected Text item leaves i even, so the retry skips the separator and
            // redraws only the item.
            while (i < items.length) {
                // half slots are seps
                if (i % 2 == 1) {
                    items[i++] = new Separator();
                }

                // other half item
                Item item;
                // By short-circuit, the 60% flip is drawn only until a Level is placed, so at most
                // one Level appears; with 4 item slots the chance of none is 0.4^4, about 2.6%.
                if (!gotLevel && repeatingRand.rFlip(.6)) {
                    item = new Level(level);
                } else {
                    item = createItem(source, eventType);

                    // Comparing simple class names here amounts to an instanceof Text check for
                    // these inner classes.
                    if (item.getClass().getSimpleName().equals(Text.class.getSimpleName())) {
                        if (nTextItems == 0) {
                            continue;
                        }
                        nTextItems--;
                    }
                }

                // The flags record whether a Level or Timestamp was placed: gotLevel stops further
                // level flips, and gotTimestamp drives the step after the loop.
                items[i++] = item;
                gotTimestamp |= item instanceof Timestamp;
                gotLevel |= item instanceof Level;
            }

            // When no Timestamp was drawn, 80% of types get one forced into slot 0, replacing the
            // item that was there, which may be the Level.
            if (!gotTimestamp && repeatingRand.rFlip(.8)) {
                items[0] = new Timestamp();
            }

            // Either a fixed string built from the indexes or null; StdoutEmitter omits null
            // fields from its header, and SyslogEmitter uses neither value.
            appName = repeatingRand.rFlip(EVENT_TYPE_APPNAME_FRACTION) ? "s" + source : null;
            msgId = repeatingRand.rFlip(EVENT_TYPE_MSGID_FRACTION) ? "s" + source + "t" + eventType : null;

            // Host names are 'host.' plus a 1-to-14-letter literal from repeatingRand; the set
            // drops duplicates, so a type can end up with fewer than the 4 or 5 names drawn.
            hosts = new HashSet<String>();
            int delta = 1;
            int nhosts = repeatingRand.rInt(HOSTS_PER_SOURCE - delta, HOSTS_PER_SOURCE + delta);
            for (int j = 0; j < nhosts; j++) {
                hosts.add(repeatingRand.rLiteral("host."));
            }

            // Inserts one UniqueToken before the item at a random index j from 0 to length-1, so
            // the token is never last. Example: 7 slots with j = 3 give 8 slots, with the token at
            // index 3. The array passed to toArray is one slot too small, so toArray returns a new
            // array.
            if (unique > 0) {
                int j = repeatingRand.rInt(items.length);
                List<Item> copy = new ArrayList<Item>(items.length + 1);
                for (Item item : items) {
                    if (j-- == 0) {
                        copy.add(new UniqueToken());
                    }
                    copy.add(item);
                }
                items = copy.toArray(items);
            }
        }

        /**
         * For each event, one of this type's hosts, picked through nonrepeatingRand.
         */
        public String generateHost() {
            return nonrepeatingRand.rElement(hosts);
        }

        public String getAppName() {
            return appName;
        }

        public String getMsgId() {
            return msgId;
        }

        public String getTrueEventType() {
            return trueEventType;
        }

        /**
         * Template for the catalog printout: constant items appear verbatim and variable items as
         * highlighted placeholders.
         */
        public String describe() {
            StringBuilder s = new StringBuilder(levelLabel(level) + ": ");
            for (Item item : items) {
                String description = item.describe();
                s.append(item.isConstant() ? description : highlight(description));
            }
            return s.toString();
        }

        public int getLevel() {
            return level;
        }

        /**
         * Concatenates every item's output in order; separators, levels and literals return fixed
         * text, and the other items return new values on each call.
         */
        public String generate(boolean useColor) {
            StringBuilder event = new StringBuilder();

            for (Item item : items) {
                String generated = item.generate();
                if (useColor && !item.isConstant()) {
                    generated = highlight(generated);
                }
                event.append(generated);
            }

            return event.toString();
        }
    }

    /**
     * Weighted item kinds for createItem, keyed by simple class name. The weights total 59, so a
     * slot is a Literal about 68% of the time and a Float or an IPv4 under 2% each. Level,
     * Separator and UniqueToken are not listed because EventType adds them directly.
     */
    public final List<Pair<String, Integer>> ITEM_CLASSES = Arrays.asList(
        new Pair<String, Integer>(Timestamp.class.getSimpleName(), 5),
        new Pair<String, Integer>(Literal.class.getSimpleName(), 40),
        new Pair<String, Integer>(Text.class.getSimpleName(), 5),
        new Pair<String, Integer>(Int.class.getSimpleName(), 5),
        new Pair<String, Integer>(Hex.class.getSimpleName(), 2),
        new Pair<String, Integer>(IPv4.class.getSimpleName(), 1),
        new Pair<String, Integer>(Float.class.getSimpleName(), 1)
    );

    /**
     * Base of every slot type: the default describe gives a {ClassName} placeholder, and
     * initialize is a hook that only Literal overrides, to draw from its source's pool.
     */
    private abstract class Item {
        public boolean isConstant() {
            return false;
        }

        public String describe() {
            return "{" + this.getClass().getSimpleName() + "}";
        }

        public void initialize(int source, int eventType) {
        }

        public abstract String generate();

    }

    /**
     * Constant item whose text is the severity label, the same in describe and generate.
     */
    private class Level extends Item {
        private final int level;

        public Level(int level) {
            this.level = level;
        }

        @Override
        public boolean isConstant() {
            return true;
        }

        @Override
        public String describe() {
            return generate();
        }

        @Override
        public String generate() {
            return LEVEL_LABELS.get(level);
        }
    }

    /**
     * Constant run of separator characters, fixed at construction; it takes a Rand so the stream
     * it draws from can be chosen.
     */
    private class Separator extends SwitchableItem {
        private String sep = "";

        public Separator() {
            this(repeatingRand);
        }

        public Separator(Rand rand) {
            super(rand);
            // rInt(1, 3) is redrawn on every test of the loop condition and yields 1 or 2. The
            // first pass always runs and a second runs half the time, so the separator has one or
            // two characters with even odds.
            for (int i = 0; i < getRand().rInt(1, 3); i++) {
                sep += getRand().rElement(SEPARATOR_CHARS);
            }
        }

        @Override
        public boolean isConstant() {
            return true;
        }

        @Override
        public String describe() {
            return sep;
        }

        @Override
        public String generate() {
            return sep;
        }
    }

    /**
     * The format is fixed per item at construction; generate renders the current wall clock, and
     * describe renders SAMPLE_TIME.
     */
    private class Timestamp extends Item {
        private final DateFormat format;

        public Timestamp() {
            format = repeatingRand.rElement(TIMESTAMP_FORMATS);
        }

        @Override
        public String describe() {
            return "{"
                + this.getClass().getSimpleName() + ":"
                + format(SAMPLE_TIME)
                + "}";
        }

        @Override
        public String generate() {
            return format(System.currentTimeMillis());
        }

        private String format(long time) {
            return format.format(time);
        }
    }

    /**
     * A new non-negative int below Integer.MAX_VALUE for each event.
     */
    private class Int extends Item {
        @Override
        public String generate() {
            return "" + nonrepeatingRand.rInt(Integer.MAX_VALUE);
        }
    }

    /**
     * Random.nextFloat value, from 0 inclusive to 1 exclusive, in Java's default float text.
     */
    private class Float extends Item {
        @Override
        public String generate() {
            return "" + nonrepeatingRand.rFloat();
        }
    }

    /**
     * The prefix is chosen once per item (80% none, 20% 0x) and kept, while the hex digits come
     * from nonrepeatingRand on every event.
     */
    private class Hex extends Item {
        private final String prefix;

        public Hex() {
            prefix = repeatingRand.rFlip(0.8) ? "" : "0x";
        }

        @Override
        public String describe() {
            return "{"
                + this.getClass().getSimpleName() + ":"
                + prefix
                + "}";
        }

        @Override
        public String generate() {
            return prefix + Integer.toHexString(nonrepeatingRand.rInt(Integer.MAX_VALUE));
        }
    }

    /**
     * Each of the four bytes is the character code of a random lowercase letter, so every octet
     * lies between 97 and 122.
     */
    private class IPv4 extends Item {
        @Override
        public String generate() {
            byte[] bytes = new byte[]{b(), b(), b(), b()};
            try {
                // With no host name supplied, InetAddress.toString returns the literal address
                // after a slash, for example /97.104.110.122.
                return (InetAddress.getByAddress(bytes).toString());
            } catch (Exception e) {
                // getByAddress rejects only arrays of illegal length, and this array always holds
                // four bytes.
                throw new RuntimeException("can't get here");
            }
        }

        private byte b() {
            return (byte) nonrepeatingRand.rElement(LITERALS_CHARS);
        }
    }

    /**
     * Variable free text: each event gets a fresh 1-to-14-letter word from nonrepeatingRand, not a
     * word from any source pool.
     */
    private class Text extends Item {
        @Override
        public String generate() {
            StringBuilder text = new StringBuilder();
            text.append(nonrepeatingRand.rLiteral());
            return text.toString();
        }
    }

    /**
     * Variable token of exactly unique characters from the 64-character alphabet, padded with one
     * space on each side; with unique 9 the output is 11 characters.
     */
    private class UniqueToken extends Item {
        @Override
        public String describe() {
            return "{"
                + this.getClass().getSimpleName() + ":"
                + unique
                + "}";
        }

        @Override
        public String generate() {
            String token = " ";
            for (int i = 0; i < unique; i++) {
                token += nonrepeatingRand.rElement(UNIQUE_TOKEN_CHARS);
            }
            return token + " ";
        }
    }

    /**
     * Holds the Rand an item draws from, so the same item class can draw from either the seeded or
     * the unseeded stream.
     */
    private abstract class SwitchableItem extends Item {
        private final Rand rand;

        public SwitchableItem(Rand rand) {
            this.rand = rand;
        }

        protected Rand getRand() {
            return rand;
        }
    }

    /**
     * Literal pools keyed by source index; the first Literal of each source creates its pool while
     * event types are built, and nothing writes to the map afterwards.
     */
    private final Map<Integer, Set<String>> sourceLiterals = new HashMap<Integer, Set<String>>();

    /**
     * Constant word item with two set-up paths: initialize() makes a fresh random word, used by
     * Rand.rLiteral, while initialize(source, eventType) takes a word from that source's shared
     * pool, building the pool first if needed.
     */
    private class Literal extends SwitchableItem {
        private int source;
        private String literal;

        public Literal() {
            this(repeatingRand);
        }

        public Literal(Rand rand) {
            super(rand);
        }

        @Override
        public boolean isConstant() {
            return true;
        }

        public void initialize() {
            literal = newLiteral();
        }

        @Override
        public void initialize(int source, int eventType) {
            // source must be set before createLiterals runs, because createLiteral and
            // borrowLiteral read this field to choose the lending source.
            this.source = source;
            if (!sourceLiterals.containsKey(source)) {
                sourceLiterals.put(source, createLiterals());
            }
            literal = pickLiteral(source);
        }

        @Override
        public String describe() {
            return literal;
        }

        @Override
        public String generate() {
            return literal;
        }

        private String pickLiteral(int source) {
            return getRand().rElement(sourceLiterals.get(source));
        }

        private Set<String> createLiterals() {
            Set<String> literals = new HashSet<String>();
            for (int i = 0; i < LITERALS_PER_SOURCE; i++) {
                literals.add(createLiteral());
            }
            return literals;
        }

        /**
         * Source 0 never borrows. For other sources, 5% of attempts copy a word from the pool of a
         * source between 0 and source-1, which createEventTypes visits earlier because it builds
         * sources in ascending order.
         */
        private String createLiteral() {
            return source > 0 && getRand().rFlip(LITERALS_OVERLAP) ? borrowLiteral() : newLiteral();
        }

        private String borrowLiteral() {
            return pickLiteral(getRand().rInt(source));
        }

        /**
         * rInt(1, 15) gives a length from 1 to 14, and each letter is drawn from the item's own
         * Rand.
         */
        private String newLiteral() {
            int length = getRand().rInt(MIN_LITERAL_LENGTH, MAX_LITERAL_LENGTH);
            StringBuilder constant = new StringBuilder(length);
            for (int i = 0; i < length; i++) {
                constant.append(getRand().rElement(LITERALS_CHARS));
            }
            return constant.toString();
        }
    }

    /**
     * Builds sources 0 to sourceCount-1 and, within each, types 0 to eventTypesPerSource-1,
     * printing each with a running index k. It then shuffles the list with the seeded Random, so
     * the final order is reproducible but no longer grouped by source.
     */
    private EventType[] createEventTypes() {
        List<EventType> types = new ArrayList<>(sourceCount * eventTypesPerSource);
        int k = 0;
        for (int i = 0; i < sourceCount; i++) {
            for (int j = 0; j < eventTypesPerSource; j++) {
                EventType eventType = new EventType(i, j);
                types.add(eventType);
                System.out.println(highlight(k++ + " (source=" + i + "; type=" + j + "): ") + eventType.describe());
            }
        }
        Collections.shuffle(types, repeatingRand.r);
        return types.toArray(new EventType[0]);
    }

    /**
     * Two-step factory: a weighted draw of a class name from ITEM_CLASSES, then construction and
     * initialize with the source and type indexes.
     */
    private Item createItem(int source, int eventType) {
        return createItem(repeatingRand.rElementWeighted(ITEM_CLASSES), source, eventType);
    }

    /**
     * Dispatches on the simple class name; a name with no matching branch returns null without
     * initializing, though every name in ITEM_CLASSES has a branch.
     */
    private Item createItem(String clazz, int source, int eventType) {
        Item item = null;

        if (clazz.equals(Timestamp.class.getSimpleName())) {
            item = new Timestamp();
        } else if (clazz.equals(Literal.class.getSimpleName())) {
            item = new Literal();
        } else if (clazz.equals(Text.class.getSimpleName())) {
            item = new Text();
        } else if (clazz.equals(Float.class.getSimpleName())) {
            item = new Float();
        } else if (clazz.equals(Int.class.getSimpleName())) {
            item = new Int();
        } else if (clazz.equals(Hex.class.getSimpleName())) {
            item = new Hex();
        } else if (clazz.equals(IPv4.class.getSimpleName())) {
            item = new IPv4();
        }

        if (item != null) {
            item.initialize(source, eventType);
        }

        return item;
    }

    /**
     * Each line is the type label, the colored severity label, a header and the event. With app
     * name s3 and msg id s3t17 the header is H=host.abc;A=s3;M=s3t17. With only the msg id it is
     * H=host.abc;M=s3t17, and with neither just H=host.abc;.
     */
    private class StdoutEmitter implements Emitter {
        @Override
        public void emit(String host, String appName, String msgId, int level, String trueEventType, String event) {
            String header = "H=" + host + ";";
            if (appName != null) {
                header += "A=" + appName;
            }
            if (msgId != null && appName != null) {
                header += ";";
            }
            if (msgId != null) {
                header += "M=" + msgId;
            }
            System.out.println(highlight(trueEventType) + ": " +
                levelLabel(level) + " - " +
                header + " - " +
                event);
        }

        @Override
        public boolean canColor() {
            return true;
        }

        @Override
        public void close() {
        }
    }

    /**
     * Colors by severity: 7 (DEBUG) is subdued, 0 to 4 are alerts, and 5 and 6 are highlighted.
     */
    private String levelLabel(int level) {
        String label = LEVEL_LABELS.get(level);
        if (level > 6) {
            return subdued(label);
        }
        if (level < 5) {
            return alert(label);
        }
        return highlight(label);
    }

    /**
     * Sends each event through one syslog4j instance whose config is rewritten before each event,
     * so each message carries its event's host and type label.
     */
    private class SyslogEmitter implements Emitter {
        private final SyslogIF syslog;

        public SyslogEmitter() {
            syslog = Syslog.getInstance(syslogProtocol);
            syslog.getConfig().setHost(syslogHost);
            syslog.getConfig().setPort(syslogPort);
        }

        @Override
        public boolean canColor() {
            return false;
        }

        /**
         * Counts the events sent through this emitter for the progress line; with eventCount 50
         * the step is max(1, 0) = 1, so every event prints, in 2% increments.
         */
        private int i = 0;

        @Override
        public void emit(final String host, String appName, String msgId, int level, final String trueEventType, final String event) {
            // The host and type label travel as the syslog local name and ident; app name and msg
            // id are not sent.
            syslog.getConfig().setLocalName(host);
            syslog.getConfig().setIdent(trueEventType);
            // Anonymous message whose text is the already rendered event; level is passed to log
            // as the syslog severity.
            SyslogMessageIF message = new SyslogMessageIF() {
                @Override
                public String createMessage() {
                    return event;
                }
            };
            syslog.log(level, message);
            Uninterruptibles.sleepUninterruptibly(sleep, TimeUnit.MILLISECONDS);

            // Prints about every 1% of eventCount. Math.max keeps the modulus at 1 or more when
            // eventCount is below 100. The percentage is computed in long arithmetic, since
            // 100 * i overflows an int past about 21.5 million events.
            if (++i % Math.max(1, eventCount / 100) == 0) {
                System.out.println(highlight("Progress: ") + 100L * i / eventCount + "%");
            }
        }

        @Override
        public void close() {
            // Flush, a one-second pause, then shutdown; run calls this once, after the pool has
            // finished or the one-hour wait has ended.
            syslog.flush();
            Uninterruptibles.sleepUninterruptibly(1, TimeUnit.SECONDS);
            syslog.shutdown();
        }
    }

    /**
     * Random helpers over one java.util.Random; the Zipfian distribution is built on the same
     * Random, so its picks advance the same stream.
     */
    class Rand {
        private final Random r;
        private final ZipfianDistribution zDistrib;

        public Rand(Random r) {
            this.r = r;
            this.zDistrib = new ZipfianDistribution(r);
        }

        public String rLiteral() {
            return rLiteral("");
        }

        public String rLiteral(String prefix) {
            Literal l = new Literal(this);
            l.initialize();
            return prefix + l.generate();
        }

        public int rInt(int i) {
            return rInt(0, i);
        }

        /**
         * The range is i inclusive to j exclusive, and j must exceed i or nextInt throws
         * IllegalArgumentException; for example, rInt(4, 6) returns 4 or 5.
         */
        public int rInt(int i, int j) {
            return (i + r.nextInt(j - i));
        }

        public float rFloat() {
            return r.nextFloat();
        }

        public <T> T rElement(List<T> objects) {
            return objects.get(rInt(objects.size()));
        }

        /**
         * Walks the iterator to the i-th element; an empty collection makes rInt call nextInt(0),
         * which throws IllegalArgumentException.
         */
        public <T> T rElement(Collection<T> objects) {
            int i = rInt(objects.size());
            for (T t : objects) {
                if (i-- == 0)
                    return t;
            }
            throw new RuntimeException("can't get here");
        }

        /**
         * Expands each pair into weight copies and picks uniformly; ITEM_CLASSES becomes a
         * 59-entry list, rebuilt on every call, with Literal filling 40 entries.
         */
        public <T> T rElementWeighted(List<Pair<T, Integer>> objects) {
            List<T> multiobjects = new ArrayList<T>();
            for (Pair<T, Integer> pair : objects) {
                for (int i = 0; i < pair.getSecond(); i++) {
                    multiobjects.add(pair.getFirst());
                }
            }
            return rElement(multiobjects);
        }

        public <T> T rElement(T[] objects) {
            return rElement(Arrays.asList(objects));
        }

        public char rElement(String string) {
            return string.charAt(rInt(string.length()));
        }

        /**
         * True with probability f, since nextDouble is uniform from 0 to 1; rFlip(.8) is true 80%
         * of the time.
         */
        public boolean rFlip(double f) {
            return r.nextDouble() < f;
        }
        
        /**
         * Generator computes this map once and passes it back to rElementZipfian for every pick.
         */
        public double[] rElementZipfianMap(int n) {
            return zDistrib.generateMap(n);
        }
        
        public <T> T rElementZipfian(T[] elements, double[] map) {
            return zDistrib.selectItem(elements, map);
        }
    }

    /**
     * Unseeded stream for per-event values and choices, so the emitted output differs from run to
     * run.
     */
    public final Rand nonrepeatingRand = new Rand(new Random());
    private static final int RANDOM_SEED = 1234567890;
    /**
     * Seeded stream for everything fixed at build time (levels, item kinds, literal pools, hosts,
     * formats and the shuffle), which makes the catalog reproducible for the same options.
     */
    public final Rand repeatingRand = new Rand(new Random(RANDOM_SEED));

    /**
     * Output sink shared by all generators; canColor tells EventType.generate whether to highlight
     * variable parts, and run calls close once at the end.
     */
    private interface Emitter {
        void emit(String host, String appName, String msgId, int level, String trueEventType, String event);

        void close();

        boolean canColor();
    }
}

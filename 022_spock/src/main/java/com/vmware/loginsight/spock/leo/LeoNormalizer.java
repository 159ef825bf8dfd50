/*
 * Turns a log message into word tokens delivered through callbacks. normalize first emits the
 * field names of the first static-field annotation, then strips structured data and lets
 * LeoTokenizer hand each character range to tokenFilter. tokenFilter trims punctuation, drops
 * random-looking strings, removes numeric and "=value" fragments, and skips date, time and boolean
 * words. It keeps plain words, HTTP methods and dotted names with known prefixes. Delimiter counts
 * shared by all ranges of one message switch output to the CSV callback once a delimiter reaches
 * five, and EMPTY_TOKEN is sent if nothing was emitted.
 */
package com.vmware.loginsight.spock.leo;

import com.google.common.collect.Sets;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.spock.leo.smartfilter.RandomTokenDetector;
import com.vmware.loginsight.spock.tip.types.RemoveStructuredData;
import com.vmware.loginsight.spock.tip.types.StaticField;
import com.vmware.loginsight.spock.util.AnnotatedString;
import com.vmware.loginsight.spock.util.Annotation;

import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * LeoNormalizer turns a LogMessage into tokens by applying annotators and LeoTokenizer, discarding random-looking
 * tokens, short patterns and date/time/boolean words.
 */
public class LeoNormalizer {

	public static final String EMPTY_TOKEN = "LEO_FOUND_NO_TOKEN";
    public static final String CSV_TOKEN = "LEO_CSV_TOKEN";
	private static final String OR = "|";
	private static final String BD = "\\b";
	/**
	 * Matches whole words that look numeric: 0x-prefixed hex, any hex-digit run containing a
	 * decimal digit, or hex-letter runs of exactly 4, 8, 12 or 16 characters, so "beef" is removed
	 * but "bee" is not.
	 */
	private static final String HEX = BD + "(?:"
			+ "0[xX][A-Fa-f0-9]+" + OR 		// Hex (0xHEX)
			+ "[A-Fa-f0-9]*[0-9][A-Fa-f0-9]*" + OR 				// Integer (Int:NoLimit Hex:NoLimit)
			+ "[A-Fa-f0-9]{4}"
			+ OR
			+ "[A-Fa-f0-9]{8}"
			+ OR
			+ "[A-Fa-f0-9]{12}"
			+ OR
			+ "[A-Fa-f0-9]{16}"
			+ ")" + BD;

	private final static String B64_MARKER = "\\p{Digit}+_/";
	private final static String B64_PAD = "=*";
	/**
	 * Inside the character class, B64_MARKER means digits, '+', '_' and '/'. A word of 8 or more
	 * such characters counts as random only if its leading letters are followed by a marker:
	 * "abc123def" matches, "abcdefgh" does not.
	 */
	private final static String DUBIOUS_SHORT_ALPHANUMERICS = "\\b(?=\\p{Alpha}*[" + B64_MARKER + "])[\\p{Alnum}" + B64_MARKER + "]{8,}" + B64_PAD + "\\b";
	private final static String DUBIOUS_LONG_ALPHANUMERICS = "\\b\\p{Alnum}{24,}\\b";
	private final static String[] SHORT_PATTERN_LIST = new String[] {
			// 0x123ABCDEF0
			// 139820ac
			// V6.8.6504
			// 039cbd12
			// 01:3c:9a:7f
			// 2016/11/02
			// -0.9888968
			HEX,
			"[0-9]",
			"::",
			":\\w+$",
			"=\\S+"
	};
	private static final Pattern SHORT_PATTERNS;
	static {
		final StringBuilder patternBuilder = new StringBuilder(SHORT_PATTERN_LIST[0]);
		for (int i = 1; i < SHORT_PATTERN_LIST.length; i++) {
			patternBuilder.append(OR).append(SHORT_PATTERN_LIST[i]);
		}
		// Alternatives are tried in list order at each position, so in "port=8080" the "=\S+"
		// branch removes "=8080" and leaves "port".
		SHORT_PATTERNS = Pattern.compile(patternBuilder.toString());
	}

	private static final Pattern RANDOM_PATTERNS = Pattern.compile(DUBIOUS_LONG_ALPHANUMERICS +
            (   "|"
            +   DUBIOUS_SHORT_ALPHANUMERICS
            ));

    private final RandomTokenDetector randomTokenDetector;

    private static final String CSV_DELIMITERS = ",;|^";

    private static final int CSV_DELIMITER_LIMIT = 5;

	private static final String SPECIAL_PUNCTUATION = ".=:";
	private static final String BOUNDARY_PUNCTUATION = "[]{}<>?!`\"'+-";
	private static final String DEFAULT_TRIM_PUNCTUATION = " " + BOUNDARY_PUNCTUATION + SPECIAL_PUNCTUATION + CSV_DELIMITERS;

	private static final String[] PACKAGE_NAME = new String[] { "com", "org", "java", "net" };
	private static final String[] ESX_SPECIAL_PREFIX = new String[] { "Solo", "Hostsvc", "Vimsvc" };
	private static final Set<String> PACKAGE_SET = Sets.newHashSet(PACKAGE_NAME);
	private static final Set<String> ESX_SET = Sets.newHashSet(ESX_SPECIAL_PREFIX);
	/**
	 * Minimum index of the first dot before a dotted token's prefix is looked up in PACKAGE_SET or
	 * ESX_SET.
	 */
	private static int SMALLEST_PACKAGE_OR_ESX_SET = 3;

	private static final String[] MONTH = new String[] {
			"Jan",
			"January",
			"Feb",
			"February",
			"Mar",
			"March",
			"Apr",
			"April",
			"May",
			"Jun",
			"June",
			"Jul",
			"July",
			"Aug",
			"August",
			"Sep",
			"September",
			"Oct",
			"October",
			"Nov",
			"November",
			"Dec",
			"December"
	};
	private static final String[] DAY = new String[] {
			"Mon",
			"Monday",
			"Tue",
			"Tuesday",
			"Wed",
			"Wednesday",
			"Thu",
			"Thursday",
			"Fri",
			"Friday",
			"Sat",
			"Saturday",
			"Sun",
			"Sunday"
	};
	private static final String[] TIMEZONE = new String[] {
			"HST",
			"HAST",
			"AKST",
			"AKDT",
			"PST",
			"PDT",
			"MST",
			"MDT",
			"CST",
			"CDT",
			"EST",
			"GMT",
			"UTC",
			"WET",
			"CET",
			"MET",
			"EET"
	};
	private static final String[] TIME = new String[] { "am", "pm", "AM", "PM", "T" };
	private static final String[] BOOLEAN = new String[] { "true", "false", "True", "False", "TRUE", "FALSE" };
	private static final String[][] IGNORE_LIST = new String[][] {
			MONTH,
			DAY,
			TIMEZONE,
			TIME,
			BOOLEAN
	};

	private static final Set<String> IGNORE_SET;
	static {
		IGNORE_SET = new HashSet<>();
		for (final String[] ss : IGNORE_LIST) {
			IGNORE_SET.addAll(Arrays.asList(ss));
		}
	}

	private static final Set<String> HTTP_METHOD_SET = Sets.newHashSet("GET", "PUT", "POST", "DELETE", "HEAD", "CONNECT", "PURGE", "COPY",
			"MOVE", "TRACE", "OPTIONS");

	private final int maxTokens;
	private final StaticField staticFieldAnnotator = new StaticField(true);
	private final RemoveStructuredData removePatternAnnotator = new RemoveStructuredData();

    /**
     * @param randomTokenDetector custom random token detector. If none, then default pattern-based
     *                            will be used
     */
    public LeoNormalizer(int maxTokens, RandomTokenDetector randomTokenDetector)
    {
        this.maxTokens = maxTokens;
        this.randomTokenDetector = randomTokenDetector;
    }

    public LeoNormalizer(int maxTokens)
	{
		this(maxTokens, null);
	}

	public LeoNormalizer() {
		this(10);
	}

	protected String removeShortPatterns(final String token) {
		return SHORT_PATTERNS.matcher(token).replaceAll("");
	}

    /**
     * @return whether to ignore this token
     */
    private boolean isRandomToken(String token)
    {
        if (randomTokenDetector == null)
        {
            // Use pattern-based
            return RANDOM_PATTERNS.matcher(token).matches();
        }
        else
        {
            // Use custom detection
            return randomTokenDetector.isRandom(token);
        }
    }

	protected String trimPunctuation(final String token, final String punctuations) {
		return StringUtils.strip(token, punctuations);
	}

	protected String trimPunctuation(final String token) {
		return StringUtils.strip(token, DEFAULT_TRIM_PUNCTUATION);
	}

	/**
	 * @return whether to continue
	 */
	protected boolean tokenFilter(final String string, final int start, final int end, final BitSet ignoreMe,
			final Map<Character, Integer> delimiterCountMap, final ILeoTokenCallback callback,
            final ILeoCsvCallback csvCallback) {
		// Marks leading and trailing trim punctuation in ignoreMe, the same BitSet then passed to
		// tokenFromIgnoredStringRange; the marks stay in the caller's set.
		trimWithIgnore(string, start, end, ignoreMe);

		final StringBuilder builder = LeoTokenizer.tokenFromIgnoredStringRange(string, start, end, ignoreMe);
		if (builder == null || builder.length() == 0) {
			return true;
		}
		String token = builder.toString();

        // The random check sees the token before short patterns are removed, so a long mixed
        // string is discarded whole rather than reduced to its letters.
        if (isRandomToken(token))
        {
            // Discard random token
            return true;
        }

		token = removeShortPatterns(token);
		token = trimPunctuation(token, BOUNDARY_PUNCTUATION);

		// Ignore words are compared after fragments are removed and are case-sensitive: "Jan" and
		// "T" are dropped, "jan" is kept.
		if (StringUtils.empty(token) || IGNORE_SET.contains(token)) {
			return true;
		}

		// HTTP methods are emitted, and false is returned whatever the callback answers.
		if (HTTP_METHOD_SET.contains(token)) {
			callback.onToken(token);
			return false;
		}

		// Symbol cases
		boolean invalid = false;
		int firstDot = -1;
		int hyphenCount = 0;

		// Letters pass, dots are recorded and one hyphen is allowed; any other non-letter,
		// including a CSV delimiter, makes the token invalid. Example: "well-known" stays valid,
		// while "a-b-c" and "a_b" do not.
		for (int i = 0; i < token.length(); ++i) {
			final char symbol = token.charAt(i);
			// Only non-alphabetic characters need further analysis
			if (!Character.isAlphabetic(symbol)) {
				if (symbol == '.') {
					if (firstDot < 0) {
						firstDot = i;
					}
					continue;
				} else if (symbol == '-') {
					++hyphenCount;
					if (hyphenCount > 1) {
						invalid = true;
					}
					continue;
				} else if (delimiterCountMap.containsKey(symbol)) {
					// Counts grow even though this token is rejected, and they add up across all
					// ranges of the same message.
					delimiterCountMap.put(symbol, delimiterCountMap.get(symbol) + 1);
					invalid = true;
					continue;
				}
				invalid = true;
			}
		}

		// Once any delimiter has been counted five times in the message, this and every later
		// token that reaches this point goes to the CSV callback instead.
		for(final Integer count : delimiterCountMap.values()) {
            if(count >= CSV_DELIMITER_LIMIT) {
                return csvCallback.onCsv();
            }
		}
		if(invalid) {
			return true;
		}
		// Dotted tokens survive only with a known prefix: "Vimsvc.login" emits "login" and
		// "java.util.List" is emitted whole. "v6.8" becomes "v." after digit removal and is
		// dropped.
		if (firstDot >= 0) {
			if (firstDot >= SMALLEST_PACKAGE_OR_ESX_SET) {
				final String prefix = token.substring(0, firstDot);
				if (ESX_SET.contains(prefix)) {
					return callback.onToken(token.substring(firstDot + 1));
				}
				if (PACKAGE_SET.contains(prefix)) {
					return callback.onToken(token);
				}
			}
			return true;
		}
		if (StringUtils.empty(token)) {
			return true;
		}
		return callback.onToken(token);
	}

	private void trimWithIgnore(final String string, int start, int end, final BitSet ignoreMe) {
		boolean trim = true;
		// The forward scan marks punctuation until the first other character, and start ends one
		// past it, so the backward scan never re-examines that character. Example: "[foo]." marks
		// '[' first, then '.' and ']' from the end, leaving "foo".
		for (; start < end && trim; trim = trimWithIgnoreAt(string, ignoreMe, start), ++start) {
		}
		--end;
		for (trim = true; end >= start && trim; trim = trimWithIgnoreAt(string, ignoreMe, end), --end) {
		}
	}

	private boolean trimWithIgnoreAt(final String string, final BitSet ignoreMe, final int i) {
		if (DEFAULT_TRIM_PUNCTUATION.indexOf(string.charAt(i)) > -1) {
			ignoreMe.set(i);
			return true;
		}
		return false;
	}

	public void normalize(final LogMessage message, final ILeoTokenCallback tokenCallback, final ILeoCsvCallback csvCallback) {
		// A mutable holder the lambdas below can update; it counts every token and CSV callback
		// made for this message.
		final AtomicInteger tokens = new AtomicInteger(0);
		// Null or empty text yields exactly one EMPTY_TOKEN and no other callback.
		if (message.getOriginalText() == null || message.getOriginalText().length() == 0) {
			tokenCallback.onToken(EMPTY_TOKEN);
			return;
		}
		final AnnotatedString astring = new AnnotatedString(message);
		staticFieldAnnotator.annotateSingleType(astring);
		final List<Annotation> annotations = astring.getAnnotations();
		// Only the first annotation's field names are emitted, and they count toward the total
		// checked at the end.
		if (annotations.size() > 0) {
			Arrays.stream(annotations.get(0).getFieldNames()).forEach((field) -> incrementAndCallbackWithToken(tokens, tokenCallback, field));
		}
		removePatternAnnotator.annotateSingleType(astring);
		final LeoTokenizer tokenStream = new LeoTokenizer(astring);
		final Map<Character, Integer> delimiterCountMap = initializeDelimiterCount();
		tokenStream.foreach((final String string, final int start, final int end, final BitSet ignoreMe) -> {
			return tokenFilter(string, start, end, ignoreMe, delimiterCountMap,
					(token) -> incrementAndCallbackWithToken(tokens, tokenCallback, token),
                    () -> incrementAndCallbackCSV(tokens, csvCallback));

		});
		// The counter includes CSV callbacks, so a message that produced only CSV signals gets no
		// EMPTY_TOKEN.
		if (tokens.get() == 0) {
			tokenCallback.onToken(EMPTY_TOKEN);
		}
	}

    private boolean incrementAndCallbackWithToken(final AtomicInteger ai, final ILeoTokenCallback callback, String token)
    {
        ai.incrementAndGet();
        return callback.onToken(token);
    }

    private boolean incrementAndCallbackCSV(final AtomicInteger ai, final ILeoCsvCallback callback)
    {
        ai.incrementAndGet();
        return callback.onCsv();
    }

	/**
	 * Each of ",;|^" starts at zero, and tokenFilter treats a character as a delimiter only if it
	 * is a key here.
	 */
	protected Map<Character, Integer> initializeDelimiterCount() {
		final Map<Character, Integer> delimiterCountMap = new HashMap<Character, Integer>();
		for (int i = 0; i < CSV_DELIMITERS.length(); ++i) {
			delimiterCountMap.put(CSV_DELIMITERS.charAt(i), 0);
		}
		return delimiterCountMap;
	}

	public static interface ILeoTokenCallback {
		boolean onToken(String token);
	}

    public static interface ILeoCsvCallback {
        boolean onCsv();
    }

}

package com.vmware.loginsight.spock.rex;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.spock.util.Cancellable;
import com.vmware.loginsight.spock.util.Function2E;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;

/*
 * A hypothesis is a regular expression in the form of a bitset and array of
 * pattern tokens.
 *
 * A set bit marks a constant token, matched literally against the token at the
 * same position of `ptokens`; a clear bit marks a wildcard, and a run of
 * wildcards becomes a single capture group. Inserted wildcards have a `null`
 * entry in `ptokens`.
 *
 * Example: if given the example {@code "the quick brown fox"+} the most specific
 * hypothesis has all four tokens as constants and the most general hypothesis
 * is {@code ^(.*)$}.
 */
class Hypothesis extends BitSet {

	/* RegExp pattern subparts. */
	private static final String START = "^";
	private static final String CAPTURE = "(.*)";
	private static final String END = "$";

	/* Location of a match. */
	public static class Capture {
		/**
		 * Token indices; end is exclusive.
		 */
		public final int start;
		public final int end;

		public Capture(int s, int e) {
			start = s;
			end = e;
		}

		@Override public String toString() {
			return "{"+start+","+end+"}";
		}
	}

	/* Represent the results of a match() operation: success and captures so far. */
	private static class Result {
		static Result success(Capture... fields) {
			return new Result(true, Lists.newLinkedList(Arrays.asList(fields)));
		}
		final static Result failure = new Result(false, null);
		final boolean success;
		final LinkedList<Capture> captures;
		private Result(boolean s, LinkedList<Capture> cs) {
			success = s;
			captures = cs;
		}
	}

	/* Represents a change to the hypothesis and a corresponding offset into the string. */
	static class Tweak {
		final Hypothesis hypothesis;
		/**
		 * How many positions the next tweak skips, and how much of the tweak budget this one used.
		 */
		final int offset;

		Tweak(Hypothesis h) {
			this(h, 1);
		}

		Tweak(Hypothesis h, int o) {
			hypothesis = h;
			offset = o;
		}
	}

	/**
	 * Adapts tweak() so a hypothesis can be generalized against an example as a function.
	 */
	public static final Function2E<Hypothesis, Example, Iterable<Hypothesis>, InterruptedException> GENERALIZER =
	new Function2E<Hypothesis, Example, Iterable<Hypothesis>, InterruptedException>() {
		@Override public Iterable<Hypothesis> apply(Hypothesis h, Example e) throws InterruptedException {
			return h.tweak(e);
		}
	};

	/**
	 * Orders hypotheses by captureCount(), fewest first.
	 */
	public static final Ordering<Hypothesis> captureCountOrdering = Ordering.natural().onResultOf(
		new Function<Hypothesis, Integer>() {
			public Integer apply(Hypothesis h) { return h.captureCount(); }
		}
	);

	public static Hypothesis mostGeneral(Cancellable cancellable, String[] tokens) {
		return new Hypothesis(cancellable, tokens, false);
	}

	public static Hypothesis mostSpecific(Cancellable cancellable, String[] tokens) {
		return new Hypothesis(cancellable, tokens, true);
	}

	/**
	 * All bits start clear. len is kept separately because BitSet.length() only reaches the
	 * highest set bit.
	 */
	private Hypothesis(Cancellable cancellable, String[] ptokens) {
		super(ptokens.length);
		this.cancellable = cancellable;
		this.ptokens = ptokens;
		this.len = ptokens.length;
	}

	private Hypothesis(Cancellable cancellable, String[] tokens, boolean mostSpecific) {
		this(cancellable, tokens);

		// All constants for the most specific hypothesis, all wildcards for the most general.
		set(0, len, mostSpecific);
	}

	/**
	 * Counts wildcard runs that begin before the last position. Bits 1,0,0,1,0 give 1, because the
	 * lone wildcard at index 4 is not counted. nextSetBit returns -1 past the last constant, hence
	 * the 0 <= i tests.
	 */
	private int captureCount() {
		int n = 0;
		int i = nextClearBit(0);
		while (0 <= i && i < len - 1) {
			n++;
			i = nextSetBit(i + 1);
			if (0 <= i && i < len - 1) {
				i = nextClearBit(i);
			}
		}
		return n;
	}

	/**
	 * The bits are copied, but ptokens and cancellable are shared with the clone. ptokens must
	 * therefore be replaced, never edited in place.
	 */
	@Override public Hypothesis clone() {
		return (Hypothesis) super.clone();
	}

	public boolean conflicts(Example example) throws InterruptedException {
		// Test the entire pattern: complete to complete, but no requirement for NULL-capture.
		return conflicts(example, ptokens.length, false);
	}

	public boolean conflicts(Example example, int pEnd, boolean prefixMatch) throws InterruptedException {
		// A conflict means a positive example fails to match, or a negative one matches.
		return example.polarity != hasMatches(example, pEnd, prefixMatch); // Done via truth table
	}

	/**
	 * len is not compared. The inherited BitSet hashCode stays consistent, since equal hypotheses
	 * have equal bits.
	 */
	private boolean equals(Hypothesis h) {
		return super.equals(h) && Arrays.equals(ptokens, h.ptokens);
	}

	@Override public boolean equals(Object o) {
		return o != null && o instanceof Hypothesis && equals((Hypothesis) o);
	}

	private boolean hasMatches(Example example, int pEnd, boolean prefixMatch) throws InterruptedException {
		return matches(example.tokens, false, pEnd, prefixMatch) != null;
	}

	// A more general hypothesis has (1) no '1' bit where h has a '0', and (2) a '0' bit in at least one place where h has a '1'.
	public boolean isMoreGeneralThan(Hypothesis h) {
		boolean result = false;
		// Compares position by position over this.len, so both hypotheses are expected to be the
		// same length. Bits 101 against 111 give true; 111 against 111 give false.
		for (int i = 0; i < len; i++) {
			boolean bi = get(i);
			boolean hbi = h.get(i);
			if (bi & !hbi) return false;	// this has a '1' bit that h lacks; not -more- general
			if (!bi && hbi) {
				result = true;	// this has a '0' bit where h has a '1'; more general
			}
		}
		return result;
	}

	// This is more specific than h exactly when h is more general than this.
	public boolean isMoreSpecificThan(Hypothesis h) {
		return h.isMoreGeneralThan(this);
	}

	/* Test whether this pattern matches the tokens.
	 *
	 * tokens          tokens to match (typically fixed)
	 * tindex          matching position in tokens (increases as we consume tokens)
	 * pindex          matching position in ptokens (increases as we consume tokens)
	 * captureDetails  should / should not return capture details
	 * pEnd            end of the pattern part to match
	 * prefixMatch     whether tokens may remain once the pattern part is consumed
	 */
	private Result match(String[] tokens, int tindex, int pindex, boolean captureDetails, int pEnd, boolean prefixMatch) throws InterruptedException {

		// If cancelled, throw an exception.
		if (cancellable.wasCancelled()) {
			// Clones share one Cancellable, so cancelling unwinds the whole search through
			// InterruptedException.
			throw new InterruptedException();
		}

		boolean tdone = tindex == tokens.length;
		boolean pdone = pindex == pEnd;
		if (tdone) {
			if (pdone) {
				return Result.success();
			}
			else {
				if (nextSetBit(pindex) < 0 || nextSetBit(pindex) >= pEnd) {	// Finish the pattern with zero-or-more wildcards
					// The rest of the pattern is only wildcards, so it matches as an empty capture
					// at the end.
					return Result.success(new Capture(tokens.length, tokens.length));
				}
			}
		}
		else if (!pdone || tdone) {
			if (!get(pindex)) {	// Wildcard
				while (pindex < pEnd && !get(pindex)) pindex++;	// Find the next non-wildcard

				// Try generating all ends for the wildcard
				for (int wEnd : generateWildcardEnds(tokens, tindex, pindex, pEnd)) {
					if (cancellable.wasCancelled()) {
						throw new InterruptedException();
					}
					Result result = match(tokens, wEnd, pindex, captureDetails, pEnd, prefixMatch);
					if (result.success) {
						if (captureDetails) {
							// NB: Must be in consumption order.
							result.captures.addFirst(new Capture(tindex, wEnd));
						}
						return result;
					}
				}
			}
			else if (tokens[tindex].equals(ptokens[pindex])) {	// Constant
				return match(tokens, tindex + 1, pindex + 1, captureDetails, pEnd, prefixMatch);
			}
		}
		else if (pdone && !tdone && prefixMatch) { // Prefix match: remaining tokens may stay unmatched
			// With prefixMatch, tokens left over after the pattern part still count as a match.
			return Result.success();
		}
		return Result.failure;
	}

	private Iterable<Integer> generateWildcardEnds(String[] tokens, int tindex, int pindex, int pend) throws InterruptedException {
		if (pindex == pend) {	// Pattern has wildcard at the end: consume all tokens and terminate
			return Arrays.asList(tokens.length);
		}
		else {
			// Example: for pattern (.*) b c (.*) d on tokens a b c x d, pindex is 1, pwild 3 and
			// pconsts 3. Ends then run from 0 to 2, and only 1 lines up b c, giving [1].
			int pwild = pindex;
			while (pwild < pend && get(pwild)) pwild++;	// Find the next wildcard

			// Count the number of constants we must match
			int pconsts = 0;
			for (int i = pindex; i < pend; i++) {
				if (cancellable.wasCancelled()) {
					throw new InterruptedException();
				}
				if (get(i)) pconsts++;
			}

			// Try all possible wildcard endings: every end that still leaves room
			// for the remaining constants and where the constants before the next
			// wildcard match; may be zero places.
			List<Integer> ends = new ArrayList<>();
			// Ends ascend, so the shortest wildcard is tried first and wins if it leads to a full
			// match.
			for (int end = tindex; end <= tokens.length - pconsts; end++) {
				if (cancellable.wasCancelled()) {
					throw new InterruptedException();
				}

				// Compare all tokens before the next wildcard.
				boolean match = true;
				// The last bound stops the comparison at the end of the tokens.
				for (int i = pindex ; match && i < pwild && i < pindex + tokens.length - end; i++) {
					match &= ptokens[i].equals(tokens[end + i - pindex]);
				}

				// If matched, then we can end the wildcard now.
				if (match) {
					ends.add(end);
				}
			}
			return ends;
		}
	}

	private void trace(String[] tokens, int index, String msg) {
		String space = "";
		// Indents by the total character length of the tokens before index; ["ab","c"] with index
		// 2 gives three spaces.
		for (int i = 0; i < index; i++)
			for (int j = 0; j < tokens[i].length(); j++)
				space += " ";
		logger.trace(space + msg);
	}

	/*
	 * Get a list of the matches for this hypothesis.
	 *
	 * Complexity: Exponential (wildly). Returns null if no matches.
	 */
	public List<Capture> matches(Example example) throws InterruptedException {
		return matches(example.tokens, true, ptokens.length, false);	// Capture details: DO NOT REMOVE!
	}

	private List<Capture> matches(String[] tokens, boolean captureDetails, int pEnd, boolean prefixMatch) throws InterruptedException {
		Result result = match(tokens, 0, 0, captureDetails, pEnd, prefixMatch);
		// Without capture details, a shared immutable empty list signals success; null always
		// signals no match.
		return result.success?
			(captureDetails? result.captures: MATCHES):
			null;
	}
	private static final List<Capture> MATCHES = Collections.emptyList();

	/*
	 * Chops off all tokens from position {@code i} on, turning them into wildcards.
	 *
	 * Prerequisite: conflicts(example)
	 */
	Tweak maybeChop(Example example, int i, int ntweaks) throws InterruptedException {
		// Applies only to positive examples, and only when the chop uses the whole remaining
		// budget (len - i), so recursion resumes with zero tweaks left.
		if (example.polarity && 0 < i && i < len && ntweaks == len - i) {			// Wildcard ends here
			// The prefix through position i must conflict before chopping, and the full chopped
			// hypothesis must then accept the example.
			if (conflicts(example, i + 1, true)) {		// Prefix conflicts (partial match okay here)
				Hypothesis chopped = chop(i);
				if (!chopped.conflicts(example)) {
					// The offset is exactly {@code ntweaks}.
					return new Tweak(chopped, ntweaks);
				}
			}
		}
		return null;
	}

	Hypothesis chop(int i) {
		Hypothesis h = clone();
		// Turns positions i..len-1 into one trailing wildcard run: bits 1111 with chop(2) become
		// 1100.
		h.clear(i, len);
		return h;
	}

	/*
	 * Insert a capture field at index {@code i}.
	 *
	 * Prerequisite: conflicts(example)
	 *
	 * A misnomer: cannot insert at last location.
	 */
	Tweak maybeInsert(Example example, int i) throws InterruptedException {
		// The first i+2 positions must conflict before inserting. Afterwards, the first i+3
		// positions of the longer pattern must not.
		if (example.polarity && i < len - 1) {		// Cannot insert at the last position
			if (conflicts(example, i + 2, true)) {			// Prefix conflicts (partial match okay here)
				Hypothesis inserted = insert(i);
				if (!inserted.conflicts(example, i + 3, true)) {
					// The offset is the default single-tweak offset.
					return new Tweak(inserted);
				}
			}
		}
		return null;
	}

	Hypothesis insert(int i) {
		Hypothesis h = clone();
		// Move everything up after i
		for (int j = i; j < len; j++) {
			// Reads from this and writes to the clone, so ascending order never overwrites an
			// unread bit. Bits 11 with tokens [a,b] and insert(1) become 101 with [a,null,b].
			h.set(j + 1, get(j));
		}
		h.len++;
		// Insert a wildcard at i
		h.clear(i);
		// Insert a capture location into ptokens
		h.ptokens = new String[ptokens.length + 1];
		System.arraycopy(ptokens, 0,            h.ptokens, 0,     i            );
		h.ptokens[i] = null;	// Null represents wildcard
		System.arraycopy(ptokens, i, h.ptokens, i + 1, len - i);
		return h;
	}

	/*
	 * Toggle bit at position i.
	 */
	Tweak maybeToggle(Example example, int i) throws InterruptedException {
		if (i < len) {
			// For a positive example, only constants turn into wildcards; for a negative one, only
			// wildcards turn into constants.
			if (get(i) == example.polarity) {
				boolean last = i == len - 1;
				// Prefix matching is used, except at the last position, where all tokens must be
				// consumed.
				if (conflicts(example, i + 1, !last)) {	// If we now conflict
					Hypothesis toggled = toggle(i);
					if (!toggled.conflicts(example, i + 1, !last)) { // We've tweaked away the bad match, so return what we have
						// The offset is the default single-tweak offset here.
						return new Tweak(toggled);
					}
				}
			}
		}
		return null;
	}

	Hypothesis toggle(int i) {
		Hypothesis h = clone();
		h.flip(i);
		return h;
	}

	public Pattern toPattern() {
		StringBuilder pat = new StringBuilder();
		pat.append(START);
		// Each wildcard run becomes one (.*), and the -1 from nextSetBit after the last constant
		// ends the loop. Bits 1001 over a b c d yield ^\Qa\E(.*)\Qd\E$, with tokens joined without
		// separators. DOTALL lets captures span line breaks.
		for (int i = 0; 0 <= i && i < len;) {
			if (get(i)) {
				pat.append(Pattern.quote(ptokens[i++]));
			}
			else {
				pat.append(CAPTURE);
				i = nextSetBit(i);
			}
		}
		pat.append(END);
		return Pattern.compile(pat.toString(), Pattern.DOTALL);
	}

	@Override public String toString() {
		return toPattern().toString();
	}

	/* Returns the hypotheses, reached with the fewest tweaks (toggles and chops),
	 * that no longer conflict with the example.
	 */
	public Iterable<Hypothesis> tweak(Example example) throws InterruptedException {
		List<Hypothesis> hypotheses = new LinkedList<>();
		// Raises the budget one tweak at a time and stops at the first depth that yields any
		// hypothesis. An empty result means none was found with fewer than len tweaks.
		for (int ntweaks = 1; hypotheses.isEmpty() && ntweaks < len; ntweaks++) {
			tweak(example, 0, ntweaks, hypotheses);
		}
		return hypotheses;
	}

	/*
	 * Generate {@code ntweaks} possible tweaks from position {@code start} until the end of the hypothesis.
	 *
	 * {@code i} ranges from {@code start} to end
	 */
	void tweak(Example example, int start, int ntweaks, List<Hypothesis> hypotheses) throws InterruptedException {
		// No tweaks left: keep this hypothesis if it no longer conflicts
		if (ntweaks == 0) {
			if (!conflicts(example)) {
				hypotheses.add(this);
			}
		}
		else {
			// Generate all possible offsets for the next tweak
			int end = len - ntweaks + 1;
			for (int i = start; i <= end; i++) {
				// If cancelled, throw an exception.
				if (cancellable.wasCancelled()) {
					throw new InterruptedException();
				}

				// Recur after each applicable tweak.
				Tweak[] tweaks = {maybeToggle(example, i), maybeChop(example, i, ntweaks)};
				for (Tweak t : tweaks) {
					if (t != null) {
						// The offset both skips past the tweaked position and is charged against
						// the budget: a toggle costs 1, a chop all that is left.
						t.hypothesis.tweak(example, i + t.offset, ntweaks - t.offset, hypotheses);
					}
				}
			}
		}
	}

	/**
	 * The cancellable object for this operation.
	 */
	private Cancellable	cancellable;

	/**
	 * Pattern tokens, either the matcher wildcard or the next token to match.
	 */
	String[] ptokens;

	/**
	 * Pattern length in tokens.
	 */
	int len;

	private static final boolean TRACE = false;

	static final Logger logger = CustomLogger.getLogger(Hypothesis.class);

	private static final long serialVersionUID = 1L;
}

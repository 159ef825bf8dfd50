package com.vmware.loginsight.spock.rex;

import com.vmware.loginsight.commons.actions.commandline.CliOption;
import com.vmware.loginsight.commons.actions.commandline.SimpleColorizingCLI;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.spock.tip.Tip;
import com.vmware.loginsight.spock.util.AnnotatedString;
import com.vmware.loginsight.spock.util.ListStream;
import com.vmware.loginsight.spock.util.Listener;
import com.vmware.loginsight.spock.util.Result;
import com.vmware.loginsight.spock.util.Stream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.commons.lang3.mutable.MutableInt;

/*
 * Utility for manually invoking Rex.
 *
 * Reads examples from files (either line-separated or gzipped-line-separated).
 * Alternatively, accepts a single regular expression and tests it against the
 * positive examples, reporting successes and failures, but ignoring negative
 * examples. This provides a test of the matching procedure.
 */
@SuppressWarnings({"squid:S106", "squid:S1848"})
public class CLI extends SimpleColorizingCLI<CLI> {

	/*
	 * The action to peform: learning or matching.
	 */
	static public class Action {
		/**
		 * valueOf is case-sensitive and throws IllegalArgumentException for anything other than
		 * "learn" or "match".
		 */
		enum Values {learn, match};
	    final Values value;
		public Action(String value) {
			this.value = Values.valueOf(value);
		}
	}

	/*
	 * The action to perform.
	 */
	@CliOption(shortOption="a", longOption="action", description="either 'learn' or 'match'", hasArg=true, isRequired=true)
	public Action action;

	/*
	 * File containing examples of positive strings.
	 */
	@CliOption(shortOption="p", longOption="positives", description="file containing positive examples", hasArg=true, isRequired=true)
	public File positives;

	/*
	 * File containing examples of negative strings.
	 */
	@CliOption(shortOption="n", longOption="negatives", description="file containing negative examples", hasArg=true, isRequired=false)
	public File negatives = null;

	/*
	 * Whether example files are gzipped.
	 */
	@CliOption(shortOption="z", longOption="compressed", description="files are gzip'ed (default: false)", hasArg=false, isRequired=false)
	public boolean compressed = false;

	/*
	 * Maximum time to run in seconds.
	 */
	@CliOption(shortOption="t", longOption="timeout", description="abort learning after this many seconds (only for '--action learn'; default: ∞)", hasArg=true, isRequired=false)
	public long timeout = Long.MAX_VALUE;

	/*
	 * Regular expression for testing; required for the match action.
	 */
	@CliOption(shortOption="r", longOption="regexp", description="regular expression (only for '--action match')", hasArg=true, isRequired=false)
	public String regexp = null;

	@Override
	protected CLI validate() {
		if (!positives.exists()) {
			throw new RuntimeException("Positive examples file " + positives + " does not exist");
		}
		if (negatives != null && !negatives.exists()) {
			throw new RuntimeException("Negative examples file " + negatives + " does not exist");
		}
		// Only the match action needs a regular expression; learn() never reads it.
		if (action.value == Action.Values.match && regexp == null) {
			throw new RuntimeException("Missing regular expression");
		}
		return this;
	}

	protected void run() throws Exception {
		switch (action.value) {
			case learn: learn();    break;
			case match: match();    break;
		}
	}

	private void learn() throws Exception {
		System.out.println("Reading examples");
		Examples<Object> examples = loadExamples();
		System.out.println("Starting");
		Rex<Object> rex = new Rex<>();
		Learner<Object> learner = rex.learn(examples, 30, new Listener<Examples<Object>, Pattern, RexException>() {
			@Override public void changed(Result<Examples<Object>, Pattern, RexException> result) {
				if (result.isDone()) {
					if (result.getException() == null) {
						System.out.println(highlight("Pattern: " + result.getResult()));
					}
					else {
						RexException x = result.getException();
						System.err.println(alert("Exception: " + x.getClass().getName() + " - " + x.getMessage()));
					}
				}
				else {
					System.out.println("Progress: " + result.getProgress());
				}
			}
		});
		// The worker runs on its own thread and get() blocks. It throws TimeoutException once the
		// timeout elapses, and the default of Long.MAX_VALUE seconds leaves it unbounded. Failures
		// inside the worker surface as ExecutionException.
		// The worker's thread is stopped afterwards, on a timeout too, so the tool exits.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			executor.submit(learner.getWorker()).get(timeout, TimeUnit.SECONDS);
		} finally {
			executor.shutdownNow();
		}
	}

	private Examples<Object> loadExamples() throws IOException {
		return new Examples<Object>() {
			@Override public Iterator<AnnotatedString> getPositives() { return p; }
			@Override public Iterator<AnnotatedString> getNegatives() { return n; }
			@Override public int positivesSize() { return sp.intValue(); }
			@Override public int negativesSize() { return sn.intValue(); }
			@Override public Object getContext() { return null; }
			// Returns the current clock on every call, not a fixed start time.
			@Override public long getTime() { return System.currentTimeMillis(); }
			// Restarting does nothing here, so each iterator can be walked only once per load.
			@Override public void restartPositives() { }
			@Override public void restartNegatives() { }
			@Override public int getMinMessages() { return 1; }
			@Override public int getMaxMessages() { return 500; }
			// These counters must be declared before p and n. Field initializers run in textual
			// order, and load() writes the counts into them.
			private final MutableInt sp = new MutableInt(-1);
			private final MutableInt sn = new MutableInt(-1);
			private final Iterator<AnnotatedString> p = load(positives, sp).iterator();
			private final Iterator<AnnotatedString> n = load(negatives, sn).iterator();
		};
	}

	private void match() throws IOException {
		MutableInt sp = new MutableInt(-1);
		int matches = 0;
		Stream<AnnotatedString> astrings = load(positives, sp);
		Pattern pattern = Pattern.compile(regexp);
		for (AnnotatedString astring : astrings) {
			String msg = null;
			Matcher matcher = pattern.matcher(astring.getString());
			if (matcher.matches()) {
				matches += 1;
				msg = "Match: ";
				// Rebuilds the line with each outermost capture group that took part in the match
				// wrapped in guillemets; i marks where the text after the previous group resumes.
				// For "^(.*) fox$" on "the quick fox" this prints "Match: «the quick» fox".
				int i = 0;
				for (int j = 1; j <= matcher.groupCount(); j++) {
					if (matcher.start(j) < i) continue;
					msg += astring.getString().substring(i, matcher.start(j));
					msg += highlight("«"+matcher.group(j)+"»");
					i = matcher.end(j);
				}
				msg += astring.getString().substring(i);
			}
			else {
				msg = highlight("FAILURE") + ": " + astring.getString();
			}
			System.out.println(msg);
		}
		// Every line read that did not match counts as a failure.
		System.out.println(highlight("Summary: " + matches + " matches + " +
		(sp.intValue()  - matches) + " failures = " + sp.intValue() + " total"));
	}

	private Stream<AnnotatedString> load(File file, MutableInt size) throws IOException {
		// Reset first, so a null or missing file reports zero examples rather than the caller's
		// -1.
		size.setValue(0);
		if (file != null && file.exists()) {
			try (InputStream input = new FileInputStream(file);
			     Reader reader = new InputStreamReader(compressed? new GZIPInputStream(input):input);
			     BufferedReader buffered = new BufferedReader(reader)) {

				Stream<AnnotatedString> annotatedStrings = new ListStream<>();
				String string = null;
				Tip tip = new Tip();
				while ((string = buffered.readLine()) != null) {
					// Each line is one example, counted and annotated with the same Tip instance.
					size.setValue(size.intValue() + 1);
					LogMessage message = new LogMessage().setOriginalText(string);
					annotatedStrings.add(tip.annotate(message));
				}
				return annotatedStrings;
			}
		}
		return new ListStream<>();
	}

	public static void main(String[] args) throws Exception {
		CLI cli = new CLI();
		cli.run(CLI.class, "Utility for invoking Rex, the regular expression learning algorithm", args);
	}

}

/*
 * Shared test harness for the leo package: it feeds a sequence of sentences to a caller-supplied
 * Action and prints throughput, timed only over the Action calls. The sentences are either
 * gunzipped lines from a fixtures file or generated random words. testOnFile and
 * testOnRandomSentence each build an iterable stream and hand it to testWithInstrument, and the
 * file stream is closed when the run ends, even on failure. Fixture paths are resolved against the
 * working directory by getFixturesDir, which getFullFilePath and TestLeo's model lookup also use.
 * testTokenizerOutput compares a LeoTokenizer's non-empty tokens, with annotated characters
 * removed, against the expected tokens.
 */
package com.vmware.loginsight.spock.leo;

import com.google.common.collect.Lists;
import com.vmware.loginsight.commons.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.zip.GZIPInputStream;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.junit.Assert;

public class LeoTestBase {
    public static final int NUM_FEATURE = 10;

    protected static final String ESX_LOGS = "esx5.log.tmpl.gz";
    protected static final String APACHE_LOGS = "apache.log.gz";
    protected static final String CSV_LOGS = "csv.log.gz";
    protected static final String LI_SOURCE_KEYWORDS = "li-source-keywords.gz";
    /**
     * Formatted with version 1, giving the same name that TestLeo.getModelPath builds for
     * filterVersion 1.
     */
    protected static final String DETECTOR_MODEL_NAME = String.format("random_token_detector_v%d.xml", 1);

    /**
     * Shared generator with no fixed seed, so random sentences differ from run to run.
     */
    private static Random rand = new Random();

    private static final String FIXTURES = "fixtures";
    private static final List<String> FIXTURES_PATH = Arrays.asList("components", "spock", "lib", FIXTURES, "leo");

    /**
     * Builds numWords words, each followed by a space, so the result ends in a space and is empty
     * for zero words. A null vocabulary yields 20-letter random alphabetic words; otherwise words
     * are drawn uniformly with repetition, and an empty array makes nextInt throw.
     */
    public static String randomSentence(int numWords, String[] vocabulary) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < numWords; i++) {
            String word;
            if (vocabulary == null) {
                word = RandomStringUtils.randomAlphabetic(20);
            }
            else {
                word = vocabulary[rand.nextInt(vocabulary.length)];
            }
            sb.append(word).append(" ");
        }
        String sentence = sb.toString();
        return sentence;
    }

    public static String randomSentence(int numWords) {
        return randomSentence(numWords, null);
    }

    /**
     * Opens the gzip fixture through FileSentenceStream and closes its reader in finally, so the
     * file handle is released even if the Action throws.
     */
    public void testOnFile(String fileName, Action action) throws Exception {
        List<String> filePath = Lists.newArrayList(getFixturesDir());
        filePath.add(fileName);
        File msgsf = new File(StringUtils.join(filePath, File.separator));
        FileSentenceStream stream = new FileSentenceStream(msgsf);
        try {
            testWithInstrument(action, stream);
        }
        finally {
            stream.reader.close();
        }
    }

    public void testOnRandomSentence(int numSentence, int numWord, Action action) throws Exception {
        testWithInstrument(action, new RandomSentenceStream(numSentence, numWord));
    }

    /**
     * The watch is started and suspended at once, then resumed only around each act call, so
     * reading or generating input is left out of the time. bytes sums sentence lengths in chars.
     * Example: 1000 lines totalling 2,000,000 chars in 4 s print 250 lines/s, 0.50 MB/s and 4.00
     * Mbps. A zero elapsed time prints Infinity or NaN rates, since the division is on doubles.
     */
    private void testWithInstrument(Action action, Iterable<String> inputStream) throws Exception {
        StopWatch timer = new StopWatch();
        long bytes = 0;
        long lines = 0;

        timer.start();
        timer.suspend();
        for (String sentence : inputStream) {
            bytes += sentence.length();
            lines += 1;

            timer.resume();
            action.act(sentence);
            timer.suspend();
        }
        timer.stop();

        double totalSeconds = timer.getTime() / 1000.0;
        System.out.printf(
            this.getClass() + " Performance: %d lines, %.2f MB, %.2f s, %.2f lines/s, %.2f MB/s, %.2f Mbps\n",
            lines, bytes / 1e6, totalSeconds, lines / totalSeconds, (bytes / 1e6) / totalSeconds,
            (bytes * 8.0 / 1e6) / totalSeconds
        );
    }


    /**
     * If the working directory holds a fixtures entry, the path is cut to fixtures/leo; otherwise
     * the full components/spock/lib/fixtures/leo path is kept. subList returns a view of a
     * fixed-size list, so callers copy it into a new list before appending the file name.
     */
    private List<String> getFixturesDir() {
        List<String> cwd = Arrays.asList(new File(".").list());
        int i = cwd.contains(FIXTURES)? FIXTURES_PATH.indexOf(FIXTURES): 0;
        return FIXTURES_PATH.subList(i, FIXTURES_PATH.size());
    }

    protected String getFullFilePath(String fileName) {
        List<String> filePath = Lists.newArrayList(getFixturesDir());
        filePath.add(fileName);
        return String.join(File.separator, filePath);
    }

    /**
     * Generates numSentence sentences of numWord random words each. It is its own iterator and its
     * counter is never reset, so an instance can be iterated only once.
     */
    class RandomSentenceStream implements Iterator<String>, Iterable<String> {
        private final int numWord;
        private final int numSentence;
        private int counter = 0;

        public RandomSentenceStream(int numSentence, int numWord) {
            this.numWord = numWord;
            this.numSentence = numSentence;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean hasNext() {
            return counter < numSentence;
        }

        @Override
        public String next() {
            if (hasNext()) {
                counter++;
                return randomSentence(numWord);
            }
            throw new NoSuchElementException();
        }

        @Override
        public Iterator<String> iterator() {
            return this;
        }
    }

    /**
     * Yields the lines of a gzip file. hasNext reads the next line itself and next only returns
     * it, so each next call must follow exactly one hasNext call. An I/O error ends the iteration
     * without an exception, and an instance is single-pass like RandomSentenceStream.
     */
    protected class FileSentenceStream implements Iterator<String>, Iterable<String> {
        private final BufferedReader reader;
        private String currentLine;

        public FileSentenceStream(File file) throws IOException {
            reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(file))));
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean hasNext() {
            try {
                currentLine = reader.readLine();
                return currentLine != null;
            }
            catch (IOException e) {
                return false;
            }
        }

        @Override
        public String next() {
            if (currentLine != null) {
                return currentLine;
            }
            throw new NoSuchElementException();
        }

        @Override
        public Iterator<String> iterator() {
            return this;
        }
    }

    /**
     * Collects every token from the tokenizer with ignored characters stripped and compares them,
     * in order, with expectedTokens. Empty strings are dropped on both sides, so empty ranges
     * between adjacent delimiters and tokens made wholly of ignored characters do not count.
     */
    protected void testTokenizerOutput(String[] expectedTokens, LeoTokenizer tokenStream) {
        List<String> actualTokenList = new LinkedList<>();
        List<String> expectedTokenList = new LinkedList<>();

        tokenStream.foreach((string, start, end, ignore) -> {
            StringBuilder tokenBuilder = LeoTokenizer.tokenFromIgnoredStringRange(string, start, end, ignore);
            // tokenFromIgnoredStringRange returns null for an empty range, hence the null check.
            String token1 = tokenBuilder == null ? null : tokenBuilder.toString();
            if (StringUtils.notEmpty(token1)) {
                actualTokenList.add(token1);
            }
            // Returning true keeps the tokenizer going to the end of the sentence.
            return true;
        });

        for (String token : expectedTokens) {
            if (StringUtils.notEmpty(token)) {
                expectedTokenList.add(token);
            }
        }

        Assert.assertEquals(expectedTokenList, actualTokenList);
    }

    protected void testTokenizerOutput(String expectedString, LeoTokenizer tokenStream) {
        // Splitting on single spaces can produce empty strings, e.g. "a  b" gives a, an empty
        // string and b; the empty one is filtered out in the overload above.
        testTokenizerOutput(expectedString.split(" "), tokenStream);
    }
    
    /**
     * Leo subclass that resolves the detector model file under the fixtures directory.
     */
    class TestLeo extends Leo {
        public TestLeo(ClusterModelUpdater updater, int numFeatures, double threshold, int filterVersion, ClusterModel<Long> clusterModel) {
            super(updater, numFeatures, threshold, filterVersion, clusterModel);
        }

        @Override
        protected String getModelPath(int filterVersion) {
            String modelName = String.format("random_token_detector_v%d.xml", filterVersion);
            return getFullFilePath(modelName);
        }
    }


    /**
     * Unit of work applied to each sentence; only the time spent inside act is measured.
     */
    public interface Action {
        void act(String sentence) throws Exception;
    }
}

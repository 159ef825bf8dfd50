/*
 * Base for Leo tests that feed sentences, either lines of gzipped fixture files or random word
 * strings, to a caller-supplied Action while timing only the Action's work and printing
 * throughput. Fixture paths are resolved relative to whether the working directory already holds
 * the fixtures folder. It also compares a LeoTokenizer's non-empty tokens against an expected
 * list, and provides a Leo subclass that loads its model from the fixtures directory. Both
 * sentence streams are single-use iterators that act as their own Iterable.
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

  protected final static String ESX_LOGS = "esx5.log.tmpl.gz";
  protected final static String APACHE_LOGS = "apache.log.gz";
  protected final static String CSV_LOGS = "csv.log.gz";
  protected static final String LI_SOURCE_KEYWORDS = "li-source-keywords.gz";
  /**
   * Resolves to random_token_detector_v1.xml, the same name TestLeo builds for filter version 1.
   */
  protected static final String DETECTOR_MODEL_NAME = String.format("random_token_detector_v%d.xml", 1);
  private static Random rand = new Random();

  private static final String FIXTURES = "fixtures";
  /**
   * Path from the repository root; getFixturesDir may cut it down to its last two elements.
   */
  private static final List<String> FIXTURES_PATH = Arrays.asList(
      "components", "spock", "lib", "fixtures", "leo");

  public interface Action {
    /**
     * Runs once per input sentence; any exception it throws propagates and ends the run.
     */
    void act(String sentence) throws Exception;
  }

  /**
   * Each word is followed by a space, so the result keeps a trailing space and numWords 0 gives
   * "". A null vocabulary gives 20-letter random alphabetic words.
   */
  public static String randomSentence(int numWords, String[] vocabulary) {
    StringBuilder sb = new StringBuilder();

    for (int i = 0; i < numWords; ++i) {
      String word;
      if (vocabulary == null) {
        word = RandomStringUtils.randomAlphabetic(20);
      } else {
        word = vocabulary[rand.nextInt(vocabulary.length)];
      }

      sb.append(word).append(" ");
    }

    return sb.toString();
  }

  public static String randomSentence(int numWords) {
    return randomSentence(numWords, null);
  }

  public void testOnFile(String fileName, Action action) throws Exception {
    List<String> filePath = Lists.newArrayList(getFixturesDir());
    filePath.add(fileName);
    File msgsf = new File(StringUtils.join(filePath, File.separator));
    FileSentenceStream stream = new FileSentenceStream(msgsf);
    try {
      testWithInstrument(action, stream);
    } finally {
      stream.reader.close();
    }
  }

  public void testOnRandomSentence(int numSentence, int numWord, Action action) throws Exception {
    testWithInstrument(action, new RandomSentenceStream(numSentence, numWord));
  }

  /**
   * The byte count is the sum of String lengths. For example, 1,000,000 characters handled in 2 s
   * print 1.00 MB, 0.50 MB/s and 4.00 Mbps.
   */
  private void testWithInstrument(Action action, Iterable<String> inputStream) throws Exception {
    StopWatch timer = new StopWatch();
    long bytes = 0;
    long lines = 0;

    timer.start();
    // Suspending right after start keeps reading or generating the input off the clock; only
    // action.act between resume and suspend is timed.
    timer.suspend();

    for (String sentence : inputStream) {
      bytes += sentence.length();
      lines++;

      timer.resume();
      action.act(sentence);
      timer.suspend();
    }

    timer.stop();
    double totalSeconds = (double) timer.getTime() / 1000.0;
    System.out.printf(getClass() + " Performance: %d lines, %.2f MB, %.2f s, %.2f lines/s, %.2f MB/s, %.2f Mbps\n",
                      lines,
                      (double) bytes / 1e6,
                      totalSeconds,
                      lines / totalSeconds,
                      (double) bytes / 1e6 / totalSeconds,
                      (double) bytes * 8 / 1e6 / totalSeconds);
  }

  private List<String> getFixturesDir() {
    List<String> cwd = Arrays.asList(new File(".").list());
    // When the working directory holds "fixtures", the path starts at index 3, giving
    // fixtures/leo; otherwise the full components/spock/lib/fixtures/leo path is used.
    int i = cwd.contains(FIXTURES) ? FIXTURES_PATH.indexOf(FIXTURES) : 0;
    return FIXTURES_PATH.subList(i, FIXTURES_PATH.size());
  }

  protected String getFullFilePath(String fileName) {
    List<String> filePath = Lists.newArrayList(getFixturesDir());
    filePath.add(fileName);
    return String.join(File.separator, filePath);
  }

  /**
   * Emits numSentence sentences of numWord random words. Since iterator returns this, a stream can
   * be iterated only once.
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
        ++counter;
        return randomSentence(numWord);
      }

      throw new NoSuchElementException();
    }

    @Override
    public Iterator<String> iterator() {
      return this;
    }
  }

  protected class FileSentenceStream implements Iterator<String>, Iterable<String> {
    private final BufferedReader reader;
    private String currentLine;

    public FileSentenceStream(File file) throws IOException {
      // The file must be gzip-compressed; lines are decoded with the platform default charset.
      reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(file))));
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }

    /**
     * Reads the next line as a side effect, so each hasNext must be followed by exactly one next.
     * Calling hasNext twice skips a line, and an IOException is treated as end of input.
     */
    @Override
    public boolean hasNext() {
      try {
        currentLine = reader.readLine();
        return currentLine != null;
      } catch (IOException e) {
        return false;
      }
    }

    @Override
    public String next() {
      // Returns the line buffered by the last hasNext without reading further.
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

  protected void testTokenizerOutput(String[] expectedTokens, LeoTokenizer tokenStream) {
    List<String> actualTokenList = new LinkedList<>();
    List<String> expectedTokenList = new LinkedList<>();
    // The callback returns true for every range; a null builder becomes a null token and goes to
    // the same emptiness filter.
    tokenStream.foreach((string, start, end, ignore) -> {
      StringBuilder tokenBuilder = LeoTokenizer.tokenFromIgnoredStringRange(string, start, end, ignore);
      String actualToken = tokenBuilder == null ? null : tokenBuilder.toString();
      if (StringUtils.notEmpty(actualToken)) {
        actualTokenList.add(actualToken);
      }
      return true;
    });

    // Empty expected tokens are dropped too, so doubled spaces in an expected string do not cause
    // a mismatch.
    for (String token : expectedTokens) {
      if (StringUtils.notEmpty(token)) {
        expectedTokenList.add(token);
      }
    }

    Assert.assertEquals(expectedTokenList, actualTokenList);
  }

  protected void testTokenizerOutput(String expectedString, LeoTokenizer tokenStream) {
    testTokenizerOutput(expectedString.split(" "), tokenStream);
  }

  class TestLeo extends Leo {
    public TestLeo(ClusterModelUpdater updater, int numFeatures, double threshold, int filterVersion, ClusterModel<Long> clusterModel) {
      super(updater, numFeatures, threshold, filterVersion, clusterModel);
    }

    @Override
    protected String getModelPath(int filterVersion) {
      String modelName = String.format("random_token_detector_v%d.xml", filterVersion);
      // Loads the detector model from the test fixtures directory.
      return getFullFilePath(modelName);
    }
  }
}

/*
 * Gives field-type tests a shared harness: a subclass names the type class, and each helper builds
 * a fresh instance through ft() before checking acceptance, annotation or detection. Inputs are
 * wrapped as annotated substrings covering the whole string. Failures are reported through JUnit
 * assertions whose messages show the value and the type.
 */
package com.vmware.loginsight.spock.tip.types;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.parsedlog.LogMessage;
import com.vmware.loginsight.spock.tip.FieldTypeImpl;
import com.vmware.loginsight.spock.tip.Tip;
import com.vmware.loginsight.spock.util.AnnotatedString;
import com.vmware.loginsight.spock.util.AnnotatedSubstring;
import com.vmware.loginsight.spock.util.Annotation;
import com.vmware.loginsight.spock.util.ListStream;
import com.vmware.loginsight.spock.util.Stream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Assert;

/**
 * Simple base class for field type unit tests.
 */
public abstract class TypeTester {

  protected abstract Class<? extends FieldTypeImpl> ftClass();

  /**
   * Assert.fail throws an AssertionError, so the trailing return is never reached when
   * instantiation fails.
   */
  protected FieldTypeImpl ft() {
    try {
      return ftClass().newInstance();
    } catch (Throwable e) {
      Assert.fail(e.toString());
    }
    return null;
  }

  protected boolean accept(Iterable<String> strings) {
    Collection<AnnotatedSubstring> asubstrings = new ArrayList<>();
    for (String string : strings) {
      asubstrings.add(new AnnotatedSubstring(new AnnotatedString(string), 0, string.length()));
    }
    // The whole collection goes to one fresh instance in a single accept call.
    return ft().accept(asubstrings);
  }

  /**
   * Creating this instance runs FieldTypeImpl's static initialization when TypeTester itself is
   * initialized.
   */
  private static final FieldTypeImpl forceLoad = new FieldTypeImpl();

  void acceptTest(String value, boolean expected) {
    String msg = "'" + value + "' " + (expected ? "isn't" : "shouldn't be") + " accepted by " + ft().getClass().getName();
    boolean actual = accept(Arrays.asList(value));
    Assert.assertEquals(msg, expected, actual);
  }

  void annotateTest(String string, String... expected) {
    annotateTest(new LogMessage().setOriginalText(string), expected);
  }

  void annotateTest(LogMessage message, String... expected) {
    AnnotatedString astring = new AnnotatedString(message);
    FieldTypeImpl fieldType = ft();
    fieldType.annotate(astring);
    astring.simplify();
    List<Annotation> actuals = new ArrayList<>();
    int nActuals = 0;
    for (Annotation a : astring.getAnnotations()) {
      // Only annotations whose type is the tested class or one of its subclasses are kept, and
      // pruned spans are left out of the count.
      if (fieldType.getClass().isAssignableFrom(a.type.getClass())) {
        actuals.add(a);
        for (int i = 0; i < a.starts.length; i++) {
          if (!a.isPruned(i)) { nActuals++; }
        }
      }
    }
    if (expected.length == 0) {
      Assert.assertTrue("Expected zero annotations", actuals.isEmpty());
    } else {
      Assert.assertFalse("Expected an annotation", actuals.isEmpty());
      // On a count mismatch, every unpruned extraction is listed in the failure message, cut from
      // the original text using the annotation's offsets.
      if (expected.length != nActuals) {
        List<String> alist = new ArrayList<>();
        for (Annotation actual : actuals) {
          for (int i = 0; i < actual.starts.length; i++) {
            if (!actual.isPruned(i)) {
              alist.add(message.getOriginalText().substring(actual.starts[i], actual.ends[i]));
            }
          }
        }
        Assert.fail("Expected " + expected.length + " extractions (" + StringUtils.joinCsvPretty(Arrays.asList(expected))
          + ") but found " + nActuals + " (" + StringUtils.joinCsvPretty(alist) + ")");
      }
      // Each extracted text must appear in expected, and order is not checked, so with expected
      // ("a","b") two extractions of "a" pass both checks.
      for (Annotation actual : actuals) {
        for (int i = 0; i < actual.starts.length; i++) {
          if (!actual.isPruned(i)) {
            String a = message.getOriginalText().substring(actual.starts[i], actual.ends[i]);
            Assert.assertTrue("Extracted '" + a + "'", Arrays.asList(expected).contains(a));
          }
        }
      }
    }
  }

  @SuppressWarnings("JUnitTestMethodWithNoAssertions")
  public void detectTest(Class<?> clazz, String... strings) {
    Stream<AnnotatedSubstring> stream = new ListStream<>();
    for (String string : strings) {
      stream.add(new AnnotatedSubstring(new AnnotatedString(string), 0, string.length()));
    }
    Tip tip = new Tip();
    // The detected type's class must equal clazz exactly; a subclass fails.
    Assert.assertEquals(clazz, tip.detect(stream).getClass());
  }

}

package com.vmware.loginsight.spock.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Quick-and-dirty base class for testing the main() of any class.
 * 
 * <p>The standard input is fed from a string, and the standard output is captured and
 * used as the result.
 */
public abstract class CLITestBase {
   private static final String MAIN = "main";
   
   /** Short-hand for the parameter type of main(). */
   private static final Class<?> ARGS = String[].class;

   /** Default seconds allocated for each invocation. */
   private static final long DEFAULT_TIMEOUT_SECONDS = 10;

   /**
    * Determine the configuration before the tests are run.
    * 
    * @param clazz a class whose main() will be tested
    * @throws Exception if exception has happened
    */
   protected CLITestBase(final Class<?> clazz) throws Exception {
      this(clazz, DEFAULT_TIMEOUT_SECONDS);
   }
   
   /**
    * Determine the configuration before the tests are run.
    * 
    * @param clazz a class whose main() will be tested
    * @param timeoutSeconds seconds for the time out
    * @throws Exception if exception has happened
    */
   protected CLITestBase(final Class<?> clazz, long timeoutSeconds) throws Exception {
      // Looked up once by name and String[] parameter. getMethod throws NoSuchMethodException
      // unless a public main(String[]) exists.
      this.main = clazz.getMethod(MAIN, ARGS);
      this.timeoutSeconds = timeoutSeconds;
   }
   
   /**
    * Invoke the main of this class with the given arguments, and capture and return its
    * stdout.  If within the allocated time this method fails, a failure is assumed.
    * 
    * @param args arguments of main
    * @return captured output in {@code System.out}
    * @throws Exception if exception has happened
    */
   protected String invokeMain(final String... args) throws Exception {
      // With no input, System.in reads as empty.
      return invokeMain("", args);
   }
   
   /**
    * Invoke the main of this class with the given arguments and input, and capture and return its
    * stdout.  If within the allocated time this method fails, a failure is assumed.
    * 
    * @param stdin input that the main will read from {@code System.in}
    * @param args arguments of main
    * @return captured output in {@code System.out}
    * @throws Exception if exception has happened
    */
   protected String invokeMain(final String stdin, final String... args) throws Exception {
      // Prepare a single element array, which we can directly pass to Method.invoke(), instead
      // of reformatting it.
      final Object[] arg = { args };

      // We'll execute the method under test with a thread that we can enforce a time limit
      // on without slowing down the current thread.
      final ExecutorService threadpool = Executors.newSingleThreadExecutor();

      // Remember the original streams so they can be restored afterwards.
      final PrintStream oOrig = System.out;
      final InputStream iOrig = System.in;

      try {
         // Bytes use the platform default charset, as does stdout.toString() below.
         System.setIn(new ByteArrayInputStream(stdin.getBytes()));
         final ByteArrayOutputStream stdout = new ByteArrayOutputStream();
         // System.out is process-wide, so output from any other thread during the call is captured
         // too.
         System.setOut(new PrintStream(stdout));
   
         // invokeAny throws TimeoutException if main does not finish in time. Whatever main throws
         // arrives as ExecutionException wrapping an InvocationTargetException.
         return threadpool.invokeAny(Arrays.asList(new Callable<String>() {
            @Override
            public String call() throws Exception {
               // The receiver is null because main is static.
               main.invoke(null, arg);
               return stdout.toString();
            }
         }), timeoutSeconds, TimeUnit.SECONDS);
      } finally {
         // Restored even on timeout or failure, so later code sees the real streams.
         System.setIn(iOrig);
         System.setOut(oOrig);
         threadpool.shutdownNow();
      }
   }

   private final Method main;
   private final long timeoutSeconds;
}

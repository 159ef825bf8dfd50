/*
 * Injects simulated disk-full failures and Java heap pressure into index and repository writes,
 * following a policy string made of {...} periods. The constructor parses the periods into a
 * queue, then starts a daemon thread that moves through them one by one. For each period the
 * thread sets the volatile totalCapacity and pattern fields and keeps allocating byte arrays at
 * that period's balloon rate. Writers call beforeWrite, which adds bytes to the shared used
 * counter and throws an IOException once capacity is exceeded and the path matches pattern.
 * beforeRelease subtracts released bytes from the same counter.
 */
package com.vmware.loginsight.ingestion.store;

import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

public class DefaultFaultInjectionPolicy extends FaultInjectionPolicy {

   private static final Logger logger = CustomLogger.getLogger(DefaultFaultInjectionPolicy.class);

   /**
    * Total disk capacity
    */
   protected volatile long totalCapacity;

   /**
    * Current write used
    */
   protected final AtomicLong used = new AtomicLong(0L);

   /**
    * Null means every write over capacity fails. Otherwise only writes whose path contains a match
    * fail. It is written by the ticker thread and read by writer threads.
    */
   protected volatile Pattern pattern;

   /**
    * Time period and its injection failure policy
    */
   static class TimePeriod {

      /** Disk total capacity in byte **/
      long totalCapacity;

      /** Memory balloon rate in byte per second **/
      int memoryBalloonRate;

      /** Duration seconds **/
      long duration;

      /** Path patterns, matches with File.getAbsolutePath().  **/
      String pathPatterns = "";

      /**
       * @param injection
       *           comma separated entries <code>t=seconds,m=bytes_per_second,d=bytes,p=path_pattern</code>, where
       *           <code>t</code> is the duration, <code>m</code> the memory balloon rate, <code>d</code> the disk total
       *           capacity in bytes and <code>p</code> a regular expression for the paths the injection applies to.
       */
      public TimePeriod(String injection) {
         // Because entries are split on commas, a path pattern cannot contain a comma. Keys that
         // are missing keep their defaults of 0 or "". For example, "t=10,d=1000" gives a
         // 10-second period with 1000 bytes of capacity, no ballooning and no path filter.
         for (String c : injection.split(",")) {
            try {
               if (c.startsWith("t=")) {
                  this.duration = Long.parseLong(c.substring(2));
               } else if (c.startsWith("m=")) {
                  this.memoryBalloonRate = Integer.parseInt(c.substring(2));
               } else if (c.startsWith("d=")) {
                  this.totalCapacity = Long.parseLong(c.substring(2));
               } else if (c.startsWith("p=")) {
                  this.pathPatterns = c.substring(2);
               } else {
                  // An empty entry, such as the one between two consecutive commas, matches no
                  // prefix and is rejected here.
                  throw new IllegalArgumentException("Invalid fault injection time period policy: " + injection);
               }
            } catch (NumberFormatException ex) {
               // Bad numbers are reported with the same exception type as unknown keys, so callers
               // only handle IllegalArgumentException.
               throw new IllegalArgumentException("Invalid fault injection time period policy: " + injection);
            }
         }
      }

      @Override
      public String toString() {
         return String.format("disk capacity = %d bytes, memory balloon rate = %d bytes/second, path patterns = '%s', last for %d seconds", totalCapacity, memoryBalloonRate, pathPatterns, duration);
      }
   }

   /***
    * @param policyPattern A sequence of <code>{...}</code> periods, each period follows its own format described in {@link TimePeriod}
    */
   public DefaultFaultInjectionPolicy(String policyPattern) {
      // Parsing happens on the calling thread, so a malformed policy throws from the constructor
      // before any ticker thread starts.
      final Queue<TimePeriod> periods = generatePeriods(policyPattern);

      Thread tickerThread = new Thread("FaultInjectionTicker") {
         @Override
         public void run() {
            long totalAllocated = 0L;
            LinkedList<byte[]> balloons = new LinkedList<byte[]>();
            long start = 0L;
            TimePeriod current = null;
            int balloonRate = 0;
            // The tick length in milliseconds. It must stay between 1 and 1000, because 1000 /
            // ticker is used as a divisor below.
            int ticker = 50;

            while (true) {
               long now = System.currentTimeMillis();
               // After the last period, the thread ends and its balloons are released. Capacity and
               // pattern keep the last period's values.
               if (current == null || now - start > (current.duration * 1000)) {
                  // Logs the cumulative balloon total at each period change. Balloons from earlier
                  // periods stay allocated, so the total only grows.
                  if (balloonRate != 0) {
                     logger.info("Total size of allocated balloons so far: " + totalAllocated);
                  }
                  current = periods.poll();
                  if (current != null) {
                     start = now;
                     // A new period replaces capacity and pattern right away. The used counter is
                     // left as it is.
                     totalCapacity = current.totalCapacity;
                     balloonRate = current.memoryBalloonRate;
                     if (StringUtils.notEmpty(current.pathPatterns)) {
                        pattern = Pattern.compile(current.pathPatterns);
                     } else {
                        pattern = null;
                     }
                     logger.info("Use fault injection: " + current);
                  } else {
                     return;
                  }
               }

               try {
                  sleep(ticker);
               } catch (InterruptedException ex) {
                  // if interrupted, exit thread
                  return;
               }

               // use Java heap OOM to stress Java heap as well
               if (balloonRate > 0) {
                  try {
                     // Spreads the per-second rate over ticks of 1000/50 = 20 per second. For
                     // example, m=1000 gives 50 bytes per tick, and very small rates still
                     // allocate at least 1 byte.
                     int bytes = Math.max(1, balloonRate / (1000 / ticker));
                     // Keeping every array in the list prevents garbage collection, so heap use
                     // keeps climbing until the thread returns.
                     balloons.add(new byte[bytes]);
                     totalAllocated += bytes;
                  } catch (OutOfMemoryError ex) {
                     // An OutOfMemoryError from ballooning is swallowed, so the thread keeps
                     // running and keeps trying on later ticks.
                     logger.info("Ballooning triggered out OOM. Ignore and continue");
                  }
               }
            }
         }
      };
      tickerThread.setDaemon(true);
      tickerThread.start();
   }

   /**
    * Each find resumes from the end of the previous match, and only the text after the last match
    * is checked to be empty. For example, "{t=5,d=100}{t=10,m=2000}" yields two periods, while
    * "{}" or a string with no braces throws.
    */
   protected Queue<TimePeriod> generatePeriods(String injection) {
      Pattern pattern = Pattern.compile("\\{([^}]+)\\}");
      if (StringUtils.empty(injection))
         throw new IllegalArgumentException("No pattern specified");
      Queue<TimePeriod> result = new LinkedList<TimePeriod>();
      List<String> periods = new ArrayList<String>();
      injection = injection.trim();
      Matcher matcher = pattern.matcher(injection);
      int start = 0;
      while (matcher.find(start)) {
         start = matcher.end();
         periods.add(matcher.group(1));
      }
      // tail must be zero
      if (start != injection.length())
         throw new IllegalArgumentException("Invalid fault injection policy: " + injection);

      for (String p : periods) {
         result.offer(new TimePeriod(p));
      }
      return result;
   }

   @Override
   public void beforeWrite(final long bytes, final Directory indexDir, final String name) throws IOException {
      // The path is built lazily, only when capacity is exceeded and a pattern is set. Directories
      // that are not FSDirectory yield "".
      write(bytes, new Callable<String>() {

         @Override
         public String call() throws Exception {
            if (indexDir instanceof FSDirectory) {
               return FileUtils.join(new String[]{((FSDirectory) indexDir).getDirectory().getAbsolutePath(), name});
            } else
               return "";
         }
      });
   }

   @Override
   public void beforeWrite(final long bytes, final RepositoryDirectory repoDir, final String name) throws IOException {
      write(bytes, new Callable<String>() {

         @Override
         public String call() throws Exception {
            if (repoDir instanceof FSRepositoryDirectory) {
               return FileUtils.join(new String[]{((FSRepositoryDirectory) repoDir).getDirectory().getAbsolutePath(), name});
            } else
               return "";
         }
      });
   }

   /**
    * Bytes are added to used before checking. If the write is then allowed, because the path did
    * not match or the path lookup failed, the bytes stay counted.
    */
   protected void write(final long bytes, Callable<String> getPath) throws IOException {
      if (used.addAndGet(bytes) > totalCapacity) {
         String path = "";
         boolean trigger = true;
         if (pattern != null) {
            try {
               path = getPath.call();
               // find(0) searches for the pattern anywhere in the absolute path; it does not
               // require the whole path to match.
               if (!pattern.matcher(path).find(0))
                  trigger = false;
            } catch (Exception ex) {
               logger.error("Failed to get path for fault injection", ex);
               trigger = false;
            }
         }
         // only trigger injection when conditions met
         if (trigger) {
            // A failed write gives its bytes back. With capacity 1000 and 900 used, a 200-byte
            // write reaches 1100, throws, and leaves used at 900 again.
            used.addAndGet(-bytes);
            throw new IOException("Out of disk (injected)" + (path.length() == 0 ? "" : " while writing to " + path));
         }
      }
   }

   @Override
   public void beforeRelease(long bytes) throws IOException {
      // Subtracts unconditionally. Nothing stops used from going negative when more bytes are
      // released than were counted.
      used.addAndGet(-bytes);
   }

   public long totalCapacity() {
      return totalCapacity;
   }
}

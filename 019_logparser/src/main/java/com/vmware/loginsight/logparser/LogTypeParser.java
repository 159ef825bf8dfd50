package com.vmware.loginsight.logparser;

import com.vmware.loginsight.ingestion.importer.LogTypeFilter;
import com.vmware.loginsight.ingestion.importer.LogTypeFilterAction;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Filter log files. Each file is processed in the order of file patterns and the first matched pattern is used to
 * determine which action to take and what log type to attach, if any.
 */
public class LogTypeParser
{

   /**
    * Order matters: filter() stops at the first filter whose pattern matches, so earlier filters
    * take priority over later ones.
    */
   private final List<LogTypeFilter> logTypeFilterList;

   public LogTypeParser()
   {
      logTypeFilterList = new ArrayList<LogTypeFilter>();
   }

   public LogTypeParser(final List<LogTypeFilter> list)
   {
      // The caller's list is kept as is, not copied, so later addFilter calls change that list
      // too, and an unmodifiable list makes them throw.
      logTypeFilterList = list;
   }

   public LogTypeParser(final LogTypeFilter filter)
   {
      logTypeFilterList = new ArrayList<LogTypeFilter>();
      logTypeFilterList.add(filter);
   }

   public void addFilter(final LogTypeFilter logTypeFilter)
   {
      logTypeFilterList.add(logTypeFilter);
   }

   public void addFilterList(final List<LogTypeFilter> list)
   {
      logTypeFilterList.addAll(list);
   }

   public void prependFilterList(final List<LogTypeFilter> list)
   {
      // Prepended filters are checked before all existing ones, so they override them whenever
      // both match a path.
      logTypeFilterList.addAll(0, list);
   }

   /**
    * Return the pre-defined log type of log file or null if the log file should be ignored.
    *
    * @param path
    *           absolute path of log file
    * @param rootPath
    *           root path of source whose import directory is {@code path}
    * @return log type or null
    */
   public String filter(final String path, final String rootPath)
   {
      // A path that matches no filter gets null, the same result as an explicit exclude. Filters
      // with any other action are skipped.
      for (LogTypeFilter filter : logTypeFilterList) {
         if (filter.getAction().equals(LogTypeFilterAction.INCLUDE)) {
            String fullFilterPath = new File(rootPath, filter.getPattern()).getPath();
            // The root path is wrapped in \Q...\E so regex characters in it are matched literally,
            // and only the pattern part acts as a regex. For example, root "/var/log" and pattern
            // "app.*" give "\Q/var/log\E/app.*".
            fullFilterPath = fullFilterPath.replaceFirst(Pattern.quote(rootPath), Matcher.quoteReplacement(Pattern.quote(rootPath)));
            Pattern pattern = Pattern.compile(fullFilterPath);
            // matches() requires the whole path to match, not just a substring.
            if (pattern.matcher(path).matches()) {
               return filter.getLogType();
            }
         }
         // if matched, do not look any further and return null
         else if (filter.getAction().equals(LogTypeFilterAction.EXCLUDE)) {
            String fullFilterPath = new File(rootPath, filter.getPattern()).getPath();
            fullFilterPath = fullFilterPath.replaceFirst(Pattern.quote(rootPath), Matcher.quoteReplacement(Pattern.quote(rootPath)));
            Pattern pattern = Pattern.compile(fullFilterPath);
            if (pattern.matcher(path).matches()) {
               return null;
            }
         }
      }
      return null;
   }

   /**
    * Return the pre-defined log type of log file or null if the log file should be ignored.
    *
    * @param file
    *           log file
    * @param rootPath
    *           root path of source whose import directory is {@code path}
    * @return log type or null
    */
   public String filter(final File file, final String rootPath)
   {
      return filter(file.getPath(), rootPath);
   }

   @Override
   public String toString()
   {
      return logTypeFilterList.toString();
   }
}

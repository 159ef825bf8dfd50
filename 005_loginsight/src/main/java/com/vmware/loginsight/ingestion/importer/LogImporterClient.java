/*
 * Command-line tool that asks the local ingestion service to import log files. It reads include
 * and exclude patterns, extra fields and a parser name, then connects to the first ingestion
 * service address for the current host. It sends one import request per path argument and exits
 * with 1 if any of them failed, or 0 otherwise.
 */
package com.vmware.loginsight.ingestion.importer;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.logging.LoggingConfig;
import com.vmware.loginsight.commons.parsedlog.MessageField;
import com.vmware.loginsight.commons.rpc.clientconnpool.ClientFactory;
import com.vmware.loginsight.commons.rpc.clientconnpool.ClientInstance;
import com.vmware.loginsight.config.ConfigReader;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.LogImporterConfig;
import com.vmware.loginsight.config.ServiceGroupConfig;
import com.vmware.loginsight.config.distributed.ServiceSocketAddress;
import com.vmware.loginsight.services.ServiceName;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class LogImporterClient {
   public static void main(String[] args) throws Exception {
      CommandLineParser parser = new GnuParser();
      Options options = new Options();
      options.addOption("p", "parser", true, "Log parser name to parse log messages.");
      options.addOption("E", "exclude", true, "Files matching this pattern will be excluded.");
      options.addOption("I", "include", true, "Files matching this pattern will be included.");
      options.addOption("f", "fields", true, "Additional fields to add to each message " +
            "(field1=value1,field2=value2,...) Field names will be converted to lower case.");
      options.addOption("h", "help", false, "Print this message and exit.");
      // Help returns before any configuration is loaded or any connection is made.
      CommandLine commandLine = parser.parse(options, args);

      if (commandLine.hasOption("h")) {
         HelpFormatter formatter = new HelpFormatter();
         formatter.printHelp("log_importer [OPTIONS] PATH ...", options);
         return;
      }

      List<LogTypeFilter> filterList = new ArrayList<>();

      List<MessageField> additionalFields = null;

      // Include and exclude filters are added in the order their options appear on the command
      // line.
      for (Option option : commandLine.getOptions()) {
         if ("E".equals(option.getOpt())) {
            filterList.add(new LogTypeFilter(LogTypeFilterAction.EXCLUDE, "cli", option.getValue()));
         } else if ("I".equals(option.getOpt())) {
            filterList.add(new LogTypeFilter(LogTypeFilterAction.INCLUDE, "cli", option.getValue()));
         } else if ("f".equals(option.getOpt())) {
            // Each -f option starts a new list, so when -f is given more than once only the fields
            // from the last one are sent.
            additionalFields = new ArrayList<>();
            for (String pair : StringUtils.splitCsv(option.getValue(), false)) {
               String[] keyvalue = pair.split("=", 2);
               if (keyvalue.length == 2 && !keyvalue[0].isEmpty()) {
                  // Names are trimmed and lowercased and values trimmed, with start position -1
                  // and the length of the trimmed value; for example "Env = Prod" gives name
                  // "env", content "Prod" and length 4.
                  additionalFields.add(new MessageField().setName(keyvalue[0].trim().toLowerCase()).setContent(keyvalue[1].trim()).setStartPosition(-1).setLength(keyvalue[1].trim().length()));
               } else {
                  // A malformed pair such as "env" with no '=' aborts the tool before any request
                  // is sent.
                  throw new Exception("Field definition \"" + pair + "\" is not a well formed key-value pair (should "
                        + "look like \"field=value\").");
               }
            }
         }
      }

      // Without -p the messages are parsed with the "default-imported" parser.
      String parserName = commandLine.getOptionValue("parser", "default-imported");

      // Apply logging configuration
      LoggingConfig.applyLoggingConfiguration();

      List<IConfigSectionHandler> sections = ConfigReader.getConfigSections(
            new ConfigReader.ConfigSections().add(DistributedConfig.class).add(ServiceGroupConfig.class).add(LogImporterConfig.class));
      // The casts rely on the sections coming back in the order they were added:
      // DistributedConfig, then ServiceGroupConfig.
      DistributedConfig distributedConfig = (DistributedConfig) sections.get(0);
      ServiceGroupConfig serviceGroupConfig = (ServiceGroupConfig) sections.get(1);
      ServiceSocketAddress addr =
            distributedConfig.getAddressesForThriftServiceOnCurrentHost(ServiceName.INGESTION_SERVICE, serviceGroupConfig).get(0);
      String host = addr.getSocket().getAddress().getHostAddress();
      int port = addr.getSocket().getPort();
      ClientInstance<LogImporterService.Client> ci = ClientFactory.newInstance(LogImporterService.Client.class, host, port);

      int exitCode = 0;
      for (String path : commandLine.getArgs()) {
         // Relative paths become canonical here, because the service resolves the path on its own
         // side.
         String canonicalPath = new File(path).getCanonicalPath();
         try {
            System.out.println("The operation is in progress and it may take some time.");
            ImportLogsRequest req = new ImportLogsRequest()
                  .setPath(canonicalPath)
                  .setFilters(filterList)
                  .setFields(additionalFields)
                  .setParserName(parserName);
            // Each request carries the same filters, fields and parser name; only the path
            // differs.
            ImportLogsResponse resp = ci.client.importLogs(req);

            if (resp.isSuccess()) {
               System.out.println("Added one-shot task for '" + canonicalPath + "' with filter list:'" + filterList
                     + "' with parser: " + parserName);
            } else {
               System.out.println("Failed to import logs: " + resp.getError());
               exitCode = 1;
            }
         } catch (Exception e) {
            // A failure for one path is reported and marks the exit code, but the loop goes on to
            // the remaining paths.
            System.err.println("Failed to add one-shot task for directory " + canonicalPath + "' with parser: "
                  + parserName);
            exitCode = 1;
         }
      }
      ci.close();
      System.exit(exitCode);
   }
}

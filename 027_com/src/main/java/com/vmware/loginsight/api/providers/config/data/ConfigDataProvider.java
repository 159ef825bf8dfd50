/*
 * Moves configuration between this installation and a portable snapshot. Export asks the provider
 * singleton of each subsystem for its current settings and gathers them into one ConfigData.
 * Import works on an archive that storeConfigFile must first move to the fixed path: it reads the
 * first tar entry of that gzipped file as JSON text, parses it into ConfigData, and applies only
 * the sections the request selects. Each selected section runs in its own try, so a failure is
 * recorded in the response and marks partial success while the later sections still run.
 */
package com.vmware.loginsight.api.providers.config.data;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.agent.AgentsConfigurationProvider;
import com.vmware.loginsight.api.providers.agent.AgentsGroupRequest;
import com.vmware.loginsight.api.providers.agent.AgentsResponse;
import com.vmware.loginsight.api.providers.config.data.systemAlerts.SystemAlertsProvider;
import com.vmware.loginsight.api.providers.config.data.systemAlerts.SystemAlertsRequest;
import com.vmware.loginsight.api.providers.forwarding.EventForwarderProvider;
import com.vmware.loginsight.api.providers.forwarding.EventForwarderRequest;
import com.vmware.loginsight.api.providers.forwarding.EventForwarderResponse;
import com.vmware.loginsight.api.providers.phonehome.PhoneHomeProvider;
import com.vmware.loginsight.api.providers.phonehome.PhoneHomeRequest;
import com.vmware.loginsight.api.providers.smtp.SMTPProvider;
import com.vmware.loginsight.api.providers.smtp.SMTPRequest;
import com.vmware.loginsight.api.providers.time.TimeProvider;
import com.vmware.loginsight.api.providers.time.TimeRequest;
import com.vmware.loginsight.api.providers.uiConfig.BrowserSessionRequest;
import com.vmware.loginsight.api.providers.uiConfig.LanguageRequest;
import com.vmware.loginsight.api.providers.uiConfig.UiConfigProvider;
import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.environment.IInstallationNames;
import com.vmware.loginsight.rbac.RBACUser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

/**
 *    Core logic for exporting/importing Configuration Data
 */
public class ConfigDataProvider {

   private static final String CONFIG_FILE_NAME = "config-data.tar.gz";
   /**
    * A single fixed location: storeConfigFile moves uploads here and importConfig reads from here,
    * so a new upload replaces the previous one.
    */
   private static final String CONFIG_FILE_ABSOLUTE_PATH = FileUtils.join("application", IInstallationNames.AGENT_DIR, CONFIG_FILE_NAME);

   private static ConfigDataProvider instance;

   /**
    * Lazily creates the shared instance; the method is synchronized so two threads making the
    * first call still get one object.
    */
   public synchronized static ConfigDataProvider getInstance() {
      if (instance == null) {
         instance = new ConfigDataProvider();
      }
      return instance;
   }

   protected ConfigDataProvider() {
   }

   /**
    * Reads each section in a fixed order; an exception from any provider call leaves the method
    * without returning a snapshot.
    */
   public ConfigData exportConfig() throws ApiProvidersException {
      ConfigData result = new ConfigData();

      // Set time configuration
      TimeRequest ntpConfig = TimeProvider.getInstance().getNtpConfigRequest();
      result.setNtpConfig(ntpConfig);

      // Set event forwarders configuration
      List<EventForwarderResponse> eventForwarderConfig = EventForwarderProvider.getInstance().getAll(false);
      result.setEventForwarderConfig(eventForwarderConfig);

      // Set system alerts configuration
      SystemAlertsRequest alertsConfig = SystemAlertsProvider.getInstance().getAlertsRequest();
      result.setAlertsConfig(alertsConfig);

      // Set phone home configuration
      PhoneHomeRequest phoneHomeConfig = PhoneHomeProvider.getInstance().getConfigRequest();
      result.setPhoneHomeConfig(phoneHomeConfig);

      // Set SMTP configuration
      SMTPRequest smtpConfig = SMTPProvider.getInstance().getConfigRequest();
      result.setSmtpConfig(smtpConfig);

      // Set the browser session and language configurations
      UiConfigProvider uiConfigProvider = UiConfigProvider.getInstance();

      BrowserSessionRequest browserSessionConfig = uiConfigProvider.getBrowserSessionConfigRequest();
      result.setBrowserSessionConfig(browserSessionConfig);

      LanguageRequest languageConfig = uiConfigProvider.getLanguageConfigRequest();
      result.setLanguageConfig(languageConfig);

      //Set agents groups configuration
      AgentsResponse agentsGroups = AgentsConfigurationProvider.getInstance().getAgentsGroups();
      // The serialized groups are rebuilt as request objects because ConfigData and addAgentsGroup
      // in importConfig work with the request type.
      List<AgentsResponse.SerializedAgentClassConfig> serializedAgentsGroupConfig = agentsGroups.getGroups();
      List<AgentsGroupRequest> agentsGroupConfig = new ArrayList<>();

      for(AgentsResponse.SerializedAgentClassConfig agentGroup : serializedAgentsGroupConfig) {
         AgentsGroupRequest agentsGroupRequest = new AgentsGroupRequest();
         agentsGroupRequest.setAgentConfig(agentGroup.getAgentConfig());
         // Agent config, criteria, info and name are copied from the group, while the namespace is
         // set here rather than taken from it.
         agentsGroupRequest.setCpNamespace("");
         agentsGroupRequest.setCriteria(agentGroup.getCriteria());
         agentsGroupRequest.setInfo(agentGroup.getInfo());
         agentsGroupRequest.setName(agentGroup.getName());

         agentsGroupConfig.add(agentsGroupRequest);
      }
      result.setAgentsGroupConfig(agentsGroupConfig);

      return result;
   }

   /**
    * Failures to read or parse the archive are thrown before any section is applied. Sections then
    * run in the order time, event forwarders, general, SMTP, agent groups, and a failing section
    * does not undo the ones already applied.
    */
   public ConfigDataResponse importConfig(ConfigDataRequest request, RBACUser executor) throws ApiProvidersException {
      ConfigDataResponse response = new ConfigDataResponse();

      StringBuilder stringBuilder = new StringBuilder();

      try (TarArchiveInputStream archiveInputStream = new TarArchiveInputStream(new GZIPInputStream(new FileInputStream(CONFIG_FILE_ABSOLUTE_PATH)));
           BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(archiveInputStream))) {

         // Positions the stream on the first tar entry; the reader then sees only the bytes of
         // that entry, because the tar stream reports end of input at the end of the current
         // entry.
         archiveInputStream.getNextEntry();
         String line;
         // readLine strips line terminators, so the lines are joined with no separator and the
         // JSON is parsed as one line.
         while ((line = bufferedReader.readLine()) != null) {
            stringBuilder.append(line);
         }
      } catch (FileNotFoundException e) {
         // This catch must stay before the IOException one, because Java rejects a subclass catch
         // placed after its parent; it reports a missing upload apart from other read errors.
         throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR,
         "Cannot find the configuration file. Please upload the file before importing configurations.");
      }  catch (IOException e) {
         throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR,
         "Cannot read the configuration file. Please try uploading the file again before importing configurations.");
      }

      String configDataJson = stringBuilder.toString();
      ObjectMapper jsonMapper = new ObjectMapper();
      ConfigData configData;

      try {
         // A default ObjectMapper fails on a JSON property that matches no ConfigData setter, and
         // that failure, like malformed JSON, gets the read-error message; properties absent from
         // the JSON leave their fields null.
         configData = jsonMapper.readValue(configDataJson,  ConfigData.class);
      } catch (IOException e) {
         throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR,
         "Cannot read the configuration file. Please try uploading the file again before importing configurations.");
      }

      // Each Boolean flag is unboxed here, so it must be non-null; with the ConfigDataRequest
      // defaults every section is included unless turned off.
      if (request.getIncludeNtpConfig()) {
         TimeProvider timeProviderInstance = TimeProvider.getInstance();

         try {
            timeProviderInstance.setNTPConfig(configData.getNtpConfig());
            response.setTime(ConfigDataResponse.SUCCESS_MESSAGE);
         } catch (ApiProvidersException e) {
            response.setTime(String.format(ConfigDataResponse.FAILURE_MESSAGE, e.getMessage()));
            response.setPartialSuccess(true);
         }
      }

      if (request.getIncludeEventForwarderConfig()) {
         EventForwarderProvider eventForwarderInstance = EventForwarderProvider.getInstance();

         try {
            // The check throws inside the try, so the catch below records it, giving "Failed to
            // configure: The configuration file does not contain event forwarder configurations.".
            if (configData.getEventForwarderConfig() == null) {
               throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR,
               "The configuration file does not contain event forwarder configurations");
            }
            // Forwarders are added one at a time; if one add fails, those already added stay in
            // place and the section is reported as failed.
            for (EventForwarderResponse eventForwarderResponse : configData.getEventForwarderConfig()) {
               eventForwarderInstance.add(new EventForwarderRequest(eventForwarderResponse.convertToConfig()), executor);
            }

            response.setEventForwarder(ConfigDataResponse.SUCCESS_MESSAGE);
         } catch (ApiProvidersException e) {
            response.setEventForwarder(String.format(ConfigDataResponse.FAILURE_MESSAGE, e.getMessage()));
            response.setPartialSuccess(true);
         }
      }

      if (request.getIncludeGeneralConfig()) {
         // The four updates share one try and run in order, so a failure in the phone home update
         // leaves alerts applied and skips the browser session and language updates.
         try {
            SystemAlertsProvider.getInstance().setAlertsConfig(configData.getAlertsConfig());
            PhoneHomeProvider.getInstance().updateConfig(configData.getPhoneHomeConfig());

            UiConfigProvider uiConfigProviderInstance = UiConfigProvider.getInstance();
            uiConfigProviderInstance.updateBrowserSessionConfig(configData.getBrowserSessionConfig());
            uiConfigProviderInstance.updateLanguageConfig(configData.getLanguageConfig());

            response.setGeneralConfiguration(ConfigDataResponse.SUCCESS_MESSAGE);
         } catch (Exception e) {
            response.setGeneralConfiguration(String.format(ConfigDataResponse.FAILURE_MESSAGE, e.getMessage()));
            response.setPartialSuccess(true);
         }
      }

      if (request.getIncludeSmtpConfig()) {
         SMTPProvider smtpProviderInstance = SMTPProvider.getInstance();

         try {
            smtpProviderInstance.updateConfig(configData.getSmtpConfig());
            response.setSMTP(ConfigDataResponse.SUCCESS_MESSAGE);
         } catch (ApiProvidersException e) {
            response.setSMTP(String.format(ConfigDataResponse.FAILURE_MESSAGE, e.getMessage()));
            response.setPartialSuccess(true);
         }
      }

      if (request.getIncludeAgentGroups()) {
         AgentsConfigurationProvider agentConfigProviderInstance = AgentsConfigurationProvider.getInstance();

         try {
            if (configData.getAgentsGroupConfig() == null) {
               throw new ApiProvidersException(ApiProvidersException.HttpResponseCode.INTERNAL_ERROR,
               "The configuration file does not contain agent group configurations");
            }
            // Groups are added in file order, and on failure the earlier groups stay added; a
            // missing list is reported through the same catch.
            for (AgentsGroupRequest agentConfig : configData.getAgentsGroupConfig()) {
               agentConfigProviderInstance.addAgentsGroup(agentConfig);
            }
            response.setAgentsGroups(ConfigDataResponse.SUCCESS_MESSAGE);
         } catch (ApiProvidersException e) {
            response.setAgentsGroups(String.format(ConfigDataResponse.FAILURE_MESSAGE, e.getMessage()));
            response.setPartialSuccess(true);
         }
      }

      return response;
   }

   /**
    * Replaces any earlier upload at the fixed location; after a successful move the file is gone
    * from its original path, and an IOException from the move reaches the caller.
    */
   public void storeConfigFile(File configDataFile) throws IOException {
      File fileToStore = new File(CONFIG_FILE_ABSOLUTE_PATH);
      Files.move(configDataFile.toPath(), fileToStore.toPath(), StandardCopyOption.REPLACE_EXISTING);
   }
}

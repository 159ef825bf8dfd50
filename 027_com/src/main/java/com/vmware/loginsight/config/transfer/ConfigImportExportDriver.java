/*
 * Saves and restores the user-visible configuration XML through the local daemon's configuration
 * RPCs. Export fetches the current configuration blob and writes it as a single archive entry;
 * import reads that entry back, parses it into sections, drops a fixed set of sections and sends
 * the rest to the local daemon as a set-config request. Any failure, including an error reported
 * by the daemon, is raised as an ImportExportException.
 */
package com.vmware.loginsight.config.transfer;

import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.commons.rpc.clientconnpool.DaemonCommandsClientPools;
import com.vmware.loginsight.config.ApiServerConfig;
import com.vmware.loginsight.config.CassandraConfig;
import com.vmware.loginsight.config.ConfigReader;
import com.vmware.loginsight.config.ConfigWriter;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.LICacheConfig;
import com.vmware.loginsight.config.LogImporterConfig;
import com.vmware.loginsight.daemon.protocol.commands.GetConfigRequest;
import com.vmware.loginsight.daemon.protocol.commands.SetConfigRequest;
import com.vmware.loginsight.daemon.protocol.commands.SetConfigResult;
import com.vmware.loginsight.lib.CustomLogger;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.logging.log4j.Logger;

public class ConfigImportExportDriver extends ImportExportDriver {
    
    /**
     * Name of the single entry written on export and the file looked up inside the source
     * directory on import.
     */
    public static final String CONFIG_FILENAME = "config.xml";
    
    private static final Logger logger = CustomLogger.getLogger(ConfigImportExportDriver.class);
    
    /**
     * Sections never restored on import, so the target keeps its own values for them; matching
     * below uses the exact runtime class, so a subclass would not be filtered.
     */
    public static final Set<Class<? extends IConfigSectionHandler>> IGNORED_SECTIONS = new TinySet<Class<? extends IConfigSectionHandler>>() {{
        add(DistributedConfig.class);
        add(LICacheConfig.class);
        add(LogImporterConfig.class);
    }};

    public ConfigImportExportDriver(String outputPrefix) {
        super(outputPrefix);
    }

    @Override
    public void importConfig(File source) throws ImportExportException {
        try {   
            File configFile = new File(source, CONFIG_FILENAME);
            String configXml = FileUtils.getFileAsString(configFile);
            // Splits the imported XML into its individual configuration sections.
            List<IConfigSectionHandler> importedConfig = ConfigReader.getAllConfigSections(configXml);
            //Filter out ignored sections prior to restoring the config.
            List<IConfigSectionHandler> configToRestore = importedConfig.stream().filter(c -> !IGNORED_SECTIONS.contains(c.getClass())).collect(Collectors.toList());
            // The surviving sections are turned back into user config XML, and that XML becomes
            // the blob of the set request.
            SetConfigRequest request = new SetConfigRequest()
                    .setConfigBlob(ConfigWriter.generateUserConfigXml(configToRestore, false))
                    .setConfigGeneration(-42);
            SetConfigResult result=
                    DaemonCommandsClientPools.getInstance().getLocalClientStub().setConfig(request);
            // An error in the daemon's reply becomes an exception, which the catch below wraps
            // once more.
            if(result.isSetError())
                throw new ImportExportException(result.getError());
        } catch (Exception e) {
            throw new ImportExportException(e);
        }
        
    }

    @Override
    public void exportConfig(TarArchiveOutputStream destination) throws ImportExportException {
        try {
            String currentConfigXML=
                    DaemonCommandsClientPools.getInstance().getLocalClientStub().getConfig(new GetConfigRequest()).getConfigBlob();
            // The entry size comes from the same default-charset encoding that is written, so the
            // declared length matches the bytes copied.
            byte[] data= currentConfigXML.getBytes();
            try(EntryClosable entryClosable = addEntry(destination, CONFIG_FILENAME, data.length)){
                destination.write(currentConfigXML.getBytes());
            }
            
        } catch (Exception e) {
            throw new ImportExportException(e);
        }
        
    }

    @Override
    public Set<Class<? extends IConfigSectionHandler>> sectionsInterestedIn() {
        return new TinySet<>(ApiServerConfig.class, DistributedConfig.class, CassandraConfig.class);
    }
    
}

/*
 * Moves the contents of one Cassandra table between clusters as SSTable archives, one per node. On
 * export it asks every daemon listed in the distributed configuration for that node's SSTables
 * through the API and copies each download into the tar stream as its own entry. On import it
 * takes each node archive in the source directory, unpacks it into a scratch directory and loads
 * it into Cassandra at a host chosen from the current configuration. Both directions read sections
 * supplied through getConfiguration, so the driver must be configured before either is called.
 */
package com.vmware.loginsight.config.transfer;

import com.vmware.loginsight.api.ApiClient;
import com.vmware.loginsight.cassandra.CassandraUtil;
import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.NetUtils;
import com.vmware.loginsight.commons.VirtualApplianceUtils;
import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.commons.environment.FileManager;
import com.vmware.loginsight.commons.environment.InvalidInstallationRootDirException;
import com.vmware.loginsight.commons.exceptions.ProcessExecutionFailure;
import com.vmware.loginsight.commons.executor.MaskedCommand;
import com.vmware.loginsight.commons.executor.ProcessExecutor;
import com.vmware.loginsight.config.ApiServerConfig;
import com.vmware.loginsight.config.CassandraConfig;
import com.vmware.loginsight.config.DistributedConfig;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.MissingConfigurationException;
import com.vmware.loginsight.config.distributed.DaemonInfo;
import com.vmware.loginsight.config.distributed.DistributedConfigException;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.rbac.Capability;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Set;

import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.logging.log4j.Logger;

public class CassandraImportExportDriver extends ImportExportDriver {
    
    private static final Logger logger = CustomLogger.getLogger(CassandraImportExportDriver.class);
    
    /**
     * Keyspace and table of the single table this driver handles; they form both the dotted name
     * used in the download path and the tmp/keyspace/table scratch path the loader reads on
     * import.
     */
    private final String keyspace;
    private final String table;

    public CassandraImportExportDriver(String prefix, String keyspace, String table) {
        super(prefix);
        this.keyspace = keyspace;
        this.table = table;
    }

    /**
     * For keyspace logdb and table users this yields logdb.users, which appears in the API path
     * and in every log line.
     */
    private String getCanonicalTableName() {
        return keyspace + "." + table;
    }

    /**
     * Chooses the address passed to the SSTable loader: the local daemon's host in distributed
     * mode or off an appliance, the current host's IP otherwise.
     */
    private String getImportHost() {
        String host = null;
        try {
            @SuppressWarnings("unchecked")
            DistributedConfig distributedConfig = (DistributedConfig) getConfiguration(DistributedConfig.class);
            // A standalone virtual appliance has no daemon entry to consult, so the machine's own
            // IP is used.
            if (!distributedConfig.getIsDistributedMode() && VirtualApplianceUtils.isVirtualAppliance()) {
                host = NetUtils.getIPForCurrentHost();
            } else {
                DaemonInfo localDaemon = distributedConfig.getDaemonForCurrentHost();
                // NetUtils.LOCALHOST is the value given to getHost to use when the daemon entry
                // yields no host.
                host = localDaemon.getHost(NetUtils.LOCALHOST);
            }
        } catch (DistributedConfigException | MissingConfigurationException e) {
            // Missing or unreadable distributed configuration falls back to the current host's IP
            // instead of failing the import.
            host = NetUtils.getIPForCurrentHost();
        }
        return host;
    }
    
    @Override
    public void importConfig(File source) throws ImportExportException {
        
        // One scratch directory under source/tmp/keyspace/table is reused for every node archive
        // in the source.
        File ssTableDir = new File(FileUtils.join(source.getAbsolutePath(), "tmp", keyspace, table));
        String host = getImportHost();
        try {
            // The stream is sequential and lazy, so each file goes through extract, load and
            // cleanup before the next file starts, which is what makes the shared scratch
            // directory workable. The first failure ends the stream, so later files are not
            // loaded; checked exceptions are wrapped in RuntimeException to escape the lambdas and
            // wrapped again below.
            Arrays.stream(source.listFiles()).map(f -> {
                // Clearing first keeps SSTables from a previously processed node archive out of
                // this load.
                FileUtils.deleteFile(ssTableDir);
                ssTableDir.mkdirs();
                logger.info("Extracting SSTables from " + f.getAbsolutePath() + " to " + ssTableDir.getAbsolutePath());
                try {
                    // Each file is unpacked as a gzip tar archive straight into the scratch
                    // directory.
                    ProcessExecutor.executeCommand(MaskedCommand.fromList("tar", 
                            "-C", ssTableDir.getAbsolutePath(), 
                            "-xzf", f.getAbsolutePath()));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                return f;
            }).map(f -> {
                try {
                    logger.info("Importing extracted SSTables for " + f.getAbsolutePath());
                    // Loads everything now in the scratch directory into Cassandra at the chosen
                    // host.
                    CassandraUtil.instance().loadSSTables(ssTableDir.getAbsolutePath(), host);
                } catch (InvalidInstallationRootDirException | IOException | ProcessExecutionFailure e) {
                    throw new RuntimeException(e);
                }
                return f;
            }).forEach(f -> {
                logger.info("Cleaning SSTables for " + f.getAbsolutePath() + ", deleting " + ssTableDir.getAbsolutePath());
                // Cleanup runs only after a successful load; a failing file skips it.
                FileUtils.deleteFile(ssTableDir);
            });
        } catch (Exception e) {
            throw new ImportExportException(e);
        }
    }

    @Override
    public void exportConfig(TarArchiveOutputStream destination) throws ImportExportException {
        try {
            
            @SuppressWarnings("unchecked")
            DistributedConfig distributedConfig = (DistributedConfig) getConfiguration(DistributedConfig.class);
            @SuppressWarnings("unchecked")
            ApiServerConfig apiServerConfig = (ApiServerConfig) getConfiguration(ApiServerConfig.class);
            
            // One archive entry is written per daemon, so an N-node cluster yields N entries for
            // this table.
            distributedConfig.getDaemons().stream().forEach(d -> {
                logger.info(String.format("Retrieving SSTable data for table %s from node %s (%s)", 
                        getCanonicalTableName(), d.getToken(), d.getHost()));
                File exportFile = null;
                try {
                    // The download lands in a temporary file under the data directory; the finally
                    // block deletes it whether the node succeeds or fails.
                    exportFile = File.createTempFile("export", null, FileManager.dataDir());
                    
                    ApiClient client = ApiClient.forDaemon(
                            apiServerConfig, 
                            Capability.getAllCapabilitiesByAccess(Capability.Access.EDIT),
                            d);
                    
                    // Requests the daemon's local SSTables, for example at
                    // cassandra/sstables/logdb.users/nodes/local, using a client holding every
                    // edit capability.
                    client.getFile(
                            String.format("cassandra/sstables/%s/nodes/local", getCanonicalTableName()),
                            exportFile.getAbsolutePath());
                    
                    logger.info(String.format("SSTable data for table %s from node %s (%s) downloaded to %s", 
                            getCanonicalTableName(), d.getToken(), d.getHost(), exportFile.getAbsolutePath()));
                    
                    // The tar entry needs its size before data is written, so the finished
                    // download's length is used; the entry is named after the daemon token.
                    try (EntryClosable entry = addEntry(destination, d.getToken(), exportFile.length());
                            InputStream inputStream = new BufferedInputStream(new FileInputStream(exportFile))) {
                        IOUtils.copy(inputStream, destination);
                    }
                    
                    logger.info(String.format("SSTable data for table %s from node %s (%s) added to archive", 
                            getCanonicalTableName(), d.getToken(), d.getHost()));
                } catch (Exception e) {
                    // A failure on any node aborts the whole table export and surfaces as an
                    // ImportExportException.
                    throw new RuntimeException(e);
                } finally {
                    if (exportFile != null) {
                        exportFile.delete();
                    }
                }
            });
            
        } catch (Exception e) {
            throw new ImportExportException(e);
        }
    }

    @Override
    public Set<Class<? extends IConfigSectionHandler>> sectionsInterestedIn() {
        // Declares the three sections this driver reads, so the configuration holder supplies them
        // before export or import.
        return new TinySet<>(
            CassandraConfig.class, 
            ApiServerConfig.class,
            DistributedConfig.class);
    }

}

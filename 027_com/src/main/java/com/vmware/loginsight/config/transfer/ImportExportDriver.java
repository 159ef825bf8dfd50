/*
 * Base for drivers that carry one kind of configuration in and out of a tar archive. Subclasses
 * import from a file and export into an open tar stream. They read their settings through the
 * shared holder that configure and reconfigure fill, and they write entries through addEntry.
 * Every entry name is placed under the prefix given at construction, and each entry must be closed
 * before the next one is put.
 */
package com.vmware.loginsight.config.transfer;

import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.config.Configurable;
import com.vmware.loginsight.config.ConfigurationException;
import com.vmware.loginsight.config.ConfigurationHolder;
import com.vmware.loginsight.config.IConfigSectionHandler;
import com.vmware.loginsight.config.MissingConfigurationException;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

public abstract class ImportExportDriver implements Configurable {
	
	/**
	 * Holds the sections last passed to configure or reconfigure; getConfiguration and
	 * getAllConfigurations read from it.
	 */
	private final ConfigurationHolder configurationHolder = new ConfigurationHolder();
	private final String outputPrefix;

	public ImportExportDriver(String outputPrefix) {
		this.outputPrefix = outputPrefix;
	}

	@Override
	public void configure(Collection<IConfigSectionHandler> configs) throws ConfigurationException {
		configurationHolder.configure(configs);
	}

	@Override
	public boolean reconfigure(Collection<IConfigSectionHandler> configs, boolean dryRun)
			throws ConfigurationException {
		return configurationHolder.reconfigure(configs, dryRun);
	}

	protected <T extends IConfigSectionHandler> T getConfiguration(Class<? extends IConfigSectionHandler> section)
			throws MissingConfigurationException {
		return configurationHolder.getConfiguration(section);
	}

	protected List<IConfigSectionHandler> getAllConfigurations() {
		return configurationHolder.currentConfigurations();
	}

	public abstract void importConfig(File source) throws ImportExportException;

	public abstract void exportConfig(TarArchiveOutputStream destination) throws ImportExportException;
	
	/**
	 * Starts an entry of the given byte size under the output prefix. The caller must then write
	 * exactly that many bytes and close the returned handle, for example in try-with-resources,
	 * before adding another entry.
	 */
	protected EntryClosable addEntry(TarArchiveOutputStream destination, String name, long size) throws IOException {
		TarArchiveEntry entry = new TarArchiveEntry(FileUtils.join(outputPrefix, name));
		entry.setSize(size);
		destination.putArchiveEntry(entry);
		return new EntryClosable(destination);
	}

	
	/**
	 * Lets a try-with-resources block end the current tar entry, because close calls
	 * closeArchiveEntry on the stream.
	 */
	protected static class EntryClosable implements AutoCloseable {

		private TarArchiveOutputStream outputStream;
		
		public EntryClosable(TarArchiveOutputStream outputStream) {
			this.outputStream = outputStream;
		}

		@Override
		public void close() throws IOException {
			outputStream.closeArchiveEntry();
		}

	}
}

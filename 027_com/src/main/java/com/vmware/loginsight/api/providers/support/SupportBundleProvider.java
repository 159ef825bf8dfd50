/*
 * Locates finished support bundle archives on disk and starts the script that collects them or
 * lists its manifests. Generating bundles and listing manifests both first pass a platform check,
 * which requires the appliance probe or the container probe to succeed; each probe result is
 * cached in a static flag after its first run. getSupportBundle scans the bundle directory for
 * .tar.gz files and picks one, either by the id encoded in its name or by newest modification
 * time. The one shared instance is reached through the synchronized getInstance.
 */
package com.vmware.loginsight.api.providers.support;

import com.vmware.loginsight.api.providers.ApiProvidersException;
import com.vmware.loginsight.api.providers.ApiProvidersException.HttpResponseCode;
import com.vmware.loginsight.commons.CollectionUtils;
import com.vmware.loginsight.commons.FileUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.VirtualApplianceUtils;
import com.vmware.loginsight.commons.environment.IInstallationNames;
import com.vmware.loginsight.commons.executor.MaskedCommand;
import com.vmware.loginsight.commons.executor.ProcessExecutor;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.processing.ProcessCommandExecutor;
import com.vmware.loginsight.processing.ProcessCommandResult;

import java.io.File;
import java.io.FileFilter;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;

public class SupportBundleProvider {

	private static final Logger logger = CustomLogger.getLogger(SupportBundleProvider.class);
	/**
	 * Constant for use in {@link #getSupportBundle(long) getSupportBundle} to load the most recently generated
	 * support bundle available
	 */
	public static final long LATEST_BUNDLE = -1L;

	/**
	 * Used as both the read buffer size and the chunk size when the script's output is streamed as
	 * bytes; 64*1024 is 65536 bytes.
	 */
	public static final int LARGE_CHUNK_SIZE = 64*1024;

	/**
	 * Null means not yet probed; once set, the value is reused for the life of the class, so later
	 * changes on disk are not noticed.
	 */
	private static Boolean isOnVA = null;
	private static Boolean isInDocker = null;

	/*
	 * Singleton method
	 */
	public static synchronized SupportBundleProvider getInstance(){
		if (_instance == null) {
			_instance = new SupportBundleProvider();
		}
		return _instance;
	}

	/**
	 * Check if we are running in VMWare virtual appliance
	 * @return true if we are
	 */
	public static boolean isRunOnVirtualAppliance() {
		// If the marker file exists, the result is true without asking VirtualApplianceUtils;
		// isRunInDocker tests the same path, so the file's presence makes both checks true.
		if (isOnVA == null) {
			File testForSpecialFile = new File(FileUtils.joinUnsafely(new String[]{"/tmp","ui-support","scripts","loginsight-support-bundle"}));
			if (testForSpecialFile.exists()) {
				isOnVA = true;
			} else {
				isOnVA = VirtualApplianceUtils.isVirtualAppliance();
			}
		}
		return isOnVA;
	}

	public static boolean isRunInDocker() {
		if (isInDocker == null) {
			File testForSpecialFile = new File(FileUtils.joinUnsafely(new String[]{"/tmp", "ui-support", "scripts", "loginsight-support-bundle"}));
			if (testForSpecialFile.exists()) {
				isInDocker = true;
			} else {
				isInDocker = VirtualApplianceUtils.isDockerContainer();
			}
		}
		return isInDocker;
	}

	/**
	 * Used for testing.
	 * @return same as {@link SupportBundleProvider#isRunOnVirtualAppliance()} by default.
	 * Override it in subclass to change this behavior.
	 */
	protected boolean isOnVirtualAppliance() {
		return isRunOnVirtualAppliance();
	}

	/**
	 * Test hook like isOnVirtualAppliance; checkIsOnVirtualAppliance calls these instance methods
	 * rather than the static ones, so a subclass can change the outcome.
	 */
	protected boolean isInDocker() {
		return isRunInDocker();
	}

	/**
	 * Set as soon as {@link #getInstance()} is called
	 */
	private static SupportBundleProvider _instance = null;

	/**
	 * @return the bundle file or null if none found
	 */
	public synchronized File getSupportBundle(long id) {

		File bundleDir = new File(File.separatorChar + IInstallationNames.SUPPORT_BUNDLE_LOCATION);
		File bundleFile = null;

		if (bundleDir.exists()) {
			logger.info("Looking in directory for generated bundle: " + bundleDir.getPath());

			File[] files = bundleDir.listFiles( new FileFilter() {
				
				@Override
				public boolean accept(File pathname) {
					return pathname.getName().endsWith("tar.gz") && pathname.isFile();
				}
			});

			// A lone archive is returned whatever id was requested; with no archives, the loop
			// below runs zero times and the result stays null.
			if (files.length == 1) {
				bundleFile = files[0];
			} else {
				logger.info("Directory contains more than one file: " + files.length);

				long fileId = 0;
				long lastModified = 0;
				long maxTime = 0;
				String fileName = "";

				// Among several archives, the one with the greatest lastModified wins, either over
				// all files (LATEST_BUNDLE) or over those whose name-derived id equals id; because
				// maxTime starts at 0, a file reporting lastModified 0 is never chosen, and when
				// nothing matches the result is null.
				boolean latest = (id == LATEST_BUNDLE);

				for(File f : files) {
					fileName = f.getName();
					lastModified = f.lastModified();
					fileId = extractID(fileName);

					if ((latest || fileId == id) && lastModified > maxTime) {
						maxTime = lastModified;
						bundleFile = f;
					}
				}
			}
		} else {
			logger.warn("Directory does not exist: " + bundleDir.getPath());
		}
		if (bundleFile != null) {
			logger.info("Reading: " + bundleFile.getName());
		}

		return bundleFile;
	}

	/**
	 * Turns the timestamp embedded in a bundle name into the id that getSupportBundle compares
	 * against; names that don't match the pattern, or that fail to parse, yield 0.
	 */
	private long extractID(String name) {
		long converted = 0;
		// Compute last modified time in seconds since the epoch.
		Pattern pattern = Pattern.compile("[a-zA-Z-_]+([0-9]{4}-[0-9]{2}-[0-9]{2}_[0-9]+).[0-9]+.tar.gz");
		Matcher m = pattern.matcher(name);
		if (m.find()) {
			// m.group(1) format equals to: "YYYY-MM-DD_HHMMSS"
			DateFormat dfm = new SimpleDateFormat("yyyy-MM-dd_HHmmss");
			try {
				Date fileDate = dfm.parse(m.group(1));
				converted = fileDate.getTime() / 1000;
			} catch (ParseException e) {
				return 0;
			}
		}
		return converted;
	}

	/**
	 * When neither the appliance check nor the container check is true, the caller gets
	 * BAD_REQUEST and nothing is run.
	 */
	private void checkIsOnVirtualAppliance( ) throws ApiProvidersException {
		if(!isOnVirtualAppliance() && !isInDocker()) {
			final String warning = "Attempt to generate vm-support bundle on non VA"; 
			logger.warn(warning);
			throw new ApiProvidersException(HttpResponseCode.BAD_REQUEST, warning);
		}
	}

	/**
	 * Runs the support bundle script with --listmanifests --xmloutput and
	 * returns its output starting at the first &lt;xml&gt; tag.
	 */
	public String getVMSupportManifests() throws ApiProvidersException {
		checkIsOnVirtualAppliance();
		try {
			ProcessCommandResult res = ProcessCommandExecutor.execute(CollectionUtils.list(IInstallationNames.SUPPORT_BUNDLE_SCRIPT, "--listmanifests", "--xmloutput"));
			// If the output has no <xml> tag, indexOf returns -1 and substring throws; the catch
			// below turns that into INTERNAL_ERROR, like any other failure.
			return res.stdout.substring( res.stdout.indexOf("<xml>"));
		} catch (Exception ex) {
			throw new ApiProvidersException(HttpResponseCode.INTERNAL_ERROR, "Cannot obtain manifest list");
		}
	}

	/**
	 * Starts the support bundle script with -s [-a manifests], streaming its
	 * output through the given context.
	 * 
	 * @param streamingFileContext supplies the manifests and the output streams
	 */
	public void startVMSupport(StreamingFileContext streamingFileContext) throws ApiProvidersException  {
		checkIsOnVirtualAppliance();
		try {
			String manifests = streamingFileContext.getManifests();
			MaskedCommand options = new MaskedCommand();
			options.addAll( CollectionUtils.list(IInstallationNames.SUPPORT_BUNDLE_SCRIPT, "-s"));
			// The -a option and its value are added only when the manifests string is non-empty;
			// otherwise the script runs with -s alone.
			if ( !StringUtils.empty(manifests)) {
				options.add("-a");
				options.add(manifests);
			}
			ProcessExecutor pe = new ProcessExecutor(
					new PrintStream(streamingFileContext.getPipedStdOutput()),
					new PrintStream(streamingFileContext.getStdErrorOutput()),
					options);
			int chunkSize = LARGE_CHUNK_SIZE;
			int buffSize = LARGE_CHUNK_SIZE;
			pe.setReadOutputAsByteStream(buffSize, chunkSize);
			// The context is bound to the executor before the process starts, and its piped output
			// and error streams receive the script's output.
			streamingFileContext.bindTo(pe);
			logger.info("Execute command: " + options);
			pe.startProcess(true);
		} catch (Exception ex) {
			logger.error("Error starting "+IInstallationNames.SUPPORT_BUNDLE_SCRIPT, ex);
			throw new ApiProvidersException(HttpResponseCode.INTERNAL_ERROR,
				"Cannot start bundle-collecting process");
		}
	}
}

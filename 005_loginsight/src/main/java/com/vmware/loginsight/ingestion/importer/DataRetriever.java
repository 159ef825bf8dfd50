/*
 * Collects the log input sources under a path and hands them out one at a time, recording the
 * outcome and duration of each import. The constructor builds a queue from a single file or by
 * walking a directory tree, including archives that TrueZIP opens as directories, and keeps only
 * files the log type parser accepts. Callers loop on nextLogUnit, read the current source with
 * logUnitLocation, then report it with registerLastImportStatus, which files that source as a
 * success or failure and feeds the running ETA.
 */
package com.vmware.loginsight.ingestion.importer;

import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.loginsight.logparser.LogTypeParser;
import com.vmware.loginsight.repository.FileSeriesLogInputSource;
import com.vmware.loginsight.repository.ILogInputSource;
import com.vmware.loginsight.repository.TFileLogInputSource;

import de.schlichtherle.truezip.file.TArchiveDetector;
import de.schlichtherle.truezip.file.TConfig;
import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.fs.archive.tar.TarBZip2Driver;
import de.schlichtherle.truezip.fs.archive.tar.TarDriver;
import de.schlichtherle.truezip.fs.archive.tar.TarGZipDriver;
import de.schlichtherle.truezip.fs.archive.zip.CheckedZipDriver;
import de.schlichtherle.truezip.fs.archive.zip.JarDriver;
import de.schlichtherle.truezip.socket.IOPoolProvider;
import de.schlichtherle.truezip.socket.sl.IOPoolLocator;

import java.io.IOException;
import java.util.LinkedList;

import org.apache.logging.log4j.Logger;

public class DataRetriever {

    protected static final Logger logger = CustomLogger.getLogger(DataRetriever.class);
	
	/**
	 * Shared pool provider for each archive driver registered in the static block below, which
	 * runs once at class load, before any TFile in the constructor resolves archives; with
	 * TArchiveDetector.NULL as the base, only the listed extensions are treated as archives.
	 */
	private static final IOPoolProvider POOL_PROVIDER  = IOPoolLocator.SINGLETON;

	static {
		// Make setting the default archive driver explicit.
		TConfig.get().setArchiveDetector(new TArchiveDetector(TArchiveDetector.NULL,
				new Object[][] {
			{ "zip", new CheckedZipDriver(POOL_PROVIDER) { } },
			{ "ear|jar|war", new JarDriver(POOL_PROVIDER) { } },
			{ "tar", new TarDriver(POOL_PROVIDER) { } },			
			{ "tgz|tar.gz", new TarGZipDriver(POOL_PROVIDER) { } },
			{ "tbz|tb2|tar.bz2", new TarBZip2Driver(POOL_PROVIDER) { } }
		}));
		logger.debug("Tconfig setup loaded.");
	}

    private final LinkedList<ILogInputSource> inputSources;
    private final String path;
    
    /**
     * Source most recently taken from the queue; null before the first nextLogUnit call and once
     * the queue is empty.
     */
    private ILogInputSource nextLogInputSource = null;
    
    private final LinkedList<ILogInputSource> inputListSuccesses;
    private final LinkedList<ILogInputSource> inputListFailures;
    
    private double importedDuration;
    private int importedCount;
    /**
     * Fixed at construction, so it counts every source found, not just the ones still queued.
     */
    private final int totalCount;

    public DataRetriever(String path, LogTypeParser logTypeParser) throws IOException {
        this.inputSources = new LinkedList<>();
        this.path = path;
        TFile input = new TFile(path);
        
        // A single file becomes the only source without passing through the parser filter.
        if (input.isFile()) {
        	inputSources.add(new TFileLogInputSource(path));
        } else {
        	findLogInputSources(input, logTypeParser);
        }
        
        inputListSuccesses = new LinkedList<>();
        inputListFailures = new LinkedList<>();
        
        importedDuration = 0;
        importedCount = 0;
        totalCount = inputSources.size();
        
    }

    public int getTotalCount() {
    	return totalCount;
    }
    
    public LinkedList<ILogInputSource> getInputListSuccesses() {
        return inputListSuccesses;
    }

    
    public LinkedList<ILogInputSource> getInputListFailures() {
        return inputListFailures;
    }
    
    public void registerLastImportStatus(boolean status, double ms) {
        if (status) {
        	// Records whatever source nextLogUnit last returned, so calls must alternate with
        	// nextLogUnit.
        	inputListSuccesses.add(nextLogInputSource);
        } else {
        	inputListFailures.add(nextLogInputSource);
        }
        
        importedDuration += ms;
        importedCount++;
    }
    
    public int getImportedCount() {
    	return importedCount;
    }
    
    /**
     * Calculate the eta based on numbers imported for now
     * @return the estimated remaining duration, or -1 if fewer than two sources were imported
     */
    public double calculateETA() {
    	if (importedCount < 2) { 
    		return -1;
    	}
    	
    	// Average duration per imported source times the sources left; e.g. 600 ms over 3 imports
    	// with 10 in total gives 200 * 7 = 1400.
    	return importedDuration/importedCount * (totalCount - importedCount);
    }
    
    private void findLogInputSources(TFile dir, LogTypeParser logTypeParser) throws IOException {
        TFile[] subs = dir.listFiles();
        if (subs != null && subs.length != 0) {
	        for(TFile sub : subs) {
	        	// Unreadable entries are logged and skipped instead of failing the whole scan.
	        	if(!sub.canRead()){
                    logger.warn("Cannot read file/directory " + sub + ", skipped.");
                    continue;
	           	}
	   			
	        	if (!sub.isDirectory() && !sub.isArchive()) {
	                // A plain file counts only when the parser's filter, given the file path and
	                // the root path, returns non-null.
	                if (logTypeParser.filter(sub.getPath(), path) != null) {
	                    inputSources.add(new TFileLogInputSource(sub));
	                }
	            } else {
	                // Directories and archives are either taken whole as a file series or
	                // descended into recursively.
	                if(FileSeriesLogInputSource.isFileSeriesInputSource(sub)){
                        if (logTypeParser.filter(sub.getPath(), path) != null) {
	                        inputSources.add(new FileSeriesLogInputSource(sub));
	                    }
	                } else {
	                    findLogInputSources(sub, logTypeParser);
	                }
	            }
	        }
        }
    }

    public boolean nextLogUnit() {
    	
    	// poll removes the head, so each source is handed out once; it returns null on an empty
    	// queue, which ends the caller's loop.
    	nextLogInputSource = inputSources.poll();
        return nextLogInputSource != null;
    }

    /**
     * @return the current log input source
     */
    public ILogInputSource logUnitLocation() {
        return nextLogInputSource;
    }
    
    /**
     * Returns the live queue, so changes made through it affect what nextLogUnit hands out.
     */
    protected LinkedList<ILogInputSource> getInputSources(){
    	return inputSources;
    }
}

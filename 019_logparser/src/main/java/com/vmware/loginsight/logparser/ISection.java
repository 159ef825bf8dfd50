package com.vmware.loginsight.logparser;

import com.vmware.loginsight.commons.parsedlog.LogField;
import com.vmware.loginsight.commons.parsedlog.LogMessage;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Abstraction on a location which data is separated into sequential chunks at event boundaries.
 * Each section is an ordered list of entries to read
 * and has section-specific attributes
 */
public interface ISection {
    /**
     * @return next entry in the section, null if there is no more entries.
     */
    public Entry nextEntry() throws IOException;

    /**
     * @return Parse at most give number of entries
     */
    public List<LogMessage> parseEntries(int batchSize) throws IOException;

    /**
     * @return the position of the last entry boundary
     */
    public long lastEntryPosition();
    /**
     * @return the last completely-read event boundary
     */
    public long currentOffset();

    /**
     * @return Section-specific attributes.
     */
    public Map<String, LogField> getSectionAttributes();

    /**
     * @return Sequence attributes.
     */
    public Map<String, LogField> getLogAttributes();

    /**
     * 
     * Default attributes are sequence attributes having default value
     */
    public void setDefaultAttributes();
    /**
     * @return Location string
     */
    public String getLocation();

    /**
     * Cleans up resources
     */
    public void cleanUp();

    /**
     * @return source type identifier for log message
     */
    public String getSourceType();

}

/*
 * Reads the "caches" section into named cache definitions and turns each into an Ehcache
 * CacheConfiguration. load keeps the section element and wraps every named "cache" child in a
 * CacheDefine, which validates its limits and shares the child element, so setter changes on a
 * definition land in the element that store writes. addCacheDefine attaches further definitions to
 * the same element and needs load to have run first. cacheDefineToEhcacheConfiguration converts
 * megabyte sizes to bytes and enables the disk tier only when a disk size is set.
 */
package com.vmware.loginsight.config;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.ehcache.config.CacheConfiguration;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Configuration of the LI caches. Not every method of the {@link IConfigSectionHandler} interface is implemented.
 */
public class LICacheConfig implements IConfigSectionHandler {

    public static final String CONFIG_SECTION = "caches";
    
    /**
     * One cache's limits, kept both in typed fields and in the XML element they came from; every
     * setter updates both so they stay in step.
     */
    public static class CacheDefine {

        public static final String CONFIG_ETERNAL = "eternal";
        public static final String CONFIG_PERSISTENT = "persistent";
        public static final String CONFIG_MAX_SIZE_IN_MEMORY_MB = "max-size-in-memory";
        public static final String CONFIG_MAX_SIZE_ON_DISK_MB = "max-size-on-disk";
        public static final String CONFIG_TIME_TO_LIVE = "time-to-live";
        public static final String CONFIG_TIME_TO_IDLE = "time-to-idle";
        public static final String CONFIG_DISK_EXPIRY_INTERVAL = "disk-expiry-interval";
        public static final String CONFIG_DISK_SPOOL_BUFFER = "disk-spool-buffer";
        
        public static final boolean DEFAULT_ETERNAL = false;
        public static final boolean DEFAULT_PERSISTENT = false;
        public static final int DEFAULT_MAX_SIZE_IN_MEMORY_MB = 20;
        public static final int DEFAULT_MAX_SIZE_ON_DISK_MB = 200;
        public static final long DEFAULT_TTL_SECONDS = 300;
        public static final long DEFAULT_TTI_SECONDS = 0;
        public static final long DEFAULT_DISK_EXPIRY_THREAD_INTERVAL_SECONDS = 300;
        public static final int DEFAULT_DISK_SPOOL_BUFFER_SIZE_MB = 1;
        
        private boolean eternal = DEFAULT_ETERNAL;
        private boolean persistent = DEFAULT_PERSISTENT;
        private int maxSizeInMemoryMB = DEFAULT_MAX_SIZE_IN_MEMORY_MB;
        private int maxSizeOnDiskMB = DEFAULT_MAX_SIZE_ON_DISK_MB;
        private long timeToLiveSeconds = DEFAULT_TTL_SECONDS;
        private long timeToIdleSeconds = DEFAULT_TTI_SECONDS;
        private long diskExpiryThreadIntervalSeconds = DEFAULT_DISK_EXPIRY_THREAD_INTERVAL_SECONDS;
        private int diskSpoolBufferSizeMB = DEFAULT_DISK_SPOOL_BUFFER_SIZE_MB;
        
        // This is the configuration element backing this object
        private final Element configElement;
        
        /**
         * Checks each value as read: memory size and disk expiry interval must be positive, while
         * time to live, time to idle, disk size and spool buffer may be zero but not negative. The
         * first bad value throws InvalidConfigException, stopping the enclosing load.
         */
        public CacheDefine(Element config) throws InvalidConfigException {
            configElement = config;
            
            this.maxSizeInMemoryMB = XmlConfigReader.readIntAttribute(config, CONFIG_MAX_SIZE_IN_MEMORY_MB, "value",
                    DEFAULT_MAX_SIZE_IN_MEMORY_MB);
            if (this.maxSizeInMemoryMB <= 0) {
                throw new InvalidConfigException("Invalid maximum bytes in memory.");
            }
            
            this.timeToLiveSeconds = XmlConfigReader.readLongAttribute(config, CONFIG_TIME_TO_LIVE, "value", DEFAULT_TTL_SECONDS);
            if (this.timeToLiveSeconds < 0) {
                throw new InvalidConfigException("Invalid time to live.");
            }
            
            this.timeToIdleSeconds = XmlConfigReader.readLongAttribute(config, CONFIG_TIME_TO_IDLE, "value", DEFAULT_TTI_SECONDS);
            if (this.timeToIdleSeconds < 0) {
                throw new InvalidConfigException("Invalid time to idle.");
            }
            
            // Unlike the other fields, eternal goes through its setter, which also writes the
            // value back into config through XmlConfigSetter.
            setEternal(XmlConfigReader.readBooleanAttribute(config, CONFIG_ETERNAL, "value", DEFAULT_ETERNAL));
            
            this.persistent = XmlConfigReader.readBooleanAttribute(config, CONFIG_PERSISTENT, "value",
                    DEFAULT_PERSISTENT);
            
            this.maxSizeOnDiskMB = XmlConfigReader.readIntAttribute(config, CONFIG_MAX_SIZE_ON_DISK_MB, "value",
                    DEFAULT_MAX_SIZE_ON_DISK_MB);
            
            if (this.maxSizeOnDiskMB < 0) {
                throw new InvalidConfigException("Invalid maximum bytes on disk.");
            }
            
            this.diskExpiryThreadIntervalSeconds = XmlConfigReader.readLongAttribute(config, CONFIG_DISK_EXPIRY_INTERVAL, "value",
                    DEFAULT_DISK_EXPIRY_THREAD_INTERVAL_SECONDS);
            
            if (this.diskExpiryThreadIntervalSeconds <= 0) {
                throw new InvalidConfigException("Invalid disk expiry interval.");
            }
            
            this.diskSpoolBufferSizeMB = XmlConfigReader.readIntAttribute(config, CONFIG_DISK_SPOOL_BUFFER, "value",
                    DEFAULT_DISK_SPOOL_BUFFER_SIZE_MB);
            
            if (this.diskSpoolBufferSizeMB < 0) {
                throw new InvalidConfigException("Invalid disk spool buffer size.");
            } 
            
        }
        
        /**
         * Only the name attribute is written; the defaults in the fields reach the element only
         * when the matching setter is called. The element has no parent, so addCacheDefine can
         * attach it.
         */
        public CacheDefine(String name) {
            configElement = (Element) new Element("cache").clone();
            configElement.setAttribute("name", name);
        }
        
        public void setPersistent(boolean persistent) {
            // Element first, then field, as in every setter here; none of the setters repeat the
            // range checks of the XML constructor.
            XmlConfigSetter.setAttributeValue(configElement, CONFIG_PERSISTENT, "value", String.valueOf(persistent));
            this.persistent = persistent;
        }
        
        public boolean isPersistent() {
            return persistent;
        }
        
        public void setEternal(boolean eternal) {
            XmlConfigSetter.setAttributeValue(configElement, CONFIG_ETERNAL, "value", String.valueOf(eternal));
            this.eternal = eternal;
        }
        
        public boolean isEternal() {
            return eternal;
        }
        
        public void setMaxSizeInMemoryMB(int maxSizeInMemoryMB) {
            XmlConfigSetter.setAttributeValue(configElement, CONFIG_MAX_SIZE_IN_MEMORY_MB, "value", String.valueOf(maxSizeInMemoryMB));
            this.maxSizeInMemoryMB = maxSizeInMemoryMB;
        }
        
        public int getMaxSizeInMemoryMB() {
            return this.maxSizeInMemoryMB;
        }
        
        public void setMaxSizeOnDiskMB(int maxSizeOnDiskMB) {
            XmlConfigSetter.setAttributeValue(configElement, CONFIG_MAX_SIZE_ON_DISK_MB, "value", String.valueOf(maxSizeOnDiskMB));
            this.maxSizeOnDiskMB = maxSizeOnDiskMB;
        }
        
        public int getMaxSizeOnDiskMB() {
            return this.maxSizeOnDiskMB;
        }

        public void setTimeToLiveSeconds(long timeToLiveSeconds) {
            XmlConfigSetter.setAttributeValue(configElement, CONFIG_TIME_TO_LIVE, "value", String.valueOf(timeToLiveSeconds));
            this.timeToLiveSeconds = timeToLiveSeconds;
        }
        
        public long getTimeToLiveSeconds() {
            return this.timeToLiveSeconds;
        }
        
        public void setTimeToIdleSeconds(long timeToIdleSeconds) {
            XmlConfigSetter.setAttributeValue(configElement, CONFIG_TIME_TO_IDLE, "value", String.valueOf(timeToIdleSeconds));
            this.timeToIdleSeconds = timeToIdleSeconds;
        }
        
        public long getTimeToIdleSeconds() {
            return this.timeToIdleSeconds;
        }

        
        public void setDiskExpiryThreadIntervalSeconds(long diskExpiryThreadIntervalSeconds) {
            XmlConfigSetter.setAttributeValue(configElement, CONFIG_DISK_EXPIRY_INTERVAL, "value", String.valueOf(diskExpiryThreadIntervalSeconds));
            this.diskExpiryThreadIntervalSeconds = diskExpiryThreadIntervalSeconds;
        }
        
        public long getDiskExpiryThreadIntervalSeconds() {
            return this.diskExpiryThreadIntervalSeconds;
        }
        
        public void setDiskSpoolBufferSizeMB(int diskSpoolBufferSizeMB) {
            XmlConfigSetter.setAttributeValue(configElement, CONFIG_DISK_SPOOL_BUFFER, "value", String.valueOf(diskSpoolBufferSizeMB));
            this.diskSpoolBufferSizeMB = diskSpoolBufferSizeMB;
        }

        public int getDiskSpoolBufferSizeMB() {
            return this.diskSpoolBufferSizeMB;
        }

        /**
         * Writes only this cache's element with the shared output format, including changes made
         * through the setters.
         */
        public void dump(OutputStream output) throws IOException {
            if (configElement != null) {
                new XMLOutputter(XML_OUTPUT_FORMAT).output(configElement, output);
            }
        }
        
    }

    /**
     * Keyed by cache name in insertion order; putting an existing name replaces the earlier
     * definition.
     */
    private final Map<String, CacheDefine> caches = new LinkedHashMap<String, CacheDefine>();
    private Element configElement;

    /**
     * Children not named "cache" or lacking a name attribute are skipped but remain in the kept
     * element. Two caches with the same name leave only the later one in the map, though both stay
     * in the element. The map is not cleared, so a second load adds to the first.
     */
    @Override
    public void load(Element element) throws InvalidConfigException {
        this.configElement = element;
        // now parse the caches
        List<Element> children = element.getChildren();
        for (Element cache : children) {
            if ("cache".equals(cache.getName()) && cache.getAttributeValue("name") != null) {
                caches.put(cache.getAttributeValue("name"), new CacheDefine(cache));
            }
        }
    }

    @Override
    public void merge(Element element) throws Exception {
        throw new UnsupportedOperationException("to be implemented");
    }

    /**
     * Writes the element kept by load as it now stands, ignoring outputDefaults; nothing is
     * written before load.
     */
    @Override
    public void store(OutputStream output, boolean outputDefaults) throws Exception {
        if (configElement != null) {
            new XMLOutputter(XML_OUTPUT_FORMAT).output(configElement, output);
        }
    }

    @Override
    public String getConfigSectionName() {
        return CONFIG_SECTION;
    }
    
    /**
     * Returns null for a name that was never loaded or added.
     */
    public CacheDefine getCacheDefineByName(String cacheName) {
        return caches.get(cacheName);
    }
    
    /**
     * The map key is the name argument, which need not match the element's name attribute.
     * configElement is null until load runs, so adding before then throws NullPointerException; a
     * definition taken from load already has a parent element, which JDOM does not allow to be
     * added again.
     */
    public void addCacheDefine(String name, CacheDefine cache) {
        caches.put(name, cache);
        if (cache.configElement != null) {
            configElement.addContent(cache.configElement);
        }
    }
    
    /**
     * Sizes are given in MB and converted with long arithmetic, so 20 MB becomes 20 * 1024 * 1024
     * = 20971520 bytes, and 4096 MB does not overflow int.
     */
    public static CacheConfiguration cacheDefineToEhcacheConfiguration(CacheDefine define) {
        CacheConfiguration ehcachConfig = new CacheConfiguration();
        ehcachConfig.setMaxBytesLocalHeap(define.getMaxSizeInMemoryMB() * 1024L * 1024L);
        ehcachConfig.setEternal(define.isEternal());
        ehcachConfig.setTimeToLiveSeconds(define.getTimeToLiveSeconds());
        ehcachConfig.setTimeToIdleSeconds(define.getTimeToIdleSeconds());
        ehcachConfig.setDiskExpiryThreadIntervalSeconds(define.getDiskExpiryThreadIntervalSeconds());
        // A disk size of 0 leaves out the disk byte limit and spool buffer and turns overflow to
        // disk off; persistence is still copied as configured.
        if (define.getMaxSizeOnDiskMB() > 0) {
            ehcachConfig.setMaxBytesLocalDisk(define.getMaxSizeOnDiskMB() * 1024L * 1024L);
            ehcachConfig.setDiskSpoolBufferSizeMB(define.getDiskSpoolBufferSizeMB());
        }
        ehcachConfig.setOverflowToDisk(define.getMaxSizeOnDiskMB() > 0);
        ehcachConfig.setDiskPersistent(define.isPersistent());
        return ehcachConfig;
    }
    
}

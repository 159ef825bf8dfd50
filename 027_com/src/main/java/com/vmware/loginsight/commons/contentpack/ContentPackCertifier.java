package com.vmware.loginsight.commons.contentpack;

import com.vmware.loginsight.commons.collections.TinySet;
import com.vmware.loginsight.config.ConfigReader;
import com.vmware.loginsight.config.ContentPacksConfig;
import com.vmware.loginsight.lib.CustomLogger;

import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.logging.log4j.Logger;

/**
 * This class has a single responsibility: determining if a given
 * field is certified or not.
 */

public class ContentPackCertifier {
    private static final Logger logger = CustomLogger.getLogger(ContentPackCertifier.class);

    /**
     * Stays empty if the configuration cannot be read, and then no field is certified.
     */
    private Set<String> certified = new TinySet<String>();
    private ScheduledExecutorService refresherThread = null;
    
    /**
     * Refresher for the set of certified content packs; not yet implemented.
     */
    private final Runnable refresher = new Runnable() {
        @Override public void run() {
            throw new UnsupportedOperationException("Refreshing certified content packs is not yet implemented");
        }
    };
    
    /**
     * A failure reading the configuration is logged rather than thrown, which leaves the empty set
     * in place.
     */
    public ContentPackCertifier() {
        try {
            final ContentPacksConfig config = getConfig();
            this.certified = config.getDefault();
        } catch (Exception ex) {
            logger.warn("Exception while constructing content pack certifier: " + ex, ex);
        }
        logger.info("Default certified content packs: " + this.certified);
    }
    
    /**
     * Call this on application shutdown to clean up threads
     */
    public void shutdown() {
        if (this.refresherThread != null) {
            this.refresherThread.shutdownNow();
            this.refresherThread = null;
        }
    }
    
    /**
     * Returns whether the namespace of the field is certified.
     */
    public boolean isCertified(ExtractedField field) {
        // Matches on the field's namespace only. A namespace outside the configured default set is
        // not certified.
        return certified.contains(field.getNamespace());
    }
    
    private ContentPacksConfig getConfig() throws Exception {
        return ConfigReader.getConfigSection(ContentPacksConfig.class);
    }
}

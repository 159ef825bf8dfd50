/*
 * Exposes the "inventory" section as two typed settings: whether inventory tracking is enabled,
 * defaulting to true, and how many days hosts are kept, defaulting to 93. Both sit in the array
 * that getSettings returns to the base handler, and the getters read their current values.
 */
package com.vmware.loginsight.config;

import org.jdom.Element;

public class InventoryConfig extends SimplerWriteableSectionHandler{

    public static final String CONFIG_SECTION = "inventory";
    
    public static final boolean DEFAULT_ENABLE_INVENRTORY_TRACKING = true;
    public static final long DEFAULT_TTL_DAYS = 93;
    
    private final SimpleSetting<Boolean> inventoryTrackingEnabled = new SimpleSetting<Boolean>("enable-inventory-tracking", DEFAULT_ENABLE_INVENRTORY_TRACKING);
    private final SimpleSetting<Long> hostsTTLDays = new SimpleSetting<Long>("hosts-ttl-days", DEFAULT_TTL_DAYS);
    
    /**
     * A new SimpleSetting field is reported by getSettings only if it is also added to this array.
     */
    private final SimpleSetting<?>[] settings = new SimpleSetting<?>[] {inventoryTrackingEnabled,hostsTTLDays};

    public boolean isEnableInventoryTracking() {
        return inventoryTrackingEnabled.get();
    }
    
    public long getHostsTTLDays() {
        return hostsTTLDays.get();
    }
    
    @Override
    public String getConfigSectionName() {
        return CONFIG_SECTION;
    }

    @Override
    protected SimpleSetting<?>[] getSettings() {
        return settings;
    }

    @Override
    public void merge(Element element) throws Exception {
        super.mergeFirstChild(element); 
    }
    
}

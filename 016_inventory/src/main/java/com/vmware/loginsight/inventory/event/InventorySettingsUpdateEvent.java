/*
 * Event carrying the settings object passed at construction; the field has no setter, so it keeps
 * that value, and toString prints null in place of a missing object instead of throwing.
 */
package com.vmware.loginsight.inventory.event;

import com.vmware.loginsight.inventory.InventorySettings;

public class InventorySettingsUpdateEvent extends InventoryEvent
{
    static final long serialVersionUID = 4550747398853849286L;

    private InventorySettings settings;

    public InventorySettingsUpdateEvent(InventorySettings settings)
    {
        this.settings = settings;
    }

    public InventorySettings getSettings()
    {
        return settings;
    }

    @Override
    public String toString()
    {
        return String.format("%s [settings: %s]", getClass().getSimpleName(), settings == null ? null : settings.toString());
    }
}

package com.vmware.loginsight.inventory;

import com.vmware.loginsight.inventory.event.InventorySettingsUpdateEvent;
import com.vmware.loginsight.inventory.event.InventoryUpdateEventSender;

import java.io.Serializable;

/**
 * InventorySettings defines the settings for the inventory
 * <p>
 * queryTimeoutMillis is the maximum time a client query should wait for the sources to reply
 * <p>
 * pollingIntervalMillis is the minimum polling interval for any type of data collection
 * <p>
 * clientUpdateIntervalMillis is the minimum interval for updating the lastMessageTime for the InventoryClient
 * <p>
 * clientExpireSeconds is the age after which an InventoryClient is out of date
 * <p>
 * maxClients is the maximum number of InventoryClients that can exist at any one time
 */
public class InventorySettings extends InventoryUpdateEventSender implements Serializable {
    /**
     * Defaults: 10 ms query timeout, 1-minute polling, 15-minute update interval, 30-day expiry
     * (2592000 s), 50000 clients.
     */
    static final long serialVersionUID = 1346858881546097940L;

    private int queryTimeoutMillis = 10;
    private int pollingIntervalMillis = 60000;
    private int clientUpdateIntervalMillis = 900000;
    private int clientExpireSeconds = 2592000;
    private int maxClients = 50000;

    /**
     * Fires a settings update event carrying this object.
     */
    protected void sendUpdate() {
        fire(new InventorySettingsUpdateEvent(this));
    }

    /**
     * Equality is judged by toString, so copying identical values fires nothing. All five fields
     * are copied before a single update.
     */
    public void set(InventorySettings settings) {
        if (!this.toString().equals(settings.toString())) {
            queryTimeoutMillis = settings.getQueryTimeoutMillis();
            pollingIntervalMillis = settings.getPollingIntervalMillis();
            clientUpdateIntervalMillis = settings.getClientUpdateIntervalMillis();
            clientExpireSeconds = settings.getClientExpireSeconds();
            maxClients = settings.getMaxClients();
            updated();
        }
    }

    public int getQueryTimeoutMillis() {
        return queryTimeoutMillis;
    }

    /**
     * Each setter signals an update only when the value actually changes.
     */
    public void setQueryTimeoutMillis(int queryTimeoutMillis) {
        if (this.queryTimeoutMillis != queryTimeoutMillis) {
            this.queryTimeoutMillis = queryTimeoutMillis;
            updated();
        }
    }

    public int getPollingIntervalMillis() {
        return pollingIntervalMillis;
    }

    public void setPollingIntervalMillis(int pollingIntervalMillis) {
        if (this.pollingIntervalMillis != pollingIntervalMillis) {
            this.pollingIntervalMillis = pollingIntervalMillis;
            updated();
        }
    }

    public int getClientUpdateIntervalMillis() {
        return clientUpdateIntervalMillis;
    }

    public void setClientUpdateIntervalMillis(int clientUpdateIntervalMillis) {
        if (this.clientUpdateIntervalMillis != clientUpdateIntervalMillis) {
            this.clientUpdateIntervalMillis = clientUpdateIntervalMillis;
            updated();
        }
    }

    public int getClientExpireSeconds() {
        return clientExpireSeconds;
    }

    public void setClientExpireSeconds(int clientExpireSeconds) {
        if (this.clientExpireSeconds != clientExpireSeconds) {
            this.clientExpireSeconds = clientExpireSeconds;
            updated();
        }
    }

    public int getMaxClients() {
        return maxClients;
    }

    public void setMaxClients(int maxClients) {
        if (this.maxClients != maxClients) {
            this.maxClients = maxClients;
            updated();
        }
    }

    /**
     * set() compares settings through this string, so every field must appear here, or changes to
     * a missing field would be ignored.
     */
    public String toString() {
        return String.format("%s [queryTimeoutMillis: %d, pollingIntervalMillis: %d, clientUpdateIntervalMillis: %d,clientExpireSeconds: %d,maxClients: %d]",
                getClass().getSimpleName(), queryTimeoutMillis, pollingIntervalMillis, clientUpdateIntervalMillis, clientExpireSeconds, maxClients);
    }

}

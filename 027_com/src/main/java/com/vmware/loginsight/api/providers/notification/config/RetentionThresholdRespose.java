/*
 * Holds the retention notification settings returned to a client: the enabled flag, the interval
 * count and its unit, filled in by RetentionThresholdProvider.getConfiguration.
 */
package com.vmware.loginsight.api.providers.notification.config;

import com.vmware.loginsight.commons.enums.RntUnit;

import java.io.Serializable;

public class RetentionThresholdRespose implements Serializable {
    
    private static final long serialVersionUID = -2049550896279983544L;
    
    /**
     * These are primitive fields, so an unset response reports false and 0 rather than null, while
     * intervalUnit stays null until it is set.
     */
    private boolean sendNotification;
    private int dataInterval;
    private RntUnit intervalUnit;
    
    public boolean isSendNotification() {
        return sendNotification;
    }
    public void setSendNotification(boolean sendNotification) {
        this.sendNotification = sendNotification;
    }
    public int getDataInterval() {
        return dataInterval;
    }
    public void setDataInterval(int dataInterval) {
        this.dataInterval = dataInterval;
    }
    public RntUnit getIntervalUnit() {
        return intervalUnit;
    }
    public void setIntervalUnit(RntUnit intervalUnit) {
        this.intervalUnit = intervalUnit;
    }
    
}

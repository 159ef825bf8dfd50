/*
 * Records one alert firing together with a count of provider exceptions.
 */
package com.vmware.loginsight.notifications;

public interface IAlertHistoryDao {
    void createAlertFireHistoryRecord(EventAlert event, int providerExceptionCount) throws Exception;

}

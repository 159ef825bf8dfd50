/*
 * Holds the list of log filter requests that addBatch adds in order, starting from an empty list.
 */
package com.vmware.loginsight.api.providers.logFilter;

import java.util.ArrayList;

public class LogFilterRequestBatch
{

    private ArrayList<LogFilterRequest> logFilters = new ArrayList<>();

    public void setLogFilters(ArrayList<LogFilterRequest > requests)
    {
        logFilters = requests;
    }

    public ArrayList<LogFilterRequest> getLogFilters()
    {
        return logFilters;
    }


}

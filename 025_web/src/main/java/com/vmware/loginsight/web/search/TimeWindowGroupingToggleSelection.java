/*
 * Holds the state of a time-window grouping toggle: the grouping currently selected and the list
 * of groupings offered as choices.
 */
package com.vmware.loginsight.web.search;

import com.vmware.loginsight.web.piql.TimeWindowGrouping;

import java.util.List;

public class TimeWindowGroupingToggleSelection {

    /**
     * Nothing here checks that the selection appears among the choices.
     */
    private TimeWindowGrouping selectedTimeWindowGrouping;

    private List<TimeWindowGrouping> timeWindowGroupingChoices;


    public TimeWindowGrouping getSelectedTimeWindowGrouping() {
        return selectedTimeWindowGrouping;
    }


    public void setSelectedTimeWindowGrouping(TimeWindowGrouping selectedTimeWindowGrouping) {
        this.selectedTimeWindowGrouping = selectedTimeWindowGrouping;
    }


    public List<TimeWindowGrouping> getTimeWindowGroupingChoices() {
        return timeWindowGroupingChoices;
    }


    /**
     * The caller's list is stored as is, so later changes to it show through the getter.
     */
    public void setTimeWindowGroupingChoices(List<TimeWindowGrouping> validTimeWindowGroupings) {
        this.timeWindowGroupingChoices = validTimeWindowGroupings;
    }
}

/*
 * Extends the report model with run statistics and a creator, and computes when a scheduled report
 * should next run. calcNextRunDateTime picks a base instant, either the stats' stored next-run
 * time or the schedule start date when that is zero, and hands it to a daily, weekly or monthly
 * helper by schedule type. Each helper works in UTC at second precision, stepping forward from the
 * base by the schedule's every interval until it finds a run strictly after now, keeping the
 * base's time of day. Equality and hashing add stats to the model's fields but ignore the creator.
 */
package com.vmware.loginsight.commons.scheduledreports;

import com.vmware.loginsight.commons.db.data.User;
import com.vmware.loginsight.lib.CustomLogger;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.logging.log4j.Logger;

public class ScheduledReport extends ScheduledReportModel {

    private Stats stats;
    private User creator;

    public ScheduledReport() {
    }

    /**
     * Assigns the source's stats and creator references, so both objects share the same instances.
     */
    public ScheduledReport(final ScheduledReport src) {
        super(src);
        this.stats = src.stats;
        this.creator = src.creator;
    }

    public ScheduledReport(final ScheduledReportModel model, final Stats stats, final User creator) {
        super(model);
        this.stats = stats;
        this.creator = creator;
    }

    public ScheduledReport(UUID id, String name, String info, boolean enabled, ScheduledReportRecipients recipients,
            ConfigType type, Schedule schedule, Config config, Stats stats, User creator) {
        super(id, name, info, enabled, recipients, type, schedule, config);
        this.stats = stats;
        this.creator = creator;
    }

    private static final Logger logger = CustomLogger.getLogger(ScheduledReport.class);

    public Stats getStats() {
        return stats;
    }

    public void setStats(Stats stats) {
        this.stats = stats;
    }

    public User getCreator() {
        return creator;
    }

    public void setCreator(User creator) {
        this.creator = creator;
    }

    /**
     * Walks candidate days from the base, every days apart, and returns the first slot after now
     * at the base's time of day. The loop ends only by stepping forward, so every must be at least
     * 1. Example: base day D at 09:00, every 2, now D+3 at 10:00: D and D+2 lie wholly before now,
     * D+4 starts after now, so D+4 at 09:00 is returned.
     */
    private Long calcNextRunDateForDaily(ZonedDateTime currentDateTime, Long calcStartDate) {
        long nextRunTime = 0;

        Instant startDateTimeI = Instant.ofEpochMilli(calcStartDate);
        ZonedDateTime startDateTime = ZonedDateTime.ofInstant(startDateTimeI, ZoneOffset.UTC).withNano(0);

        while (nextRunTime == 0) {

            ZonedDateTime startOfTheDay = ZonedDateTime.of(startDateTime.getYear(), startDateTime.getMonthValue(),
                    startDateTime.getDayOfMonth(), 0, 0, 0, 0, startDateTime.getZone()).withNano(0);
            ZonedDateTime endOfTheDay = startOfTheDay.plusDays(1).withNano(0);

            // A day that starts after now always has its slot ahead, so no comparison is needed
            // here.
            if (currentDateTime.isBefore(startOfTheDay)) {
                ZonedDateTime nextRunTimeZ = ZonedDateTime.of(startOfTheDay.getYear(), startOfTheDay.getMonthValue(),
                        startOfTheDay.getDayOfMonth(), startDateTime.getHour(), startDateTime.getMinute(),
                        startDateTime.getSecond(), startDateTime.getNano(), startDateTime.getZone()).withNano(0);
                nextRunTime = nextRunTimeZ.withNano(0).toInstant().toEpochMilli();
            } else if ((startOfTheDay.isBefore(currentDateTime) || startOfTheDay.isEqual(currentDateTime))
                    && currentDateTime.isBefore(endOfTheDay)) {

                ZonedDateTime nextRunTimeZ = ZonedDateTime.of(startOfTheDay.getYear(), startOfTheDay.getMonthValue(),
                        startOfTheDay.getDayOfMonth(), startDateTime.getHour(), startDateTime.getMinute(),
                        startDateTime.getSecond(), startDateTime.getNano(), startDateTime.getZone()).withNano(0);

                // When today's slot has already passed, the loop moves on to the next candidate
                // day.
                if (nextRunTimeZ.isAfter(currentDateTime)) {
                    nextRunTime = nextRunTimeZ.withNano(0).toInstant().toEpochMilli();
                    break;
                }
            }
            startDateTime = startDateTime.plusDays(schedule.getEvery()).withNano(0);
        }

        return nextRunTime;
    }

    /**
     * Works week by week from the Monday of the base's week; each listed day is added as day minus
     * one to that Monday, so 1 means Monday. The list is sorted so the first match is the earliest
     * day.
     */
    private Long calcNextRunDateForWeek(ZonedDateTime currentDateTime, Long calcStartDate) {
        long nextRunTime = 0;

        ZonedDateTime startDateTime = ZonedDateTime.ofInstant(Instant.ofEpochMilli(calcStartDate),ZoneOffset.UTC)
                .withNano(0);
        ArrayList<Integer> onDays = schedule.getOnDaysList();
        Collections.sort(onDays);

        while (nextRunTime == 0) {

            ZonedDateTime startOfTheWeek = startDateTime
                    .minusDays(startDateTime.getDayOfWeek().getValue() - 1).withNano(0);
            startOfTheWeek = ZonedDateTime.of(startOfTheWeek.getYear(), startOfTheWeek.getMonthValue(),
                    startOfTheWeek.getDayOfMonth(), 0, 0, 0, 0, startDateTime.getZone()).withNano(0);

            ZonedDateTime endOfTheWeek = startOfTheWeek.plusWeeks(1).withNano(0);

            if (currentDateTime.isBefore(startOfTheWeek)) {
                ZonedDateTime nextRunTimeZ = ZonedDateTime.of(startOfTheWeek.getYear(), startOfTheWeek.getMonthValue(),
                        startOfTheWeek.getDayOfMonth(), startDateTime.getHour(), startDateTime.getMinute(),
                        startDateTime.getSecond(), startDateTime.getNano(), startDateTime.getZone()).withNano(0);
                // A week starting after now uses its earliest listed day; an empty day list throws
                // here.
                nextRunTimeZ = nextRunTimeZ.plusDays(onDays.get(0) - 1).withNano(0);
                nextRunTime = nextRunTimeZ.withNano(0).toInstant().toEpochMilli();
            } else if ((startOfTheWeek.isBefore(currentDateTime) || startOfTheWeek.isEqual(currentDateTime))
                    && currentDateTime.isBefore(endOfTheWeek)) {
                for (Integer day : onDays) {
                    // Comparing with now's weekday is valid because this branch guarantees now
                    // lies in the candidate week. Example: now Wednesday 10:00, days 1, 3, 5, time
                    // 09:00: 1 is skipped, Wednesday 09:00 is not after now, so Friday 09:00 wins.
                    if (day - currentDateTime.getDayOfWeek().getValue() < 0) {
                        continue;
                    }
                    ZonedDateTime nextRunTimeZ = ZonedDateTime.of(startOfTheWeek.getYear(),
                            startOfTheWeek.getMonthValue(), startOfTheWeek.getDayOfMonth(), startDateTime.getHour(),
                            startDateTime.getMinute(), startDateTime.getSecond(), startDateTime.getNano(),
                            startDateTime.getZone()).withNano(0);
                    nextRunTimeZ = nextRunTimeZ.plusDays(day - 1).withNano(0);

                    if (nextRunTimeZ.isAfter(currentDateTime)) {
                        nextRunTime = nextRunTimeZ.withNano(0).toInstant().toEpochMilli();
                        break;
                    }
                }
            }
            // If no listed day remains this week, the base jumps every weeks and the next week is
            // tried.
            startDateTime = startDateTime.plusWeeks((long) schedule.getEvery()).withNano(0);
        }
        return nextRunTime;
    }

    /**
     * First finds the earliest month in the sequence base month, plus every, plus twice every and
     * so on, whose last listed day at the base's time is after now, then returns the first listed
     * day in that month that is after now. The calendar is used only for month lengths.
     */
    private Long calcNextRunDateForMonth(ZonedDateTime currentDateTime, Long calcStartDate) {
        ZonedDateTime checkDateTime = ZonedDateTime.ofInstant(Instant.ofEpochMilli(calcStartDate),ZoneOffset.UTC).withNano(0);
        GregorianCalendar gregorianCalendar = new GregorianCalendar(TimeZone.getTimeZone(checkDateTime.getZone()));

        ZonedDateTime nextRunTime = checkDateTime;
        ZonedDateTime lastDateTime = checkDateTime;
        int actualMaximumDay;

        ArrayList<Integer> onDays = schedule.getOnDaysList();
        Collections.sort(onDays);
        int i = 0;
        do {
            int month = checkDateTime.getMonthValue() + i * schedule.getEvery();
            // months are 1-based, so December must stay in the current year
            int addYear = (month - 1) / 12;
            int year = checkDateTime.getYear() + addYear;
            // Example: base month 11, every 3, i of 1 gives 14, addYear 1, so February of the next
            // year.
            month = month - (12 * addYear);
            gregorianCalendar.set(year, month - 1, 1, 0, 0);
            actualMaximumDay = gregorianCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            int actualLastDay = onDays.get(onDays.size() - 1);

            // Days beyond the month's length are clamped, so day 31 in a 30-day month becomes 30.
            if (actualLastDay > actualMaximumDay) {
                actualLastDay = actualMaximumDay;
            }
            lastDateTime = ZonedDateTime.of(year, month, actualLastDay, checkDateTime.getHour(),
                    checkDateTime.getMinute(), checkDateTime.getSecond(), 0, checkDateTime.getZone());
            i++;
        } while (!currentDateTime.isBefore(lastDateTime));

        for (Integer day : onDays) {
            // Clamping can map two listed days, such as 30 and 31 in February, to one date; the
            // first one after now wins. The loop always finds one, because the last listed day was
            // checked to be after now.
            if (day > actualMaximumDay) {
                day = actualMaximumDay;
            }

            nextRunTime = ZonedDateTime.of(lastDateTime.getYear(), lastDateTime.getMonthValue(), day,
                    checkDateTime.getHour(), checkDateTime.getMinute(), checkDateTime.getSecond(), 0,
                    checkDateTime.getZone());
            if (nextRunTime.isAfter(currentDateTime)) {
                break;
            }
        }

        return nextRunTime.toInstant().toEpochMilli();
    }

    /**
     * Returns epoch milliseconds in UTC, or 0 for a schedule type without a helper. stats must be
     * non-null, as it is read unconditionally.
     */
    public Long calcNextRunDateTime() {
        ZonedDateTime currentDateTime = ZonedDateTime.now(ZoneOffset.UTC).withNano(0);
        Long calcStartDate = (long) 0;

        // Continuing from the stored next-run time keeps later runs on the same cadence; a zero
        // value falls back to the schedule's start date.
        if (stats.getNextRunAt() != 0) {
            calcStartDate = stats.getNextRunAt();
        } else {
            calcStartDate = schedule.getStartDate();
        }

        switch (schedule.getType()) {
        case DAILY:
            return calcNextRunDateForDaily(currentDateTime, calcStartDate);
        case WEEKLY:
            return calcNextRunDateForWeek(currentDateTime, calcStartDate);
        case MONTHLY:
            return calcNextRunDateForMonth(currentDateTime, calcStartDate);
        default:
            return (long) 0;
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Creator is not compared, so two reports differing only in creator are equal.
        if (obj == null || !(obj instanceof ScheduledReport)) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        ScheduledReport another = (ScheduledReport) obj;

        if (!super.equals(obj)) {
            return false;
        }

        return (new EqualsBuilder().append(this.getStats(), another.getStats()).isEquals());
    }

    @Override
    public int hashCode() {
        int num = 37;
        int hash = super.hashCode();
        // Mixes in stats only, matching equals, which also ignores the creator.
        hash = num * hash + (stats != null ? stats.hashCode() : 0);

        return hash;
    }
}

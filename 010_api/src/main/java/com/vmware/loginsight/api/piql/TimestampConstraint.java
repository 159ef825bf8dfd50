/*
 * Parses a time constraint and turns it into an absolute millisecond range. Three forms are read:
 * a predefined period name such as LastHour, RECENT(ms) for the last given milliseconds, and
 * TIMERANGE(start, end). TIMERANGE takes either epoch milliseconds or yyyy-MM-dd HH:mm:ss.SSS
 * times read as UTC, and its end may be now. The range is kept on this object for PIQL and JSON
 * output and also stored on the shared tokenizer, which allows only one time constraint per query.
 */
package com.vmware.loginsight.api.piql;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.concurrent.TimeUnit;

/**
 * Timestamp constraints.
 */
public class TimestampConstraint extends Constraint {

    public static final String PERIOD_FUNCTION = "RECENT";
    public static final String TIMERANGE_FUNCTION = "TIMERANGE";

    private static final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Relative periods in milliseconds that end at the current time; LASTMONTH is a fixed 30 days.
     */
    public enum Predefined {
        LASTMINUTE(TimeUnit.MINUTES.toMillis(1)),
        LASTFIVEMINUTES(TimeUnit.MINUTES.toMillis(5)),
        LASTTENMINUTES(TimeUnit.MINUTES.toMillis(10)),
        LASTHALFHOUR(TimeUnit.MINUTES.toMillis(30)),
        LASTHOUR(TimeUnit.HOURS.toMillis(1)),
        LASTSIXHOURS(TimeUnit.HOURS.toMillis(6)),
        LASTDAY(TimeUnit.DAYS.toMillis(1)),
        LASTWEEK(TimeUnit.DAYS.toMillis(7)),
        LASTMONTH(TimeUnit.DAYS.toMillis(30))
        ;

        private long period;

        Predefined( long period ) {
            this.period = period;
        }

        public long getPeriod() {
            return period;
        }
    }

    /**
     * The keyword is the token the caller has already consumed. A predefined name needs nothing
     * more, while the function forms read their raw arguments up to ')' and leave that parenthesis
     * for expect.
     */
    TimestampConstraint(PiqlTokenizer tokenizer, boolean isNegated) throws PiqlException {
        super( tokenizer, isNegated );
        String firstClause = getTokenizer().getStringValue();
        Predefined predefined = null;
        try {
            predefined = Predefined.valueOf( firstClause.toUpperCase() );
        } catch ( Exception ignore ) {
            // Not a predefined period: fall through to the time functions
        }
        if ( predefined != null ) {
            long period = predefined.getPeriod();
            getTimeRangeFromPeriod(period);
            return;
        }
        if ( getTokenizer().getLookAheadSymbol() != '(' ) {
            throw new PiqlException(PiqlException.ErrorCode.MISSING_TIME_FUNCTION_ARGUMENT, firstClause);
        }
        // Raw text between the parentheses with spaces kept, so RECENT( 60000 ) fails to parse and
        // gives INVALID_TIME_PERIOD.
        String arguments = getTokenizer().getUntil(')');
        if ( firstClause.equalsIgnoreCase(PERIOD_FUNCTION)) {
            try {
                // RECENT(60000) covers the minute before now.
                long period = Long.parseLong(arguments);
                getTimeRangeFromPeriod(period);
            } catch (NumberFormatException ignore) {
                throw new PiqlException(PiqlException.ErrorCode.INVALID_TIME_PERIOD );
            }
        } else if ( firstClause.equalsIgnoreCase(TIMERANGE_FUNCTION)) {
            // Spaces around the comma are dropped, so "1000, 2000" splits into 1000 and 2000;
            // spaces at either end stay and make parsing fail.
            String[] rangeArguments = arguments.split("\\s*,\\s*");
            if ( rangeArguments.length != 2 ) {
                throw new PiqlException(PiqlException.ErrorCode.INVALID_TIME_RANGE );
            }
            try {
                // Both epoch values must parse; if either is not a number, the date form is tried
                // for both.
                setTimeRange(Long.parseLong(rangeArguments[0]), Long.parseLong(rangeArguments[1]));
                expect(')');
                return;
            } catch (NumberFormatException e) {
                try {
                    // Date text is read as UTC whatever the server's zone.
                    long startTime = LocalDateTime.parse(rangeArguments[0], dateTimeFormatter).atZone(ZoneOffset.UTC).toInstant().toEpochMilli();
                    long endTime = 0;
                    // now, in any case, ends the range at the current time.
                    if (rangeArguments[1].toLowerCase().equals("now")) {
                        endTime = getCurrentTime();
                    } else {
                        endTime = LocalDateTime.parse(rangeArguments[1], dateTimeFormatter).atZone(ZoneOffset.UTC).toInstant().toEpochMilli();
                    }
                    setTimeRange(startTime, endTime);
                } catch (DateTimeParseException ignore) {
                    throw new PiqlException(PiqlException.ErrorCode.INVALID_TIME_RANGE );
                }
            }
        }
        expect(')');
    }

    /**
     * True when the current token names a predefined period or one of the two function keywords,
     * in any case; valueOf throws for other names, and that exception is caught.
     */
    static boolean isTimeConstraint(PiqlTokenizer tokenizer) {
        String timeValue = tokenizer.getStringValue();
        try {
            Predefined.valueOf( timeValue.toUpperCase() );
            return true;
        } catch ( Exception ignore ) {
        }
        return (timeValue.equalsIgnoreCase(PERIOD_FUNCTION) || timeValue.equalsIgnoreCase(TIMERANGE_FUNCTION));
    }

    long startTime;
    long endTime;

    /**
     * Zero means the system clock is used; a nonzero value set by setTestingTime is returned
     * instead, for every instance.
     */
    private static long testingCurrentTime = 0;
    public static void setTestingTime( long time ) {
        testingCurrentTime = time;
    }
    protected long getCurrentTime() {
        if ( 0 != testingCurrentTime ) {
            return testingCurrentTime;
        }
        return System.currentTimeMillis();
    }
    private void getTimeRangeFromPeriod( long period ) throws PiqlException {
        long currentTime = getCurrentTime();
        setTimeRange(currentTime - period, currentTime);
    }
    /**
     * The range is stored on this object first and then on the tokenizer. Finding a range already
     * there means a second time constraint in the same query, which throws.
     */
    private void setTimeRange(long startTime, long endTime ) throws PiqlException {
        this.startTime = startTime;
        this.endTime = endTime;

        if ( null != getTokenizer().getStartTime() ) {
            throw new PiqlException(PiqlException.ErrorCode.MULTIPLE_TIMESTAMP_DEFINED );
        }
        getTokenizer().setStartTime( this.startTime );

        if ( null != getTokenizer().getEndTime() ) {
            throw new PiqlException(PiqlException.ErrorCode.MULTIPLE_TIMESTAMP_DEFINED );
        }
        getTokenizer().setEndTime( this.endTime );
    }

    @Override
    public String toPiqlString() {
        // With LastHour and a current time T this gives timestamp>=T-3600000 & timestamp<=T.
        return "timestamp>=" + startTime + " & timestamp<=" + endTime;
    }

    @Override
    public void addJson(JsonHelper jsonHelper) throws PiqlException {
        jsonHelper.startTime = startTime;
        jsonHelper.endTime = endTime;
    }

    /**
     * A time constraint cannot be part of a nested constraint, so this always throws.
     */
    @Override
    public JsonHelper.Constraint appendTo(JsonHelper.Constraint constraint) throws PiqlException {
        throw new PiqlException( PiqlException.ErrorCode.INVALID_NESTED_CONSTRAINT);
    }

}

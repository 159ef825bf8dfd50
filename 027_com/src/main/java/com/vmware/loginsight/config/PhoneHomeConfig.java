/*
 * Holds the phone-home settings and converts them to and from the phone-home XML section: whether
 * feedback is sent, a dump interval with its time unit, and an environment string.
 */
package com.vmware.loginsight.config;

import java.util.concurrent.TimeUnit;

import org.jdom.Element;

public class PhoneHomeConfig extends SimpleWriteableSectionHandler {

    public static final String CONFIG_SECTION = "phone-home";
    public static final String ENVIRONMENT_PRODUCTION = "PRODUCTION";
    public static final String ENVIRONMENT_TESTING = "TESTING";

    private static final String FEEDBACK_SUBSECTION = "send-feedback";
    private static final String ENABLE_ATT = "enabled";

    public static final boolean DEFAULT_FEEDBACK = true;
    private boolean feedback = DEFAULT_FEEDBACK;

    private static final String DUMP_INTERVAL = "dump-interval";
    private static final String TIME = "time";

    public static final int DEFAULT_INTERVAL = 1;
    private int timeInterval = DEFAULT_INTERVAL;

    private String environment = ENVIRONMENT_PRODUCTION;

    private static final String TIME_UNIT = "time-unit";
    private static final String ENVIRONMENT = "environment";
    private static final String VALUE = "value";

    private static final String DEFAULT_TIME_UNIT = "d";
    /**
     * toTimeUnit("d") matches neither the minute nor the hour case, so the initial unit is DAYS.
     */
    private TimeUnit timeUnit = toTimeUnit(DEFAULT_TIME_UNIT);

    private static final String DEFAULT_ENVIRONMENT = ENVIRONMENT_PRODUCTION;

    @Override
    protected void loadElement(Element element) throws Exception {
        // Each read falls back to the DEFAULT constant rather than the current value. Reloading a
        // section that lacks a child therefore resets that setting to its default.
        setFeedback(XmlConfigReader.readBooleanAttribute(element, FEEDBACK_SUBSECTION, ENABLE_ATT, DEFAULT_FEEDBACK));
        setPeriod(XmlConfigReader.readIntAttribute(element, DUMP_INTERVAL, TIME, DEFAULT_INTERVAL));
        setTimeUnit(XmlConfigReader.readStringAttribute(element, TIME_UNIT, VALUE, DEFAULT_TIME_UNIT));
        setEnvironment(XmlConfigReader.readStringAttribute(element, ENVIRONMENT, VALUE, DEFAULT_ENVIRONMENT));
    }

    @Override
    public Element generateVisibleRoot(boolean outputDefaults) {
        final Element configElement = new Element(CONFIG_SECTION);
        XmlConfigSetter.setAttributeValue(configElement, FEEDBACK_SUBSECTION, ENABLE_ATT, String.valueOf(feedback), false, String.valueOf(DEFAULT_FEEDBACK));
        XmlConfigSetter.setAttributeValue(configElement, DUMP_INTERVAL, TIME, String.valueOf(timeInterval), false, String.valueOf(DEFAULT_INTERVAL));
        // String.valueOf writes the enum name, for example "MINUTES". On reload toTimeUnit
        // lowercases this to "minutes", which matches, so the unit survives a save and load.
        // "DAYS" becomes "days", which falls through to DAYS.
        XmlConfigSetter.setAttributeValue(configElement, TIME_UNIT, VALUE, String.valueOf(timeUnit), false, DEFAULT_TIME_UNIT);
        XmlConfigSetter.setAttributeValue(configElement, ENVIRONMENT, VALUE, environment, false, DEFAULT_ENVIRONMENT);
        return configElement;
    }

    @Override
    public String getConfigSectionName() {
        return CONFIG_SECTION;
    }

    public boolean getFeedback() {
        return this.feedback;
    }

    public int getTimePeriod() {
        return this.timeInterval;
    }

    public TimeUnit getTimeUnit() {
        return this.timeUnit;
    }

    public String getEnvironment() {
        return this.environment;
    }

    public void setFeedback(boolean sendFeedback) {
        this.feedback = sendFeedback;
    }

    public void setPeriod(int time) {
        this.timeInterval = time;
    }

    /**
     * The text form is parsed by toTimeUnit; the overload below takes the enum directly.
     */
    public void setTimeUnit(String timeUnit) {
        this.timeUnit = toTimeUnit(timeUnit);
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public void setTimeUnit(TimeUnit timeUnit) {
        this.timeUnit = timeUnit;
    }

    @Override
    public void merge(Element element) throws Exception {
        super.mergeFirstChild(element);
    }

    /**
     * Matching ignores case: "m" or "minutes" gives MINUTES, "h" or "hours" gives HOURS, and
     * anything else, including "d", "s" or "seconds", gives DAYS. A null argument throws
     * NullPointerException at toLowerCase.
     */
    private TimeUnit toTimeUnit(String unit) {
        String unitLowerCase = unit.toLowerCase();
        if ("m".equals(unitLowerCase) || "minutes".equals(unitLowerCase)) {
            return TimeUnit.MINUTES;
        }
        if ("h".equals(unitLowerCase) || "hours".equals(unitLowerCase)) {
            return TimeUnit.HOURS;
        }
        return TimeUnit.DAYS;
    }
}

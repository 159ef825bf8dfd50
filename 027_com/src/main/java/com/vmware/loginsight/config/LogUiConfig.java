/*
 * Holds the "ui" configuration section: web UI display flags, the server name, the CSP header
 * string, four web server ports, a tolerance factor and bucket retention settings, each field
 * starting at its default. loadElement reads each setting from the "value" attribute of a child
 * element of the given XML element, handing the reader the field's current value along with the
 * child name. generateVisibleRoot goes the other way and builds a fresh "ui" element from the
 * fields, passing each value together with its default and the negated outputDefaults flag. Port
 * defaults depend on whether the process runs in a virtual appliance or a Docker container. Bucket
 * retention is kept in seconds and converted to and from a count plus a BucketRetentionUnit.
 */
package com.vmware.loginsight.config;

import com.vmware.loginsight.commons.VirtualApplianceUtils;
import com.vmware.loginsight.commons.collections.Pair;
import com.vmware.loginsight.commons.enums.BucketRetentionUnit;

import org.jdom.Element;

public class LogUiConfig extends SimpleWriteableSectionHandler
{
    
    /**
     * Used both as the name of the element built by generateVisibleRoot and as the value returned
     * by getConfigSectionName, so the two stay in step.
     */
    public final static String CONFIG_SECTION = "ui";

    /**
     * Every setting lives in an attribute of this name on a child element named by one of the key
     * constants below.
     */
    private final static String ATT_VALUE = "value";

    private final static String SEARCH_SHOW_TIME_TAKEN = "search-show-time-taken";
    private final static String CHART_SHOW_TIME_TAKEN = "chart-show-time-taken";
    private final static String PIQL_SHOW_TIME_TAKEN = "piql-show-time-taken";
    private final static String SHOW_PIQL_PAGE = "show-piql-page";
    private final static String SHOW_COMPARE_QUERY = "show-compare-query";
    private final static String DISABLE_SEARCH_AUTOCOMPLETE = "disable-search-autocomplete";

    /**
     * Unlike most keys below, this one is private, so other classes cannot refer to the CSP child
     * element by this constant.
     */
    private final static String CSP_HEADER = "csp-header";

    /**
     * These keys are public, so other code can name the same child elements this class reads and
     * writes.
     */
    public final static String WEBUI_SERVER_NAME = "webui-server-name";
    public final static String WEBUI_PORT = "webui-port";
    public final static String WEBUI_SECURE_PORT = "webui-secure-port";
    public final static String WEBUI_SHUTDOWN_PORT = "webui-shutdown-port";
    public final static String WEBUI_AJP_PORT = "webui-ajp-port";
    public final static String ENGLISH_ONLY = "english-only";
    public final static String ENABLE_NEW_AGENT_UI = "enable-new-agent-ui";
    public final static String ENABLE_SESSION_SHARING = "enable-session-sharing";
    public final static String OSI_COUNT_TOLERANCE_FACTOR = "osi-count-tolerance-factor";
    public final static String ENABLE_WORKER_FULL_UI = "enable-worker-full-ui";
    public final static String ENABLE_IMPERSONATE = "enable-impersonate";

    /**
     * Both retention keys name child elements in the same "ui" section, not separate sections,
     * despite the suffix.
     */
    public final static String BUCKET_RETENTION_PERIOD_SECTION = "bucket-retention-period";
    public final static String BUCKET_RETENTION_ENABLED_SECTION = "bucket-retention-enabled";

    public final static String ANTICLICKJACKING_ENABLED_SECTION = "anticlickjacking-enabled";

    public final static String SAME_SITE_ENABLED_SECTION = "same-site-enabled";

    public final static String HSTSPRELOAD_SECTION= "hsts-preload";
    
    protected final static boolean DEFAULT_SEARCH_SHOWTIME = false;
    protected final static boolean DEFAULT_CHART_SHOWTIME = false;
    protected final static boolean DEFAULT_PIQL_SHOWTIME = false;
    protected final static boolean DEFAULT_PIQL_SHOW = false;
    protected final static boolean DEFAULT_COMPARE_QUERY_SHOW = true;
    /**
     * isDefaultServerName compares against this placeholder to tell whether a real name has been
     * configured.
     */
    protected final static String DEFAULT_WEBUI_SERVER_NAME = "changeme.example.com";
    /**
     * Written out as the CSP header text unless replaced through the csp-header child element.
     */
    protected final static String DEFAULT_CSP_HEADER =  "default-src 'self'";
    protected final static boolean DEFAULT_DISABLE_SEARCH_AUTOCOMPLETE = false;
    protected final static boolean DEFAULT_ENGLISH_ONLY = false;
    protected final static boolean DEFAULT_ENABLE_NEW_AGENT_UI = true;
    protected final static boolean DEFAULT_ENABLE_SESSION_SHARING = true;
    protected final static double DEFAULT_OSI_COUNT_TOLERANCE_FACTOR = 1.33;
    protected final static boolean DEFAULT_ENABLE_WORKER_FULL_UI = false;
    protected final static boolean DEFAULT_ENABLE_IMPERSONATE = false;
    // 360 days in seconds
    protected final static int DEFAULT_BUCKET_RETENTION_PERIOD_SEC = 31104000;
    /**
     * Retention is off unless enabled by configuration or setBucketRetentionEnabled, and
     * getBucketRetentionEnabled also checks the period.
     */
    protected final static boolean DEFAULT_BUCKET_RETENTION_ENABLED = false;
    protected final static boolean DEFAULT_ANTICLICKJACKING_ENABLED = false;
    protected final static boolean DEFAULT_SAME_SITE_ENABLED = false;
    protected final static boolean DEFAULT_HSTSPRELOAD = false;

    //ports
    private final static int DEFAULT_WEBUI_VA_PORT = 80;
    /**
     * Appliance and container defaults: 80 and 443 for the web ports; the shutdown and AJP ports
     * are the same as in the non-appliance set.
     */
    private final static int DEFAULT_WEBUI_VA_SECURE_PORT = 443;
    private final static int DEFAULT_WEBUI_VA_SHUTDOWN_PORT = 9006;
    private final static int DEFAULT_WEBUI_VA_AJP_PORT = 9007;

    /**
     * Non-appliance defaults differ only for the plain and secure web ports (9099 and 9443).
     */
    private final static int DEFAULT_WEBUI_NONVA_PORT = 9099;
    private final static int DEFAULT_WEBUI_NONVA_SECURE_PORT = 9443;
    private final static int DEFAULT_WEBUI_NONVA_SHUTDOWN_PORT = 9006;
    private final static int DEFAULT_WEBUI_NONVA_AJP_PORT = 9007;
    
    /**
     * Fields start at their defaults, so an instance that never loads an element still answers
     * every getter.
     */
    private boolean searchShowTimeTaken = DEFAULT_SEARCH_SHOWTIME;
    private boolean chartShowTimeTaken = DEFAULT_CHART_SHOWTIME;
    private boolean piqlShowTimeTaken = DEFAULT_PIQL_SHOWTIME;
    private boolean showPiqlPage = DEFAULT_PIQL_SHOW;
    private boolean showCompareQuery = DEFAULT_COMPARE_QUERY_SHOW;
    private String webuiServerName = DEFAULT_WEBUI_SERVER_NAME;
    private String cspHeader = DEFAULT_CSP_HEADER;
    private boolean disableSearchAutocomplete = DEFAULT_DISABLE_SEARCH_AUTOCOMPLETE;
    private boolean englishOnly = DEFAULT_ENGLISH_ONLY;
    private boolean enableNewAgentUi = DEFAULT_ENABLE_NEW_AGENT_UI;
    private boolean enableSessionSharing = DEFAULT_ENABLE_SESSION_SHARING;
    private double osiCountToleranceFactor = DEFAULT_OSI_COUNT_TOLERANCE_FACTOR;
    private boolean enableWorkerFullUi = DEFAULT_ENABLE_WORKER_FULL_UI;

    /**
     * These initializers run once for each new instance, so the environment check happens at
     * construction time and the result is fixed until a load or setter changes it.
     */
    private int webuiPort = getDefaultPortForCurrentEnvironment();
    private int webuiSecurePort = getDefaultSecurePortForCurrentEnvironment();
    private int webuiShutdownPort = getDefaultShutdownPortForCurrentEnvironment();
    private int webuiAJPPort = getDefaultAJPPortForCurrentEnvironment();

    private boolean enableImpersonate = DEFAULT_ENABLE_IMPERSONATE;

    /**
     * Held as a long so a count multiplied by a unit's seconds fits; the int default widens on
     * assignment.
     */
    private long bucketRetentionPeriodSec = DEFAULT_BUCKET_RETENTION_PERIOD_SEC;
    private boolean bucketRetentionEnabled = DEFAULT_BUCKET_RETENTION_ENABLED;

    private boolean anticlickjackingEnabled = DEFAULT_ANTICLICKJACKING_ENABLED;

    private boolean sameSiteEnabled = DEFAULT_SAME_SITE_ENABLED;

    private boolean hstspreload = DEFAULT_HSTSPRELOAD;

    /**
     * Each field is assigned from its own child element, so the statements are independent and
     * their order does not matter; a field whose child is absent is handed its current value,
     * which is the default on a fresh instance or an earlier value otherwise.
     */
    @Override
    protected void loadElement(Element element) throws InvalidConfigException
    {
        searchShowTimeTaken = XmlConfigReader.readBooleanAttribute(element, SEARCH_SHOW_TIME_TAKEN, ATT_VALUE, searchShowTimeTaken);
        chartShowTimeTaken = XmlConfigReader.readBooleanAttribute(element, CHART_SHOW_TIME_TAKEN, ATT_VALUE, chartShowTimeTaken);
        piqlShowTimeTaken = XmlConfigReader.readBooleanAttribute(element, PIQL_SHOW_TIME_TAKEN, ATT_VALUE, piqlShowTimeTaken);
        showPiqlPage = XmlConfigReader.readBooleanAttribute(element, SHOW_PIQL_PAGE, ATT_VALUE, showPiqlPage);
        showCompareQuery = XmlConfigReader.readBooleanAttribute(element, SHOW_COMPARE_QUERY, ATT_VALUE, showCompareQuery);
        disableSearchAutocomplete = XmlConfigReader.readBooleanAttribute(element, DISABLE_SEARCH_AUTOCOMPLETE, ATT_VALUE, disableSearchAutocomplete);
        englishOnly = XmlConfigReader.readBooleanAttribute(element, ENGLISH_ONLY, ATT_VALUE, englishOnly);
        enableNewAgentUi = XmlConfigReader.readBooleanAttribute(element, ENABLE_NEW_AGENT_UI, ATT_VALUE, enableNewAgentUi);
        enableSessionSharing = XmlConfigReader.readBooleanAttribute(element, ENABLE_SESSION_SHARING, ATT_VALUE, enableSessionSharing);
        // The tolerance factor is the only setting read as a double.
        osiCountToleranceFactor = XmlConfigReader.readDoubleAttribute(element, OSI_COUNT_TOLERANCE_FACTOR, ATT_VALUE, osiCountToleranceFactor);
        enableWorkerFullUi = XmlConfigReader.readBooleanAttribute(element, ENABLE_WORKER_FULL_UI, ATT_VALUE, enableWorkerFullUi);

        // Server name and CSP header are taken as plain strings with no validation here.
        webuiServerName = XmlConfigReader.readStringAttribute(element, WEBUI_SERVER_NAME, ATT_VALUE, webuiServerName);
        cspHeader = XmlConfigReader.readStringAttribute(element, CSP_HEADER, ATT_VALUE, cspHeader);

        // Ports are read as ints with no range check in this method; their starting values come
        // from the environment-dependent defaults.
        webuiPort = XmlConfigReader.readIntAttribute(element, WEBUI_PORT, ATT_VALUE, webuiPort);
        webuiSecurePort = XmlConfigReader.readIntAttribute(element, WEBUI_SECURE_PORT, ATT_VALUE, webuiSecurePort);
        webuiShutdownPort = XmlConfigReader.readIntAttribute(element, WEBUI_SHUTDOWN_PORT, ATT_VALUE, webuiShutdownPort);
        webuiAJPPort = XmlConfigReader.readIntAttribute(element, WEBUI_AJP_PORT, ATT_VALUE, webuiAJPPort);

        enableImpersonate = XmlConfigReader.readBooleanAttribute(element, ENABLE_IMPERSONATE, ATT_VALUE, enableImpersonate);

        // Read as seconds directly; a zero or negative value can be stored this way, unlike
        // through setBucketRetentionWithUnit, which never stores a non-positive count.
        bucketRetentionPeriodSec = XmlConfigReader.readLongAttribute(element, BUCKET_RETENTION_PERIOD_SECTION, ATT_VALUE, bucketRetentionPeriodSec);
        bucketRetentionEnabled = XmlConfigReader.readBooleanAttribute(element, BUCKET_RETENTION_ENABLED_SECTION, ATT_VALUE, bucketRetentionEnabled);

        anticlickjackingEnabled = XmlConfigReader.readBooleanAttribute(element, ANTICLICKJACKING_ENABLED_SECTION, ATT_VALUE, anticlickjackingEnabled);

        sameSiteEnabled = XmlConfigReader.readBooleanAttribute(element, SAME_SITE_ENABLED_SECTION, ATT_VALUE, sameSiteEnabled);

        hstspreload = XmlConfigReader.readBooleanAttribute(element, HSTSPRELOAD_SECTION, ATT_VALUE, hstspreload);
    }

    public boolean getSearchShowTimeTaken()
    {
        return searchShowTimeTaken;
    }

    public boolean getChartShowTimeTaken()
    {
        return chartShowTimeTaken;
    }

    public boolean getPiqlShowTimeTaken()
    {
        return piqlShowTimeTaken;
    }

    public boolean getShowPiqlPage()
    {
        return showPiqlPage;
    }

    public boolean getShowCompareQuery()
    {
        return showCompareQuery;
    }

    public String getWebuiServerName(){
        return webuiServerName;
    }

    public String getCspHeader(){
        return cspHeader;
    }

    /**
     * Calls equals on the constant, so a null server name yields false instead of throwing.
     */
    public boolean isDefaultServerName(){
        return DEFAULT_WEBUI_SERVER_NAME.equals(webuiServerName);
    }

    public boolean getDisableSearchAutocomplete()
    {
        return disableSearchAutocomplete;
    }

    public void setDisableSearchAutocomplete(boolean disable)
    {
        this.disableSearchAutocomplete = disable;
    }

    public boolean getEnglishOnly()
    {
        return englishOnly;
    }

    public boolean getEnableNewAgentUi()
    {
        return enableNewAgentUi;
    }

    public boolean getEnableSessionSharing() {
        return enableSessionSharing;
    }
        
    public double getOSICountToleranceFactor()
    {
        return osiCountToleranceFactor;
    }

    public boolean getEnableWorkerFullUi()
    {
        return enableWorkerFullUi;
    }

    public void setEnglishOnly(boolean englishOnly)
    {
        this.englishOnly = englishOnly;
    }

    public void setEnableNewAgentUi(boolean enableNewAgentUi)
    {
        this.enableNewAgentUi = enableNewAgentUi;
    }

    public void setEnableSessionSharing(boolean enableSessionSharing) {
        this.enableSessionSharing = enableSessionSharing;
    }

    public void setOSICountToleranceFactor(double osiCountToleranceFactor) {
        this.osiCountToleranceFactor = osiCountToleranceFactor;
    }

    public void setEnableWorkerFullUi(boolean enableWorkerFullUi)
    {
        this.enableWorkerFullUi = enableWorkerFullUi;
    }

    /**
     * Compares with the literal 80, not the environment default, so the non-appliance default 9099
     * gives ":9099" while 80 gives "" for building URLs.
     */
    public String getPortUrlSuffix(){
        if(webuiPort != 80){
            return ":" + webuiPort;
        }
        return "";
    }

    /**
     * Same rule for HTTPS with 443: 9443 gives ":9443", 443 gives "".
     */
    public String getSecurePortUrlSuffix(){
        if(webuiSecurePort != 443){
            return ":" + webuiSecurePort;
        }
        return "";
    }

    /**
     * A count of zero or less resets the period to the 360-day default and turns retention off,
     * without touching unit, so unit may then be null. A positive count stores num times the
     * unit's seconds and leaves the enabled flag as it was. The product is not range-checked; one
     * beyond Long.MAX_VALUE wraps around.
     */
    public void setBucketRetentionWithUnit(long num, BucketRetentionUnit unit){
        if(num <= 0){
            bucketRetentionPeriodSec = DEFAULT_BUCKET_RETENTION_PERIOD_SEC;
            bucketRetentionEnabled = false;
        }
        else{
            bucketRetentionPeriodSec = num * unit.getSecValue();
        }
    }

    /**
     * Converts stored seconds back into a count and the unit chosen by closestUnit, using integer
     * division, so any remainder is dropped: with a unit worth 60 seconds, 150 seconds comes back
     * as 2.
     */
    public Pair<Long, BucketRetentionUnit> getBucketRetentionWithUnit(){
        // A non-positive period, reachable only through loadElement or a wrapped product, is
        // reported as the default period rather than as zero or a negative count.
        if( bucketRetentionPeriodSec <= 0 ){
            long defaultSec = DEFAULT_BUCKET_RETENTION_PERIOD_SEC;
            BucketRetentionUnit unit = BucketRetentionUnit.closestUnit(defaultSec);
            long bucketRetentionVal = defaultSec / unit.getSecValue();

            return new Pair<Long, BucketRetentionUnit>(bucketRetentionVal, unit);
        }
        BucketRetentionUnit unit = BucketRetentionUnit.closestUnit(bucketRetentionPeriodSec);
        return new Pair<Long, BucketRetentionUnit>(bucketRetentionPeriodSec / unit.getSecValue(), unit);
    }

    public long getBucketRetentionPeriodSec(){
        return this.bucketRetentionPeriodSec;
    }

    /**
     * A negative period reports retention as off whatever the flag says; a period of exactly zero
     * still passes this check.
     */
    public boolean getBucketRetentionEnabled(){
        return this.bucketRetentionEnabled && bucketRetentionPeriodSec >= 0;
    }

    /**
     * Sets only the flag; since setBucketRetentionWithUnit clears it for a non-positive count, set
     * the period first and the flag afterwards.
     */
    public void setBucketRetentionEnabled(boolean enabled){
        bucketRetentionEnabled = enabled;
    }

    public int getWebuiPort(){
        return this.webuiPort;
    }
    public void setWebuiPort(int port){
        webuiPort = port;
    }

    public int getWebuiSecurePort(){
        return this.webuiSecurePort;
    }

    public void setWebuiSecurePort(int port){
        webuiSecurePort = port;
    }

    public int getWebuiShutdownPort(){
        return webuiShutdownPort;
    }

    public void setWebuiShutdownPort(int port){
        webuiShutdownPort = port;
    }

    public int getWebuiAJPPort(){
        return webuiAJPPort;
    }

    public void setWebuiAJPPort(int port){
        webuiAJPPort = port;
    }

    public void setShowPiqlPage(boolean show)
    {
        this.showPiqlPage = show;
    }

    public void setSearchShowTimeTaken(boolean show)
    {
        this.searchShowTimeTaken = show;
    }

    public void setChartShowTimeTaken(boolean show)
    {
        this.chartShowTimeTaken = show;
    }

    public void setPiqlShowTimeTaken(boolean show)
    {
        this.piqlShowTimeTaken = show;
    }

    public void setWebuiServerName(String name)
    {
        this.webuiServerName = name;
    }

    public boolean getEnableImpersonate()
    {
        return this.enableImpersonate;
    }

    public void setEnableImpersonate(boolean enable)
    {
        this.enableImpersonate = enable;
    }

    public boolean getAntiClickJackingEnabled(){
        return this.anticlickjackingEnabled;
    }
    /**
     * This class has no setter for the HSTS preload flag, so it changes only through loadElement.
     */
    public boolean getHstsPreload()
    {
        return this.hstspreload;
    }

    public void setAntiClickJackingEnabled(boolean enabled){
        this.anticlickjackingEnabled = enabled;
    }

    public boolean getSameSiteEnabled(){
        return this.sameSiteEnabled;
    }

    public void setSameSiteEnabled(boolean enabled){
        this.sameSiteEnabled = enabled;
    }

    /**
     * Only the settings below are written; the three show-time-taken flags, the PIQL page flag and
     * the compare-query flag are read by loadElement but not written to this element.
     */
    @Override
    public Element generateVisibleRoot(boolean outputDefaults) {
        
        // A new element is built on every call, so the returned tree is separate from any element
        // previously loaded.
        final Element configElement = new Element(CONFIG_SECTION);

        // Booleans and numbers are turned into text with String.valueOf, so both the value and its
        // default are passed as strings such as "false" or "1.33".
        XmlConfigSetter.setAttributeValue(configElement, DISABLE_SEARCH_AUTOCOMPLETE, ATT_VALUE, String.valueOf(disableSearchAutocomplete), !outputDefaults, String.valueOf(DEFAULT_DISABLE_SEARCH_AUTOCOMPLETE));
        XmlConfigSetter.setAttributeValue(configElement, ENGLISH_ONLY, ATT_VALUE, String.valueOf(englishOnly), !outputDefaults, String.valueOf(DEFAULT_ENGLISH_ONLY));
        XmlConfigSetter.setAttributeValue(configElement, ENABLE_NEW_AGENT_UI, ATT_VALUE, String.valueOf(enableNewAgentUi), !outputDefaults, String.valueOf(DEFAULT_ENABLE_NEW_AGENT_UI));
        XmlConfigSetter.setAttributeValue(configElement, ENABLE_SESSION_SHARING, ATT_VALUE, String.valueOf(enableSessionSharing), !outputDefaults, String.valueOf(DEFAULT_ENABLE_SESSION_SHARING));
        XmlConfigSetter.setAttributeValue(configElement, OSI_COUNT_TOLERANCE_FACTOR, ATT_VALUE, String.valueOf(osiCountToleranceFactor), !outputDefaults, String.valueOf(DEFAULT_OSI_COUNT_TOLERANCE_FACTOR));
        XmlConfigSetter.setAttributeValue(configElement, ENABLE_WORKER_FULL_UI, ATT_VALUE, String.valueOf(enableWorkerFullUi), !outputDefaults, String.valueOf(DEFAULT_ENABLE_WORKER_FULL_UI));

        XmlConfigSetter.setAttributeValue(configElement, WEBUI_SERVER_NAME, ATT_VALUE, webuiServerName, !outputDefaults, DEFAULT_WEBUI_SERVER_NAME);
        XmlConfigSetter.setAttributeValue(configElement, CSP_HEADER, ATT_VALUE, cspHeader, !outputDefaults, DEFAULT_CSP_HEADER);

        // Port defaults are computed again here from the environment, so each port is paired with
        // the default that applies to the environment where this runs.
        XmlConfigSetter.setAttributeValue(configElement, WEBUI_PORT, ATT_VALUE, String.valueOf(webuiPort), !outputDefaults, String.valueOf(getDefaultPortForCurrentEnvironment()));
        XmlConfigSetter.setAttributeValue(configElement, WEBUI_SECURE_PORT, ATT_VALUE, String.valueOf(webuiSecurePort), !outputDefaults, String.valueOf(getDefaultSecurePortForCurrentEnvironment()));
        XmlConfigSetter.setAttributeValue(configElement, WEBUI_SHUTDOWN_PORT, ATT_VALUE, String.valueOf(webuiShutdownPort), !outputDefaults, String.valueOf(getDefaultShutdownPortForCurrentEnvironment()));
        XmlConfigSetter.setAttributeValue(configElement, WEBUI_AJP_PORT, ATT_VALUE, String.valueOf(webuiAJPPort), !outputDefaults, String.valueOf(getDefaultAJPPortForCurrentEnvironment()));

        XmlConfigSetter.setAttributeValue(configElement, ENABLE_IMPERSONATE, ATT_VALUE, String.valueOf(enableImpersonate), !outputDefaults, String.valueOf(DEFAULT_ENABLE_IMPERSONATE));

        // The period is written in raw seconds, the same form loadElement reads back.
        XmlConfigSetter.setAttributeValue(configElement, BUCKET_RETENTION_PERIOD_SECTION, ATT_VALUE, String.valueOf(bucketRetentionPeriodSec), !outputDefaults, String.valueOf(DEFAULT_BUCKET_RETENTION_PERIOD_SEC));
        XmlConfigSetter.setAttributeValue(configElement, BUCKET_RETENTION_ENABLED_SECTION, ATT_VALUE, String.valueOf(bucketRetentionEnabled), !outputDefaults, String.valueOf(DEFAULT_BUCKET_RETENTION_ENABLED));

        XmlConfigSetter.setAttributeValue(configElement, ANTICLICKJACKING_ENABLED_SECTION, ATT_VALUE, String.valueOf(anticlickjackingEnabled), !outputDefaults, String.valueOf(DEFAULT_ANTICLICKJACKING_ENABLED));

        XmlConfigSetter.setAttributeValue(configElement, SAME_SITE_ENABLED_SECTION, ATT_VALUE, String.valueOf(sameSiteEnabled), !outputDefaults, String.valueOf(DEFAULT_SAME_SITE_ENABLED));

        XmlConfigSetter.setAttributeValue(configElement, HSTSPRELOAD_SECTION, ATT_VALUE, String.valueOf(hstspreload), !outputDefaults, String.valueOf(DEFAULT_HSTSPRELOAD));

        return configElement;
    }

    @Override
    public String getConfigSectionName() {
        return CONFIG_SECTION;
    }

    /**
     * Appliance or Docker gives 80; any other environment gives 9099. The three methods below make
     * the same choice for the other ports.
     */
    protected static int getDefaultPortForCurrentEnvironment(){
        return VirtualApplianceUtils.isVirtualAppliance() || VirtualApplianceUtils.isDockerContainer() ? DEFAULT_WEBUI_VA_PORT : DEFAULT_WEBUI_NONVA_PORT;
    }

    protected static int getDefaultSecurePortForCurrentEnvironment(){
        return VirtualApplianceUtils.isVirtualAppliance() || VirtualApplianceUtils.isDockerContainer() ? DEFAULT_WEBUI_VA_SECURE_PORT :  DEFAULT_WEBUI_NONVA_SECURE_PORT;
    }

    /**
     * Both branches give 9006, so the shutdown default is the same in every environment.
     */
    protected static int getDefaultShutdownPortForCurrentEnvironment(){
        return VirtualApplianceUtils.isVirtualAppliance() || VirtualApplianceUtils.isDockerContainer()? DEFAULT_WEBUI_VA_SHUTDOWN_PORT :  DEFAULT_WEBUI_NONVA_SHUTDOWN_PORT;
    }

    protected static int getDefaultAJPPortForCurrentEnvironment(){
        return VirtualApplianceUtils.isVirtualAppliance() || VirtualApplianceUtils.isDockerContainer() ? DEFAULT_WEBUI_VA_AJP_PORT :  DEFAULT_WEBUI_NONVA_AJP_PORT;
    }

    /**
     * Merging hands the root to the superclass's mergeFirstChild; nothing in this class's fields
     * is touched directly here.
     */
    @Override
    public void merge(final Element root) throws Exception{
        super.mergeFirstChild(root);
    }
}

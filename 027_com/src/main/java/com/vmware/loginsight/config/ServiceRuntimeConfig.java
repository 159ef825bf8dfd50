/*
 * Keeps per-service process settings (heap sizes, thread stack size, JVM arguments, cache sizes,
 * connection limits and an optional command) as a list of ServiceRuntimeConfigParams, read from
 * and written to the "service-runtime" XML section. load and merge both run through loadParams,
 * which finds or creates the entry for each service element; load clears the list first, while
 * merge changes only the attributes present. store writes an attribute only when it is set and
 * differs from the service default, unless outputDefaults is true. getFullCommandForService
 * assembles the launch command from these values, using RAM-based values from Oshi for any heap
 * size left unset.
 */
package com.vmware.loginsight.config;

import com.vmware.loginsight.commons.Errors;
import com.vmware.loginsight.commons.NumericalUtils;
import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.commons.collections.TinyMap;
import com.vmware.loginsight.services.ServiceName;
import com.vmware.loginsight.services.StrataService;
import com.vmware.loginsight.services.StrataServices;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

import oshi.SystemInfo;

/**
 * Class representing Strata services configured programmatically.
 */
public class ServiceRuntimeConfig implements IConfigSectionHandler {
    /**
     * One entry per service, found by linear search in getParamsForService; loadParams adds an
     * entry only when none exists yet for that service, so a service appears at most once when
     * filled that way.
     */
    private List<ServiceRuntimeConfigParams> params;

    /**
     * Returned for every service without an entry in DEFAULT_CONNECTION_MAP, and compared against
     * in store to decide whether max-connections is written.
     */
    public static final int DEFAULT_MAX_CONNECTIONS = -1; //autoset

    private static final String SERVICE_TAG = "service";
    private static final String NAME_ATT = "name";
    private static final String MAX_CONNECT_ATT = "max-connections";
    private static final String MAX_HEAP_ATT = "max-heap";
    private static final String MIN_HEAP_ATT = "min-heap";
    private static final String THREAD_STACK_SIZE_ATT = "thread-stack-size";
    private static final String JVM_ARGS_ATT = "jvm-args";
    private static final String MAX_CACHE_ATT = "max-cache";
    private static final String MAX_DISK_CACHE_ATT = "max-disk-cache";
    private static final String COMMAND_ATT = "command";

    public static final String CONFIG_SECTION = "service-runtime";

    public static final int DEFAULT_MAX_CACHE_MB = 10;
    public static final int DEFAULT_MAX_DISK_CACHE_MB = 100;
    public static final String DEFAULT_JVM_ARGS = "";

    /**
     * Daemon defaults, in the units the map lookups return (heap and cache values in megabytes).
     * DAEMON_MAX_HEAP_DEFAULT also serves as the pivot in getAutoTunedMinHeapValue.
     */
    protected static final int DAEMON_MAX_HEAP_DEFAULT = 16384;
    protected static final int DAEMON_MIN_HEAP_DEFAULT = 16384;
    protected static final int DAEMON_THREAD_STACK_SIZE_DEFAULT = 256;
    /**
     * Used in store only as the comparison value for jvm-args: matching args are left out of the
     * XML unless outputDefaults is true. It is never put into the launch command by itself.
     */
    protected static final String DAEMON_JVM_ARGS_DEFAULT = "-Xmn1024M -XX:+UseG1GC -XX:G1RSetUpdatingPauseTimePercent=5 " +
            "-XX:MaxGCPauseMillis=400 -XX:+ScavengeBeforeFullGC -XX:TargetSurvivorRatio=80 -XX:SurvivorRatio=8 " +
            "-XX:MaxTenuringThreshold=15 -XX:+UseCompressedOops -XX:+OptimizeStringConcat -XX:+AlwaysPreTouch";
    protected static final int DAEMON_MAX_CACHE_DEFAULT = 200;
    protected static final int DAEMON_MAX_DISK_CACHE_DEFAULT = 5000;

    /**
     * Hard coded max connection size for Strata services.
     */
    private static final Map<String, Integer> DEFAULT_CONNECTION_MAP = new TinyMap<>();
    /**
     * Keyed by service internal name. The static block fills them for the daemon service only, so
     * every other service falls through to the fallback in the matching getDefault* method.
     */
    private static final Map<String, Integer> DEFAULT_MAX_HEAP_MAP = new TinyMap<>();
    private static final Map<String, Integer> DEFAULT_MIN_HEAP_MAP = new TinyMap<>();
    private static final Map<String, Integer> DEFAULT_THREAD_STACK_SIZE_MAP = new TinyMap<>();
    private static final Map<String, String> DEFAULT_JVM_ARGS_MAP = new TinyMap<>();
    private static final Map<String, Integer> DEFAULT_CACHE_MAP = new TinyMap<>();
    private static final Map<String, Integer> DEFAULT_DISK_CACHE_MAP = new TinyMap<>();

    static {
        DEFAULT_MAX_HEAP_MAP.put(ServiceName.DAEMON_SERVICE.getInternalName(), DAEMON_MAX_HEAP_DEFAULT);
        DEFAULT_MIN_HEAP_MAP.put(ServiceName.DAEMON_SERVICE.getInternalName(), DAEMON_MIN_HEAP_DEFAULT);
        DEFAULT_THREAD_STACK_SIZE_MAP.put(ServiceName.DAEMON_SERVICE.getInternalName(), DAEMON_THREAD_STACK_SIZE_DEFAULT);
        DEFAULT_JVM_ARGS_MAP.put(ServiceName.DAEMON_SERVICE.getInternalName(), DAEMON_JVM_ARGS_DEFAULT);
        DEFAULT_CACHE_MAP.put(ServiceName.DAEMON_SERVICE.getInternalName(), DAEMON_MAX_CACHE_DEFAULT);
        DEFAULT_DISK_CACHE_MAP.put(ServiceName.DAEMON_SERVICE.getInternalName(), DAEMON_MAX_DISK_CACHE_DEFAULT);
    }

    /**
     * Starts with no services configured; every *ForService getter then falls back to defaults.
     */
    public ServiceRuntimeConfig() {
        this.params = new ArrayList<>();
    }

    /**
     * Copies the list, not its elements: both configs then share the same
     * ServiceRuntimeConfigParams objects, so changing one entry shows through both.
     */
    public ServiceRuntimeConfig(ServiceRuntimeConfig that) {
        this.params = new ArrayList<>(that.params);
    }

    /**
     * Returns the live list, so callers that change it change this config directly.
     */
    public List<ServiceRuntimeConfigParams> getParams() {
        return params;
    }

    public void setParams(List<ServiceRuntimeConfigParams> params) {
        // A null list is replaced with an empty one, so the loops in store, loadParams and
        // getParamsForService never see null.
        if (params == null) {
            params = new ArrayList<>();
        }
        this.params = params;
    }

    @Override
    public void load(Element element) throws Exception {
        // Dropping existing entries first means services missing from the element lose their
        // settings, unlike merge.
        params.clear();
        loadParams(element, false);
    }

    @Override
    public void merge(Element element) throws Exception {
        // When the element asks for its children to be overwritten, merge acts exactly like load;
        // otherwise only attributes that are present and non-empty change existing entries.
        if (XmlConfigReader.overwriteChildren(element)) {
            load(element);
        } else {
            loadParams(element, true);
        }
    }

    /**
     * Given a Jdom element and flag indicating this is a merge operation or not, load the runtime config params.
     * If element does not have a given attribute then the default value is loaded instead. That value is either at a
     * config level or is from default hash maps.
     * @param element contains config info to be loaded.
     * @throws Exception
     */
    private void loadParams(Element element, boolean merge) throws Exception {
        // Only children tagged "service" are read; others are skipped silently. If two elements
        // name the same service, the second finds the entry created by the first and updates it.
        List<Element> serviceEls = element.getChildren();

        for (Element serviceEl : serviceEls) {
            if (!serviceEl.getName().equals(SERVICE_TAG)) {
                continue;
            }

            String name = serviceEl.getAttributeValue(NAME_ATT);
            StrataService strataService = StrataServices.getServiceFromName(name);
            ServiceRuntimeConfigParams param = getParamsForService(strataService);

            // Records whether the entry is already in params, so a newly built one is added only
            // once, after all its attributes are applied.
            boolean exists = true;
            if (param == null) {
                param = new ServiceRuntimeConfigParams(strataService);
                exists = false;
            }

            String maxHeapStr = serviceEl.getAttributeValue(MAX_HEAP_ATT);
            // In load mode the value is always assigned, so a missing attribute resets the field
            // to the service default passed as the parseInt fallback (16384 MB for the daemon, -1
            // otherwise). In merge mode a missing or empty attribute leaves the earlier value
            // alone.
            if (!merge || StringUtils.notEmpty(maxHeapStr)) {
                int maxHeap = NumericalUtils.parseInt(maxHeapStr, getDefaultMaxHeapSize(strataService));
                param.setMaxHeap(maxHeap);
            }

            String minHeapStr = serviceEl.getAttributeValue(MIN_HEAP_ATT);
            if (!merge || StringUtils.notEmpty(minHeapStr)) {
                int minHeap = NumericalUtils.parseInt(minHeapStr, getDefaultMinHeapSize(strataService));
                param.setMinHeap(minHeap);
            }
            String threadStackSizeStr = serviceEl.getAttributeValue(THREAD_STACK_SIZE_ATT);
            if (!merge || StringUtils.notEmpty(threadStackSizeStr)) {
                int threadStackSize = NumericalUtils.parseInt(threadStackSizeStr, getDefaultThreadStackSize(strataService));
                param.setThreadStackSize(threadStackSize);
            }

            String jvmArgs = serviceEl.getAttributeValue(JVM_ARGS_ATT);
            // Unlike the numeric fields there is no default fallback: in load mode a missing
            // attribute stores whatever getAttributeValue returned, and getJVMArgsForService turns
            // null into "".
            if (!merge || StringUtils.notEmpty(jvmArgs)) {
                param.setJVMArgs(jvmArgs);
            }

            String maxCacheStr = serviceEl.getAttributeValue(MAX_CACHE_ATT);
            if (!merge || StringUtils.notEmpty(maxCacheStr)) {
                int maxCache = NumericalUtils.parseInt(maxCacheStr, getDefaultCache(strataService));
                param.setMaxCache(maxCache);
            }

            String maxDiskCacheStr = serviceEl.getAttributeValue(MAX_DISK_CACHE_ATT);
            if (!merge || StringUtils.notEmpty(maxDiskCacheStr)) {
                int maxDiskCache = NumericalUtils.parseInt(maxDiskCacheStr, getDefaultDiskCache(strataService));
                param.setMaxDiskCache(maxDiskCache);
            }

            String maxConnectStr = serviceEl.getAttributeValue(MAX_CONNECT_ATT);
            if (!merge || StringUtils.notEmpty(maxConnectStr)) {
                int maxConnect = NumericalUtils.parseInt(maxConnectStr, getDefaultMaxConnections(strataService));
                param.setMaxConnections(maxConnect);
            }

            String command = serviceEl.getAttributeValue(COMMAND_ATT);
            // The command is taken only when non-empty, even in load mode, so an element without
            // it never clears a command.
            if (StringUtils.notEmpty(command)) {
                param.setCommand(command);
            }

            if (!exists) {
                params.add(param);
            }
        }
    }

    @Override
    public void store(OutputStream output, boolean outputDefaults) throws Exception {
        Element configElement = new Element(CONFIG_SECTION);

        for (ServiceRuntimeConfigParams param : params) {
            Element serviceEl = new Element(SERVICE_TAG);
            serviceEl.setAttribute(NAME_ATT, param.getStrataService().getInternalName());

            // A service with only its name and no other attribute is left out of the output.
            boolean writeEl = false; //don't write out if all the attributes are defaults

            // Each numeric attribute is written only when it was explicitly set and, unless
            // outputDefaults is true, differs from the service default. For example, a daemon
            // max-heap of 16384 is left out, while 20000 is written.
            if (param.getMaxConnectionsIsSet() && (outputDefaults || param.getMaxConnections() != getDefaultMaxConnections(param.getStrataService()))) {
                serviceEl.setAttribute(MAX_CONNECT_ATT, String.valueOf(param.getMaxConnections()));
                writeEl = true;
            }

            if (param.getMaxHeapIsSet() && (outputDefaults || param.getMaxHeap() != getDefaultMaxHeapSize(param.getStrataService()))) {
                serviceEl.setAttribute(MAX_HEAP_ATT, String.valueOf(param.getMaxHeap()));
                writeEl = true;
            }

            if (param.getMinHeapIsSet() && (outputDefaults || param.getMinHeap() != getDefaultMinHeapSize(param.getStrataService()))) {
                serviceEl.setAttribute(MIN_HEAP_ATT, String.valueOf(param.getMinHeap()));
                writeEl = true;
            }

            if (param.getThreadStackSizeIsSet() && (outputDefaults || param.getThreadStackSize() != getDefaultThreadStackSize(param.getStrataService()))) {
                serviceEl.setAttribute(THREAD_STACK_SIZE_ATT, String.valueOf(param.getThreadStackSize()));
                writeEl = true;
            }

            String jvmArgs = param.getJVMArgs();
            // JVM args count as set when non-empty. For services other than the daemon the
            // comparison is against DEFAULT_JVM_ARGS.
            if (StringUtils.notEmpty(jvmArgs) && (outputDefaults || !jvmArgs.equals(getDefaultJVMArgs(param.getStrataService())))) {
                serviceEl.setAttribute(JVM_ARGS_ATT, jvmArgs);
                writeEl = true;
            }

            if (param.getMaxCacheIsSet() && (outputDefaults || param.getMaxCache() != getDefaultCache(param.getStrataService()))) {
                serviceEl.setAttribute(MAX_CACHE_ATT, String.valueOf(param.getMaxCache()));
                writeEl = true;
            }

            if (param.getMaxDiskCacheIsSet() && (outputDefaults || param.getMaxDiskCache() != getDefaultDiskCache(param.getStrataService()))) {
                serviceEl.setAttribute(MAX_DISK_CACHE_ATT, String.valueOf(param.getMaxDiskCache()));
                writeEl = true;
            }

            String cmd = param.getCommand();
            // The command has no default, so any non-empty value is always written.
            if (StringUtils.notEmpty(cmd)) {
                serviceEl.setAttribute(COMMAND_ATT, cmd);
                writeEl = true;
            }

            if (writeEl) {
                configElement.addContent(serviceEl);
            }
        }

        // If no service produced an element, nothing at all is written to the stream, not even an
        // empty section tag.
        if (configElement.getContentSize() > 0) {
            new XMLOutputter(XML_OUTPUT_FORMAT).output(configElement, output);
        }
    }

    @Override
    public String getConfigSectionName() {
        return CONFIG_SECTION;
    }

    /**
     * Use Oshi API to determine amount of RAM installed. See oshi.SystemInfo.getHardware().getMemory().getTotal().
     * Return the number of megabytes that is half of that amount.
     * @return 0 returned if an exception is thrown by Oshi, otherwise value in megabytes returned.
     */
    private int getAutoTunedMaxHeapValue() {
        // Total RAM in bytes is turned into megabytes and halved. For example, 64 GiB gives 65536
        // MB and a result of 32768. On failure the error goes to Errors.printExceptionAndExit; 0
        // is returned only if that call returns.
        try {
            long totalMemMb = new SystemInfo().getHardware().getMemory().getTotal() / (1024 * 1024);
            return (int) totalMemMb / 2;
        } catch (Exception e) {
            Errors.printExceptionAndExit(Errors.DAEMON_CONFIGURATION_EXCEPTION, e);
        }

        return 0;
    }

    /**
     * Use Oshi API to determine amount of RAM installed. See oshi.SystemInfo.getHardware().getMemory().getTotal().
     * Return a value that is larger for larger servers but sublinear in the amount of RAM.
     * For smaller amounts of RAM, set initial JVM heap size to be half of the max heap size to reduce G1 initial mark pauses.
     * @return 0 returned if an exception is thrown by Oshi, otherwise value in megabytes returned.
     */
    private int getAutoTunedMinHeapValue() {
        try {
            // Below twice the pivot (the daemon max-heap default, 16384 MB) of RAM the result is
            // half of RAM; above it, only half of the excess is added. Example: 65536 MB gives
            // half 32768, min(32768, 16384) = 16384, plus (32768 - 16384) / 2 = 8192, total 24576,
            // which is under the max heap of 32768 and is returned. Example: 16384 MB gives 8192,
            // equal to the auto max heap.
            long totalMemMb = new SystemInfo().getHardware().getMemory().getTotal() / (1024 * 1024);
            long pivotMemMb = DEFAULT_MAX_HEAP_MAP.get(ServiceName.DAEMON_SERVICE.getInternalName()).longValue();
            long calculatedMinMb = Math.min(totalMemMb / 2, pivotMemMb) + Math.max((totalMemMb / 2) - pivotMemMb, 0) / 2;

            // Capping at the auto-tuned max heap keeps min heap from going past max heap. This
            // calls Oshi a second time.
            return (int) Math.min(calculatedMinMb, getAutoTunedMaxHeapValue());
        } catch (Exception e) {
            Errors.printExceptionAndExit(Errors.DAEMON_CONFIGURATION_EXCEPTION, e);
        }

        return 0;
    }

    /**
     * Return the full command associated with strata service.
     * @param service is the strata service related to configuration params.
     * @return the full command.
     */
    public String getFullCommandForService(StrataService service) {
        ServiceRuntimeConfigParams param = getParamsForService(service);
        // Starting with a space keeps the executable apart from what follows. With no entry for
        // the service the result is executable + " " + the service's arguments.
        String args = " ";

        if (param != null) {
            //if this is set then heap settings are ignored
            if (param.getCommand() != null) {
                return param.getCommand();
            }
            // The TOMCAT service never gets heap, stack or JVM arguments, even when an entry
            // exists for it.
            if (!StrataServices.TOMCAT.equals(service)) {
                args += (getMaxHeapArgForService(param) + " ");
                args += (getMinHeapArgForService(param) + " ");
                args += (getThreadStackSizeArgForService(param) + " ");
                String jvmArgs = getJVMArgsForService(param);
                if (!StringUtils.empty(jvmArgs)) {
                    args += (jvmArgs + " ");
                }
            }
        }

        return service.getCmdExecutable() + args + service.getCmdArguments();
    }

    /**
     * Public overloads look up the service's entry and hand it to the private versions, which
     * return "" when the service has no entry.
     */
    public String getMaxHeapArgForService(StrataService service) {
        return getMaxHeapArgForService(getParamsForService(service));
    }

    public String getMinHeapArgForService(StrataService service) {
        return getMinHeapArgForService(getParamsForService(service));
    }

    public String getThreadStackSizeArgForService(StrataService service) {
        return getThreadStackSizeArgForService(getParamsForService(service));
    }

    public String getJVMArgsForService(StrataService service) {
        return getJVMArgsForService(getParamsForService(service));
    }

    /**
     * If input param is set then its args are returned. Otherwise system will auto-determine an appropriate setting
     * for the strata service.
     * @param param contains user-configured params associated with strata service.
     * @return max heap args.
     */
    private String getMaxHeapArgForService(ServiceRuntimeConfigParams param) {
        if (param == null) {
            return "";
        }
        // An explicit max-heap wins; otherwise the value comes from RAM (half of total), not from
        // DEFAULT_MAX_HEAP_MAP.
        int maxHeap = param.getMaxHeapIsSet() ? param.getMaxHeap() : getAutoTunedMaxHeapValue();

        return param.getMaxHeapArg(maxHeap);
    }

    /**
     * If input param is set then its args are returned. Otherwise system will auto-determine an appropriate setting
     * for the strata service.
     * @param param contains user-configured params associated with strata service.
     * @return min heap args.
     */
    private String getMinHeapArgForService(ServiceRuntimeConfigParams param) {
        if (param == null) {
            return "";
        }
        // Falls back to the RAM-based value from getAutoTunedMinHeapValue, not to the map default.
        int minHeap = param.getMinHeapIsSet() ? param.getMinHeap() : getAutoTunedMinHeapValue();

        return param.getMinHeapArg(minHeap);
    }

    /**
     * If input param is set then its args are returned. Otherwise, generated args use hardcoded default thread stack
     * size.
     * @param param contains user-configured params associated with strata service.
     * @return thread stack size args.
     */
    private String getThreadStackSizeArgForService(ServiceRuntimeConfigParams param) {
        if (param == null) {
            return "";
        }
        // The fallback is the daemon constant (256) for every service;
        // DEFAULT_THREAD_STACK_SIZE_MAP is not consulted here.
        int threadStackSize = param.getThreadStackSizeIsSet() ? param.getThreadStackSize() : DAEMON_THREAD_STACK_SIZE_DEFAULT;

        return param.getThreadStackSizeArg(threadStackSize);
    }

    /**
     * If input param is set then its args are returned. Otherwise empty string is returned.
     * @param param contains user-configured params associated with strata service.
     * @return JVM args, userdefined or blank.
     */
    public String getJVMArgsForService(ServiceRuntimeConfigParams param) {
        // Covers both a missing entry and an entry whose jvm-args were never read, so callers can
        // always append the result.
        if (param == null || param.getJVMArgs() == null) {
            return "";
        }

        return param.getJVMArgs();
    }

    /**
     * Used when general configuration state needed without knowledge of how values were set i.e. in debug.
     * @param service whose heap config settings are desired.
     * @return Max heap value associated with service.
     */
    public int getMaxHeapForService(StrataService service) {
        // With no entry this returns the map default (16384 for the daemon, -1 otherwise), but an
        // entry with max-heap unset gets the RAM-based value, so the two cases can differ for the
        // same service.
        ServiceRuntimeConfigParams param = getParamsForService(service);
        if (param == null) {
            return getDefaultMaxHeapSize(service);
        } else {
            return param.getMaxHeapIsSet() ? param.getMaxHeap() : getAutoTunedMaxHeapValue();
        }
    }

    /**
     * Used when general configuration state needed without knowledge of how values were set i.e. in debug.
     * @param service whose heap config settings are desired.
     * @return Min heap value associated with service.
     */
    public int getMinHeapForService(StrataService service) {
        // Same split as getMaxHeapForService: map default without an entry, RAM-based value with
        // an unset entry.
        ServiceRuntimeConfigParams param = getParamsForService(service);
        if (param == null) {
            return getDefaultMinHeapSize(service);
        } else {
            return param.getMinHeapIsSet() ? param.getMinHeap() : getAutoTunedMinHeapValue();
        }
    }

    /**
     * Used when general configuration state needed without knowledge of how values were set i.e. in debug.
     * @param service whose thread stack size config settings are desired.
     * @return Thread stack size value associated with service.
     */
    public int getThreadStackSizeForService(StrataService service) {
        // Without an entry the per-service map is used (-1 for services not in it); with an unset
        // entry the daemon constant 256 is used for any service.
        ServiceRuntimeConfigParams param = getParamsForService(service);
        if (param == null) {
            return getDefaultThreadStackSize(service);
        } else {
            return param.getThreadStackSizeIsSet() ? param.getThreadStackSize() : DAEMON_THREAD_STACK_SIZE_DEFAULT;
        }
    }

    /**
     * @return max cache param for the service or system default.
     */
    public int getMaxCacheForService(StrataService service) {
        // Cache values fall back to the service default when there is no entry or the field was
        // never set (200 MB for the daemon, DEFAULT_MAX_CACHE_MB otherwise).
        ServiceRuntimeConfigParams param = getParamsForService(service);
        if (param == null || !param.getMaxCacheIsSet()) {
            return getDefaultCache(service);
        } else {
            return param.getMaxCache();
        }
    }

    /**
     * @return max disk cache param for the service or system default.
     */
    public int getMaxDiskCacheForService(StrataService service) {
        ServiceRuntimeConfigParams param = getParamsForService(service);
        if (param == null || !param.getMaxDiskCacheIsSet()) {
            return getDefaultDiskCache(service);
        } else {
            return param.getMaxDiskCache();
        }
    }

    /**
     * @return max connections param for the service or system default.
     */
    public int getMaxConnectionsForService(StrataService service) {
        // Unlike the other getters this does not check whether max-connections was set; an
        // existing entry's stored value is always returned.
        ServiceRuntimeConfigParams param = getParamsForService(service);
        return param == null ? getDefaultMaxConnections(service) : param.getMaxConnections();
    }

    /**
     * Each getDefault* method looks up the service's internal name and falls back to a class-wide
     * value. A null service also gets the fallback.
     */
    private int getDefaultMaxConnections(StrataService service) {
        if (service != null && DEFAULT_CONNECTION_MAP.containsKey(service.getInternalName())) {
            return DEFAULT_CONNECTION_MAP.get(service.getInternalName());
        }
        return DEFAULT_MAX_CONNECTIONS;
    }

    /**
     * -1 is the fallback for heap and stack sizes; for a service missing from the maps, loadParams
     * stores -1 when the attribute is absent in load mode.
     */
    private int getDefaultMaxHeapSize(StrataService service) {
        if (service != null && DEFAULT_MAX_HEAP_MAP.containsKey(service.getInternalName())) {
            return DEFAULT_MAX_HEAP_MAP.get(service.getInternalName());
        }
        return -1;
    }

    private int getDefaultMinHeapSize(StrataService service) {
        if (service != null && DEFAULT_MIN_HEAP_MAP.containsKey(service.getInternalName())) {
            return DEFAULT_MIN_HEAP_MAP.get(service.getInternalName());
        }
        return -1;
    }

    private int getDefaultThreadStackSize(StrataService service) {
        if (service != null && DEFAULT_THREAD_STACK_SIZE_MAP.containsKey(service.getInternalName())) {
            return DEFAULT_THREAD_STACK_SIZE_MAP.get(service.getInternalName());
        }
        return -1;
    }

    private int getDefaultCache(StrataService service) {
        if (service != null && DEFAULT_CACHE_MAP.containsKey(service.getInternalName())) {
            return DEFAULT_CACHE_MAP.get(service.getInternalName());
        }
        return DEFAULT_MAX_CACHE_MB;
    }

    private int getDefaultDiskCache(StrataService service) {
        if (service != null && DEFAULT_DISK_CACHE_MAP.containsKey(service.getInternalName())) {
            return DEFAULT_DISK_CACHE_MAP.get(service.getInternalName());
        }
        return DEFAULT_MAX_DISK_CACHE_MB;
    }

    private String getDefaultJVMArgs(StrataService service) {
        if (service != null && DEFAULT_JVM_ARGS_MAP.containsKey(service.getInternalName())) {
            return DEFAULT_JVM_ARGS_MAP.get(service.getInternalName());
        }
        return DEFAULT_JVM_ARGS;
    }

    /**
     * @param service is the strata service for which the config params are needed.
     * @return the match ServiceRuntimeConfigParams of params.
     */
    private ServiceRuntimeConfigParams getParamsForService(StrataService service) {
        // Returns the first entry whose service equals the argument, or null. A null argument
        // matches nothing, so the lookup gives null.
        for (ServiceRuntimeConfigParams param : params) {
            if (param.getStrataService().equals(service)) {
                return param;
            }
        }
        return null;
    }
}

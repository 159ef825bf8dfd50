/*
 * Stand-in for the i18n client library's VIPCfg: the shared client configuration. initialize reads
 * the named properties file from the class path (e.g. "vipconfig" -> vipconfig.properties); the
 * client works offline, so messages come only from the program's own resource bundles.
 */
package com.vmware.vipclient.i18n;

import com.vmware.vipclient.i18n.exceptions.VIPClientInitException;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class VIPCfg {
    private static final VIPCfg instance = new VIPCfg();

    private volatile String productName;
    private String version;
    private String offlineResourcesBaseUrl;
    private Object translationCache;
    private Object formattingCache;

    public static VIPCfg getInstance() {
        return instance;
    }

    /**
     * Only productName and version are read, unlike the library, which also reads keys such as
     * vipServer and offlineResourcesBaseUrl from the file; here offlineResourcesBaseUrl is set
     * only through its setter.
     */
    public synchronized void initialize(String configName) throws VIPClientInitException {
        ResourceBundle config;
        try {
            config = ResourceBundle.getBundle(configName);
        } catch (MissingResourceException e) {
            throw new VIPClientInitException("Configuration " + configName + " not found", e);
        }
        if (!config.containsKey("productName")) {
            throw new VIPClientInitException("Configuration " + configName + " has no productName");
        }
        version = config.containsKey("version") ? config.getString("version") : null;
        productName = config.getString("productName");
    }

    /** Offline client: there is no translation service to connect to. */
    public void initializeVIPService() {
    }

    public synchronized Object createTranslationCache(Class<?> cacheClass) {
        translationCache = newInstance(cacheClass);
        return translationCache;
    }

    public synchronized Object createFormattingCache(Class<?> cacheClass) {
        formattingCache = newInstance(cacheClass);
        return formattingCache;
    }

    private static Object newInstance(Class<?> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create cache " + type.getName(), e);
        }
    }

    public String getProductName() {
        return productName;
    }

    public String getVersion() {
        return version;
    }

    public void setOfflineResourcesBaseUrl(String offlineResourcesBaseUrl) {
        this.offlineResourcesBaseUrl = offlineResourcesBaseUrl;
    }

    public String getOfflineResourcesBaseUrl() {
        return offlineResourcesBaseUrl;
    }

    public Object getTranslationCache() {
        return translationCache;
    }

    public Object getFormattingCache() {
        return formattingCache;
    }
}

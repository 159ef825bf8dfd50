/*
 * Stand-in for the i18n client library's TranslationMessage: looks a key up in the program's own
 * resource bundle (ResourceBundle, so the usual locale fallback applies) and formats the arguments
 * into it with MessageFormat. A key that the bundle lacks comes back unchanged.
 */
package com.vmware.vipclient.i18n.base.instances;

import com.vmware.vipclient.i18n.VIPCfg;
import com.vmware.vipclient.i18n.base.cache.MessageCache;
import com.vmware.vipclient.i18n.util.FormatUtils;

import java.util.Locale;
import java.util.ResourceBundle;

public class TranslationMessage {
    private final VIPCfg cfg;

    public TranslationMessage(VIPCfg cfg) {
        this.cfg = cfg;
    }

    public String getMessage(String bundle, Locale locale, String component, String key, Object... args) {
        String cacheKey = bundle + '|' + locale + '|' + key;
        MessageCache cache = cfg != null && cfg.getTranslationCache() instanceof MessageCache
                ? (MessageCache) cfg.getTranslationCache() : null;
        String message = cache != null ? cache.get(cacheKey) : null;
        if (message == null) {
            ResourceBundle messages = ResourceBundle.getBundle(bundle, locale);
            if (!messages.containsKey(key)) {
                return key;
            }
            message = messages.getString(key);
            if (cache != null) {
                cache.put(cacheKey, message);
            }
        }
        return args == null || args.length == 0 ? message : FormatUtils.format(message, locale, args);
    }
}

/*
 * Looks up localized messages in the "com.vmware.loginsight.i18n.messages" bundle through the VIP
 * i18n client. It can also pack a message key and its parameters into a JSON string that is
 * translated later. encodeKey produces that JSON. decodeKey parses it back, looks the key up with
 * getMessage, and formats the parameters into the result. getMessage sets up the shared VIPCfg
 * instance on first use, which it detects by the product name still being null.
 */
package com.vmware.loginsight.i18n;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.loginsight.commons.json.JsonUtils;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.vipclient.i18n.I18nFactory;
import com.vmware.vipclient.i18n.VIPCfg;
import com.vmware.vipclient.i18n.base.cache.FormattingCache;
import com.vmware.vipclient.i18n.base.cache.MessageCache;
import com.vmware.vipclient.i18n.base.instances.TranslationMessage;
import com.vmware.vipclient.i18n.util.FormatUtils;
import com.vmware.vipclient.i18n.util.LocaleUtility;

import java.util.Locale;

import org.apache.logging.log4j.Logger;

public class I18nUtil {
    private static final String I18N_MESSAGES = "com.vmware.loginsight.i18n.messages";
    private static final String KEY = "key";
    private static final String PARAMS = "params";
    private static final Logger logger = CustomLogger.getLogger(I18nUtil.class);

    /**
     * When no current locale is set, falls back to the source locale. decodeKey(String) differs:
     * it passes the possibly null current locale on, and ends up with the default locale.
     */
    public static String getMessage(String key, Object... args) {
        Locale locale = LocaleUtility.getLocale() == null ? LocaleUtility.getSourceLocale() : LocaleUtility.getLocale();
        return getMessage(locale, key, args);
    }

    public static String getMessage(Locale locale, String key, Object... args) {
        try {
            // VIPCfg is a shared singleton, and a null product name is taken to mean it is not
            // initialized yet. The setup below therefore runs only in that case, and later calls
            // reuse the same config and caches.
            VIPCfg cfg = VIPCfg.getInstance();
            synchronized (I18nUtil.class) {
                if (cfg.getProductName() == null) {
                    cfg.initialize("vipconfig");
                    cfg.initializeVIPService();
                    cfg.createTranslationCache(MessageCache.class);
                    cfg.createFormattingCache(FormattingCache.class);
                    cfg.setOfflineResourcesBaseUrl("loginsight/lib3rd");
                }
            }
            I18nFactory i18 = I18nFactory.getInstance(cfg);
            i18.setCfg(cfg);
            TranslationMessage t = (TranslationMessage) i18.getMessageInstance(TranslationMessage.class, cfg);
            // A null locale, which decodeKey(String) can pass in, falls back to the default
            // locale.
            locale = locale != null ? locale : LocaleUtility.getDefaultLocale();
            return t.getMessage(I18N_MESSAGES, locale, "JAVA", key, args);
        } catch (Exception e) {
            logger.warn("Error is ", e);
            return null;
        }
    }

    /**
     * Example: encodeKey("msg.key", "a", "b") gives {"key":"msg.key","params":["a","b"]}. A single
     * argument gives an empty params array, and no arguments give an empty string.
     */
    public static String encodeKey(String... args) {
        if (args.length < 1) {
            return "";
        }

        ObjectNode o = JsonUtils.newObject();
        ArrayNode array = JsonUtils.newArray();
        o.put(KEY, args[0]);
        for (int i = 1; i < args.length; i++) {
            array.add(args[i]);
        }
        o.put(PARAMS, array);
        return o.toString();
    }

    public static String decodeKey(String json) {
        return decodeKey(json, LocaleUtility.getLocale());
    }

    /**
     * Input that is null, empty, parses to null or parses to an empty object is returned
     * unchanged, so text that was never encoded passes through.
     */
    public static String decodeKey(String json, Locale locale) {
        if (json == null || json.equals("")) {
            return json;
        }
        ObjectNode obj = JsonUtils.parseToObject(json);
        if (obj == null || obj.size() == 0) {
            return json;
        }

        String params[] = new String[0];
        JsonNode paramsNode = obj.get(PARAMS);
        if (paramsNode != null) {
            // The cast expects params to be an array, as encodeKey writes it. Each element's
            // textValue is taken, so elements that are not text become null parameters.
            ArrayNode array = (ArrayNode) paramsNode;
            params = new String[array.size()];
            for (int i = 0; i < array.size(); i++) {
                JsonNode node = array.get(i);
                params[i] = node == null ? null : node.textValue();
            }
        }

        String key = JsonUtils.getString(obj, KEY);
        // getMessage is called without arguments here, so any placeholders stay in msg.
        // FormatUtils fills them only when params is non-empty.
        String msg = getMessage(locale, key);
        // Fall back to the key when no translation could be loaded
        return msg == null || msg.equals(key) ? key : params.length == 0 ? msg : FormatUtils.format(msg, params);
    }
}

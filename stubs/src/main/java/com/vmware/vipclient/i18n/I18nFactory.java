/*
 * Stand-in for the i18n client library's I18nFactory: hands out message formatting instances
 * bound to a VIPCfg.
 */
package com.vmware.vipclient.i18n;

import com.vmware.vipclient.i18n.base.instances.TranslationMessage;

public class I18nFactory {
    private static I18nFactory factory;

    private VIPCfg cfg;

    private I18nFactory(VIPCfg cfg) {
        this.cfg = cfg;
    }

    public static synchronized I18nFactory getInstance(VIPCfg cfg) {
        if (factory == null) {
            factory = new I18nFactory(cfg);
        }
        return factory;
    }

    public void setCfg(VIPCfg cfg) {
        this.cfg = cfg;
    }

    /**
     * Any class but TranslationMessage throws here, unlike the library, which also creates its
     * other formatting instances.
     */
    public Object getMessageInstance(Class<?> type, VIPCfg cfg) {
        if (type != TranslationMessage.class) {
            throw new IllegalArgumentException("Unsupported message instance " + type.getName());
        }
        return new TranslationMessage(cfg != null ? cfg : this.cfg);
    }
}

/*
 * Drives a section handler from the array that getSettings returns. Loading reads each setting
 * from the given element, and generating builds a fresh element named after the section and lets
 * every setting write itself into it, both in array order.
 */
package com.vmware.loginsight.config;

import org.jdom.Element;

public abstract class SimplerWriteableSectionHandler extends SimpleWriteableSectionHandler {

    protected abstract SimpleSetting<?>[] getSettings();

    @Override
    protected void loadElement(Element elmt) throws Exception {
        for (SimpleSetting<?> setting : getSettings()) {
            setting.read(elmt);
        }
    }

    @Override
    public Element generateVisibleRoot(boolean leaveOutDefaults) {
        Element elmt = new Element(getConfigSectionName());
        for (SimpleSetting<?> setting : getSettings()) {
            setting.write(elmt, leaveOutDefaults);
        }
        return elmt;
    }
}

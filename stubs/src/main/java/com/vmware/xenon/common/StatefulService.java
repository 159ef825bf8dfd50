// Stand-in for the Xenon service framework's StatefulService (the framework is not on Maven Central):
// a service whose documents the host keeps under its factory.
package com.vmware.xenon.common;

import java.util.EnumSet;

public class StatefulService extends StatelessService {

    private final Class<? extends ServiceDocument> stateType;
    private final EnumSet<ServiceOption> options = EnumSet.noneOf(ServiceOption.class);

    public StatefulService(Class<? extends ServiceDocument> stateType) {
        this.stateType = stateType;
    }

    public Class<? extends ServiceDocument> getStateType() {
        return stateType;
    }

    public void toggleOption(ServiceOption option, boolean enable) {
        if (enable) {
            options.add(option);
        } else {
            options.remove(option);
        }
    }

    public boolean hasOption(ServiceOption option) {
        return options.contains(option);
    }

    @Override
    public ServiceDocument getDocumentTemplate() {
        ServiceDocument d = super.getDocumentTemplate();
        d.documentDescription = ServiceDocumentDescription.build(stateType);
        return d;
    }
}

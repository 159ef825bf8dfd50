// Stand-in for the Xenon service framework's ServiceDocumentDescription (the framework is not on Maven
// Central): the routes a service documents and the fields of its state.
package com.vmware.xenon.common;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceDocumentDescription {

    public static class PropertyDescription {
        public transient Field accessor;
    }

    public Map<Service.Action, List<RequestRouter.Route>> serviceRequestRoutes;
    public Map<String, PropertyDescription> propertyDescriptions = new HashMap<>();

    public static ServiceDocumentDescription build(Class<?> stateType) {
        ServiceDocumentDescription description = new ServiceDocumentDescription();
        for (Field field : stateType.getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                PropertyDescription pd = new PropertyDescription();
                pd.accessor = field;
                description.propertyDescriptions.put(field.getName(), pd);
            }
        }
        return description;
    }
}

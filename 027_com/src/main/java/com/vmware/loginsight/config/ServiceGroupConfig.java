/*
 * Builds, from a config section's XML, a map from each service group to its ordered list of
 * services, resolving names through ServiceGroup.fromName and StrataServices.getServiceFromName.
 * load discards all groups and reads the section afresh. merge does the same when the section is
 * flagged to overwrite its children; otherwise it merges group by group, and a flagged group is
 * replaced rather than extended. Writing the section back is unsupported, and the copy constructor
 * gives an instance with its own lists.
 */
package com.vmware.loginsight.config;

import com.vmware.loginsight.config.distributed.ServiceGroup;
import com.vmware.loginsight.services.StrataService;
import com.vmware.loginsight.services.StrataServices;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

/**
 * The services of this LogInsight instance, grouped by service group.
 */
public class ServiceGroupConfig implements IConfigSectionHandler {
    public static final String CONFIG_SECTION = "service-groups";
    public static final String SERVICE_GROUP_TAG = "service-group";
    public static final String SERVICE_TAG = "service";
    public static final String NAME_ATT = "name";

    /**
     * Group-to-services map; every list is a mutable ArrayList owned by this instance, and loading
     * only appends to it.
     */
    private final Map<ServiceGroup, List<StrataService>> serviceGroups;

    public ServiceGroupConfig() {
        serviceGroups = new HashMap<>();
    }

    public ServiceGroupConfig(ServiceGroupConfig that) {
        // Copies the map and each group's service list, so the two instances share no list
        // object.
        this.serviceGroups = new HashMap<>();
        for (Map.Entry<ServiceGroup, List<StrataService>> entry : that.serviceGroups.entrySet()) {
            this.serviceGroups.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
    }

    /**
     * Returns the live map, not a copy, so a caller's changes alter this configuration directly;
     * the copy constructor gives an independent snapshot.
     */
    public Map<ServiceGroup, List<StrataService>> getServiceGroups() {
        return serviceGroups;
    }

    @Override
    public void load(Element element) throws Exception {
        // Clearing first makes a load replace every group; without it, services from an earlier
        // load would stay and new ones would be appended after them.
        serviceGroups.clear();
        loadServiceGroups(element, false);
    }

    @Override
    public void merge(Element element) throws Exception {
        // A section flagged to overwrite its children is handled as a full reload; otherwise each
        // group is merged into what is already held.
        if (XmlConfigReader.overwriteChildren(element)) {
            load(element);
        } else {
            loadServiceGroups(element, true);
        }
    }

    @Override
    public void store(OutputStream output, boolean outputDefaults) throws Exception {
        // Storing this section is not supported
        throw new UnsupportedOperationException("Not supported");
    }

    private void loadServiceGroups(Element element, boolean respectOverwriteChildren) throws Exception {
        List<Element> serviceGroupEls = element.getChildren();
        for (Element serviceGroupEl : serviceGroupEls) {
            // Children with any other tag are ignored, so unknown elements in the section are
            // skipped rather than rejected.
            if (!serviceGroupEl.getName().equals(SERVICE_GROUP_TAG)) {
                continue;
            }

            String name = serviceGroupEl.getAttributeValue(NAME_ATT);
            ServiceGroup serviceGroup = ServiceGroup.fromName(name);
            // A group's own overwrite flag is honoured only during a merge; removing its entry
            // makes the lookup below create an empty list, so its earlier services are replaced.
            if (respectOverwriteChildren && XmlConfigReader.overwriteChildren(serviceGroupEl)) {
                serviceGroups.remove(serviceGroup);
            }

            // A group seen for the first time, or just removed, gets a new list; a group that
            // appears twice in the section keeps one list and collects services from both
            // occurrences.
            List<StrataService> strataServices = serviceGroups.get(serviceGroup);
            if (strataServices == null) {
                strataServices = new ArrayList<>();
                serviceGroups.put(serviceGroup, strataServices);
            }

            // Parse the services in this service group
            List<Element> strataServiceEls = serviceGroupEl.getChildren();
            for (Element strataServiceEl : strataServiceEls) {
                if (!strataServiceEl.getName().equals(SERVICE_TAG)) {
                    continue;
                }

                String nameString = strataServiceEl.getAttributeValue(NAME_ATT);
                StrataService service = StrataServices.getServiceFromName(nameString);
                // Services are appended in document order with no duplicate check, so naming a
                // service twice, or merging a section that repeats it, leaves it listed twice.
                strataServices.add(service);
            }
        }
    }

    @Override
    public String getConfigSectionName() {
        return CONFIG_SECTION;
    }
}

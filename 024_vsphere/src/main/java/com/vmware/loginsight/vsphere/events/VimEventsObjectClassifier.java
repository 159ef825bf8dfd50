/*
 * Works out which managed object a vCenter event concerns and returns that object's type, id and
 * name. A lazily created singleton reads a CSV resource once. The resource maps event type names,
 * cut to their last dot-separated segment, to an object type, and events mapped to "vcenter"
 * return a VCENTER object at once, with no id or name. Otherwise the object comes from the event
 * itself. EventEx and ExtendedEvent carry it directly, typed event subclasses supply their own
 * entity argument, and all other events fall back to the generic entity arguments on Event in a
 * fixed order. stripPrefix is shared with VimEventsCategorizer, so both tables use the same short
 * names.
 */
package com.vmware.loginsight.vsphere.events;

import com.vmware.loginsight.commons.StringUtils;
import com.vmware.loginsight.lib.CustomLogger;
import com.vmware.vim25.ClusterEvent;
import com.vmware.vim25.ComputeResourceEventArgument;
import com.vmware.vim25.DatacenterEvent;
import com.vmware.vim25.DatacenterEventArgument;
import com.vmware.vim25.DatastoreEvent;
import com.vmware.vim25.DatastoreEventArgument;
import com.vmware.vim25.DvsEvent;
import com.vmware.vim25.DvsEventArgument;
import com.vmware.vim25.EntityEventArgument;
import com.vmware.vim25.Event;
import com.vmware.vim25.EventEx;
import com.vmware.vim25.ExtendedEvent;
import com.vmware.vim25.HostEvent;
import com.vmware.vim25.HostEventArgument;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.TaskEvent;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.VmEvent;
import com.vmware.vim25.VmEventArgument;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.logging.log4j.Logger;

public class VimEventsObjectClassifier {
    public static final Logger logger = CustomLogger.getLogger(VimEventsObjectClassifier.class);


    /**
     * Keys are short event type names such as "VmPoweredOnEvent"; values are the object_type
     * column exactly as written in the file.
     */
    private final Map<String, String> eventEntities;

    private static final String path = "resources/event-entities.csv";

    /**
     * volatile lets the double-checked creation in getInstance publish a fully loaded instance to
     * other threads.
     */
    private volatile static VimEventsObjectClassifier instance;

    private VimEventsObjectClassifier() {
        this.eventEntities = new HashMap<>();
        loadData(); // Load data from file upon initialization
    }

    public static VimEventsObjectClassifier getInstance() {
        if (instance == null) {
            synchronized (VimEventsObjectClassifier.class) {
                if (instance == null) {
                    instance = new VimEventsObjectClassifier();
                }
            }
        }
        return instance;
    }
    private void loadData() {
        logger.info("Initializing Event Entities from CSV file");
        // Read failures are logged and swallowed, and the rows read so far are kept;
        // getExtractedObject throws while the map is still empty.
        try (InputStream is = VimEventsObjectClassifier.class.getClassLoader().getResourceAsStream(path)) {

            BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            CSVParser csvParser =
                    new CSVParser(reader, CSVFormat.DEFAULT.withFirstRecordAsHeader().withIgnoreHeaderCase().withTrim());

            for (CSVRecord csvRecord : csvParser) {
                String eventType= csvRecord.get("event_type");
                // A row whose event_type has no dot strips to an empty name and is skipped.
                String eventTypeProcessed = stripPrefix(eventType);

                if (eventTypeProcessed.isEmpty()) {
                    continue;
                }
                String objectType = csvRecord.get("object_type");

                // When several rows give the same short name, the first one wins.
                if (!eventEntities.containsKey(eventTypeProcessed)){
                    eventEntities.put(eventTypeProcessed, objectType);
                }

            }

            logger.info("Initialized Event Entities. Read {} Records", eventEntities.size());

        } catch (Exception e) {
            logger.error("Exception during reading csv resource file: {}", e.getMessage());
        }
    }

    public EventObjectMetadata getExtractedObject(Event event, String source) {
        // A null event returns null, which the caller treats as an event with no object.
        if (event == null || event.getClass().getName().isEmpty()){
            return null;
        }
        if (eventEntities.isEmpty()) {
            throw new RuntimeException("Event Object Classifier not Initialized");
        }
        // entities are keyed by the event type without its package prefix
        String objType = eventEntities.get(stripPrefix(event.getClass().getName()));
        // The comparison ignores case, so "vCenter" and "VCENTER" both take this branch; id and
        // name are null, so the caller emits only the type.
        if (StringUtils.notEmpty(objType) && objType.equalsIgnoreCase("vcenter")) {
            return new EventObjectMetadata("VCENTER", null, null);
        }

        // EventEx is checked first, and its object fields are passed through as they are, even
        // when they are null.
        if (event instanceof EventEx) {
            EventEx evEx = (EventEx) event;
            new ManagedObjectReference();
            return new EventObjectMetadata(
                    evEx.getObjectType(),
                    evEx.getObjectId(),
                    evEx.getObjectName());
        } else if (event instanceof ExtendedEvent) {
            ExtendedEvent eventEx = (ExtendedEvent) event;
            // For an ExtendedEvent the managed object's type and value become the type and id; no
            // name is available.
            return new EventObjectMetadata(
                    eventEx.getManagedObject().getType(),
                    eventEx.getManagedObject().getValue(),
                    null);
        } else {

            String name = null;
            ManagedObjectReference mor;
            // The first subclass that matches decides which argument supplies the reference and
            // the name; an event that matches none goes straight to the generic fallback.
            if (event instanceof VmEvent) {
                VmEvent vmEv = (VmEvent) event;
                // The Optional chains turn a missing argument into null instead of failing.
                mor = Optional.ofNullable(vmEv.getVm()).map(VmEventArgument::getVm).orElse(null);
                name = Optional.ofNullable(vmEv.getVm()).map(EntityEventArgument::getName).orElse(null);
            } else if (event instanceof HostEvent) {
                HostEvent hstEv = (HostEvent) event;
                mor = Optional.ofNullable(hstEv.getHost()).map(HostEventArgument::getHost).orElse(null);
                name = Optional.ofNullable(hstEv.getHost()).map(EntityEventArgument::getName).orElse(null);
            } else if (event instanceof ClusterEvent) {
                ClusterEvent ccrEv = (ClusterEvent) event;
                mor = Optional.ofNullable(ccrEv.getComputeResource()).map(ComputeResourceEventArgument::getComputeResource).orElse(null);
                name = Optional.ofNullable(ccrEv.getComputeResource()).map(ComputeResourceEventArgument::getName).orElse(null);
            } else if (event instanceof DatacenterEvent) {
                DatacenterEvent dcEv = (DatacenterEvent) event;
                mor = Optional.ofNullable(dcEv.getDatacenter()).map(DatacenterEventArgument::getDatacenter).orElse(null);
                name = Optional.ofNullable(dcEv.getDatacenter()).map(DatacenterEventArgument::getName).orElse(null);
            } else if (event instanceof DatastoreEvent) {
                DatastoreEvent dsEv = (DatastoreEvent) event;
                mor = Optional.ofNullable(dsEv.getDatastore()).map(DatastoreEventArgument::getDatastore).orElse(null);
                name = Optional.ofNullable(dsEv.getDatastore()).map(DatastoreEventArgument::getName).orElse(null);
            } else if (event instanceof DvsEvent) {
                DvsEvent dvsEv = (DvsEvent) event;
                mor = Optional.ofNullable(dvsEv.getDvs()).map(DvsEventArgument::getDvs).orElse(null);
                name = Optional.ofNullable(dvsEv.getDvs()).map(DvsEventArgument::getName).orElse(null);
            } else if (event instanceof TaskEvent) {
                TaskEvent taskEvent = (TaskEvent) event;
                // For task events the reference is the TaskInfo entity and the name is the
                // TaskInfo entity name.
                mor = Optional.ofNullable(taskEvent.getInfo()).map(TaskInfo::getEntity).orElse(null);
                name = Optional.ofNullable(taskEvent.getInfo()).map(TaskInfo::getEntityName).orElse(null);
            } else {
                mor = null;
            }

            // The name is used only together with the reference from the same argument; when that
            // reference is null the name is dropped and the fallback supplies its own.
            if (mor != null) {
                return new EventObjectMetadata(
                        mor.getType(),
                        mor.getValue(),
                        name);
            } else {
                // The fallback order is dvs, network, VM, host, compute resource, datastore,
                // datacenter, and the first argument with a non-null reference wins, so an event
                // that carries both a host and a VM is reported as its VM.
                if (event.getDvs() != null && event.getDvs().getDvs() != null) {
                    return new EventObjectMetadata(
                            event.getDvs().getDvs().getType(),
                            event.getDvs().getDvs().getValue(),
                            event.getDvs().getName());
                } else if ((event.getNet() != null) && (event.getNet().getNetwork() != null)) {
                    return new EventObjectMetadata(
                            event.getNet().getNetwork().getType(),
                            event.getNet().getNetwork().getValue(),
                            event.getNet().getName());
                } else if (event.getVm() != null && event.getVm().getVm() != null) {
                    return new EventObjectMetadata(
                            event.getVm().getVm().getType(),
                            event.getVm().getVm().getValue(),
                            event.getVm().getName());
                } else if (event.getHost() != null && event.getHost().getHost() != null) {
                    return new EventObjectMetadata(
                            event.getHost().getHost().getType(),
                            event.getHost().getHost().getValue(),
                            event.getHost().getName());
                } else if (event.getComputeResource() != null && event.getComputeResource().getComputeResource() != null) {
                    return new EventObjectMetadata(
                            event.getComputeResource().getComputeResource().getType(),
                            event.getComputeResource().getComputeResource().getValue(),
                            event.getComputeResource().getName());
                } else if (event.getDs() != null && event.getDs().getDatastore() != null) {
                    return new EventObjectMetadata(
                            event.getDs().getDatastore().getType(),
                            event.getDs().getDatastore().getValue(),
                            event.getDs().getName());
                } else if (event.getDatacenter() != null && event.getDatacenter().getDatacenter() != null) {
                    return new EventObjectMetadata(
                            event.getDatacenter().getDatacenter().getType(),
                            event.getDatacenter().getDatacenter().getValue(),
                            event.getDatacenter().getName());
                }
            }
            // Reached when neither a typed argument nor a generic one holds a reference.
            return null;
        }
    }

    /**
     * Returns the text after the last dot, or an empty string for null or for a name without a
     * dot. For example, "com.vmware.vim25.VmPoweredOnEvent" gives "VmPoweredOnEvent". String.split
     * drops trailing empty parts, so "a.b." gives "b", and "." splits to nothing and gives "".
     */
    public static String stripPrefix(String eventName) {
        String[] splits = (eventName != null && eventName.contains("."))
                ? eventName.split("\\.")
                : new String[0];
        return splits.length == 0
                ? ""
                : splits[splits.length - 1];
    }

    /**
     * A plain mutable holder for the result; any of type, id and name may be null, and the caller
     * checks each one before using it.
     */
    public static class EventObjectMetadata {
        private String type;
        private String id;
        private String name;

        public EventObjectMetadata() {
        }

        public EventObjectMetadata(String type, String id, String name) {
            this.type = type;
            this.id = id;
            this.name = name;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}

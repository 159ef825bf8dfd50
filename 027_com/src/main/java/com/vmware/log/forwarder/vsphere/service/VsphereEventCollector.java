/*
 * Pulls vCenter events for one configured VC over a VIM SOAP session and turns them into forwarder
 * messages. collectEvents logs in when the session is inactive and loads the event-type
 * description table through the property collector. collect then reads the VC's watermark from
 * VsphereEventsCollectionScheduler and queries events from one millisecond after it up to the VC's
 * own clock. It passes them to VsphereEventProcessor, which advances the watermark, and queues the
 * resulting messages on the scheduler's syslog consumer. The description table and the user tags
 * parsed at initialize are kept per instance and reused on every collection.
 */
package com.vmware.log.forwarder.vsphere.service;

import com.vmware.log.forwarder.vsphere.client.VCSession;
import com.vmware.log.forwarder.vsphere.dto.EventDetail;
import com.vmware.log.forwarder.vsphere.dto.VsphereConfigDto;
import com.vmware.log.forwarder.vsphere.dto.VsphereEventsWatermark;
import com.vmware.log.forwarder.vsphere.dto.VsphereURL;
import com.vmware.log.forwarder.vsphere.utils.TagUtils;
import com.vmware.vim25.ArrayOfEventDescriptionEventDetail;
import com.vmware.vim25.Event;
import com.vmware.vim25.EventDescriptionEventDetail;
import com.vmware.vim25.EventFilterSpec;
import com.vmware.vim25.EventFilterSpecByTime;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.RetrieveOptions;
import com.vmware.vim25.RetrieveResult;
import com.vmware.vim25.RuntimeFaultFaultMsg;

import java.lang.invoke.MethodHandles;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.ws.soap.SOAPFaultException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VsphereEventCollector {

   private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

   private String id;

   /**
    * Event descriptions keyed by event type key (a class simple name or an extended event id),
    * filled on connect or lazily on first collection; their long descriptions become the
    * vc_details field.
    */
   protected Hashtable<String, EventDetail> eventDetail = null;

   private VsphereURL url;

   /**
    * User tags from the config, parsed once and added to every message from this VC.
    */
   private Map<String, String> tagsMap;

   /**
    * Pause between fetches in milliseconds, applied only when runOnce is false.
    */
   private static int FETCH_INTERVAL = 5000; // 5 seconds

   /**
    * While true, collect makes a single query per call unless a full page comes back.
    */
   private boolean runOnce = true;

   /**
    * When no event time is stored, collection starts this many milliseconds (five minutes) before
    * the VC's clock.
    */
   private final long DEFAULT_LAST_EVENT_TIME = 300000;

   /**
    * Returned by connect when login reports an error; collectEvents then skips collection for this
    * call.
    */
   private final int EACCES = 13;

   public VsphereEventCollector(VsphereConfigDto vsphereConfig) throws Exception {
      initialize(vsphereConfig);
   }

   /**
    * Can be called again to re-read the id, host and tags from a config; the description table and
    * runOnce are left as they are.
    */
   public void initialize(VsphereConfigDto vsphereConfig) throws Exception {
      id = vsphereConfig.id;
      url = new VsphereURL(vsphereConfig.hostname);
      tagsMap = TagUtils.commaSeparatedToMap(vsphereConfig.userTags);
   }

   // Fetch events after watermark timestamp
   protected List<Event> fetchEvents(VCSession vcSession, long lastEventTime)
         throws RuntimeFaultFaultMsg, DatatypeConfigurationException {

      logger.debug("[" + vcSession.getHost() + "] Fetch events created since the last event at " + toFormattedDate(lastEventTime));

      EventFilterSpecByTime efsbt = new EventFilterSpecByTime();
      // E.g. a watermark of 1000 gives a begin time of 1001, so an event created exactly at 1000
      // is not asked for again.
      long startTime = lastEventTime + 1; // 1 millisecond after watermark timestamp
      Calendar cals = Calendar.getInstance();
      cals.setTimeInMillis(startTime);
      efsbt.setBeginTime(toXMLGregorianCalendar(cals));
      logger.debug("[" + vcSession.getHost() + "] Query VC time to get End Time of events. Don't use local time because of possible skew between VC and adapter.");

      long vcTime = vcSession.getServerTime();
      Calendar cale = Calendar.getInstance();
      cale.setTimeInMillis(vcTime);
      efsbt.setEndTime(toXMLGregorianCalendar(cale));

      EventFilterSpec efs = new EventFilterSpec();
      efs.setDisableFullMessage(false); // Keep the full event message in the results
      efs.setTime(efsbt);

      // The whole time window is queried in one call; the number returned decides in collect
      // whether another query follows.
      List<Event> events = vcSession.getVimPort().queryEvents(vcSession.getEventManager(), efs);

      logger.info("[" + vcSession.getHost() + "] Fetched " + events.size() + " events in total. Period " + toFormattedDate(lastEventTime) + " " + toFormattedDate(vcTime));

      return events;
   }

   // Function to create a PropertyFilterSpec object
   private PropertyFilterSpec createPropertyFilterSpec(ManagedObjectReference objRef, String name) {
      PropertySpec propSpec = new PropertySpec();
      // Asks only for the named property path rather than every property of the object's type.
      propSpec.setAll(new Boolean(false));
      propSpec.getPathSet().add(name);
      propSpec.setType(objRef.getType());
      ObjectSpec objSpec = new ObjectSpec();
      objSpec.setObj(objRef);
      // With skip false the object itself is part of the result, not only a starting point for
      // traversal.
      objSpec.setSkip(new Boolean(false));
      // Create a PropertyFilterSpec using the PropertySpec and ObjectSpec
      // created above.
      PropertyFilterSpec spec = new PropertyFilterSpec();
      spec.getPropSet().add(propSpec);
      spec.getObjectSet().add(objSpec);
      return spec;
   }

   // RetrieveProperties for ALL objects
   private List<ObjectContent> retrievePropertiesAllObjects(VCSession vcSession, List<PropertyFilterSpec> listpfs) throws Exception {
      List<ObjectContent> listobjcontent = new ArrayList<ObjectContent>();

      try {
         ManagedObjectReference propCollectorRef = vcSession.getPropCollectorRef();
         // Default RetrieveOptions leave the page size to the server, hence the token loop below.
         RetrieveResult retrieveResult = vcSession.getVimPort().retrievePropertiesEx(propCollectorRef,
               listpfs, new RetrieveOptions());

         if (retrieveResult != null && retrieveResult.getObjects() != null && !retrieveResult.getObjects().isEmpty()) {
            listobjcontent.addAll(retrieveResult.getObjects());
         }

         String token = null;
         if (retrieveResult != null && retrieveResult.getToken() != null) {
            token = retrieveResult.getToken();
         }

         // Follows continuation tokens until none or an empty one comes back, appending each page
         // so the result holds every object.
         while (token != null && !token.isEmpty()) {
            retrieveResult = vcSession.getVimPort().continueRetrievePropertiesEx(propCollectorRef, token);
            // Reset so that a null result ends the loop instead of reusing the previous token.
            token = null;

            if (retrieveResult != null) {
               token = retrieveResult.getToken();
               if (retrieveResult.getObjects() != null && !retrieveResult.getObjects().isEmpty()) {
                  listobjcontent.addAll(retrieveResult.getObjects());
               }
            }
         }
      } catch (SOAPFaultException sfe) {
         printSoapFaultException(vcSession, sfe);
         // Rethrown as a plain Exception carrying only the fault message; the fault details were
         // logged just above.
         throw new Exception(sfe.getMessage());
      } catch (Exception e) {
         logger.error("[" + vcSession.getHost() + "] Failed Getting Contents", e);
         throw e;
      }
      return listobjcontent;
   }

   // Get an ArrayOfEventDescriptionEventDetail object
   // that contains an array of
   // EventDescriptionEventDetail objects
   // and map the event details by event key
   protected Hashtable<String, EventDetail> getArrayOfEventDescriptionEventDetail(VCSession vcSession) throws Exception {
      ArrayList<PropertyFilterSpec> listpfs = new ArrayList<PropertyFilterSpec>();
      listpfs.add(createPropertyFilterSpec(vcSession.getEventManager(), "description.eventInfo"));
      List<ObjectContent> listobjcont = retrievePropertiesAllObjects(vcSession, listpfs);

      if (listobjcont != null) {
         // Only the first property of the first object is read, since the spec requests one
         // property of one object, the event manager.
         ArrayOfEventDescriptionEventDetail arrayEventDetails = (ArrayOfEventDescriptionEventDetail) listobjcont.get(0).getPropSet().get(0).getVal();
         List<EventDescriptionEventDetail> eventDetails = arrayEventDetails.getEventDescriptionEventDetail();

         Hashtable<String, EventDetail> eventDetail = new Hashtable<String, EventDetail>();
         for (EventDescriptionEventDetail ed : eventDetails) {
            String key = ed.getKey();
            String fullFormat = ed.getFullFormat();

            // Extended events share one generic key, so their own id is cut from fullFormat up to
            // the first '|': e.g. "a.b.c|some text" gives the key "a.b.c".
            if (key.equals("EventEx") || key.equals("ExtendedEvent")) {
               //Get only the key value for the extended event
               key = fullFormat.substring(0, fullFormat.indexOf("|"));
            }
            EventDetail detail = new EventDetail();
            detail.setKey(key);
            detail.setLongDescription(ed.getLongDescription());
            // A later entry with the same key replaces an earlier one.
            eventDetail.put(key, detail);

         }
         return eventDetail;
      }

      return null;
   }

   private String toFormattedDate(long milliseconds) {
      Date date = new Date(milliseconds);
      // A new formatter per call keeps callers from sharing SimpleDateFormat's mutable state; it
      // formats in the JVM's default time zone.
      DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
      return formatter.format(date);
   }

   private XMLGregorianCalendar toXMLGregorianCalendar(Calendar c) throws DatatypeConfigurationException {
      GregorianCalendar gc = new GregorianCalendar();
      gc.setTimeInMillis(c.getTimeInMillis());
      return DatatypeFactory.newInstance().newXMLGregorianCalendar(gc);
   }

   private void printSoapFaultException(VCSession vcSession, SOAPFaultException sfe) {
      // Logs the local name of the fault's first detail element along with the exception.
      if (sfe.getFault().hasDetail()) {
         logger.error("[" + vcSession.getHost() + "] " + sfe.getFault().getDetail().getFirstChild().getLocalName(), sfe);
      }
      if (sfe.getFault().getFaultString() != null) {
         logger.error("[" + vcSession.getHost() + "] Message: " + sfe.getFault().getFaultString(), sfe);
      }
   }

   private int connect(VCSession vcSession) throws Exception {
      // Login failures come back through getConnectionError rather than as an exception.
      vcSession.login();
      if (vcSession.getConnectionError() != null) {
         logger.error("[" + url + "] Invalid Login: " + vcSession.getConnectionError());
         return EACCES;
      }
      if (vcSession.getServiceContent() != null) {
         // The description table is reloaded on every new login.
         eventDetail = getArrayOfEventDescriptionEventDetail(vcSession);
      }
      return 0;
   }

   public void collectEvents(VCSession vcSession) throws Exception {
      int exitStatus = 0;
      // A live session is reused; login happens only when the session reports itself inactive.
      if (!vcSession.sessionIsActive()) {
         exitStatus = connect(vcSession);
      }
      if (exitStatus == 0) {
         collect(vcSession);
      }
   }

   private void collect(VCSession vcSession) throws Exception {
      // Watermarks live in the scheduler's shared map keyed by VC id, so they carry over between
      // collections.
      VsphereEventsWatermark watermark = VsphereEventsCollectionScheduler.watermarks.getOrDefault(vcSession.getId(), null);

      // When no watermark is found for a vcenter, create a default watermark object
      watermark = watermark != null ? watermark : createDefaultWatermark(vcSession.getId());
      // A time of 0 means none stored; e.g. a server time of 1,000,000 ms gives a start of 700,000
      // ms. processEvents saves this value even when no events come back.
      watermark.eventTime = watermark.eventTime == 0 ? vcSession.getServerTime() - DEFAULT_LAST_EVENT_TIME : watermark.eventTime;

      if (eventDetail == null) {
         eventDetail = getArrayOfEventDescriptionEventDetail(vcSession);
      }

      boolean run = true;

      while (run) {
         // With runOnce true, run turns false here, so the loop ends after this pass unless the
         // page check below sets it again.
         run = !runOnce;
         List<Event> events = fetchEvents(vcSession, watermark.eventTime);
         // If a full page of events are returned, fetch next page of events.
         if (events.size() == 1000) {
            run = true;
         }
         // processEvents moves the watermark to the last fetched event, so a further pass queries
         // only after it.
         List<com.vmware.ingestion.dataflow.Event> messages = VsphereEventProcessor.processEvents(events, watermark, tagsMap, eventDetail, vcSession.getHost(), vcSession.getId());
         messages.forEach(m -> VsphereEventsCollectionScheduler.syslogConsumer.enqueue(m));
         if (!runOnce) {
            try {
               Thread.sleep(FETCH_INTERVAL);
            } catch (InterruptedException e) {
               // The interruption is logged and the loop goes on.
               logger.error("[" + url + "] Interrupted: " + e.getMessage());
            }
         }
      }
   }

   /**
    * A time of 0 tells collect to choose a start time from the VC clock.
    */
   public static VsphereEventsWatermark createDefaultWatermark(String id) {
      VsphereEventsWatermark watermark = new VsphereEventsWatermark();
      watermark.id = id;
      watermark.eventTime = 0;
      watermark.eventHash = "";

      return watermark;
   }

   public void disconnect(VCSession vcSession) throws Exception {
      // After closing, the next collectEvents logs in again once sessionIsActive reports false.
      vcSession.close();
   }
}

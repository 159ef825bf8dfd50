/*
 * Caches container views created on the vCenter, one per view descriptor, so repeated requests
 * reuse the same server-side view. getView creates a view through the session's view manager on
 * first use and stores it. destroyAllViews asks the server to destroy each stored view and empties
 * the cache, and close does the same. Destruction needs a connected session; otherwise nothing is
 * sent and the cache is kept.
 */
package com.vmware.log.forwarder.vsphere.client;

import com.vmware.log.forwarder.vsphere.dto.ViewDescriptor;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.RuntimeFaultFaultMsg;

import java.lang.invoke.MethodHandles;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VcenterContainerViewProvider implements AutoCloseable {
   private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
   /**
    * Errors whose message says the view is already gone count as a successful destroy.
    */
   private static final Pattern ALREADY_DELETED = Pattern.compile(".*has already been deleted.*", Pattern.CASE_INSENSITIVE);

   private final VCSession vcSession;
   /**
    * Keyed by descriptor equality, so two equal descriptors share one server view.
    */
   private final Map<ViewDescriptor, ManagedObjectReference> views;

   public VcenterContainerViewProvider(VCSession vcSession, HashMap<ViewDescriptor, ManagedObjectReference> views) {
      this.vcSession = vcSession;
      this.views = views;
   }

   /**
    * The view is created through the session passed in, not the session held by this provider.
    */
   public ManagedObjectReference getView(ViewDescriptor viewDescriptor, VCSession vcSession) throws RuntimeFaultFaultMsg {
      if (!views.containsKey(viewDescriptor)) {
         Instant start = Instant.now();

         ManagedObjectReference view = vcSession.getVimPort().createContainerView(vcSession.getServiceContent().getViewManager(),
                 viewDescriptor.getRootFolder(), viewDescriptor.getResourceList(), viewDescriptor.isRecursive());

         Instant end = Instant.now();

         String resourceString = String.join(",", viewDescriptor.getResourceList());
         // Logs how long creation took; for example, a start at 1000 ms and an end at 1250 ms logs
         // 250 ms.
         logger.info(String.format("Got %s view in %d ms", resourceString, end.toEpochMilli() - start.toEpochMilli()));
         views.put(viewDescriptor, view);
      }

      return views.get(viewDescriptor);
   }

   public boolean destroyAllViews() {
      // Returns false and leaves the cache untouched, so the views can be destroyed by a later
      // call made while connected.
      if (!vcSession.isConnected()) {
         logger.warn("Cannot destroy views because vCenter session is not connected.");
         return false;
      }

      int viewSize = views.size();
      logger.info(String.format("%d views to destroy.", viewSize));
      boolean allViewsDestroyed = true;
      for (Map.Entry<ViewDescriptor, ManagedObjectReference> entry : views.entrySet()) {
         try {
            vcSession.getVimPort().destroyView(entry.getValue());
            logger.info("Destroyed view for " + entry.getKey());
         } catch (Exception e) {
            if (e.getMessage() != null && ALREADY_DELETED.matcher(e.getMessage()).find()) {
               logger.debug(String.format("Unable to destroy view %s because it was already deleted", entry.getKey()), e);
            } else {
               allViewsDestroyed = false;
               logger.error(String.format("Unable to destroy view %s - this may cause a memory leak on the vCenter.", entry.getKey()), e);
            }
         }
      }
      // The cache is emptied even if some destroys failed, so those views are no longer tracked
      // here.
      views.clear();

      if (viewSize > 0) {
         String message;
         if (allViewsDestroyed) {
            message = "Destroyed all views.";
         } else {
            message = "Unable to destroy all views.";
         }
         logger.info(message);
      }

      return allViewsDestroyed;
   }

   /**
    * The result of destroyAllViews is ignored; failures are only logged.
    */
   @Override
   public void close() {
      logger.info("Destroying views.");
      destroyAllViews();
   }
}

/*
 * Serves dormant licenses from a list supplied by the caller, keeping only those that the
 * inherited matchFilters accepts and failing with code 3 when none remain. The list is kept by
 * reference, so changes the caller makes to it later show up in the next getDLFList call.
 */
package com.vmware.licensecheck;

import java.util.List;
import java.util.Vector;

/**
 * Returns the Dormant Licenses contained in the specified list.
 * 
 */
public class DLFListFactory extends DLFAbstractFactory implements IDLFFactory {

   private final Logger log = Logger.getLogger(getClass());

   private List<DormantLicense> dlfCandidates;

   /**
    * @deprecated Prefer {@link #DLFListFactory(List)}
    */
   @Deprecated
   public DLFListFactory(Vector<DormantLicense> dlfCandidates) {
      // Both shorter constructors delegate with a null product version and name; the cast only
      // selects the List overload.
      this((List<DormantLicense>)dlfCandidates, null, null);
   }
   
   public DLFListFactory(List<DormantLicense> dlfCandidates) {
      this((List<DormantLicense>)dlfCandidates, null, null);
   }

   public DLFListFactory(List<DormantLicense> dlfCandidates, String productVersion, String productName) {
      if (dlfCandidates == null) {
          throw new IllegalArgumentException("The list of DormantLicense is null.");
      }

      this.dlfCandidates = dlfCandidates;
      setProductName(productName);
      setProductVersion(productVersion);
   }

   @Override
   public Vector<DormantLicense> getDLFList() throws DLFException {
      /*
       * Check only valid DLFs. 
       */
      Vector<DormantLicense> dlfs = new Vector<DormantLicense>();
      for (DormantLicense candidate : dlfCandidates) {
         // Candidates are tested one by one and kept in list order; for example, three candidates
         // of which only the second passes give a one-element result.
         if(!matchFilters(candidate)){
            continue;
         }

         dlfs.add(candidate);
      }

      /*
       * Fail if no DLFs found (avoid silent and unintuitive behavior)
       */
      if (dlfs.isEmpty()) {
         log.warn("No valid DLFs found in list." );
         log.debug("No valid DLFs found in list");
         throw new DLFException(3L, "No valid DLFs found in list" );    
      }

      return dlfs;
   }
}

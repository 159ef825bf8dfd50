/*
 * Checks whether a Host is supported for syslog setup and collects error and warning text on it
 * without duplicates. validateHost marks the host supported, then runs each registered validator.
 * A validator that finds a problem clears supported and, unless errors are suppressed, appends a
 * message pointing to a help reference from syslogKBURL.
 */
package com.vmware.log.forwarder.vsphere.service;

import com.vmware.log.forwarder.vsphere.dto.Host;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class HostValidators {
   /**
    * Two checks, in order: the os string equals a fixed product name, or the pre5 flag is set.
    */
   public static List<HostValidators.Validator> validators = Arrays.asList(new HostValidators.Validator() {
      public void validate(Host host, boolean suppressError) {
         this.error(host, host.os != null ? host.os.equals("VMware ESX") : false, "Product does not support ESX.  Consider upgrading to ESXi, or see " + HostValidators.syslogKBURL(host) + " for manual configuration.", suppressError);
      }
   }, new HostValidators.Validator() {
      public void validate(Host host, boolean suppressError) {
         this.error(host, host.pre5, "Product supports only ESXi 5.x and greater. Consider upgrading to a newer version of ESXi, or see " + HostValidators.syslogKBURL(host) + " for manual configuration.", suppressError);
      }
   });

   public HostValidators() {
   }

   public static void validateHost(Host host, boolean suppressErrors) {
      host.supported = true;
      Iterator iterator = validators.iterator();

      while(iterator.hasNext()) {
         HostValidators.Validator validator = (HostValidators.Validator)iterator.next();
         validator.validate(host, suppressErrors);
      }

   }

   public static void addError(Host host, String error) {
      final String e = host.error;
      // Skips text already contained in the error as a substring. Adding "B" to "A" gives "A B",
      // and adding "B" again leaves it unchanged.
      if (StringUtils.isEmpty(e) || !e.contains(error)) {
         host.error = e == null ? error : e + " " + error;
      }

   }

   public static void addWarning(Host host, String warning) {
      final String w = host.warning;
      if (StringUtils.isEmpty(w) || !w.contains(warning)) {
         host.warning = w == null ? warning : w + " " + warning;
      }

   }

   /**
    * Picks one of three fixed help references: one for the fixed product name, otherwise one for
    * pre5 hosts, otherwise a general one.
    */
   public static String syslogKBURL(Host host) {
      if (host.os != null && host.os.equals("VMware ESX")) {
         return "http://kb.vmware.com/kb/1005030";
      } else {
         return host.pre5 ? "http://kb.vmware.com/kb/1016621" : "http://kb.vmware.com/kb/2003322";
      }
   }

   public abstract static class Validator {
      public Validator() {
      }

      public abstract void validate(Host host, boolean suppressError);

      /**
       * Suppression hides only the message; an invalid host is still marked unsupported.
       */
      public void error(Host h, boolean invalid, String errorMsg, boolean suppressError) {
         if (invalid) {
            if (!suppressError) {
               HostValidators.addError(h, errorMsg);
            }

            h.supported = false;
         }

      }
   }
}

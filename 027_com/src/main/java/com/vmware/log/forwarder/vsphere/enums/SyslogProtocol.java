/*
 * Describes each syslog protocol by a lowercase internal name, its Transport and a default port
 * (514 for UDP and TCP, 1514 for SSL), and converts between these. Lookups that find nothing fall
 * back to a default: one given by the caller, or UDP.
 */
package com.vmware.log.forwarder.vsphere.enums;

public enum SyslogProtocol {
   UDP("udp", Transport.UDP, 514),
   TCP("tcp", Transport.TCP, 514),
   SSL("ssl", Transport.SSL, 1514);

   private String internalName;
   private int defaultPort;
   private Transport transport;

   SyslogProtocol(String internalName, Transport transport, int defaultPort) {
      this.internalName = internalName;
      this.defaultPort = defaultPort;
      this.transport = transport;
   }

   public String getInternalName() {
      return this.internalName;
   }

   /**
    * Makes an exact, case-sensitive match on the internal name. A null or unknown name returns
    * def, so "SSL" does not match.
    */
   public static SyslogProtocol fromInternalName(String internalName, SyslogProtocol def) {
      SyslogProtocol[] protocols = values();
      int count = protocols.length;

      for(int i = 0; i < count; ++i) {
         SyslogProtocol p = protocols[i];
         if (p.getInternalName().equals(internalName)) {
            return p;
         }
      }

      return def;
   }

   public Transport toTransport() {
      return this.transport;
   }

   public int getDefaultPort() {
      return this.defaultPort;
   }

   public static SyslogProtocol getDefault() {
      return UDP;
   }

   /**
    * Relies on each internal name being the lowercase Transport name: Transport.SSL gives "ssl"
    * and so SSL.
    */
   public static SyslogProtocol forTransport(Transport t) {
      return fromInternalName(t.name().toLowerCase(), getDefault());
   }
}

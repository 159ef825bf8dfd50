/*
 * Transport kinds with fixed integer codes. findByValue maps a code back and returns null for any
 * code other than 0, 1 or 2.
 */
package com.vmware.log.forwarder.vsphere.enums;

public enum Transport {
   TCP(0),
   UDP(1),
   SSL(2);

   private final int value;

   Transport(int value) {
      this.value = value;
   }

   public int getValue() {
      return this.value;
   }

   public static Transport findByValue(int value) {
      switch(value) {
      case 0:
         return TCP;
      case 1:
         return UDP;
      case 2:
         return SSL;
      default:
         return null;
      }
   }
}

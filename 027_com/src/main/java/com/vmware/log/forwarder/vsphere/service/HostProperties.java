/*
 * Copies vSphere host properties onto a Host object by reflection. A static table, filled once at
 * class load, maps each property path to a public Host setter and a converter for the raw value.
 * setHostProperties walks a Properties map and applies the matching entry to each key.
 */
package com.vmware.log.forwarder.vsphere.service;

import com.google.common.base.Function;
import com.vmware.log.forwarder.vsphere.client.Properties;
import com.vmware.log.forwarder.vsphere.dto.Host;
import com.vmware.log.forwarder.vsphere.utils.ExceptionUtils;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostProperties {
   private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
   /**
    * Each value pairs the setter with the function that turns the raw value into the setter's
    * argument type.
    */
   public static final Map<String, Pair<Method, Function<Object, ?>>> hostProps = new HashMap();

   public HostProperties() {
   }

   public static void setHostProperties(Host host, Properties properties) throws Exception {
      Iterator iterator = properties.entrySet().iterator();

      while(iterator.hasNext()) {
         Entry<String, Object> e = (Entry)iterator.next();
         setHostProperty(host, e.getKey(), e.getValue());
      }

   }

   /**
    * Every key must be in hostProps. An unknown key yields a null pair and a NullPointerException,
    * which skips the remaining keys in setHostProperties.
    */
   private static void setHostProperty(Host host, String property, Object value) throws Exception {
      Pair<Method, Function<Object, ?>> pair = hostProps.get(property);
      pair.getKey().invoke(host, pair.getValue().apply(value));
   }

   private static Pair<Method, Function<Object, ?>> getHostMethod(String methodName) throws Exception {
      // Default mapping: a setter that takes a String and is fed the value's toString().
      return getHostMethod(methodName, String.class, (obj) -> {
         return obj.toString();
      });
   }

   private static <T> Pair<Method, Function<Object, ?>> getHostMethod(String methodName, Class<T> argClass, Function<Object, T> transformer) throws Exception {
      Class<?>[] argClasses = new Class[]{argClass};
      // getMethod finds only public methods with exactly this parameter type, so a missing setter
      // throws NoSuchMethodException here.
      return Pair.of(Host.class.getMethod(methodName, argClasses), transformer);
   }

   static {
      try {
         hostProps.put("name", getHostMethod("setHost"));
         hostProps.put("config.product.name", getHostMethod("setOs"));
         hostProps.put("config.product.version", getHostMethod("setVersion"));
         hostProps.put("config.product.build", getHostMethod("setBuild"));
         // Uses the primitive boolean class to find setConnected(boolean). The value becomes true
         // only when its string form is "connected" in any letter case, so a null value gives
         // false.
         hostProps.put("runtime.connectionState", getHostMethod("setConnected", Boolean.TYPE, (hostSystemConnectionState) -> {
            return "connected".equalsIgnoreCase(String.valueOf(hostSystemConnectionState));
         }));
      } catch (Exception x) {
         // The thrown result aborts class initialisation, so HostProperties cannot be used at all
         // if any setter is missing.
         throw ExceptionUtils.fail("creating host properties", x, logger);
      }
   }
}

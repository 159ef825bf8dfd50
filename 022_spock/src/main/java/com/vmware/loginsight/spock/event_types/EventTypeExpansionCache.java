/*
 * Keeps one shared map from an event type to its set of expansions. A type with no entry expands
 * to a one-element set holding the type itself, and get returns the first member of whatever set
 * expand yields.
 */
package com.vmware.loginsight.spock.event_types;

import com.vmware.loginsight.commons.collections.TinySet;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class EventTypeExpansionCache
{
   public static EventTypeExpansionCache getSingleton()
   {
      return singleton;
   }

   public String get(final String eventType)
   {
      return expand(eventType).iterator().next();
   }

   public Set<String> expand(final String eventType)
   {
      final Set<String> expansion = expansions.get(eventType);
      return expansion == null ? new TinySet<>(eventType) : expansion;
   }

   public int size()
   {
      return expansions.size();
   }

   /**
    * Replaces the whole map by reference, so later lookups and size read the passed map directly.
    */
   public void setExpansions(final Map<String, Set<String>> expansions)
   {
      this.expansions = expansions;
   }

   private Map<String, Set<String>> expansions = new HashMap<>();

   private static final EventTypeExpansionCache singleton = new EventTypeExpansionCache();
}

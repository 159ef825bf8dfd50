package com.vmware.loginsight.commons.parsedlog;

import java.util.HashMap;
import java.util.Map;

/**
 * A
 * <tt>Hash table</tt> to store field type and flags. The key is the field
 * name, and the value is a (type, flag) structure. An exception will be thrown
 * if a field is added multiple times with different types.
 */
public class FieldTypeMap {
   
   /**
    * The structure of a pair of field type and flag.
    */
   public static class TypeFlag {

      public final FieldType type;
      public final FieldFlag flag;
      
      /**
       * The constructor sets the field type and flag.
       */
      public TypeFlag(FieldType type, FieldFlag flag) {
         this.type = type;
         this.flag = flag;
      }

      /**
       * Equal only when both type and flag match.
       */
      @Override
      public boolean equals(Object o) {
         if (!(o instanceof TypeFlag))
            return false;
         TypeFlag that = (TypeFlag) o;
         return this.type.equals(that.type) && this.flag.equals(that.flag);
      }
      
      @Override
      public String toString() {
         return String.format("(%s, %s)", type.toString(), flag.toString());
      }
   }

   // Use case-insensitive map.
   private final Map<String, TypeFlag> map = new HashMap<>();
   
   /**
    * Adds one entry or attempts to verify a duplicated entry.
    * 
    * @param name
    *           The name of the field to add
    * @param typeFlag
    *           The type and flag for the field
    * @throws FieldTypeConflictException
    *            The duplicated key is provided with different values.
    */
   public void add(String name, TypeFlag typeFlag) throws FieldTypeConflictException {
      // Names differing only in case share one entry, e.g. "Host" and "host".
      String lowerName = name.toLowerCase();
      TypeFlag oldType = map.get(lowerName);
      // The first pair added wins. Re-adding an equal pair is a no-op; a different pair throws and
      // leaves the map unchanged.
      if (oldType == null)
         map.put(lowerName, typeFlag);
      else if (!oldType.equals(typeFlag)) {
         throw new FieldTypeConflictException(
               String.format("Field type conflict for '%s': old type is %s, new type is %s", name,
                     oldType.toString(), typeFlag.toString()));
      }
   }

   /**
    * Same as {@link #add(String, FieldTypeMap.TypeFlag)}, except the type and
    * flag are provided in separated parameters.
    */
   public void add(String name, FieldType type, FieldFlag flag) throws FieldTypeConflictException {
      add(name, new TypeFlag(type, flag));
   }

   /**
    * Adds a map of entries or attempts to verify a duplicated entry.
    * 
    * @param newMap
    *           The new map to add
    * @throws FieldTypeConflictException
    *            The duplicated key is provided with different values.
    */
   public void addAll(Map<String, TypeFlag> newMap) throws FieldTypeConflictException {
      // Stops at the first conflict. Entries added before it stay in this map.
      for (Map.Entry<String, TypeFlag> entry : newMap.entrySet()) {
         add(entry.getKey(), entry.getValue());
      }
   }

   /**
    * Adds a map of entries or attempts to verify a duplicated entry.
    * 
    * @param newMap
    *           The new map to add
    * @throws FieldTypeConflictException
    *            The duplicated key is provided with different values.
    */
   public void addAll(FieldTypeMap newMap) throws FieldTypeConflictException {
      addAll(newMap.map);
   }
   
   /**
    * Removes all of the mappings from this map.
    */
   public void clear() {
      map.clear();
   }
   
   /**
    * Checks whether a field already exists in this map.
    */
   public boolean containsField(String name) {
      return map.containsKey(name.toLowerCase());
   }

   /**
    * Gets the field type of a field, or type String is the field is not found.
    */
   public FieldType getType(String name) {
      TypeFlag typeFlag = map.get(name.toLowerCase());
      if (typeFlag == null) {
         // Unknown fields are treated as STRING.
         return FieldType.STRING;
      } else {
         return typeFlag.type;
      }
   }

   /**
    * Gets the field flag of a field, or default flag is the field is not found.
    */
   public FieldFlag getFlag(String name) {
      TypeFlag typeFlag = map.get(name.toLowerCase());
      if (typeFlag == null) {
         return FieldFlag.DEFAULT;
      } else {
         return typeFlag.flag;
      }
   }
   
   /**
    * Gets the (field, flag) structure of a field, or (type String, default
    * flag) is the field is not found. If we added the (field, flag) structures
    * without violating conflicting rules, the result will be always
    * non-
    * <tt>null</tt>.
    */
   public TypeFlag getTypeFlag(String name) {
      TypeFlag typeFlag = map.get(name.toLowerCase());
      if (typeFlag == null) {
         // A new default pair is built on each call and is not stored in the map.
         return new TypeFlag(FieldType.STRING, FieldFlag.DEFAULT);
      } else {
         return typeFlag;
      }
   }
   
   /**
    * Removes a field from this map, if it is present. 
    */
   public void remove(String name) {
      map.remove(name.toLowerCase());
   }
   
   /**
    * Returns raw map contained in this wrapper. 
    */
   public Map<String, TypeFlag> getMap() {
      // Returns the live backing map, so changes to it change this object.
      return map;
   }
}

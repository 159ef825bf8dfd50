/*
 * Keeps one Lucene field object per field name and, on later requests for that name, sets the new
 * value on the same object instead of allocating a new one. Each name is bound to the kind of
 * field made on its first request, and asking for it as another kind throws
 * IllegalArgumentException. The field types are built once in the static block. Because returned
 * objects are shared and mutated, a caller must finish with a field before asking for the same
 * name again.
 */
package com.vmware.loginsight.indexing;

import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.document.DoubleField;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.LongField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;

/**
 * Caches field instances by name and reuses them by updating their values.
 */
class FieldFactory
{
   /**
    * Copies of Lucene's stock types, so changing the precision step or norms below leaves the
    * shared stock types untouched.
    */
   private static final FieldType UNSTORED_LONG_FIELD_TYPE;
   private static final FieldType STORED_LONG_FIELD_TYPE;
   private static final FieldType UNSTORED_DOUBLE_FIELD_TYPE;
   private static final FieldType LEAN_TEXT_FIELD_TYPE;

   /**
    * Only one of the four slots is set, and that slot records the kind the name was first created
    * as.
    */
   private static class FieldEntry
   {
      final StringField stringField;
      final Field textField;
      final LongField longField;
      final DoubleField doubleField;

      FieldEntry(Field field) {
         this(field, null, null, null);
      }

      FieldEntry(StringField field) {
         this(null, field, null, null);
      }

      FieldEntry(LongField field) {
         this(null, null, field, null);
      }

      FieldEntry(DoubleField field) {
         this(null, null, null, field);
      }

      FieldEntry(Field t, StringField s, LongField l, DoubleField d) {
         this.textField = t;
         this.stringField = s;
         this.longField = l;
         this.doubleField = d;
      }
   }

   /**
    * A plain HashMap with no synchronization, so concurrent use of one factory is not guarded.
    */
   private final Map<String, FieldEntry> fields = new HashMap<String, FieldEntry>();

   static {
      UNSTORED_LONG_FIELD_TYPE = new FieldType(LongField.TYPE_NOT_STORED);
      STORED_LONG_FIELD_TYPE = new FieldType(LongField.TYPE_STORED);
      UNSTORED_DOUBLE_FIELD_TYPE = new FieldType(DoubleField.TYPE_NOT_STORED);
      LEAN_TEXT_FIELD_TYPE = new FieldType(TextField.TYPE_NOT_STORED);

      // Precision step 8 splits a 64-bit value into 64 / 8 = 8 indexed terms, which range queries
      // combine.
      UNSTORED_LONG_FIELD_TYPE.setNumericPrecisionStep(8);
      STORED_LONG_FIELD_TYPE.setNumericPrecisionStep(8);
      UNSTORED_DOUBLE_FIELD_TYPE.setNumericPrecisionStep(8);

      LEAN_TEXT_FIELD_TYPE.setOmitNorms(true); // no scoring
   }

   public FieldFactory()
   {
   }

   public Field getTextField(String name, Reader reader)
   {
      FieldEntry e = fields.get(name);

      if(e == null) {
         // The first request creates the field from this reader and caches it under the name.
         e = new FieldEntry(new Field(name, reader, LEAN_TEXT_FIELD_TYPE));
         fields.put(name, e);
      }

      else if(e.textField != null) {
         // On reuse only the reader is swapped; a name first made as another kind has a null slot
         // here and falls through to the throw.
         e.textField.setReaderValue(reader);
      }

      else
         throw new IllegalArgumentException("Inconsistency detected in FieldFactory field=" + name);

      return e.textField;
   }

   public StringField getStringField(String name, String value)
   {
      FieldEntry e = fields.get(name);

      if(e == null) {
         // String fields are indexed as one untokenized term and not stored.
         e = new FieldEntry(new StringField(name, value, Field.Store.NO));
         fields.put(name, e);
      }

      else if(e.stringField != null) {
         e.stringField.setStringValue(value);
      }

      else
         throw new IllegalArgumentException("Inconsistency detected in FieldFactory field=" + name);

      return e.stringField;
   }

   public LongField getLongField(String name, long value)
   {
      FieldEntry e = fields.get(name);

      if(e == null) {
         e = new FieldEntry(new LongField(name, value, UNSTORED_LONG_FIELD_TYPE));
         fields.put(name, e);
      }

      else if(e.longField != null) {
         // A name first made by getStoredLongField also lands here, so its field stays stored and
         // only the value changes.
         e.longField.setLongValue(value);
      }

      else
         throw new IllegalArgumentException("Inconsistency detected in FieldFactory field=" + name);

      return e.longField;
   }

   public LongField getStoredLongField(String name, long value)
   {
      FieldEntry e = fields.get(name);

      if(e == null) {
         // This shares the longField slot with getLongField, so whichever method first made a name
         // decides whether its value is stored; later calls here only change the value.
         e = new FieldEntry(new LongField(name, value, STORED_LONG_FIELD_TYPE));
         fields.put(name, e);
      }

      else if(e.longField != null) {
         e.longField.setLongValue(value);
      }

      else
         throw new IllegalArgumentException("Inconsistency detected in FieldFactory field=" + name);

      return e.longField;
   }

   public DoubleField getDoubleField(String name, double value)
   {
      FieldEntry e = fields.get(name);

      if(e == null) {
         // Double fields use the same precision step 8, unstored.
         e = new FieldEntry(new DoubleField(name, value, UNSTORED_DOUBLE_FIELD_TYPE));
         fields.put(name, e);
      }

      else if(e.doubleField != null) {
         e.doubleField.setDoubleValue(value);
      }

      else
         throw new IllegalArgumentException("Inconsistency detected in FieldFactory field=" + name);

      return e.doubleField;
   }
}

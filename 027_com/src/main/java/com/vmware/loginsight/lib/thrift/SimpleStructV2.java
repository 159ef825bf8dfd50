/*
 * Holds a Thrift struct with an i32 field int1 (id 1) and a bool field bool2 (id 3), plus a
 * one-byte bitfield that records which of the two has been assigned. read and write hand the work
 * to one of two schemes, chosen by scheme() from the protocol. The standard scheme encodes a field
 * header for each field. The tuple scheme encodes a 2-bit presence mask followed by only the
 * fields that are set. Setters, the constructors, clear and both readers keep the value fields and
 * the isset bits in step, while Java serialization goes through the same Thrift encoding using the
 * compact protocol.
 */
package com.vmware.loginsight.lib.thrift;

@SuppressWarnings("all") public class SimpleStructV2 implements org.apache.thrift.TBase<SimpleStructV2, SimpleStructV2._Fields>, java.io.Serializable, Cloneable, Comparable<SimpleStructV2> {
  private static final org.apache.thrift.protocol.TStruct STRUCT_DESC = new org.apache.thrift.protocol.TStruct("SimpleStructV2");

  /**
   * Field descriptors carry the wire ids the standard writer emits; bool2 uses id 3, which must
   * match the BOOL2 constant and the case labels in the standard reader and findByThriftId.
   */
  private static final org.apache.thrift.protocol.TField INT1_FIELD_DESC = new org.apache.thrift.protocol.TField("int1", org.apache.thrift.protocol.TType.I32, (short)1);
  private static final org.apache.thrift.protocol.TField BOOL2_FIELD_DESC = new org.apache.thrift.protocol.TField("bool2", org.apache.thrift.protocol.TType.BOOL, (short)3);

  /**
   * One factory per encoding; each getScheme call creates a fresh scheme instance, so no scheme
   * state is shared between reads or writes.
   */
  private static final org.apache.thrift.scheme.SchemeFactory STANDARD_SCHEME_FACTORY = new SimpleStructV2StandardSchemeFactory();
  private static final org.apache.thrift.scheme.SchemeFactory TUPLE_SCHEME_FACTORY = new SimpleStructV2TupleSchemeFactory();

  /**
   * The fields are public and can be assigned directly, but that leaves the isset bits untouched;
   * only the setters update both.
   */
  public int int1;
  public boolean bool2;

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements org.apache.thrift.TFieldIdEnum {
    INT1((short)1, "int1"),
    BOOL2((short)3, "bool2");

    /**
     * Filled once in the static block from every constant, so lookups succeed for "int1" and
     * "bool2" and return null for any other name.
     */
    private static final java.util.Map<String, _Fields> byName = new java.util.HashMap<String, _Fields>();

    static {
      for (_Fields field : java.util.EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    @org.apache.thrift.annotation.Nullable
    public static _Fields findByThriftId(int fieldId) {
      // Id 2, like every other unknown id, yields null, and fieldForId passes that null on to its
      // caller.
      switch(fieldId) {
        case 1: // INT1
          return INT1;
        case 3: // BOOL2
          return BOOL2;
        default:
          return null;
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, throwing an exception
     * if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      // Example: findByThriftIdOrThrow(2) throws IllegalArgumentException with the message "Field
      // 2 doesn't exist!".
      _Fields fields = findByThriftId(fieldId);
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    @org.apache.thrift.annotation.Nullable
    public static _Fields findByName(String name) {
      return byName.get(name);
    }

    private final short _thriftId;
    private final String _fieldName;

    _Fields(short thriftId, String fieldName) {
      _thriftId = thriftId;
      _fieldName = fieldName;
    }

    public short getThriftFieldId() {
      return _thriftId;
    }

    public String getFieldName() {
      return _fieldName;
    }
  }

  // isset id assignments
  private static final int __INT1_ISSET_ID = 0;
  private static final int __BOOL2_ISSET_ID = 1;
  /**
   * Bit 0 tracks int1 and bit 1 tracks bool2, so with both fields set the byte is 3, and unsetInt1
   * then leaves 2.
   */
  private byte __isset_bitfield = 0;
  /**
   * Field metadata keyed by _Fields, made read-only and registered under this class with Thrift's
   * FieldMetaData registry when the class initializes.
   */
  public static final java.util.Map<_Fields, org.apache.thrift.meta_data.FieldMetaData> metaDataMap;
  static {
    java.util.Map<_Fields, org.apache.thrift.meta_data.FieldMetaData> tmpMap = new java.util.EnumMap<_Fields, org.apache.thrift.meta_data.FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.INT1, new org.apache.thrift.meta_data.FieldMetaData("int1", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.I32)));
    tmpMap.put(_Fields.BOOL2, new org.apache.thrift.meta_data.FieldMetaData("bool2", org.apache.thrift.TFieldRequirementType.DEFAULT, 
        new org.apache.thrift.meta_data.FieldValueMetaData(org.apache.thrift.protocol.TType.BOOL)));
    metaDataMap = java.util.Collections.unmodifiableMap(tmpMap);
    org.apache.thrift.meta_data.FieldMetaData.addStructMetaDataMap(SimpleStructV2.class, metaDataMap);
  }

  public SimpleStructV2() {
  }

  /**
   * Marks both fields as set, unlike the no-argument constructor, so a tuple write of this
   * instance emits both values.
   */
  public SimpleStructV2(
    int int1,
    boolean bool2)
  {
    this();
    this.int1 = int1;
    setInt1IsSet(true);
    this.bool2 = bool2;
    setBool2IsSet(true);
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public SimpleStructV2(SimpleStructV2 other) {
    // Copying the bitfield keeps the record of which fields were assigned; both values are
    // primitives, so the copy shares no state with other.
    __isset_bitfield = other.__isset_bitfield;
    this.int1 = other.int1;
    this.bool2 = other.bool2;
  }

  public SimpleStructV2 deepCopy() {
    return new SimpleStructV2(this);
  }

  @Override
  public void clear() {
    // Resets the values to 0 and false as well as the bits, so a cleared instance matches a newly
    // constructed one.
    setInt1IsSet(false);
    this.int1 = 0;
    setBool2IsSet(false);
    this.bool2 = false;
  }

  public int getInt1() {
    return this.int1;
  }

  /**
   * Returns this so calls can be chained, and marks int1 as present.
   */
  public SimpleStructV2 setInt1(int int1) {
    this.int1 = int1;
    setInt1IsSet(true);
    return this;
  }

  /**
   * Clears only the presence bit; int1 keeps its value, which equals, hashCode, toString and the
   * standard writer still use.
   */
  public void unsetInt1() {
    __isset_bitfield = org.apache.thrift.EncodingUtils.clearBit(__isset_bitfield, __INT1_ISSET_ID);
  }

  /** Returns true if field int1 is set (has been assigned a value) and false otherwise */
  public boolean isSetInt1() {
    return org.apache.thrift.EncodingUtils.testBit(__isset_bitfield, __INT1_ISSET_ID);
  }

  public void setInt1IsSet(boolean value) {
    __isset_bitfield = org.apache.thrift.EncodingUtils.setBit(__isset_bitfield, __INT1_ISSET_ID, value);
  }

  public boolean isBool2() {
    return this.bool2;
  }

  public SimpleStructV2 setBool2(boolean bool2) {
    this.bool2 = bool2;
    setBool2IsSet(true);
    return this;
  }

  public void unsetBool2() {
    __isset_bitfield = org.apache.thrift.EncodingUtils.clearBit(__isset_bitfield, __BOOL2_ISSET_ID);
  }

  /** Returns true if field bool2 is set (has been assigned a value) and false otherwise */
  public boolean isSetBool2() {
    return org.apache.thrift.EncodingUtils.testBit(__isset_bitfield, __BOOL2_ISSET_ID);
  }

  public void setBool2IsSet(boolean value) {
    __isset_bitfield = org.apache.thrift.EncodingUtils.setBit(__isset_bitfield, __BOOL2_ISSET_ID, value);
  }

  /**
   * A null value unsets the field without changing the stored value. A non-null value must be an
   * Integer for INT1 or a Boolean for BOOL2, or the cast throws ClassCastException.
   */
  public void setFieldValue(_Fields field, @org.apache.thrift.annotation.Nullable Object value) {
    switch (field) {
    case INT1:
      if (value == null) {
        unsetInt1();
      } else {
        setInt1((java.lang.Integer)value);
      }
      break;

    case BOOL2:
      if (value == null) {
        unsetBool2();
      } else {
        setBool2((java.lang.Boolean)value);
      }
      break;

    }
  }

  @org.apache.thrift.annotation.Nullable
  public Object getFieldValue(_Fields field) {
    // Returns the boxed value whether or not the field is set, so an unset int1 on a fresh
    // instance comes back as 0.
    switch (field) {
    case INT1:
      return getInt1();

    case BOOL2:
      return isBool2();

    }
    // Reached only for a constant with no case in the switch above; both current constants return
    // before this line.
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case INT1:
      return isSetInt1();
    case BOOL2:
      return isSetBool2();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    if (that instanceof SimpleStructV2)
      return this.equals((SimpleStructV2)that);
    return false;
  }

  /**
   * Compares values only, because the presence flags are fixed at true. The isset bits play no
   * part, so an unset int1 holding 0 matches a set int1 holding 0.
   */
  public boolean equals(SimpleStructV2 that) {
    if (that == null)
      return false;
    if (this == that)
      return true;

    boolean this_present_int1 = true;
    boolean that_present_int1 = true;
    if (this_present_int1 || that_present_int1) {
      if (!(this_present_int1 && that_present_int1))
        return false;
      if (this.int1 != that.int1)
        return false;
    }

    boolean this_present_bool2 = true;
    boolean that_present_bool2 = true;
    if (this_present_bool2 || that_present_bool2) {
      if (!(this_present_bool2 && that_present_bool2))
        return false;
      if (this.bool2 != that.bool2)
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    int hashCode = 1;

    // Worked example: with int1=2 and bool2=true, 1*8191+2 gives 8193, then 8193*8191+131071 gives
    // 67239934; int arithmetic wraps silently on overflow.
    hashCode = hashCode * 8191 + int1;

    hashCode = hashCode * 8191 + ((bool2) ? 131071 : 524287);

    return hashCode;
  }

  @Override
  public int compareTo(SimpleStructV2 other) {
    // Instances of different classes are ordered by class name before any field is looked at.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    // Presence is compared before value, and an unset field orders before a set one because
    // Boolean.compare(false, true) is negative. Values are compared only when both sides have the
    // field set.
    lastComparison = Boolean.compare(isSetInt1(), other.isSetInt1());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetInt1()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.int1, other.int1);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.compare(isSetBool2(), other.isSetBool2());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetBool2()) {
      lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.bool2, other.bool2);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  @org.apache.thrift.annotation.Nullable
  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  public void read(org.apache.thrift.protocol.TProtocol iprot) throws org.apache.thrift.TException {
    // The standard reader overwrites only the fields it finds on the wire, so fields missing from
    // the input keep this instance's prior values and bits.
    scheme(iprot).read(iprot, this);
  }

  public void write(org.apache.thrift.protocol.TProtocol oprot) throws org.apache.thrift.TException {
    scheme(oprot).write(oprot, this);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("SimpleStructV2(");
    boolean first = true;

    // Prints both values even when they are unset, so a fresh instance yields
    // SimpleStructV2(int1:0, bool2:false).
    sb.append("int1:");
    sb.append(this.int1);
    first = false;
    if (!first) sb.append(", ");
    sb.append("bool2:");
    sb.append(this.bool2);
    first = false;
    sb.append(")");
    return sb.toString();
  }

  /**
   * Performs no checks, so the schemes that call it never reject a struct, even one with neither
   * field set.
   */
  public void validate() throws org.apache.thrift.TException {
  }

  private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
    try {
      // Java serialization writes the Thrift compact encoding straight into the object stream and
      // rethrows Thrift errors as IOException.
      write(new org.apache.thrift.protocol.TCompactProtocol(new org.apache.thrift.transport.TIOStreamTransport(out)));
    } catch (org.apache.thrift.TException te) {
      throw new java.io.IOException(te);
    }
  }

  private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
    try {
      // Java deserialization does not run the default constructor, so reset the isset bits here.
      __isset_bitfield = 0;
      read(new org.apache.thrift.protocol.TCompactProtocol(new org.apache.thrift.transport.TIOStreamTransport(in)));
    } catch (org.apache.thrift.TException te) {
      throw new java.io.IOException(te);
    }
  }

  private static class SimpleStructV2StandardSchemeFactory implements org.apache.thrift.scheme.SchemeFactory {
    public SimpleStructV2StandardScheme getScheme() {
      return new SimpleStructV2StandardScheme();
    }
  }

  private static class SimpleStructV2StandardScheme extends org.apache.thrift.scheme.StandardScheme<SimpleStructV2> {

    /**
     * Reads field headers until STOP. A known id with the expected type sets the value and its
     * bit, while a wrong-typed or unknown field is skipped, so extra or mismatched fields do not
     * abort the read.
     */
    public void read(org.apache.thrift.protocol.TProtocol iprot, SimpleStructV2 struct) throws org.apache.thrift.TException {
      org.apache.thrift.protocol.TField schemeField;
      iprot.readStructBegin();
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        if (schemeField.type == org.apache.thrift.protocol.TType.STOP) { 
          break;
        }
        switch (schemeField.id) {
          case 1: // INT1
            if (schemeField.type == org.apache.thrift.protocol.TType.I32) {
              struct.int1 = iprot.readI32();
              struct.setInt1IsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 3: // BOOL2
            if (schemeField.type == org.apache.thrift.protocol.TType.BOOL) {
              struct.bool2 = iprot.readBool();
              struct.setBool2IsSet(true);
            } else { 
              org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          default:
            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
      struct.validate();
    }

    public void write(org.apache.thrift.protocol.TProtocol oprot, SimpleStructV2 struct) throws org.apache.thrift.TException {
      // Writes both fields unconditionally, ignoring the isset bits, then the stop marker that
      // ends the reader's loop.
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      oprot.writeFieldBegin(INT1_FIELD_DESC);
      oprot.writeI32(struct.int1);
      oprot.writeFieldEnd();
      oprot.writeFieldBegin(BOOL2_FIELD_DESC);
      oprot.writeBool(struct.bool2);
      oprot.writeFieldEnd();
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  private static class SimpleStructV2TupleSchemeFactory implements org.apache.thrift.scheme.SchemeFactory {
    public SimpleStructV2TupleScheme getScheme() {
      return new SimpleStructV2TupleScheme();
    }
  }

  private static class SimpleStructV2TupleScheme extends org.apache.thrift.scheme.TupleScheme<SimpleStructV2> {

    @Override
    public void write(org.apache.thrift.protocol.TProtocol prot, SimpleStructV2 struct) throws org.apache.thrift.TException {
      org.apache.thrift.protocol.TTupleProtocol oprot = (org.apache.thrift.protocol.TTupleProtocol) prot;
      // Presence mask with bit 0 for int1 and bit 1 for bool2. For example, with only bool2 set
      // the mask is {1} and a single bool follows it.
      java.util.BitSet optionals = new java.util.BitSet();
      if (struct.isSetInt1()) {
        optionals.set(0);
      }
      if (struct.isSetBool2()) {
        optionals.set(1);
      }
      oprot.writeBitSet(optionals, 2);
      if (struct.isSetInt1()) {
        oprot.writeI32(struct.int1);
      }
      if (struct.isSetBool2()) {
        oprot.writeBool(struct.bool2);
      }
    }

    @Override
    public void read(org.apache.thrift.protocol.TProtocol prot, SimpleStructV2 struct) throws org.apache.thrift.TException {
      org.apache.thrift.protocol.TTupleProtocol iprot = (org.apache.thrift.protocol.TTupleProtocol) prot;
      // Must use the same 2-bit mask width and field order as the writer, because the tuple
      // encoding carries no field ids or types; fields absent from the mask keep their current
      // values.
      java.util.BitSet incoming = iprot.readBitSet(2);
      if (incoming.get(0)) {
        struct.int1 = iprot.readI32();
        struct.setInt1IsSet(true);
      }
      if (incoming.get(1)) {
        struct.bool2 = iprot.readBool();
        struct.setBool2IsSet(true);
      }
    }
  }

  /**
   * Picks the standard factory when the protocol reports StandardScheme as its scheme and the
   * tuple factory otherwise; the generic return type lets read and write call the result without a
   * cast.
   */
  private static <S extends org.apache.thrift.scheme.IScheme> S scheme(org.apache.thrift.protocol.TProtocol proto) {
    return (org.apache.thrift.scheme.StandardScheme.class.equals(proto.getScheme()) ? STANDARD_SCHEME_FACTORY : TUPLE_SCHEME_FACTORY).getScheme();
  }
}

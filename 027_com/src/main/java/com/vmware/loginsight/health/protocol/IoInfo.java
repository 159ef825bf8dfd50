/*
 * Holds a physical device name and a list of IoUsage records, and moves them to and from Thrift
 * protocols. Each field counts as set exactly when it is non-null, and the set/unset helpers,
 * equals, hashCode and compareTo all rely on that null test. read and write pick a scheme from the
 * protocol. The standard scheme writes tagged fields ended by a stop marker and skips unknown or
 * mistyped fields on read. The tuple scheme writes a two-bit presence mask followed by the present
 * values in field order. Java serialization reuses the same write and read through a compact
 * protocol.
 */
package com.vmware.loginsight.health.protocol;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.TFieldRequirementType;
import org.apache.thrift.annotation.Nullable;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.meta_data.ListMetaData;
import org.apache.thrift.meta_data.StructMetaData;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TTupleProtocol;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.scheme.IScheme;
import org.apache.thrift.scheme.SchemeFactory;
import org.apache.thrift.scheme.StandardScheme;
import org.apache.thrift.scheme.TupleScheme;
import org.apache.thrift.transport.TIOStreamTransport;

public class IoInfo implements TBase<IoInfo, IoInfo._Fields>, java.io.Serializable, Cloneable, Comparable<IoInfo> {
  private static final TStruct STRUCT_DESC = new TStruct("IoInfo");

  /**
   * Field ids 1 and 2 go on the wire and are what the readers switch on, so changing them breaks
   * exchange with peers that use the old ids.
   */
  private static final TField PHYSICAL_DEVICE_FIELD_DESC = new TField("physicalDevice", TType.STRING, (short)1);
  private static final TField IO_USAGES_FIELD_DESC = new TField("ioUsages", TType.LIST, (short)2);

  /**
   * scheme() chooses one of these two factories on every read or write call.
   */
  private static final SchemeFactory STANDARD_SCHEME_FACTORY = new IoInfoStandardSchemeFactory();
  private static final SchemeFactory TUPLE_SCHEME_FACTORY = new IoInfoTupleSchemeFactory();

  /**
   * Public and nullable; there are no separate presence bits, so assigning null directly is the
   * same as unsetting.
   */
  public @Nullable String physicalDevice;
  public @Nullable List<IoUsage> ioUsages;

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    PHYSICAL_DEVICE((short)1, "physicalDevice"),
    IO_USAGES((short)2, "ioUsages");

    /**
     * Filled once in the static block below from each constant's wire name, so
     * findByName("ioUsages") returns IO_USAGES and an unknown name returns null.
     */
    private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

    static {
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    public static @Nullable _Fields findByThriftId(int fieldId) {
      // Id 1 maps to PHYSICAL_DEVICE and 2 to IO_USAGES; any other id, such as 3, yields null,
      // which fieldForId passes straight on.
      switch(fieldId) {
        case 1: // PHYSICAL_DEVICE
          return PHYSICAL_DEVICE;
        case 2: // IO_USAGES
          return IO_USAGES;
        default:
          return null;
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, throwing an exception
     * if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      _Fields fields = findByThriftId(fieldId);
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    public static @Nullable _Fields findByName(String name) {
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

  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    // An EnumMap keyed by _Fields; it is wrapped unmodifiable and registered with FieldMetaData so
    // lookups by IoInfo.class find this description.
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.PHYSICAL_DEVICE, new FieldMetaData("physicalDevice", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.IO_USAGES, new FieldMetaData("ioUsages", TFieldRequirementType.DEFAULT, 
        new ListMetaData(TType.LIST, 
            new StructMetaData(TType.STRUCT, IoUsage.class))));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(IoInfo.class, metaDataMap);
  }

  public IoInfo() {
  }

  /**
   * Stores both references as given; the list is shared with the caller, not copied.
   */
  public IoInfo(
    String physicalDevice,
    List<IoUsage> ioUsages)
  {
    this();
    this.physicalDevice = physicalDevice;
    this.ioUsages = ioUsages;
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public IoInfo(IoInfo other) {
    // The string is shared because strings are immutable, while the list below is rebuilt with
    // each IoUsage copied through its own copy constructor, so editing the copy's elements does
    // not touch other.
    if (other.isSetPhysicalDevice()) {
      this.physicalDevice = other.physicalDevice;
    }
    if (other.isSetIoUsages()) {
      List<IoUsage> __this__ioUsages = new ArrayList<IoUsage>(other.ioUsages.size());
      for (IoUsage other_element : other.ioUsages) {
        __this__ioUsages.add(new IoUsage(other_element));
      }
      this.ioUsages = __this__ioUsages;
    }
  }

  public IoInfo deepCopy() {
    return new IoInfo(this);
  }

  @Override
  public void clear() {
    this.physicalDevice = null;
    this.ioUsages = null;
  }

  public @Nullable String getPhysicalDevice() {
    return this.physicalDevice;
  }

  public IoInfo setPhysicalDevice(@Nullable String physicalDevice) {
    this.physicalDevice = physicalDevice;
    return this;
  }

  public void unsetPhysicalDevice() {
    this.physicalDevice = null;
  }

  /** Returns true if field physicalDevice is set (has been assigned a value) and false otherwise */
  public boolean isSetPhysicalDevice() {
    return this.physicalDevice != null;
  }

  /**
   * Passing true does nothing because presence is the null test itself; only false has an effect,
   * clearing the field.
   */
  public void setPhysicalDeviceIsSet(boolean value) {
    if (!value) {
      this.physicalDevice = null;
    }
  }

  public int getIoUsagesSize() {
    // Returns 0 both when the field is unset and when it holds an empty list.
    return (this.ioUsages == null) ? 0 : this.ioUsages.size();
  }

  /**
   * Returns an iterator over the elements of {@link #getIoUsages()}, or
   * null if that field is unset.
   */
  public @Nullable Iterator<IoUsage> getIoUsagesIterator() {
    return (this.ioUsages == null) ? null : this.ioUsages.iterator();
  }

  public void addToIoUsages(IoUsage elem) {
    // Creates the list lazily so the first add works on an unset field; a list supplied through
    // setIoUsages must itself support add.
    if (this.ioUsages == null) {
      this.ioUsages = new ArrayList<IoUsage>();
    }
    this.ioUsages.add(elem);
  }

  public @Nullable List<IoUsage> getIoUsages() {
    return this.ioUsages;
  }

  public IoInfo setIoUsages(@Nullable List<IoUsage> ioUsages) {
    this.ioUsages = ioUsages;
    return this;
  }

  public void unsetIoUsages() {
    this.ioUsages = null;
  }

  /** Returns true if field ioUsages is set (has been assigned a value) and false otherwise */
  public boolean isSetIoUsages() {
    return this.ioUsages != null;
  }

  public void setIoUsagesIsSet(boolean value) {
    if (!value) {
      this.ioUsages = null;
    }
  }

  /**
   * A null value routes to the matching unset method; otherwise the value is cast to the field's
   * type, so a wrong type raises ClassCastException.
   */
  public void setFieldValue(_Fields field, @Nullable Object value) {
    switch (field) {
    case PHYSICAL_DEVICE:
      if (value == null) {
        unsetPhysicalDevice();
      } else {
        setPhysicalDevice((String)value);
      }
      break;

    case IO_USAGES:
      if (value == null) {
        unsetIoUsages();
      } else {
        setIoUsages((List<IoUsage>)value);
      }
      break;

    }
  }

  public @Nullable Object getFieldValue(_Fields field) {
    switch (field) {
    case PHYSICAL_DEVICE:
      return getPhysicalDevice();

    case IO_USAGES:
      return getIoUsages();

    }
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    // A null field is rejected explicitly here with IllegalArgumentException.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case PHYSICAL_DEVICE:
      return isSetPhysicalDevice();
    case IO_USAGES:
      return isSetIoUsages();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    if (that instanceof IoInfo)
      return this.equals((IoInfo)that);
    return false;
  }

  public boolean equals(IoInfo that) {
    if (that == null)
      return false;
    if (this == that)
      return true;

    // Two unset fields count as equal, one set and one unset count as different, and only when
    // both are set are the values compared.
    boolean this_present_physicalDevice = true && this.isSetPhysicalDevice();
    boolean that_present_physicalDevice = true && that.isSetPhysicalDevice();
    if (this_present_physicalDevice || that_present_physicalDevice) {
      if (!(this_present_physicalDevice && that_present_physicalDevice))
        return false;
      if (!this.physicalDevice.equals(that.physicalDevice))
        return false;
    }

    boolean this_present_ioUsages = true && this.isSetIoUsages();
    boolean that_present_ioUsages = true && that.isSetIoUsages();
    if (this_present_ioUsages || that_present_ioUsages) {
      if (!(this_present_ioUsages && that_present_ioUsages))
        return false;
      // List.equals compares element by element in order, delegating to IoUsage.equals.
      if (!this.ioUsages.equals(that.ioUsages))
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Each field adds a marker, 131071 if set or 524287 if not, then its value hash, with
    // multiplier 8191 and int wraparound; with both fields unset, 1*8191+524287 = 532478, then
    // 532478*8191+524287 wraps to 67084289.
    int hashCode = 1;

    hashCode = hashCode * 8191 + ((isSetPhysicalDevice()) ? 131071 : 524287);
    if (isSetPhysicalDevice())
      hashCode = hashCode * 8191 + physicalDevice.hashCode();

    hashCode = hashCode * 8191 + ((isSetIoUsages()) ? 131071 : 524287);
    if (isSetIoUsages())
      hashCode = hashCode * 8191 + ioUsages.hashCode();

    return hashCode;
  }

  @Override
  public int compareTo(IoInfo other) {
    // Compares class names first, so instances of different runtime classes order by class name
    // before any field is examined.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    // Boolean.compare puts an unset field before a set one, so an IoInfo without a device sorts
    // ahead of one that has any device.
    lastComparison = Boolean.compare(isSetPhysicalDevice(), other.isSetPhysicalDevice());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetPhysicalDevice()) {
      lastComparison = TBaseHelper.compareTo(this.physicalDevice, other.physicalDevice);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.compare(isSetIoUsages(), other.isSetIoUsages());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetIoUsages()) {
      // Lists are ordered through TBaseHelper's list comparison, which applies IoUsage.compareTo
      // to elements.
      lastComparison = TBaseHelper.compareTo(this.ioUsages, other.ioUsages);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  @Override
  public @Nullable _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  /**
   * Reading does not clear the struct first, so any field absent from the input keeps whatever
   * value it held before.
   */
  public void read(TProtocol iprot) throws TException {
    scheme(iprot).read(iprot, this);
  }

  public void write(TProtocol oprot) throws TException {
    scheme(oprot).write(oprot, this);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("IoInfo(");
    boolean first = true;

    sb.append("physicalDevice:");
    if (this.physicalDevice == null) {
      sb.append("null");
    } else {
      sb.append(this.physicalDevice);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("ioUsages:");
    if (this.ioUsages == null) {
      sb.append("null");
    } else {
      sb.append(this.ioUsages);
    }
    first = false;
    sb.append(")");
    return sb.toString();
  }

  /**
   * Neither field is marked required, so there is nothing to check here, yet both schemes still
   * call this before writing and after reading.
   */
  public void validate() throws TException {
  }

  private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
    try {
      // Java serialization encodes the struct with the compact protocol instead of default field
      // serialization, and wraps any TException as an IOException.
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException te) {
      throw new java.io.IOException(te);
    }
  }

  private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
    try {
      // The mirror of writeObject: the stream must hold compact-protocol bytes produced by it.
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      throw new java.io.IOException(te);
    }
  }

  private static class IoInfoStandardSchemeFactory implements SchemeFactory {
    public IoInfoStandardScheme getScheme() {
      return new IoInfoStandardScheme();
    }
  }

  private static class IoInfoStandardScheme extends StandardScheme<IoInfo> {

    public void read(TProtocol iprot, IoInfo struct) throws TException {
      TField schemeField;
      iprot.readStructBegin();
      while (true)
      {
        // Reads field headers until a STOP marker; each case consumes its value, and readFieldEnd
        // closes every field before the next header.
        schemeField = iprot.readFieldBegin();
        if (schemeField.type == TType.STOP) { 
          break;
        }
        switch (schemeField.id) {
          case 1: // PHYSICAL_DEVICE
            if (schemeField.type == TType.STRING) {
              struct.physicalDevice = iprot.readString();
              struct.setPhysicalDeviceIsSet(true);
            } else { 
              // A known id with the wrong wire type is skipped rather than failing, so the field
              // stays as it was.
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2: // IO_USAGES
            if (schemeField.type == TType.LIST) {
              {
                TList list = iprot.readListBegin();
                // Replaces any previous list, presized from the header count, and reads each
                // element as a nested struct through IoUsage.read.
                struct.ioUsages = new ArrayList<IoUsage>(list.size);
                @org.apache.thrift.annotation.Nullable IoUsage elem;
                for (int i = 0; i < list.size; ++i)
                {
                  elem = new IoUsage();
                  elem.read(iprot);
                  struct.ioUsages.add(elem);
                }
                iprot.readListEnd();
              }
              struct.setIoUsagesIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          default:
            // Unknown ids are skipped, so input with extra fields from a peer using a larger
            // schema still reads.
            TProtocolUtil.skip(iprot, schemeField.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
      struct.validate();
    }

    public void write(TProtocol oprot, IoInfo struct) throws TException {
      // Fields that are null are omitted entirely below, so a reader leaves them unset;
      // writeFieldStop marks the end of the struct.
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      if (struct.physicalDevice != null) {
        oprot.writeFieldBegin(PHYSICAL_DEVICE_FIELD_DESC);
        oprot.writeString(struct.physicalDevice);
        oprot.writeFieldEnd();
      }
      if (struct.ioUsages != null) {
        oprot.writeFieldBegin(IO_USAGES_FIELD_DESC);
        {
          // The header carries element type STRUCT and the count before the elements are written.
          oprot.writeListBegin(new TList(TType.STRUCT, struct.ioUsages.size()));
          for (IoUsage usage : struct.ioUsages)
          {
            usage.write(oprot);
          }
          oprot.writeListEnd();
        }
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  private static class IoInfoTupleSchemeFactory implements SchemeFactory {
    public IoInfoTupleScheme getScheme() {
      return new IoInfoTupleScheme();
    }
  }

  private static class IoInfoTupleScheme extends TupleScheme<IoInfo> {

    @Override
    public void write(TProtocol prot, IoInfo struct) throws TException {
      // The cast holds because scheme() hands out this scheme only when the protocol's scheme is
      // not StandardScheme.
      TTupleProtocol oprot = (TTupleProtocol) prot;
      // Bit 0 marks physicalDevice and bit 1 ioUsages; with only ioUsages set the mask is {1} and
      // only the list follows, in the same order the reader expects.
      BitSet optionals = new BitSet();
      if (struct.isSetPhysicalDevice()) {
        optionals.set(0);
      }
      if (struct.isSetIoUsages()) {
        optionals.set(1);
      }
      oprot.writeBitSet(optionals, 2);
      if (struct.isSetPhysicalDevice()) {
        oprot.writeString(struct.physicalDevice);
      }
      if (struct.isSetIoUsages()) {
        {
          // The list is written as a bare i32 count and its elements, with no element-type header;
          // the reader supplies STRUCT itself.
          oprot.writeI32(struct.ioUsages.size());
          for (IoUsage usage : struct.ioUsages)
          {
            usage.write(oprot);
          }
        }
      }
    }

    @Override
    public void read(TProtocol prot, IoInfo struct) throws TException {
      TTupleProtocol iprot = (TTupleProtocol) prot;
      // Fields whose bit is clear are not touched, so they keep their earlier values rather than
      // being reset.
      BitSet incoming = iprot.readBitSet(2);
      if (incoming.get(0)) {
        struct.physicalDevice = iprot.readString();
        struct.setPhysicalDeviceIsSet(true);
      }
      if (incoming.get(1)) {
        {
          // Passing TType.STRUCT means only the count is read from the stream, matching the bare
          // count that write emits.
          TList list = iprot.readListBegin(TType.STRUCT);
          struct.ioUsages = new ArrayList<IoUsage>(list.size);
          @org.apache.thrift.annotation.Nullable IoUsage elem;
          for (int i = 0; i < list.size; ++i)
          {
            elem = new IoUsage();
            elem.read(iprot);
            struct.ioUsages.add(elem);
          }
        }
        struct.setIoUsagesIsSet(true);
      }
    }
  }

  private static <S extends IScheme> S scheme(TProtocol proto) {
    // Builds a fresh scheme instance on each call, choosing the standard one only when the
    // protocol reports StandardScheme and the tuple one otherwise.
    return (StandardScheme.class.equals(proto.getScheme()) ? STANDARD_SCHEME_FACTORY : TUPLE_SCHEME_FACTORY).getScheme();
  }
}

/*
 * A Thrift struct with four values: the int nMessages, and three optional values, the int
 * nConcurrentClients, the long replyDelay and the String targetHost. The three primitives record
 * whether they are present in one byte of bit flags. targetHost counts as present whenever it is
 * non-null. read and write pass the work to a standard scheme (tagged fields ending in a stop
 * marker) or a tuple scheme (a presence bitset followed by bare values), picked from the
 * protocol's scheme class. equals, hashCode, compareTo and toString all use those presence flags
 * for the optional fields.
 */
package com.vmware.loginsight.prodcheck.service;

import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.EncodingUtils;
import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.TFieldRequirementType;
import org.apache.thrift.annotation.Nullable;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TField;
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

/**
 * Java serialization is routed through writeObject/readObject below, so the serialized form is the
 * compact Thrift encoding rather than the default field layout.
 */
public class TMbenchOpts implements TBase<TMbenchOpts, TMbenchOpts._Fields>,
        java.io.Serializable, Cloneable, Comparable<TMbenchOpts> {
    /**
     * Passed only to writeStructBegin in the standard scheme; the tuple scheme writes no struct
     * header.
     */
    private static final TStruct STRUCT_DESC =
            new TStruct("TMbenchOpts");

    /**
     * Each descriptor pairs a field name with its wire type and id; ids 1 to 4 must stay in step
     * with the read switch and _Fields.findByThriftId, or incoming values are skipped as unknown.
     */
    private static final TField N_MESSAGES_FIELD_DESC =
            new TField("nMessages", TType.I32, (short) 1);
    private static final TField N_CONCURRENT_CLIENTS_FIELD_DESC =
            new TField("nConcurrentClients", TType.I32, (short) 2);
    private static final TField REPLY_DELAY_FIELD_DESC =
            new TField("replyDelay", TType.I64, (short) 3);
    private static final TField TARGET_HOST_FIELD_DESC =
            new TField("targetHost", TType.STRING, (short) 4);

    /**
     * Both factories are shared, but getScheme builds a new scheme object on each call; scheme()
     * chooses between them for each read or write.
     */
    private static final SchemeFactory STANDARD_SCHEME_FACTORY = new TMbenchOptsStandardSchemeFactory();
    private static final SchemeFactory TUPLE_SCHEME_FACTORY = new TMbenchOptsTupleSchemeFactory();

    /**
     * The metadata marks this field DEFAULT rather than OPTIONAL, so the standard scheme writes it
     * even when its presence bit is clear.
     */
    public int nMessages;
    public int nConcurrentClients;
    /**
     * A 64-bit field, so on the wire it must arrive as I64; a value sent as I32 under id 3 is
     * skipped, not widened.
     */
    public long replyDelay;
    /**
     * Has no presence bit; null is the only "unset" state, so setting it to null and unsetting it
     * are the same thing.
     */
    @Nullable
    public String targetHost;

    // isset id assignments
    private static final int __NMESSAGES_ISSET_ID = 0;
    private static final int __NCONCURRENTCLIENTS_ISSET_ID = 1;
    private static final int __REPLYDELAY_ISSET_ID = 2;
    /**
     * For example, with nMessages and replyDelay set, bits 0 and 2 are on and the byte holds 5;
     * the copy constructor copies the whole byte at once.
     */
    private byte __isset_bitfield = 0;
    private static final _Fields optionals[] = {_Fields.N_CONCURRENT_CLIENTS, _Fields.REPLY_DELAY, _Fields.TARGET_HOST};
    /**
     * Read-only map from each field to its name, requirement and wire type, filled once in the
     * static block below.
     */
    public static final Map<_Fields, FieldMetaData> metaDataMap;

    /**
     * Links each field's numeric Thrift id and its name to an enum constant, for lookups by id or
     * by name.
     */
    public enum _Fields implements TFieldIdEnum {
        N_MESSAGES((short) 1, "nMessages"),
        N_CONCURRENT_CLIENTS((short) 2, "nConcurrentClients"),
        REPLY_DELAY((short) 3, "replyDelay"),
        TARGET_HOST((short) 4, "targetHost");

        /**
         * Filled once when the enum class loads, with one entry per constant keyed by its field
         * name.
         */
        private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

        static {
            for (_Fields field : EnumSet.allOf(_Fields.class)) {
                byName.put(field.getFieldName(), field);
            }
        }

        /**
         * Returns null for any id other than 1 to 4; fieldForId passes that null on to callers.
         */
        @Nullable
        public static _Fields findByThriftId(int fieldId) {
            switch (fieldId) {
                case 1: // N_MESSAGES
                    return N_MESSAGES;
                case 2: // N_CONCURRENT_CLIENTS
                    return N_CONCURRENT_CLIENTS;
                case 3: // REPLY_DELAY
                    return REPLY_DELAY;
                case 4: // TARGET_HOST
                    return TARGET_HOST;
                default:
                    return null;
            }
        }

        /**
         * For example, id 7 throws an IllegalArgumentException with the message "Field 7 doesn't
         * exist!".
         */
        public static _Fields findByThriftIdOrThrow(int fieldId) {
            _Fields fields = findByThriftId(fieldId);
            if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
            return fields;
        }

        /**
         * The lookup is exact and case-sensitive; an unknown name gives null.
         */
        @Nullable
        public static _Fields findByName(String name) {
            return byName.get(name);
        }

        private final short _thriftId;
        private final String _fieldName;

        _Fields(short thriftId, String fieldName) {
            _thriftId = thriftId;
            _fieldName = fieldName;
        }

        @Override
        public short getThriftFieldId() {
            return _thriftId;
        }

        @Override
        public String getFieldName() {
            return _fieldName;
        }
    }

    static {
        // An EnumMap keeps the entries in the enum's declared order; it is then wrapped read-only
        // and registered with FieldMetaData so that code holding only the class can find the map.
        Map<_Fields, FieldMetaData> tmpMap =
                new EnumMap<_Fields, FieldMetaData>(_Fields.class);
        tmpMap.put(_Fields.N_MESSAGES, new FieldMetaData("nMessages",
                TFieldRequirementType.DEFAULT,
                new FieldValueMetaData(TType.I32)));
        tmpMap.put(_Fields.N_CONCURRENT_CLIENTS, new FieldMetaData("nConcurrentClients",
                TFieldRequirementType.OPTIONAL,
                new FieldValueMetaData(TType.I32)));
        tmpMap.put(_Fields.REPLY_DELAY, new FieldMetaData("replyDelay",
                TFieldRequirementType.OPTIONAL,
                new FieldValueMetaData(TType.I64)));
        tmpMap.put(_Fields.TARGET_HOST, new FieldMetaData("targetHost",
                TFieldRequirementType.OPTIONAL,
                new FieldValueMetaData(TType.STRING)));
        metaDataMap = Collections.unmodifiableMap(tmpMap);
        FieldMetaData.addStructMetaDataMap(TMbenchOpts.class, metaDataMap);
    }

    /**
     * Leaves every presence bit clear, with all primitives 0 and targetHost null.
     */
    public TMbenchOpts() {
    }

    /**
     * The only constructor that takes a value; it sets nMessages and its presence bit and leaves
     * the optional fields unset.
     */
    public TMbenchOpts(int nMessages) {
        this();
        this.nMessages = nMessages;
        setNMessagesIsSet(true);
    }

    /**
     * The String reference is shared, which is enough because Strings are immutable; the
     * primitives and flags are copied by value.
     */
    public TMbenchOpts(TMbenchOpts other) {
        __isset_bitfield = other.__isset_bitfield;
        this.nMessages = other.nMessages;
        this.nConcurrentClients = other.nConcurrentClients;
        this.replyDelay = other.replyDelay;
        if (other.isSetTargetHost()) {
            this.targetHost = other.targetHost;
        }
    }

    public TMbenchOpts deepCopy() {
        return new TMbenchOpts(this);
    }

    /**
     * Clears each bit and also zeroes the value, unlike the unset methods, which only clear the
     * bit.
     */
    @Override
    public void clear() {
        setNMessagesIsSet(false);
        this.nMessages = 0;
        setNConcurrentClientsIsSet(false);
        this.nConcurrentClients = 0;
        setReplyDelayIsSet(false);
        this.replyDelay = 0;
        this.targetHost = null;
    }

    public int getNMessages() {
        return this.nMessages;
    }

    /**
     * Sets the value and its presence bit together and returns this, so setters can be chained.
     */
    public TMbenchOpts setNMessages(int nMessages) {
        this.nMessages = nMessages;
        setNMessagesIsSet(true);
        return this;
    }

    /**
     * Clears only the presence bit; getNMessages still returns the old value afterwards.
     */
    public void unsetNMessages() {
        __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __NMESSAGES_ISSET_ID);
    }

    /**
     * Returns true if field nMessages is set (has been assigned a value) and false otherwise
     */
    public boolean isSetNMessages() {
        return EncodingUtils.testBit(__isset_bitfield, __NMESSAGES_ISSET_ID);
    }

    /**
     * Passing true marks the field present without changing its value, so a default 0 can be made
     * to count as set.
     */
    public void setNMessagesIsSet(boolean value) {
        __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __NMESSAGES_ISSET_ID, value);
    }

    public int getNConcurrentClients() {
        return this.nConcurrentClients;
    }

    /**
     * Chaining setter; from this point the field is written by both schemes and compared by
     * equals.
     */
    public TMbenchOpts setNConcurrentClients(int nConcurrentClients) {
        this.nConcurrentClients = nConcurrentClients;
        setNConcurrentClientsIsSet(true);
        return this;
    }

    /**
     * Clears only the bit, so the standard scheme stops writing this field, but the stored number
     * stays.
     */
    public void unsetNConcurrentClients() {
        __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __NCONCURRENTCLIENTS_ISSET_ID);
    }

    /**
     * Returns true if field nConcurrentClients is set (has been assigned a value) and false otherwise
     */
    public boolean isSetNConcurrentClients() {
        return EncodingUtils.testBit(__isset_bitfield, __NCONCURRENTCLIENTS_ISSET_ID);
    }

    public void setNConcurrentClientsIsSet(boolean value) {
        __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __NCONCURRENTCLIENTS_ISSET_ID, value);
    }

    public long getReplyDelay() {
        return this.replyDelay;
    }

    /**
     * Marks replyDelay present, so hashCode, equals and both writers start to include it.
     */
    public TMbenchOpts setReplyDelay(long replyDelay) {
        this.replyDelay = replyDelay;
        setReplyDelayIsSet(true);
        return this;
    }

    public void unsetReplyDelay() {
        __isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __REPLYDELAY_ISSET_ID);
    }

    /**
     * Returns true if field replyDelay is set (has been assigned a value) and false otherwise
     */
    public boolean isSetReplyDelay() {
        return EncodingUtils.testBit(__isset_bitfield, __REPLYDELAY_ISSET_ID);
    }

    public void setReplyDelayIsSet(boolean value) {
        __isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __REPLYDELAY_ISSET_ID, value);
    }

    @Nullable
    public String getTargetHost() {
        return this.targetHost;
    }

    /**
     * Passing null here is the same as calling unsetTargetHost.
     */
    public TMbenchOpts setTargetHost(@Nullable String targetHost) {
        this.targetHost = targetHost;
        return this;
    }

    public void unsetTargetHost() {
        this.targetHost = null;
    }

    /**
     * Returns true if field targetHost is set (has been assigned a value) and false otherwise
     */
    public boolean isSetTargetHost() {
        return this.targetHost != null;
    }

    /**
     * true has no effect, because presence is derived from the value being non-null; only false
     * changes anything, by nulling the string.
     */
    public void setTargetHostIsSet(boolean value) {
        if (!value) {
            this.targetHost = null;
        }
    }

    /**
     * Generic setter: null unsets the field; any other value is cast to the field's boxed type, so
     * a wrong type (for example an Integer for REPLY_DELAY) throws ClassCastException.
     */
    public void setFieldValue(_Fields field, @Nullable Object value) {
        switch (field) {
            case N_MESSAGES:
                if (value == null) {
                    unsetNMessages();
                } else {
                    setNMessages((Integer) value);
                }
                break;

            case N_CONCURRENT_CLIENTS:
                if (value == null) {
                    unsetNConcurrentClients();
                } else {
                    setNConcurrentClients((Integer) value);
                }
                break;

            case REPLY_DELAY:
                if (value == null) {
                    unsetReplyDelay();
                } else {
                    setReplyDelay((Long) value);
                }
                break;

            case TARGET_HOST:
                if (value == null) {
                    unsetTargetHost();
                } else {
                    setTargetHost((String) value);
                }
                break;

        }
    }

    /**
     * Boxes the primitives and returns the stored value whether or not the field is set, so an
     * unset nConcurrentClients comes back as 0, not null.
     */
    @Nullable
    public Object getFieldValue(_Fields field) {
        switch (field) {
            case N_MESSAGES:
                return getNMessages();

            case N_CONCURRENT_CLIENTS:
                return getNConcurrentClients();

            case REPLY_DELAY:
                return getReplyDelay();

            case TARGET_HOST:
                return getTargetHost();

        }
        throw new IllegalStateException();
    }

    /**
     * Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise
     */
    public boolean isSet(_Fields field) {
        // A null field is rejected before the switch, which would otherwise throw a
        // NullPointerException.
        if (field == null) {
            throw new IllegalArgumentException();
        }

        switch (field) {
            case N_MESSAGES:
                return isSetNMessages();
            case N_CONCURRENT_CLIENTS:
                return isSetNConcurrentClients();
            case REPLY_DELAY:
                return isSetReplyDelay();
            case TARGET_HOST:
                return isSetTargetHost();
        }
        throw new IllegalStateException();
    }

    @Override
    public boolean equals(Object that) {
        // Any object that is not a TMbenchOpts, null included, is unequal.
        if (that instanceof TMbenchOpts)
            return this.equals((TMbenchOpts) that);
        return false;
    }

    /**
     * nMessages is always compared, whatever its presence bit. Each optional field counts as equal
     * if it is absent on both sides, unequal if present on only one side, and otherwise compares
     * by value.
     */
    public boolean equals(TMbenchOpts that) {
        if (that == null)
            return false;
        if (this == that)
            return true;

        boolean this_present_nMessages = true;
        boolean that_present_nMessages = true;
        if (this_present_nMessages || that_present_nMessages) {
            if (!(this_present_nMessages && that_present_nMessages))
                return false;
            if (this.nMessages != that.nMessages)
                return false;
        }

        boolean this_present_nConcurrentClients = true && this.isSetNConcurrentClients();
        boolean that_present_nConcurrentClients = true && that.isSetNConcurrentClients();
        // For example, this side set to 0 and the other side unset gives false, even though both
        // raw values are 0.
        if (this_present_nConcurrentClients || that_present_nConcurrentClients) {
            if (!(this_present_nConcurrentClients && that_present_nConcurrentClients))
                return false;
            if (this.nConcurrentClients != that.nConcurrentClients)
                return false;
        }

        boolean this_present_replyDelay = true && this.isSetReplyDelay();
        boolean that_present_replyDelay = true && that.isSetReplyDelay();
        if (this_present_replyDelay || that_present_replyDelay) {
            if (!(this_present_replyDelay && that_present_replyDelay))
                return false;
            if (this.replyDelay != that.replyDelay)
                return false;
        }

        boolean this_present_targetHost = true && this.isSetTargetHost();
        boolean that_present_targetHost = true && that.isSetTargetHost();
        if (this_present_targetHost || that_present_targetHost) {
            if (!(this_present_targetHost && that_present_targetHost))
                return false;
            if (!this.targetHost.equals(that.targetHost))
                return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int hashCode = 1;

        // Each step multiplies by 8191 and adds; int overflow just wraps. With nMessages 3 the
        // first step gives 1*8191+3 = 8194.
        hashCode = hashCode * 8191 + nMessages;

        // One of two marker constants is mixed in according to presence, so an unset field and a
        // field set to 0 usually hash differently; the value itself is added only when set.
        hashCode = hashCode * 8191 + ((isSetNConcurrentClients()) ? 131071 : 524287);
        if (isSetNConcurrentClients())
            hashCode = hashCode * 8191 + nConcurrentClients;

        hashCode = hashCode * 8191 + ((isSetReplyDelay()) ? 131071 : 524287);
        if (isSetReplyDelay())
            hashCode = hashCode * 8191 + TBaseHelper.hashCode(replyDelay);

        hashCode = hashCode * 8191 + ((isSetTargetHost()) ? 131071 : 524287);
        if (isSetTargetHost())
            hashCode = hashCode * 8191 + targetHost.hashCode();

        return hashCode;
    }

    @Override
    public int compareTo(TMbenchOpts other) {
        // Objects of different runtime classes are ordered by class name before any field is
        // looked at.
        if (!getClass().equals(other.getClass())) {
            return getClass().getName().compareTo(other.getClass().getName());
        }

        int lastComparison = 0;

        // Fields are compared in id order. For each one, the presence bit comes first, and
        // Boolean.compare puts unset (false) before set (true). Values are compared only when both
        // sides are set.
        lastComparison = Boolean.compare(isSetNMessages(), other.isSetNMessages());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetNMessages()) {
            lastComparison = TBaseHelper.compareTo(this.nMessages, other.nMessages);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.compare(isSetNConcurrentClients(), other.isSetNConcurrentClients());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetNConcurrentClients()) {
            lastComparison = TBaseHelper.compareTo(this.nConcurrentClients, other.nConcurrentClients);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.compare(isSetReplyDelay(), other.isSetReplyDelay());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetReplyDelay()) {
            lastComparison = TBaseHelper.compareTo(this.replyDelay, other.replyDelay);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = Boolean.compare(isSetTargetHost(), other.isSetTargetHost());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetTargetHost()) {
            // Reached only when both sides have a non-null targetHost, so the string comparison
            // never gets null.
            lastComparison = TBaseHelper.compareTo(this.targetHost, other.targetHost);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        return 0;
    }

    @Override
    @Nullable
    public _Fields fieldForId(int fieldId) {
        // Answers the TBase lookup by delegating to the enum, with the same null result for
        // unknown ids.
        return _Fields.findByThriftId(fieldId);
    }

    public void read(TProtocol iprot) throws TException {
        // The object is filled in place by whichever scheme matches the protocol; fields absent
        // from the input keep their current values.
        scheme(iprot).read(iprot, this);
    }

    public void write(TProtocol oprot) throws TException {
        scheme(oprot).write(oprot, this);
    }

    @Override
    public String toString() {
        // Prints nMessages always and the optional fields only when set, for example
        // "TMbenchOpts(nMessages:5, replyDelay:10)".
        StringBuilder sb = new StringBuilder("TMbenchOpts(");
        boolean first = true;

        sb.append("nMessages:");
        sb.append(this.nMessages);
        first = false;
        if (isSetNConcurrentClients()) {
            if (!first) sb.append(", ");
            sb.append("nConcurrentClients:");
            sb.append(this.nConcurrentClients);
            first = false;
        }
        if (isSetReplyDelay()) {
            if (!first) sb.append(", ");
            sb.append("replyDelay:");
            sb.append(this.replyDelay);
            first = false;
        }
        if (isSetTargetHost()) {
            if (!first) sb.append(", ");
            sb.append("targetHost:");
            if (this.targetHost == null) {
                sb.append("null");
            } else {
                sb.append(this.targetHost);
            }
            first = false;
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Called at the end of both reads and at the start of the standard write; it performs no
     * checks, so input that lacks field 1 still reads without error.
     */
    public void validate() throws TException {
    }

    /**
     * Any TException while encoding is wrapped in an IOException, because writeObject may only
     * throw IOException.
     */
    private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
        try {
            write(new TCompactProtocol(new TIOStreamTransport(out)));
        } catch (TException te) {
            throw new java.io.IOException(te);
        }
    }

    private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
        try {
            // Java serialization doesn't call the default constructor, so the isset flags are reset here.
            __isset_bitfield = 0;
            // The stream is decoded with the compact protocol, to match writeObject.
            read(new TCompactProtocol(new TIOStreamTransport(in)));
        } catch (TException te) {
            throw new java.io.IOException(te);
        }
    }

    /**
     * Hands the standard scheme to scheme() when the protocol reports StandardScheme.
     */
    private static class TMbenchOptsStandardSchemeFactory implements SchemeFactory {
        public TMbenchOptsStandardScheme getScheme() {
            return new TMbenchOptsStandardScheme();
        }
    }

    private static class TMbenchOptsStandardScheme extends StandardScheme<TMbenchOpts> {

        /**
         * Reads field headers until a STOP marker. A known id whose wire type does not match, and
         * any unknown id, is skipped, so a sender with more fields or different types does not
         * cause a failure.
         */
        public void read(TProtocol iprot, TMbenchOpts struct) throws TException {
            TField schemeField;
            iprot.readStructBegin();
            while (true) {
                schemeField = iprot.readFieldBegin();
                if (schemeField.type == TType.STOP) {
                    break;
                }
                switch (schemeField.id) {
                    case 1: // N_MESSAGES
                        if (schemeField.type == TType.I32) {
                            // The value and its presence bit are set together, so a field read as
                            // 0 still counts as present.
                            struct.nMessages = iprot.readI32();
                            struct.setNMessagesIsSet(true);
                        } else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 2: // N_CONCURRENT_CLIENTS
                        if (schemeField.type == TType.I32) {
                            struct.nConcurrentClients = iprot.readI32();
                            struct.setNConcurrentClientsIsSet(true);
                        } else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 3: // REPLY_DELAY
                        if (schemeField.type == TType.I64) {
                            struct.replyDelay = iprot.readI64();
                            struct.setReplyDelayIsSet(true);
                        } else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 4: // TARGET_HOST
                        if (schemeField.type == TType.STRING) {
                            // Setting targetHost to a non-null string is what marks it present;
                            // the setTargetHostIsSet(true) call after it changes nothing.
                            struct.targetHost = iprot.readString();
                            struct.setTargetHostIsSet(true);
                        } else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    default:
                        TProtocolUtil.skip(iprot, schemeField.type);
                }
                // Closes each field header, including skipped ones, before the next
                // readFieldBegin.
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();
            struct.validate();
        }

        /**
         * Writes field 1 every time, then each optional field only if it is set. Unset fields are
         * left out entirely, not written as defaults.
         */
        public void write(TProtocol oprot, TMbenchOpts struct) throws TException {
            struct.validate();

            oprot.writeStructBegin(STRUCT_DESC);
            oprot.writeFieldBegin(N_MESSAGES_FIELD_DESC);
            oprot.writeI32(struct.nMessages);
            oprot.writeFieldEnd();
            if (struct.isSetNConcurrentClients()) {
                oprot.writeFieldBegin(N_CONCURRENT_CLIENTS_FIELD_DESC);
                oprot.writeI32(struct.nConcurrentClients);
                oprot.writeFieldEnd();
            }
            if (struct.isSetReplyDelay()) {
                oprot.writeFieldBegin(REPLY_DELAY_FIELD_DESC);
                oprot.writeI64(struct.replyDelay);
                oprot.writeFieldEnd();
            }
            // Both conditions reduce to targetHost being non-null, so the field is written exactly
            // when the string exists.
            if (struct.targetHost != null) {
                if (struct.isSetTargetHost()) {
                    oprot.writeFieldBegin(TARGET_HOST_FIELD_DESC);
                    oprot.writeString(struct.targetHost);
                    oprot.writeFieldEnd();
                }
            }
            // The stop marker ends the field list; the standard read loop stops only when it sees
            // it.
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }

    }

    /**
     * Hands the tuple scheme to scheme() for any protocol that does not report StandardScheme.
     */
    private static class TMbenchOptsTupleSchemeFactory implements SchemeFactory {
        public TMbenchOptsTupleScheme getScheme() {
            return new TMbenchOptsTupleScheme();
        }
    }

    /**
     * The encoding carries no field ids or types, so the writer and reader must agree on the
     * number of bits and the order of the values.
     */
    private static class TMbenchOptsTupleScheme extends TupleScheme<TMbenchOpts> {

        @Override
        public void write(TProtocol prot, TMbenchOpts struct) throws TException {
            TTupleProtocol oprot = (TTupleProtocol) prot;
            // All four fields, nMessages included, get a bit; for example, with nMessages and
            // targetHost set, bits 0 and 3 are on.
            BitSet optionals = new BitSet();
            if (struct.isSetNMessages()) {
                optionals.set(0);
            }
            if (struct.isSetNConcurrentClients()) {
                optionals.set(1);
            }
            if (struct.isSetReplyDelay()) {
                optionals.set(2);
            }
            if (struct.isSetTargetHost()) {
                optionals.set(3);
            }
            // Exactly 4 bits are written, matching readBitSet(4) on the reading side.
            oprot.writeBitSet(optionals, 4);
            // Values follow in bit order, and only those whose bit is set are written, so an unset
            // nMessages is left out here, unlike in the standard write.
            if (struct.isSetNMessages()) {
                oprot.writeI32(struct.nMessages);
            }
            if (struct.isSetNConcurrentClients()) {
                oprot.writeI32(struct.nConcurrentClients);
            }
            if (struct.isSetReplyDelay()) {
                oprot.writeI64(struct.replyDelay);
            }
            if (struct.isSetTargetHost()) {
                oprot.writeString(struct.targetHost);
            }
        }

        @Override
        public void read(TProtocol prot, TMbenchOpts struct) throws TException {
            TTupleProtocol iprot = (TTupleProtocol) prot;
            // Reads the 4 presence bits first, then each value in the same order the writer used;
            // fields whose bit is clear are left as they were on the struct.
            BitSet incoming = iprot.readBitSet(4);
            if (incoming.get(0)) {
                struct.nMessages = iprot.readI32();
                struct.setNMessagesIsSet(true);
            }
            if (incoming.get(1)) {
                struct.nConcurrentClients = iprot.readI32();
                struct.setNConcurrentClientsIsSet(true);
            }
            if (incoming.get(2)) {
                struct.replyDelay = iprot.readI64();
                struct.setReplyDelayIsSet(true);
            }
            if (incoming.get(3)) {
                struct.targetHost = iprot.readString();
                struct.setTargetHostIsSet(true);
            }
        }
    }

    /**
     * A protocol whose getScheme returns StandardScheme.class gets the standard scheme, and any
     * other gets the tuple scheme; the unchecked generic cast lets callers use the result without
     * a cast.
     */
    private static <S extends IScheme> S scheme(TProtocol proto) {
        return (StandardScheme.class.equals(proto.getScheme()) ? STANDARD_SCHEME_FACTORY : TUPLE_SCHEME_FACTORY).getScheme();
    }
}

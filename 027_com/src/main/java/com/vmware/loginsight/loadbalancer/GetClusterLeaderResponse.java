/*
 * A Thrift struct carrying a success flag, an optional error string, a ClusterLeadershipStatusType
 * value, two optional strings, an optional long, an optional boolean and an optional map from
 * string keys to LeadershipStatus structs. Each field can be set or unset. Object fields count as
 * set when non-null, and the three primitives count as set through bits in one shared byte. Every
 * accessor, equals, hashCode, compareTo, toString and both encoders read that same presence state.
 * A static scheme chooser picks the field-tagged standard encoding or the compact tuple encoding
 * from the protocol in use. Java serialization goes through the Thrift compact protocol.
 */
package com.vmware.loginsight.loadbalancer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.thrift.EncodingUtils;
import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.annotation.Nullable;
import org.apache.thrift.meta_data.EnumMetaData;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.meta_data.MapMetaData;
import org.apache.thrift.meta_data.StructMetaData;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TMap;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TTupleProtocol;
import org.apache.thrift.scheme.IScheme;
import org.apache.thrift.scheme.SchemeFactory;
import org.apache.thrift.scheme.StandardScheme;
import org.apache.thrift.scheme.TupleScheme;
import org.apache.thrift.transport.TIOStreamTransport;

/**
 * Implements TBase so Thrift protocols can read and write it, Comparable for field-by-field
 * ordering, and Serializable by way of the private writeObject and readObject hooks further down.
 */
public class GetClusterLeaderResponse implements TBase<GetClusterLeaderResponse, GetClusterLeaderResponse._Fields>, Serializable, Cloneable, Comparable<GetClusterLeaderResponse> {
    /**
     * Struct descriptor that the standard scheme writes before the fields, so a reader can see
     * where this struct begins.
     */
    private static final TStruct STRUCT_DESC = new TStruct("GetClusterLeaderResponse");
    /**
     * Each descriptor holds the wire name, the Thrift type code (2 BOOL, 11 STRING, 8 I32, 10 I64,
     * 13 MAP) and the field id; the standard reader checks incoming fields against these same id
     * and type pairs.
     */
    private static final TField SUCCESS_FIELD_DESC = new TField("success", (byte) 2, (short) 1);
    private static final TField ERROR_FIELD_DESC = new TField("error", (byte) 11, (short) 2);
    private static final TField LEADERSHIP_STATUS_FIELD_DESC = new TField("leadershipStatus", (byte) 8, (short) 3);
    private static final TField LEADER_HOST_NAME_FIELD_DESC = new TField("leaderHostName", (byte) 11, (short) 4);
    private static final TField LEADER_TOKEN_FIELD_DESC = new TField("leaderToken", (byte) 11, (short) 5);
    private static final TField LEADERSHIP_ACQUIRED_TIME_FIELD_DESC = new TField("leadershipAcquiredTime", (byte) 10, (short) 6);
    private static final TField OWNS_HA_IP_FIELD_DESC = new TField("ownsHaIp", (byte) 2, (short) 7);
    private static final TField VIP_TO_LEADERSHIP_STATUS_FIELD_DESC = new TField("vipToLeadershipStatus", (byte) 13, (short) 8);
    /**
     * Shared factories that scheme() chooses between; each getScheme call returns a new, stateless
     * scheme object.
     */
    private static final SchemeFactory STANDARD_SCHEME_FACTORY = new GetClusterLeaderResponseStandardSchemeFactory();
    private static final SchemeFactory TUPLE_SCHEME_FACTORY = new GetClusterLeaderResponseTupleSchemeFactory();

    /**
     * For the object-typed fields, a null reference means the field is unset, and no separate bit
     * is kept.
     */
    @Nullable
    public String error;
    @Nullable
    public ClusterLeadershipStatusType leadershipStatus;
    @Nullable
    public String leaderHostName;
    @Nullable
    public String leaderToken;
    /**
     * leadershipAcquiredTime and ownsHaIp are primitives, so a value of 0 or false cannot mark
     * them unset; their presence lives in __isset_bitfield at bits 1 and 2.
     */
    public long leadershipAcquiredTime;
    public boolean ownsHaIp;
    @Nullable
    public Map<String, LeadershipStatus> vipToLeadershipStatus;
    /**
     * Bit positions inside __isset_bitfield; the accessors below use the literals 0, 1 and 2,
     * which must stay in step with these constants.
     */
    private static final int __SUCCESS_ISSET_ID = 0;
    private static final int __LEADERSHIPACQUIREDTIME_ISSET_ID = 1;
    private static final int __OWNSHAIP_ISSET_ID = 2;
    /**
     * The success value is written by the standard encoder, printed by toString, and compared by
     * equals and hashCode whether or not its bit is set.
     */
    public boolean success;
    /**
     * Only three bits are in use, so a byte is enough; the copy constructor copies it and
     * readObject clears it.
     */
    private byte __isset_bitfield = 0;
    private static final _Fields[] optionals = new _Fields[]{_Fields.ERROR, _Fields.LEADERSHIP_STATUS, _Fields.LEADER_HOST_NAME, _Fields.LEADER_TOKEN, _Fields.LEADERSHIP_ACQUIRED_TIME, _Fields.OWNS_HA_IP, _Fields.VIP_TO_LEADERSHIP_STATUS};
    /**
     * Immutable per-field metadata, filled in the static block and registered with FieldMetaData
     * under this class.
     */
    public static final Map<_Fields, FieldMetaData> metaDataMap;

    public GetClusterLeaderResponse() {
    }

    /**
     * Marks success as set, so compareTo and the tuple encoder include it, not only the standard
     * encoder.
     */
    public GetClusterLeaderResponse(boolean success) {
        this();
        this.success = success;
        this.setSuccessIsSet(true);
    }

    /**
     * Copy constructor, used by deepCopy. Strings and the enum value are shared because they are
     * immutable, while the map is rebuilt.
     */
    public GetClusterLeaderResponse(GetClusterLeaderResponse other) {
        // Copying the bit byte first carries over the presence of all three primitive fields, so
        // the raw primitive values below can be copied without checks.
        this.__isset_bitfield = other.__isset_bitfield;
        this.success = other.success;
        if (other.isSetError()) {
            this.error = other.error;
        }

        if (other.isSetLeadershipStatus()) {
            this.leadershipStatus = other.leadershipStatus;
        }

        if (other.isSetLeaderHostName()) {
            this.leaderHostName = other.leaderHostName;
        }

        if (other.isSetLeaderToken()) {
            this.leaderToken = other.leaderToken;
        }

        // Copied even when unset; isSetLeadershipAcquiredTime on the copy still reports the state
        // taken from the bit byte.
        this.leadershipAcquiredTime = other.leadershipAcquiredTime;
        this.ownsHaIp = other.ownsHaIp;
        if (other.isSetVipToLeadershipStatus()) {
            // A new HashMap sized to the source, so later puts on the copy do not touch the
            // original map; the String keys are reused as they are.
            Map<String, LeadershipStatus> __this__vipToLeadershipStatus = new HashMap(other.vipToLeadershipStatus.size());
            Iterator entryIterator = other.vipToLeadershipStatus.entrySet().iterator();

            while (entryIterator.hasNext()) {
                Entry<String, LeadershipStatus> other_element = (Entry) entryIterator.next();
                String other_element_key = other_element.getKey();
                LeadershipStatus other_element_value = other_element.getValue();
                String __this__vipToLeadershipStatus_copy_key = other_element_key;
                // Each value is rebuilt through new LeadershipStatus(value) instead of sharing the
                // source's object.
                LeadershipStatus __this__vipToLeadershipStatus_copy_value = new LeadershipStatus(other_element_value);
                __this__vipToLeadershipStatus.put(__this__vipToLeadershipStatus_copy_key, __this__vipToLeadershipStatus_copy_value);
            }

            this.vipToLeadershipStatus = __this__vipToLeadershipStatus;
        }

    }

    /**
     * Returns a new instance built by the copy constructor above.
     */
    public GetClusterLeaderResponse deepCopy() {
        return new GetClusterLeaderResponse(this);
    }

    /**
     * Returns every field to unset. Object fields become null, and each primitive has its bit
     * cleared and its value zeroed, so a reused instance reads back like a new one.
     */
    public void clear() {
        this.setSuccessIsSet(false);
        this.success = false;
        this.error = null;
        this.leadershipStatus = null;
        this.leaderHostName = null;
        this.leaderToken = null;
        this.setLeadershipAcquiredTimeIsSet(false);
        this.leadershipAcquiredTime = 0L;
        this.setOwnsHaIpIsSet(false);
        this.ownsHaIp = false;
        this.vipToLeadershipStatus = null;
    }

    /**
     * Returns the raw value; a caller who needs to know whether it was ever assigned should check
     * isSetSuccess.
     */
    public boolean isSuccess() {
        return this.success;
    }

    /**
     * Setters for primitives both store the value and set the presence bit; each returns this so
     * calls can be chained.
     */
    public GetClusterLeaderResponse setSuccess(boolean success) {
        this.success = success;
        this.setSuccessIsSet(true);
        return this;
    }

    /**
     * Clears only the presence bit; the old boolean stays in the field and is still written by the
     * standard encoder.
     */
    public void unsetSuccess() {
        this.__isset_bitfield = EncodingUtils.clearBit(this.__isset_bitfield, 0);
    }

    public boolean isSetSuccess() {
        return EncodingUtils.testBit(this.__isset_bitfield, 0);
    }

    /**
     * EncodingUtils.setBit sets or clears bit 0 according to value and leaves the other bits as
     * they are.
     */
    public void setSuccessIsSet(boolean value) {
        this.__isset_bitfield = EncodingUtils.setBit(this.__isset_bitfield, 0, value);
    }

    @Nullable
    public String getError() {
        return this.error;
    }

    /**
     * Passing null here is the same as unsetError, because presence for this field is its non-null
     * value.
     */
    public GetClusterLeaderResponse setError(@Nullable String error) {
        this.error = error;
        return this;
    }

    public void unsetError() {
        this.error = null;
    }

    public boolean isSetError() {
        return this.error != null;
    }

    /**
     * Only false has an effect; true cannot create a value, so the readers assign the string first
     * and call this afterwards.
     */
    public void setErrorIsSet(boolean value) {
        if (!value) {
            this.error = null;
        }

    }

    @Nullable
    public ClusterLeadershipStatusType getLeadershipStatus() {
        return this.leadershipStatus;
    }

    public GetClusterLeaderResponse setLeadershipStatus(@Nullable ClusterLeadershipStatusType leadershipStatus) {
        this.leadershipStatus = leadershipStatus;
        return this;
    }

    /**
     * Unset by nulling, the same pattern as the other object fields.
     */
    public void unsetLeadershipStatus() {
        this.leadershipStatus = null;
    }

    public boolean isSetLeadershipStatus() {
        return this.leadershipStatus != null;
    }

    /**
     * Same contract as setErrorIsSet: true does nothing, false drops the value.
     */
    public void setLeadershipStatusIsSet(boolean value) {
        if (!value) {
            this.leadershipStatus = null;
        }

    }

    @Nullable
    public String getLeaderHostName() {
        return this.leaderHostName;
    }

    public GetClusterLeaderResponse setLeaderHostName(@Nullable String leaderHostName) {
        this.leaderHostName = leaderHostName;
        return this;
    }

    /**
     * Nulls the host name, which makes isSetLeaderHostName false and leaves it out of encoding,
     * equals and hashCode.
     */
    public void unsetLeaderHostName() {
        this.leaderHostName = null;
    }

    public boolean isSetLeaderHostName() {
        return this.leaderHostName != null;
    }

    /**
     * Only false changes anything, as with the other object fields.
     */
    public void setLeaderHostNameIsSet(boolean value) {
        if (!value) {
            this.leaderHostName = null;
        }

    }

    @Nullable
    public String getLeaderToken() {
        return this.leaderToken;
    }

    public GetClusterLeaderResponse setLeaderToken(@Nullable String leaderToken) {
        this.leaderToken = leaderToken;
        return this;
    }

    /**
     * Nulls the token so it is no longer treated as present.
     */
    public void unsetLeaderToken() {
        this.leaderToken = null;
    }

    public boolean isSetLeaderToken() {
        return this.leaderToken != null;
    }

    /**
     * Only false changes anything, as with the other object fields.
     */
    public void setLeaderTokenIsSet(boolean value) {
        if (!value) {
            this.leaderToken = null;
        }

    }

    /**
     * Returns 0 when the field was never set; isSetLeadershipAcquiredTime tells that case apart
     * from a real 0.
     */
    public long getLeadershipAcquiredTime() {
        return this.leadershipAcquiredTime;
    }

    /**
     * Stores the value and sets bit 1 together, so encoders and comparisons treat the field as
     * present.
     */
    public GetClusterLeaderResponse setLeadershipAcquiredTime(long leadershipAcquiredTime) {
        this.leadershipAcquiredTime = leadershipAcquiredTime;
        this.setLeadershipAcquiredTimeIsSet(true);
        return this;
    }

    /**
     * Clears bit 1 only; the stored long stays in place but is no longer written or compared.
     */
    public void unsetLeadershipAcquiredTime() {
        this.__isset_bitfield = EncodingUtils.clearBit(this.__isset_bitfield, 1);
    }

    public boolean isSetLeadershipAcquiredTime() {
        return EncodingUtils.testBit(this.__isset_bitfield, 1);
    }

    public void setLeadershipAcquiredTimeIsSet(boolean value) {
        this.__isset_bitfield = EncodingUtils.setBit(this.__isset_bitfield, 1, value);
    }

    /**
     * Returns false both when unset and when set to false; isSetOwnsHaIp tells them apart.
     */
    public boolean isOwnsHaIp() {
        return this.ownsHaIp;
    }

    /**
     * Stores the flag and sets bit 2.
     */
    public GetClusterLeaderResponse setOwnsHaIp(boolean ownsHaIp) {
        this.ownsHaIp = ownsHaIp;
        this.setOwnsHaIpIsSet(true);
        return this;
    }

    /**
     * Clears bit 2 only, so the field drops out of encoding while the raw boolean remains.
     */
    public void unsetOwnsHaIp() {
        this.__isset_bitfield = EncodingUtils.clearBit(this.__isset_bitfield, 2);
    }

    public boolean isSetOwnsHaIp() {
        return EncodingUtils.testBit(this.__isset_bitfield, 2);
    }

    /**
     * Sets or clears bit 2 according to value.
     */
    public void setOwnsHaIpIsSet(boolean value) {
        this.__isset_bitfield = EncodingUtils.setBit(this.__isset_bitfield, 2, value);
    }

    /**
     * Returns 0 both for an unset (null) map and for an empty one, so it cannot show presence.
     */
    public int getVipToLeadershipStatusSize() {
        return this.vipToLeadershipStatus == null ? 0 : this.vipToLeadershipStatus.size();
    }

    /**
     * Creates the map on first use, which also marks the field as set. HashMap accepts a null key
     * or value, and a repeated key replaces the earlier entry.
     */
    public void putToVipToLeadershipStatus(String key, LeadershipStatus val) {
        if (this.vipToLeadershipStatus == null) {
            this.vipToLeadershipStatus = new HashMap();
        }

        this.vipToLeadershipStatus.put(key, val);
    }

    /**
     * Returns the live map, so changes through the returned reference change this struct.
     */
    @Nullable
    public Map<String, LeadershipStatus> getVipToLeadershipStatus() {
        return this.vipToLeadershipStatus;
    }

    /**
     * Keeps the caller's map by reference; passing null unsets the field.
     */
    public GetClusterLeaderResponse setVipToLeadershipStatus(@Nullable Map<String, LeadershipStatus> vipToLeadershipStatus) {
        this.vipToLeadershipStatus = vipToLeadershipStatus;
        return this;
    }

    /**
     * Nulls the map, which makes the field unset.
     */
    public void unsetVipToLeadershipStatus() {
        this.vipToLeadershipStatus = null;
    }

    public boolean isSetVipToLeadershipStatus() {
        return this.vipToLeadershipStatus != null;
    }

    /**
     * Only false changes anything, as with the other object fields.
     */
    public void setVipToLeadershipStatusIsSet(boolean value) {
        if (!value) {
            this.vipToLeadershipStatus = null;
        }

    }

    /**
     * Reflective setter used through the TBase interface. A null value unsets the field; otherwise
     * the value is cast to the field's type, so an argument of the wrong type throws
     * ClassCastException.
     */
    public void setFieldValue(_Fields field, @Nullable Object value) {
        switch (field) {
            case SUCCESS:
                if (value == null) {
                    this.unsetSuccess();
                } else {
                    // Unboxes the Boolean and calls the setter, which also sets the presence bit.
                    this.setSuccess((Boolean) value);
                }
                break;
            case ERROR:
                if (value == null) {
                    this.unsetError();
                } else {
                    this.setError((String) value);
                }
                break;
            case LEADERSHIP_STATUS:
                if (value == null) {
                    this.unsetLeadershipStatus();
                } else {
                    this.setLeadershipStatus((ClusterLeadershipStatusType) value);
                }
                break;
            case LEADER_HOST_NAME:
                if (value == null) {
                    this.unsetLeaderHostName();
                } else {
                    this.setLeaderHostName((String) value);
                }
                break;
            case LEADER_TOKEN:
                if (value == null) {
                    this.unsetLeaderToken();
                } else {
                    this.setLeaderToken((String) value);
                }
                break;
            case LEADERSHIP_ACQUIRED_TIME:
                if (value == null) {
                    this.unsetLeadershipAcquiredTime();
                } else {
                    // The value must be a Long; an Integer would fail the cast and not be widened.
                    this.setLeadershipAcquiredTime((Long) value);
                }
                break;
            case OWNS_HA_IP:
                if (value == null) {
                    this.unsetOwnsHaIp();
                } else {
                    this.setOwnsHaIp((Boolean) value);
                }
                break;
            case VIP_TO_LEADERSHIP_STATUS:
                if (value == null) {
                    this.unsetVipToLeadershipStatus();
                } else {
                    // Stores the given map by reference through the normal setter, with no copy.
                    this.setVipToLeadershipStatus((Map) value);
                }
        }

    }

    /**
     * Reflective getter. Primitive fields come back boxed and are returned even when unset, for
     * example false for an unset ownsHaIp, so callers should pair this with isSet.
     */
    @Nullable
    public Object getFieldValue(_Fields field) {
        switch (field) {
            case SUCCESS:
                return this.isSuccess();
            case ERROR:
                return this.getError();
            case LEADERSHIP_STATUS:
                return this.getLeadershipStatus();
            case LEADER_HOST_NAME:
                return this.getLeaderHostName();
            case LEADER_TOKEN:
                return this.getLeaderToken();
            case LEADERSHIP_ACQUIRED_TIME:
                return this.getLeadershipAcquiredTime();
            case OWNS_HA_IP:
                return this.isOwnsHaIp();
            case VIP_TO_LEADERSHIP_STATUS:
                return this.getVipToLeadershipStatus();
            default:
                // Not reachable for the eight present constants; it fires only if a constant is
                // added without a matching case.
                throw new IllegalStateException();
        }
    }

    /**
     * Maps a field constant to its presence test and rejects null with IllegalArgumentException.
     */
    public boolean isSet(_Fields field) {
        if (field == null) {
            throw new IllegalArgumentException();
        } else {
            switch (field) {
                case SUCCESS:
                    return this.isSetSuccess();
                case ERROR:
                    return this.isSetError();
                case LEADERSHIP_STATUS:
                    return this.isSetLeadershipStatus();
                case LEADER_HOST_NAME:
                    return this.isSetLeaderHostName();
                case LEADER_TOKEN:
                    return this.isSetLeaderToken();
                case LEADERSHIP_ACQUIRED_TIME:
                    return this.isSetLeadershipAcquiredTime();
                case OWNS_HA_IP:
                    return this.isSetOwnsHaIp();
                case VIP_TO_LEADERSHIP_STATUS:
                    return this.isSetVipToLeadershipStatus();
                default:
                    throw new IllegalStateException();
            }
        }
    }

    /**
     * Any object that is not this type, including null, compares unequal.
     */
    public boolean equals(Object that) {
        return that instanceof GetClusterLeaderResponse ? this.equals((GetClusterLeaderResponse) that) : false;
    }

    /**
     * For each field, both sides must agree on presence, and when both are present the values must
     * be equal. Two unset fields match no matter what raw values they hold.
     */
    public boolean equals(GetClusterLeaderResponse that) {
        if (that == null) {
            return false;
        } else if (this == that) {
            return true;
        } else {
            // success is always treated as present on both sides, so it is compared by value alone
            // and its presence bit plays no part in equality.
            boolean this_present_success = true;
            boolean that_present_success = true;
            if (this_present_success || that_present_success) {
                if (!this_present_success || !that_present_success) {
                    return false;
                }

                if (this.success != that.success) {
                    return false;
                }
            }

            boolean this_present_error = this.isSetError();
            boolean that_present_error = that.isSetError();
            if (this_present_error || that_present_error) {
                if (!this_present_error || !that_present_error) {
                    return false;
                }

                // Safe to dereference, since reaching this line means both sides are non-null.
                if (!this.error.equals(that.error)) {
                    return false;
                }
            }

            boolean this_present_leadershipStatus = this.isSetLeadershipStatus();
            boolean that_present_leadershipStatus = that.isSetLeadershipStatus();
            if (this_present_leadershipStatus || that_present_leadershipStatus) {
                if (!this_present_leadershipStatus || !that_present_leadershipStatus) {
                    return false;
                }

                if (!this.leadershipStatus.equals(that.leadershipStatus)) {
                    return false;
                }
            }

            boolean this_present_leaderHostName = this.isSetLeaderHostName();
            boolean that_present_leaderHostName = that.isSetLeaderHostName();
            if (this_present_leaderHostName || that_present_leaderHostName) {
                if (!this_present_leaderHostName || !that_present_leaderHostName) {
                    return false;
                }

                if (!this.leaderHostName.equals(that.leaderHostName)) {
                    return false;
                }
            }

            boolean this_present_leaderToken = this.isSetLeaderToken();
            boolean that_present_leaderToken = that.isSetLeaderToken();
            if (this_present_leaderToken || that_present_leaderToken) {
                if (!this_present_leaderToken || !that_present_leaderToken) {
                    return false;
                }

                if (!this.leaderToken.equals(that.leaderToken)) {
                    return false;
                }
            }

            boolean this_present_leadershipAcquiredTime = this.isSetLeadershipAcquiredTime();
            boolean that_present_leadershipAcquiredTime = that.isSetLeadershipAcquiredTime();
            if (this_present_leadershipAcquiredTime || that_present_leadershipAcquiredTime) {
                if (!this_present_leadershipAcquiredTime || !that_present_leadershipAcquiredTime) {
                    return false;
                }

                // Primitives are compared only after both presence bits agree, so a stale value
                // behind a cleared bit is ignored.
                if (this.leadershipAcquiredTime != that.leadershipAcquiredTime) {
                    return false;
                }
            }

            boolean this_present_ownsHaIp = this.isSetOwnsHaIp();
            boolean that_present_ownsHaIp = that.isSetOwnsHaIp();
            if (this_present_ownsHaIp || that_present_ownsHaIp) {
                if (!this_present_ownsHaIp || !that_present_ownsHaIp) {
                    return false;
                }

                if (this.ownsHaIp != that.ownsHaIp) {
                    return false;
                }
            }

            boolean this_present_vipToLeadershipStatus = this.isSetVipToLeadershipStatus();
            boolean that_present_vipToLeadershipStatus = that.isSetVipToLeadershipStatus();
            if (this_present_vipToLeadershipStatus || that_present_vipToLeadershipStatus) {
                if (!this_present_vipToLeadershipStatus || !that_present_vipToLeadershipStatus) {
                    return false;
                }

                // Uses Map.equals, which matches entries by key and compares values with
                // LeadershipStatus.equals.
                if (!this.vipToLeadershipStatus.equals(that.vipToLeadershipStatus)) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * Mixes presence and value for each field in the same order as equals, so equal objects hash
     * equally. Example: with success false, the first step gives 1 * 8191 + 524287 = 532478; later
     * steps overflow and wrap silently in int arithmetic.
     */
    public int hashCode() {
        int hashCode = 1;
        // Uses the raw success value without its bit, matching equals, which also ignores that
        // bit.
        hashCode = hashCode * 8191 + (this.success ? 131071 : 524287);
        hashCode = hashCode * 8191 + (this.isSetError() ? 131071 : 524287);
        if (this.isSetError()) {
            hashCode = hashCode * 8191 + this.error.hashCode();
        }

        hashCode = hashCode * 8191 + (this.isSetLeadershipStatus() ? 131071 : 524287);
        if (this.isSetLeadershipStatus()) {
            // Hashes the enum by its getValue number, not its identity hash, so the result does
            // not depend on enum object identity.
            hashCode = hashCode * 8191 + this.leadershipStatus.getValue();
        }

        hashCode = hashCode * 8191 + (this.isSetLeaderHostName() ? 131071 : 524287);
        if (this.isSetLeaderHostName()) {
            hashCode = hashCode * 8191 + this.leaderHostName.hashCode();
        }

        hashCode = hashCode * 8191 + (this.isSetLeaderToken() ? 131071 : 524287);
        if (this.isSetLeaderToken()) {
            hashCode = hashCode * 8191 + this.leaderToken.hashCode();
        }

        hashCode = hashCode * 8191 + (this.isSetLeadershipAcquiredTime() ? 131071 : 524287);
        if (this.isSetLeadershipAcquiredTime()) {
            // TBaseHelper folds the 64-bit value into an int hash.
            hashCode = hashCode * 8191 + TBaseHelper.hashCode(this.leadershipAcquiredTime);
        }

        hashCode = hashCode * 8191 + (this.isSetOwnsHaIp() ? 131071 : 524287);
        if (this.isSetOwnsHaIp()) {
            hashCode = hashCode * 8191 + (this.ownsHaIp ? 131071 : 524287);
        }

        hashCode = hashCode * 8191 + (this.isSetVipToLeadershipStatus() ? 131071 : 524287);
        if (this.isSetVipToLeadershipStatus()) {
            hashCode = hashCode * 8191 + this.vipToLeadershipStatus.hashCode();
        }

        return hashCode;
    }

    /**
     * Orders fields by id, comparing presence first and then value. Unlike equals, success is
     * compared only when its presence bit is set, so objects that are equal may still compare as
     * non-zero.
     */
    public int compareTo(GetClusterLeaderResponse other) {
        // Handles a subclass instance by ordering on class name.
        if (!this.getClass().equals(other.getClass())) {
            return this.getClass().getName().compareTo(other.getClass().getName());
        } else {
            int lastComparison = 0;
            // Boolean ordering puts false before true, so an instance with a field unset sorts
            // before one with it set. Example: if this has error set and other does not, the
            // comparison returns 1 at the error step.
            lastComparison = Boolean.valueOf(this.isSetSuccess()).compareTo(other.isSetSuccess());
            if (lastComparison != 0) {
                return lastComparison;
            } else {
                if (this.isSetSuccess()) {
                    lastComparison = TBaseHelper.compareTo(this.success, other.success);
                    if (lastComparison != 0) {
                        return lastComparison;
                    }
                }

                lastComparison = Boolean.valueOf(this.isSetError()).compareTo(other.isSetError());
                if (lastComparison != 0) {
                    return lastComparison;
                } else {
                    if (this.isSetError()) {
                        lastComparison = TBaseHelper.compareTo(this.error, other.error);
                        if (lastComparison != 0) {
                            return lastComparison;
                        }
                    }

                    lastComparison = Boolean.valueOf(this.isSetLeadershipStatus()).compareTo(other.isSetLeadershipStatus());
                    if (lastComparison != 0) {
                        return lastComparison;
                    } else {
                        if (this.isSetLeadershipStatus()) {
                            // Delegates to Comparable on the enum, which uses declaration order,
                            // not getValue.
                            lastComparison = TBaseHelper.compareTo(this.leadershipStatus, other.leadershipStatus);
                            if (lastComparison != 0) {
                                return lastComparison;
                            }
                        }

                        lastComparison = Boolean.valueOf(this.isSetLeaderHostName()).compareTo(other.isSetLeaderHostName());
                        if (lastComparison != 0) {
                            return lastComparison;
                        } else {
                            if (this.isSetLeaderHostName()) {
                                lastComparison = TBaseHelper.compareTo(this.leaderHostName, other.leaderHostName);
                                if (lastComparison != 0) {
                                    return lastComparison;
                                }
                            }

                            lastComparison = Boolean.valueOf(this.isSetLeaderToken()).compareTo(other.isSetLeaderToken());
                            if (lastComparison != 0) {
                                return lastComparison;
                            } else {
                                if (this.isSetLeaderToken()) {
                                    lastComparison = TBaseHelper.compareTo(this.leaderToken, other.leaderToken);
                                    if (lastComparison != 0) {
                                        return lastComparison;
                                    }
                                }

                                lastComparison = Boolean.valueOf(this.isSetLeadershipAcquiredTime()).compareTo(other.isSetLeadershipAcquiredTime());
                                if (lastComparison != 0) {
                                    return lastComparison;
                                } else {
                                    if (this.isSetLeadershipAcquiredTime()) {
                                        lastComparison = TBaseHelper.compareTo(this.leadershipAcquiredTime, other.leadershipAcquiredTime);
                                        if (lastComparison != 0) {
                                            return lastComparison;
                                        }
                                    }

                                    lastComparison = Boolean.valueOf(this.isSetOwnsHaIp()).compareTo(other.isSetOwnsHaIp());
                                    if (lastComparison != 0) {
                                        return lastComparison;
                                    } else {
                                        if (this.isSetOwnsHaIp()) {
                                            lastComparison = TBaseHelper.compareTo(this.ownsHaIp, other.ownsHaIp);
                                            if (lastComparison != 0) {
                                                return lastComparison;
                                            }
                                        }

                                        lastComparison = Boolean.valueOf(this.isSetVipToLeadershipStatus()).compareTo(other.isSetVipToLeadershipStatus());
                                        if (lastComparison != 0) {
                                            return lastComparison;
                                        } else {
                                            if (this.isSetVipToLeadershipStatus()) {
                                                // Compares the maps through TBaseHelper; null is
                                                // never passed, since both presence flags are true
                                                // here.
                                                lastComparison = TBaseHelper.compareTo(this.vipToLeadershipStatus, other.vipToLeadershipStatus);
                                                if (lastComparison != 0) {
                                                    return lastComparison;
                                                }
                                            }

                                            return 0;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks up a field constant by wire id and returns null for unknown ids.
     */
    @Nullable
    public _Fields fieldForId(int fieldId) {
        return _Fields.findByThriftId(fieldId);
    }

    /**
     * Hands decoding to whichever scheme matches the protocol; fields missing from the input keep
     * their current values and presence.
     */
    public void read(TProtocol iprot) throws TException {
        scheme(iprot).read(iprot, this);
    }

    /**
     * Hands encoding to the matching scheme; the standard scheme calls validate first.
     */
    public void write(TProtocol oprot) throws TException {
        scheme(oprot).write(oprot, this);
    }

    /**
     * success is always printed; each other field is printed only when set. The first flag places
     * the ", " separators, giving for example GetClusterLeaderResponse(success:true,
     * leaderHostName:h1).
     */
    public String toString() {
        StringBuilder sb = new StringBuilder("GetClusterLeaderResponse(");
        boolean first = true;
        sb.append("success:");
        sb.append(this.success);
        first = false;
        if (this.isSetError()) {
            if (!first) {
                sb.append(", ");
            }

            sb.append("error:");
            // Cannot be true here, since isSetError already requires a non-null value; "null" is
            // printed only as a fallback.
            if (this.error == null) {
                sb.append("null");
            } else {
                sb.append(this.error);
            }

            first = false;
        }

        if (this.isSetLeadershipStatus()) {
            if (!first) {
                sb.append(", ");
            }

            sb.append("leadershipStatus:");
            if (this.leadershipStatus == null) {
                sb.append("null");
            } else {
                sb.append(this.leadershipStatus);
            }

            first = false;
        }

        if (this.isSetLeaderHostName()) {
            if (!first) {
                sb.append(", ");
            }

            sb.append("leaderHostName:");
            if (this.leaderHostName == null) {
                sb.append("null");
            } else {
                sb.append(this.leaderHostName);
            }

            first = false;
        }

        if (this.isSetLeaderToken()) {
            if (!first) {
                sb.append(", ");
            }

            sb.append("leaderToken:");
            if (this.leaderToken == null) {
                sb.append("null");
            } else {
                sb.append(this.leaderToken);
            }

            first = false;
        }

        // Primitives are printed only when their bit is set, so an unset time does not show up as
        // 0.
        if (this.isSetLeadershipAcquiredTime()) {
            if (!first) {
                sb.append(", ");
            }

            sb.append("leadershipAcquiredTime:");
            sb.append(this.leadershipAcquiredTime);
            first = false;
        }

        if (this.isSetOwnsHaIp()) {
            if (!first) {
                sb.append(", ");
            }

            sb.append("ownsHaIp:");
            sb.append(this.ownsHaIp);
            first = false;
        }

        if (this.isSetVipToLeadershipStatus()) {
            if (!first) {
                sb.append(", ");
            }

            sb.append("vipToLeadershipStatus:");
            if (this.vipToLeadershipStatus == null) {
                sb.append("null");
            } else {
                sb.append(this.vipToLeadershipStatus);
            }

            first = false;
        }

        sb.append(")");
        return sb.toString();
    }

    /**
     * Performs no checks, so neither the reader nor the writer rejects any combination of set and
     * unset fields.
     */
    public void validate() throws TException {
    }

    /**
     * Java serialization hook that encodes this struct with the Thrift compact protocol straight
     * onto the object stream, wrapping a TException in IOException.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        try {
            this.write(new TCompactProtocol(new TIOStreamTransport(out)));
        } catch (TException te) {
            throw new IOException(te);
        }
    }

    /**
     * Deserialization hook that reads what writeObject wrote.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        try {
            // Clears all presence bits first, so only primitives found in the stream end up marked
            // as set.
            this.__isset_bitfield = 0;
            this.read(new TCompactProtocol(new TIOStreamTransport(in)));
        } catch (TException te) {
            throw new IOException(te);
        }
    }

    /**
     * Chooses the standard (field-tagged) scheme when the protocol reports StandardScheme, and the
     * tuple scheme otherwise.
     */
    private static <S extends IScheme> S scheme(TProtocol proto) {
        return (S) (StandardScheme.class.equals(proto.getScheme()) ? STANDARD_SCHEME_FACTORY : TUPLE_SCHEME_FACTORY).getScheme();
    }

    static {
        // Builds the field metadata in an EnumMap. Requirement byte 3 (default) marks success and
        // 2 (optional) marks the rest; the value types use the Thrift codes, with 16 for an enum
        // and a map of string (11) to struct (12).
        Map<_Fields, FieldMetaData> tmpMap = new EnumMap(_Fields.class);
        tmpMap.put(_Fields.SUCCESS, new FieldMetaData("success", (byte) 3, new FieldValueMetaData((byte) 2)));
        tmpMap.put(_Fields.ERROR, new FieldMetaData("error", (byte) 2, new FieldValueMetaData((byte) 11)));
        tmpMap.put(_Fields.LEADERSHIP_STATUS, new FieldMetaData("leadershipStatus", (byte) 2, new EnumMetaData((byte) 16, ClusterLeadershipStatusType.class)));
        tmpMap.put(_Fields.LEADER_HOST_NAME, new FieldMetaData("leaderHostName", (byte) 2, new FieldValueMetaData((byte) 11)));
        tmpMap.put(_Fields.LEADER_TOKEN, new FieldMetaData("leaderToken", (byte) 2, new FieldValueMetaData((byte) 11)));
        tmpMap.put(_Fields.LEADERSHIP_ACQUIRED_TIME, new FieldMetaData("leadershipAcquiredTime", (byte) 2, new FieldValueMetaData((byte) 10)));
        tmpMap.put(_Fields.OWNS_HA_IP, new FieldMetaData("ownsHaIp", (byte) 2, new FieldValueMetaData((byte) 2)));
        tmpMap.put(_Fields.VIP_TO_LEADERSHIP_STATUS, new FieldMetaData("vipToLeadershipStatus", (byte) 2, new MapMetaData((byte) 13, new FieldValueMetaData((byte) 11), new StructMetaData((byte) 12, LeadershipStatus.class))));
        // Wrapped unmodifiable so callers cannot change the shared metadata.
        metaDataMap = Collections.unmodifiableMap(tmpMap);
        // Registers the metadata globally under this class, where library code can find it by
        // class.
        FieldMetaData.addStructMetaDataMap(GetClusterLeaderResponse.class, metaDataMap);
    }

    /**
     * One constant per wire field, pairing a Thrift id with its name; the ids must match the field
     * descriptors above.
     */
    public static enum _Fields implements TFieldIdEnum {
        SUCCESS((short) 1, "success"),
        ERROR((short) 2, "error"),
        LEADERSHIP_STATUS((short) 3, "leadershipStatus"),
        LEADER_HOST_NAME((short) 4, "leaderHostName"),
        LEADER_TOKEN((short) 5, "leaderToken"),
        LEADERSHIP_ACQUIRED_TIME((short) 6, "leadershipAcquiredTime"),
        OWNS_HA_IP((short) 7, "ownsHaIp"),
        VIP_TO_LEADERSHIP_STATUS((short) 8, "vipToLeadershipStatus");

        /**
         * Name lookup table, filled once in the enum's static block after all constants exist.
         */
        private static final Map<String, _Fields> byName = new HashMap();
        private final short _thriftId;
        private final String _fieldName;

        /**
         * Returns null for an unknown id.
         */
        @Nullable
        public static _Fields findByThriftId(int fieldId) {
            switch (fieldId) {
                case 1:
                    return SUCCESS;
                case 2:
                    return ERROR;
                case 3:
                    return LEADERSHIP_STATUS;
                case 4:
                    return LEADER_HOST_NAME;
                case 5:
                    return LEADER_TOKEN;
                case 6:
                    return LEADERSHIP_ACQUIRED_TIME;
                case 7:
                    return OWNS_HA_IP;
                case 8:
                    return VIP_TO_LEADERSHIP_STATUS;
                default:
                    return null;
            }
        }

        /**
         * Strict version that throws IllegalArgumentException naming the id, for callers that
         * treat an unknown id as an error.
         */
        public static _Fields findByThriftIdOrThrow(int fieldId) {
            _Fields fields = findByThriftId(fieldId);
            if (fields == null) {
                throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
            } else {
                return fields;
            }
        }

        /**
         * Returns null for an unknown name, and for a null name too, since HashMap allows that
         * lookup.
         */
        @Nullable
        public static _Fields findByName(String name) {
            return byName.get(name);
        }

        private _Fields(short thriftId, String fieldName) {
            this._thriftId = thriftId;
            this._fieldName = fieldName;
        }

        public short getThriftFieldId() {
            return this._thriftId;
        }

        public String getFieldName() {
            return this._fieldName;
        }

        static {
            // Runs after the constants are built, so byName holds all eight names.
            Iterator fieldIterator = EnumSet.allOf(_Fields.class).iterator();

            while (fieldIterator.hasNext()) {
                _Fields field = (_Fields) fieldIterator.next();
                byName.put(field.getFieldName(), field);
            }

        }
    }

    /**
     * Hands out tuple schemes for protocols that do not report StandardScheme.
     */
    private static class GetClusterLeaderResponseTupleSchemeFactory implements SchemeFactory {
        private GetClusterLeaderResponseTupleSchemeFactory() {
        }

        public GetClusterLeaderResponseTupleScheme getScheme() {
            return new GetClusterLeaderResponseTupleScheme();
        }
    }

    /**
     * Compact encoding with no field ids or type bytes: an 8-bit presence set followed by the
     * present values in field order. Writer and reader must list the fields in exactly the same
     * order.
     */
    private static class GetClusterLeaderResponseTupleScheme extends TupleScheme<GetClusterLeaderResponse> {
        private GetClusterLeaderResponseTupleScheme() {
        }

        public void write(TProtocol prot, GetClusterLeaderResponse struct) throws TException {
            TTupleProtocol oprot = (TTupleProtocol) prot;
            // Bit i stands for the (i+1)th field. Example: with success and leaderHostName set,
            // bits 0 and 3 are set.
            BitSet optionals = new BitSet();
            if (struct.isSetSuccess()) {
                optionals.set(0);
            }

            if (struct.isSetError()) {
                optionals.set(1);
            }

            if (struct.isSetLeadershipStatus()) {
                optionals.set(2);
            }

            if (struct.isSetLeaderHostName()) {
                optionals.set(3);
            }

            if (struct.isSetLeaderToken()) {
                optionals.set(4);
            }

            if (struct.isSetLeadershipAcquiredTime()) {
                optionals.set(5);
            }

            if (struct.isSetOwnsHaIp()) {
                optionals.set(6);
            }

            if (struct.isSetVipToLeadershipStatus()) {
                optionals.set(7);
            }

            // Writes exactly 8 presence bits, one per field; adding a field means changing this
            // width on both sides.
            oprot.writeBitSet(optionals, 8);
            // Unlike the standard scheme, success is written here only when its presence bit is
            // set.
            if (struct.isSetSuccess()) {
                oprot.writeBool(struct.success);
            }

            if (struct.isSetError()) {
                oprot.writeString(struct.error);
            }

            if (struct.isSetLeadershipStatus()) {
                // The enum goes out as its int value from getValue.
                oprot.writeI32(struct.leadershipStatus.getValue());
            }

            if (struct.isSetLeaderHostName()) {
                oprot.writeString(struct.leaderHostName);
            }

            if (struct.isSetLeaderToken()) {
                oprot.writeString(struct.leaderToken);
            }

            if (struct.isSetLeadershipAcquiredTime()) {
                oprot.writeI64(struct.leadershipAcquiredTime);
            }

            if (struct.isSetOwnsHaIp()) {
                oprot.writeBool(struct.ownsHaIp);
            }

            if (struct.isSetVipToLeadershipStatus()) {
                // A size prefix stands in for map begin and end markers; key and value types are
                // not written.
                oprot.writeI32(struct.vipToLeadershipStatus.size());
                Iterator entryIterator = struct.vipToLeadershipStatus.entrySet().iterator();

                while (entryIterator.hasNext()) {
                    Entry<String, LeadershipStatus> _iter71 = (Entry) entryIterator.next();
                    oprot.writeString(_iter71.getKey());
                    // Each value writes itself through its own write method on the same tuple
                    // protocol.
                    _iter71.getValue().write(oprot);
                }
            }

        }

        public void read(TProtocol prot, GetClusterLeaderResponse struct) throws TException {
            TTupleProtocol iprot = (TTupleProtocol) prot;
            // Reads the same 8-bit width the writer used, then reads values in the same bit order.
            BitSet incoming = iprot.readBitSet(8);
            if (incoming.get(0)) {
                struct.success = iprot.readBool();
                struct.setSuccessIsSet(true);
            }

            if (incoming.get(1)) {
                struct.error = iprot.readString();
                struct.setErrorIsSet(true);
            }

            if (incoming.get(2)) {
                // Turns the int back into an enum with findByValue.
                struct.leadershipStatus = ClusterLeadershipStatusType.findByValue(iprot.readI32());
                struct.setLeadershipStatusIsSet(true);
            }

            if (incoming.get(3)) {
                struct.leaderHostName = iprot.readString();
                struct.setLeaderHostNameIsSet(true);
            }

            if (incoming.get(4)) {
                struct.leaderToken = iprot.readString();
                struct.setLeaderTokenIsSet(true);
            }

            if (incoming.get(5)) {
                struct.leadershipAcquiredTime = iprot.readI64();
                struct.setLeadershipAcquiredTimeIsSet(true);
            }

            if (incoming.get(6)) {
                struct.ownsHaIp = iprot.readBool();
                struct.setOwnsHaIpIsSet(true);
            }

            if (incoming.get(7)) {
                // Key and value types are passed in because the tuple writer does not put them on
                // the wire; only the size is read from the stream.
                TMap _map72 = iprot.readMapBegin((byte) 11, (byte) 12);
                // Sets the HashMap capacity to twice the entry count.
                struct.vipToLeadershipStatus = new HashMap(2 * _map72.size);

                for (int _i75 = 0; _i75 < _map72.size; ++_i75) {
                    String _key73 = iprot.readString();
                    LeadershipStatus _val74 = new LeadershipStatus();
                    _val74.read(iprot);
                    struct.vipToLeadershipStatus.put(_key73, _val74);
                }

                // Called after the map is filled; since the map is already non-null, this leaves
                // it in place.
                struct.setVipToLeadershipStatusIsSet(true);
            }

        }
    }

    /**
     * Hands out standard schemes for protocols that report StandardScheme.
     */
    private static class GetClusterLeaderResponseStandardSchemeFactory implements SchemeFactory {
        private GetClusterLeaderResponseStandardSchemeFactory() {
        }

        public GetClusterLeaderResponseStandardScheme getScheme() {
            return new GetClusterLeaderResponseStandardScheme();
        }
    }

    /**
     * Field-tagged encoding: each field carries its id and type, so readers can skip fields they
     * do not know and fields may arrive in any order.
     */
    private static class GetClusterLeaderResponseStandardScheme extends StandardScheme<GetClusterLeaderResponse> {
        private GetClusterLeaderResponseStandardScheme() {
        }

        public void read(TProtocol iprot, GetClusterLeaderResponse struct) throws TException {
            iprot.readStructBegin();

            // Reads fields until the stop marker; there is no field count.
            while (true) {
                TField schemeField = iprot.readFieldBegin();
                // Type 0 is the Thrift STOP marker that ends the struct, after which validate
                // runs.
                if (schemeField.type == 0) {
                    iprot.readStructEnd();
                    struct.validate();
                    return;
                }

                // Dispatches on field id. A known id with an unexpected type code is skipped, not
                // read, so a type change on the wire leaves that field unset.
                switch (schemeField.id) {
                    case 1:
                        if (schemeField.type == 2) {
                            struct.success = iprot.readBool();
                            struct.setSuccessIsSet(true);
                        } else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 2:
                        if (schemeField.type == 11) {
                            struct.error = iprot.readString();
                            struct.setErrorIsSet(true);
                        } else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 3:
                        if (schemeField.type == 8) {
                            // Turns the int back into an enum with findByValue.
                            struct.leadershipStatus = ClusterLeadershipStatusType.findByValue(iprot.readI32());
                            struct.setLeadershipStatusIsSet(true);
                        } else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 4:
                        if (schemeField.type == 11) {
                            struct.leaderHostName = iprot.readString();
                            struct.setLeaderHostNameIsSet(true);
                        } else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 5:
                        if (schemeField.type == 11) {
                            struct.leaderToken = iprot.readString();
                            struct.setLeaderTokenIsSet(true);
                        } else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 6:
                        if (schemeField.type == 10) {
                            struct.leadershipAcquiredTime = iprot.readI64();
                            struct.setLeadershipAcquiredTimeIsSet(true);
                        } else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 7:
                        if (schemeField.type == 2) {
                            struct.ownsHaIp = iprot.readBool();
                            struct.setOwnsHaIpIsSet(true);
                        } else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 8:
                        if (schemeField.type == 13) {
                            // Standard map begin carries its own key and value types and the size,
                            // which sizes the HashMap.
                            TMap _map66 = iprot.readMapBegin();
                            struct.vipToLeadershipStatus = new HashMap(2 * _map66.size);

                            for (int _i69 = 0; _i69 < _map66.size; ++_i69) {
                                String _key67 = iprot.readString();
                                LeadershipStatus _val68 = new LeadershipStatus();
                                // Each value reads itself from the same protocol, consuming its
                                // bytes before the next key.
                                _val68.read(iprot);
                                struct.vipToLeadershipStatus.put(_key67, _val68);
                            }

                            // Closes the map so the protocol is positioned at the end of this
                            // field.
                            iprot.readMapEnd();
                            struct.setVipToLeadershipStatusIsSet(true);
                        } else {
                            TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    // Unknown field ids are skipped whole with TProtocolUtil.skip, so newer
                    // senders with extra fields can still be read.
                    default:
                        TProtocolUtil.skip(iprot, schemeField.type);
                }

                // Ends each field before the next readFieldBegin; this is needed by protocols that
                // track field boundaries.
                iprot.readFieldEnd();
            }
        }

        /**
         * Writes fields in id order and calls validate first. success is written unconditionally;
         * the rest are written only when present.
         */
        public void write(TProtocol oprot, GetClusterLeaderResponse struct) throws TException {
            struct.validate();
            oprot.writeStructBegin(GetClusterLeaderResponse.STRUCT_DESC);
            // Written even when its presence bit is clear, so a reader always gets a success value
            // from this encoding.
            oprot.writeFieldBegin(GetClusterLeaderResponse.SUCCESS_FIELD_DESC);
            oprot.writeBool(struct.success);
            oprot.writeFieldEnd();
            // Object fields need both checks to pass; isSetError is itself a non-null test, so the
            // two agree.
            if (struct.error != null && struct.isSetError()) {
                oprot.writeFieldBegin(GetClusterLeaderResponse.ERROR_FIELD_DESC);
                oprot.writeString(struct.error);
                oprot.writeFieldEnd();
            }

            if (struct.leadershipStatus != null && struct.isSetLeadershipStatus()) {
                oprot.writeFieldBegin(GetClusterLeaderResponse.LEADERSHIP_STATUS_FIELD_DESC);
                oprot.writeI32(struct.leadershipStatus.getValue());
                oprot.writeFieldEnd();
            }

            if (struct.leaderHostName != null && struct.isSetLeaderHostName()) {
                oprot.writeFieldBegin(GetClusterLeaderResponse.LEADER_HOST_NAME_FIELD_DESC);
                oprot.writeString(struct.leaderHostName);
                oprot.writeFieldEnd();
            }

            if (struct.leaderToken != null && struct.isSetLeaderToken()) {
                oprot.writeFieldBegin(GetClusterLeaderResponse.LEADER_TOKEN_FIELD_DESC);
                oprot.writeString(struct.leaderToken);
                oprot.writeFieldEnd();
            }

            // Primitives are gated only by their presence bits, since they cannot be null.
            if (struct.isSetLeadershipAcquiredTime()) {
                oprot.writeFieldBegin(GetClusterLeaderResponse.LEADERSHIP_ACQUIRED_TIME_FIELD_DESC);
                oprot.writeI64(struct.leadershipAcquiredTime);
                oprot.writeFieldEnd();
            }

            if (struct.isSetOwnsHaIp()) {
                oprot.writeFieldBegin(GetClusterLeaderResponse.OWNS_HA_IP_FIELD_DESC);
                oprot.writeBool(struct.ownsHaIp);
                oprot.writeFieldEnd();
            }

            if (struct.vipToLeadershipStatus != null && struct.isSetVipToLeadershipStatus()) {
                oprot.writeFieldBegin(GetClusterLeaderResponse.VIP_TO_LEADERSHIP_STATUS_FIELD_DESC);
                // The map header records string keys (11), struct values (12) and the entry count.
                oprot.writeMapBegin(new TMap((byte) 11, (byte) 12, struct.vipToLeadershipStatus.size()));
                Iterator entryIterator = struct.vipToLeadershipStatus.entrySet().iterator();

                while (entryIterator.hasNext()) {
                    Entry<String, LeadershipStatus> _iter70 = (Entry) entryIterator.next();
                    oprot.writeString(_iter70.getKey());
                    _iter70.getValue().write(oprot);
                }

                oprot.writeMapEnd();
                oprot.writeFieldEnd();
            }

            // The stop marker tells the reader's loop that no more fields follow.
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }
    }
}

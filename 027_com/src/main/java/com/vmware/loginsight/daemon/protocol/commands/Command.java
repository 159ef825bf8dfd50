/*
 * Holds one command message for Apache Thrift transport: a commandType enum plus up to ten
 * optional nested command structs, each bound to a fixed field id from 1 to 11. A field counts as
 * set exactly when its public reference is non-null, so the setters, unsetters, isSet checks,
 * equals, hashCode, compareTo and both wire schemes all read presence from that one null test.
 * Serialization goes through read and write, which pick either the field-tagged standard scheme or
 * the positional tuple scheme from the protocol in use. The standard scheme validates nested
 * structs after reading and before writing, while the tuple scheme does not call validate. Java
 * serialization is routed through the same write and read over a compact protocol, and nothing in
 * the class ties commandType to which nested command is present.
 */
package com.vmware.loginsight.daemon.protocol.commands;

/**
 * Implements TBase so Thrift protocols and helpers can handle it through the generic struct
 * interface, Comparable through the field-by-field compareTo below, and Serializable through the
 * custom writeObject and readObject that encode it as Thrift bytes.
 */
public class Command implements org.apache.thrift.TBase<Command, Command._Fields>, java.io.Serializable, Cloneable, Comparable<Command> {
    /**
     * Struct descriptor handed to writeStructBegin by the standard scheme; the tuple scheme never
     * uses it.
     */
    private static final org.apache.thrift.protocol.TStruct STRUCT_DESC = new org.apache.thrift.protocol.TStruct("Command");

    /**
     * Descriptors written ahead of each value by the standard scheme, pairing a field name with
     * its wire type and id; the ids 1 to 11 must stay in step with _Fields and with the case
     * labels in CommandStandardScheme.read, or a written field is read back as unknown and
     * skipped. commandType is typed I32 because the enum travels as its int value.
     */
    private static final org.apache.thrift.protocol.TField COMMAND_TYPE_FIELD_DESC = new org.apache.thrift.protocol.TField("commandType", org.apache.thrift.protocol.TType.I32, (short)1);
    /**
     * Every nested command goes out as a STRUCT; a reader that meets another wire type under ids 2
     * to 11 skips that value instead of failing.
     */
    private static final org.apache.thrift.protocol.TField REPO_IMPORT_COMMAND_FIELD_DESC = new org.apache.thrift.protocol.TField("repoImportCommand", org.apache.thrift.protocol.TType.STRUCT, (short)2);
    private static final org.apache.thrift.protocol.TField SHUTDOWN_COMMAND_FIELD_DESC = new org.apache.thrift.protocol.TField("shutdownCommand", org.apache.thrift.protocol.TType.STRUCT, (short)3);
    private static final org.apache.thrift.protocol.TField RESTART_COMMAND_FIELD_DESC = new org.apache.thrift.protocol.TField("restartCommand", org.apache.thrift.protocol.TType.STRUCT, (short)4);
    private static final org.apache.thrift.protocol.TField PHONE_HOME_FEEDBACK_COMMAND_FIELD_DESC = new org.apache.thrift.protocol.TField("phoneHomeFeedbackCommand", org.apache.thrift.protocol.TType.STRUCT, (short)5);
    private static final org.apache.thrift.protocol.TField HOST_SYNC_COMMAND_FIELD_DESC = new org.apache.thrift.protocol.TField("hostSyncCommand", org.apache.thrift.protocol.TType.STRUCT, (short)6);
    private static final org.apache.thrift.protocol.TField NTP_SYNC_COMMAND_FIELD_DESC = new org.apache.thrift.protocol.TField("ntpSyncCommand", org.apache.thrift.protocol.TType.STRUCT, (short)7);
    private static final org.apache.thrift.protocol.TField SUPPORT_BUNDLE_COMMAND_FIELD_DESC = new org.apache.thrift.protocol.TField("supportBundleCommand", org.apache.thrift.protocol.TType.STRUCT, (short)8);
    private static final org.apache.thrift.protocol.TField PAK_UPGRADE_COMMAND_FIELD_DESC = new org.apache.thrift.protocol.TField("pakUpgradeCommand", org.apache.thrift.protocol.TType.STRUCT, (short)9);
    private static final org.apache.thrift.protocol.TField REMOTE_PAK_DOWNLOAD_COMMAND_FIELD_DESC = new org.apache.thrift.protocol.TField("remotePakDownloadCommand", org.apache.thrift.protocol.TType.STRUCT, (short)10);
    private static final org.apache.thrift.protocol.TField CONFIG_LOL_COMMAND_FIELD_DESC = new org.apache.thrift.protocol.TField("configLolCommand", org.apache.thrift.protocol.TType.STRUCT, (short)11);

    /**
     * Each factory builds a new scheme object on every call of scheme(), and neither scheme class
     * has fields, so no state carries from one read or write to the next.
     */
    private static final org.apache.thrift.scheme.SchemeFactory STANDARD_SCHEME_FACTORY = new CommandStandardSchemeFactory();
    private static final org.apache.thrift.scheme.SchemeFactory TUPLE_SCHEME_FACTORY = new CommandTupleSchemeFactory();

    /**
     * The only field without the optional marker; its metadata requirement is DEFAULT, so it may
     * still be null and validate does not insist on it. All fields are public, so callers may
     * assign them directly, which acts the same as the setters because presence is only a null
     * check.
     */
    public @org.apache.thrift.annotation.Nullable CommandType commandType;
    /**
     * A null reference means the nested command is absent; the standard writer then emits nothing
     * for its id and the tuple writer leaves its presence bit clear.
     */
    public @org.apache.thrift.annotation.Nullable RepoImportCommand repoImportCommand; // optional
    public @org.apache.thrift.annotation.Nullable ShutdownCommand shutdownCommand; // optional
    public @org.apache.thrift.annotation.Nullable RestartCommand restartCommand; // optional
    public @org.apache.thrift.annotation.Nullable PhoneHomeFeedbackCommand phoneHomeFeedbackCommand; // optional
    public @org.apache.thrift.annotation.Nullable HostSyncCommand hostSyncCommand; // optional
    public @org.apache.thrift.annotation.Nullable NtpSyncCommand ntpSyncCommand; // optional
    public @org.apache.thrift.annotation.Nullable SupportBundleCommand supportBundleCommand; // optional
    public @org.apache.thrift.annotation.Nullable PakUpgradeCommand pakUpgradeCommand; // optional
    public @org.apache.thrift.annotation.Nullable RemotePakDownloadCommand remotePakDownloadCommand; // optional
    public @org.apache.thrift.annotation.Nullable ConfigLolCommand configLolCommand; // optional

    /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
    public enum _Fields implements org.apache.thrift.TFieldIdEnum {
        /**
         * Each constant pairs the wire id with the wire name; both must match the descriptors
         * above, since findByThriftId maps ids back to constants and byName maps names back.
         */
        COMMAND_TYPE((short)1, "commandType"),
        REPO_IMPORT_COMMAND((short)2, "repoImportCommand"),
        SHUTDOWN_COMMAND((short)3, "shutdownCommand"),
        RESTART_COMMAND((short)4, "restartCommand"),
        PHONE_HOME_FEEDBACK_COMMAND((short)5, "phoneHomeFeedbackCommand"),
        HOST_SYNC_COMMAND((short)6, "hostSyncCommand"),
        NTP_SYNC_COMMAND((short)7, "ntpSyncCommand"),
        SUPPORT_BUNDLE_COMMAND((short)8, "supportBundleCommand"),
        PAK_UPGRADE_COMMAND((short)9, "pakUpgradeCommand"),
        REMOTE_PAK_DOWNLOAD_COMMAND((short)10, "remotePakDownloadCommand"),
        CONFIG_LOL_COMMAND((short)11, "configLolCommand");

        /**
         * Name index filled once by the static block below; enum constants are created before that
         * block runs, so every constant is in the map before findByName can be reached.
         */
        private static final java.util.Map<java.lang.String, _Fields> byName = new java.util.HashMap<java.lang.String, _Fields>();

        static {
            // EnumSet.allOf walks the constants in declaration order, and the names are distinct,
            // so no entry overwrites another and the map ends with eleven entries.
            for (_Fields field : java.util.EnumSet.allOf(_Fields.class)) {
                byName.put(field.getFieldName(), field);
            }
        }

        /**
         * Find the _Fields constant that matches fieldId, or null if its not found.
         */
        @org.apache.thrift.annotation.Nullable
        public static _Fields findByThriftId(int fieldId) {
            // Any id outside 1 to 11, such as 0 or 12, falls to default and yields null, which
            // callers such as fieldForId pass on rather than reject.
            switch(fieldId) {
                case 1: // COMMAND_TYPE
                    return COMMAND_TYPE;
                case 2: // REPO_IMPORT_COMMAND
                    return REPO_IMPORT_COMMAND;
                case 3: // SHUTDOWN_COMMAND
                    return SHUTDOWN_COMMAND;
                case 4: // RESTART_COMMAND
                    return RESTART_COMMAND;
                case 5: // PHONE_HOME_FEEDBACK_COMMAND
                    return PHONE_HOME_FEEDBACK_COMMAND;
                case 6: // HOST_SYNC_COMMAND
                    return HOST_SYNC_COMMAND;
                case 7: // NTP_SYNC_COMMAND
                    return NTP_SYNC_COMMAND;
                case 8: // SUPPORT_BUNDLE_COMMAND
                    return SUPPORT_BUNDLE_COMMAND;
                case 9: // PAK_UPGRADE_COMMAND
                    return PAK_UPGRADE_COMMAND;
                case 10: // REMOTE_PAK_DOWNLOAD_COMMAND
                    return REMOTE_PAK_DOWNLOAD_COMMAND;
                case 11: // CONFIG_LOL_COMMAND
                    return CONFIG_LOL_COMMAND;
                default:
                    return null;
            }
        }

        /**
         * Find the _Fields constant that matches fieldId, throwing an exception
         * if it is not found.
         */
        public static _Fields findByThriftIdOrThrow(int fieldId) {
            // For fieldId 12 the lookup returns null, so this throws IllegalArgumentException with
            // the message "Field 12 doesn't exist!".
            _Fields fields = findByThriftId(fieldId);
            if (fields == null) throw new java.lang.IllegalArgumentException("Field " + fieldId + " doesn't exist!");
            return fields;
        }

        /**
         * Find the _Fields constant that matches name, or null if its not found.
         */
        @org.apache.thrift.annotation.Nullable
        public static _Fields findByName(java.lang.String name) {
            // Exact, case-sensitive match on the wire name, so "ntpSyncCommand" finds
            // NTP_SYNC_COMMAND while "NTP_SYNC_COMMAND" or null gives null.
            return byName.get(name);
        }

        /**
         * Id and name are fixed when each constant is built and exposed through the TFieldIdEnum
         * getters below.
         */
        private final short _thriftId;
        private final java.lang.String _fieldName;

        _Fields(short thriftId, java.lang.String fieldName) {
            _thriftId = thriftId;
            _fieldName = fieldName;
        }

        public short getThriftFieldId() {
            return _thriftId;
        }

        public java.lang.String getFieldName() {
            return _fieldName;
        }
    }

    private static final _Fields optionals[] = {_Fields.REPO_IMPORT_COMMAND,_Fields.SHUTDOWN_COMMAND,_Fields.RESTART_COMMAND,_Fields.PHONE_HOME_FEEDBACK_COMMAND,_Fields.HOST_SYNC_COMMAND,_Fields.NTP_SYNC_COMMAND,_Fields.SUPPORT_BUNDLE_COMMAND,_Fields.PAK_UPGRADE_COMMAND,_Fields.REMOTE_PAK_DOWNLOAD_COMMAND,_Fields.CONFIG_LOL_COMMAND};
    /**
     * Per-field metadata keyed by _Fields: each entry records the field name, whether it is
     * DEFAULT or OPTIONAL, and its value type, an enum for commandType and a struct class for
     * every other field.
     */
    public static final java.util.Map<_Fields, org.apache.thrift.meta_data.FieldMetaData> metaDataMap;
    static {
        // An EnumMap keeps its entries in _Fields declaration order, so iterating the finished map
        // visits fields in id order 1 to 11.
        java.util.Map<_Fields, org.apache.thrift.meta_data.FieldMetaData> tmpMap = new java.util.EnumMap<_Fields, org.apache.thrift.meta_data.FieldMetaData>(_Fields.class);
        // Value metadata here is EnumMetaData of TType.ENUM, while the wire descriptor above uses
        // I32; the two agree because the enum is written as its int value.
        tmpMap.put(_Fields.COMMAND_TYPE, new org.apache.thrift.meta_data.FieldMetaData("commandType", org.apache.thrift.TFieldRequirementType.DEFAULT,
                new org.apache.thrift.meta_data.EnumMetaData(org.apache.thrift.protocol.TType.ENUM, CommandType.class)));
        // Each nested command is registered as OPTIONAL with StructMetaData naming the class to
        // instantiate for it.
        tmpMap.put(_Fields.REPO_IMPORT_COMMAND, new org.apache.thrift.meta_data.FieldMetaData("repoImportCommand", org.apache.thrift.TFieldRequirementType.OPTIONAL,
                new org.apache.thrift.meta_data.StructMetaData(org.apache.thrift.protocol.TType.STRUCT, RepoImportCommand.class)));
        tmpMap.put(_Fields.SHUTDOWN_COMMAND, new org.apache.thrift.meta_data.FieldMetaData("shutdownCommand", org.apache.thrift.TFieldRequirementType.OPTIONAL,
                new org.apache.thrift.meta_data.StructMetaData(org.apache.thrift.protocol.TType.STRUCT, ShutdownCommand.class)));
        tmpMap.put(_Fields.RESTART_COMMAND, new org.apache.thrift.meta_data.FieldMetaData("restartCommand", org.apache.thrift.TFieldRequirementType.OPTIONAL,
                new org.apache.thrift.meta_data.StructMetaData(org.apache.thrift.protocol.TType.STRUCT, RestartCommand.class)));
        tmpMap.put(_Fields.PHONE_HOME_FEEDBACK_COMMAND, new org.apache.thrift.meta_data.FieldMetaData("phoneHomeFeedbackCommand", org.apache.thrift.TFieldRequirementType.OPTIONAL,
                new org.apache.thrift.meta_data.StructMetaData(org.apache.thrift.protocol.TType.STRUCT, PhoneHomeFeedbackCommand.class)));
        tmpMap.put(_Fields.HOST_SYNC_COMMAND, new org.apache.thrift.meta_data.FieldMetaData("hostSyncCommand", org.apache.thrift.TFieldRequirementType.OPTIONAL,
                new org.apache.thrift.meta_data.StructMetaData(org.apache.thrift.protocol.TType.STRUCT, HostSyncCommand.class)));
        tmpMap.put(_Fields.NTP_SYNC_COMMAND, new org.apache.thrift.meta_data.FieldMetaData("ntpSyncCommand", org.apache.thrift.TFieldRequirementType.OPTIONAL,
                new org.apache.thrift.meta_data.StructMetaData(org.apache.thrift.protocol.TType.STRUCT, NtpSyncCommand.class)));
        tmpMap.put(_Fields.SUPPORT_BUNDLE_COMMAND, new org.apache.thrift.meta_data.FieldMetaData("supportBundleCommand", org.apache.thrift.TFieldRequirementType.OPTIONAL,
                new org.apache.thrift.meta_data.StructMetaData(org.apache.thrift.protocol.TType.STRUCT, SupportBundleCommand.class)));
        tmpMap.put(_Fields.PAK_UPGRADE_COMMAND, new org.apache.thrift.meta_data.FieldMetaData("pakUpgradeCommand", org.apache.thrift.TFieldRequirementType.OPTIONAL,
                new org.apache.thrift.meta_data.StructMetaData(org.apache.thrift.protocol.TType.STRUCT, PakUpgradeCommand.class)));
        tmpMap.put(_Fields.REMOTE_PAK_DOWNLOAD_COMMAND, new org.apache.thrift.meta_data.FieldMetaData("remotePakDownloadCommand", org.apache.thrift.TFieldRequirementType.OPTIONAL,
                new org.apache.thrift.meta_data.StructMetaData(org.apache.thrift.protocol.TType.STRUCT, RemotePakDownloadCommand.class)));
        tmpMap.put(_Fields.CONFIG_LOL_COMMAND, new org.apache.thrift.meta_data.FieldMetaData("configLolCommand", org.apache.thrift.TFieldRequirementType.OPTIONAL,
                new org.apache.thrift.meta_data.StructMetaData(org.apache.thrift.protocol.TType.STRUCT, ConfigLolCommand.class)));
        // Wrapped unmodifiable before being published in the public static field, so holders of
        // metaDataMap cannot add or replace entries.
        metaDataMap = java.util.Collections.unmodifiableMap(tmpMap);
        // Registers this map in the library's FieldMetaData registry under Command.class, so it
        // can be looked up by class as well as through this field.
        org.apache.thrift.meta_data.FieldMetaData.addStructMetaDataMap(Command.class, metaDataMap);
    }

    /**
     * Leaves every field null, so a new Command has nothing set and isSet is false for all eleven
     * fields.
     */
    public Command() {
    }

    public Command(
            CommandType commandType)
    {
        // Only commandType is filled; every nested command starts absent and must be added through
        // a setter or direct field assignment.
        this();
        this.commandType = commandType;
    }

    /**
     * Performs a deep copy on <i>other</i>.
     */
    public Command(Command other) {
        // Copies only what is set in other, so an unset field stays null here; other must not be
        // null, since the first isSet call dereferences it.
        if (other.isSetCommandType()) {
            // commandType is an enum constant, so sharing the reference is all a copy needs.
            this.commandType = other.commandType;
        }
        if (other.isSetRepoImportCommand()) {
            // Each nested struct is rebuilt through its own copy constructor, so the new Command
            // holds new nested instances rather than other's objects.
            this.repoImportCommand = new RepoImportCommand(other.repoImportCommand);
        }
        if (other.isSetShutdownCommand()) {
            this.shutdownCommand = new ShutdownCommand(other.shutdownCommand);
        }
        if (other.isSetRestartCommand()) {
            this.restartCommand = new RestartCommand(other.restartCommand);
        }
        if (other.isSetPhoneHomeFeedbackCommand()) {
            this.phoneHomeFeedbackCommand = new PhoneHomeFeedbackCommand(other.phoneHomeFeedbackCommand);
        }
        if (other.isSetHostSyncCommand()) {
            this.hostSyncCommand = new HostSyncCommand(other.hostSyncCommand);
        }
        if (other.isSetNtpSyncCommand()) {
            this.ntpSyncCommand = new NtpSyncCommand(other.ntpSyncCommand);
        }
        if (other.isSetSupportBundleCommand()) {
            this.supportBundleCommand = new SupportBundleCommand(other.supportBundleCommand);
        }
        if (other.isSetPakUpgradeCommand()) {
            this.pakUpgradeCommand = new PakUpgradeCommand(other.pakUpgradeCommand);
        }
        if (other.isSetRemotePakDownloadCommand()) {
            this.remotePakDownloadCommand = new RemotePakDownloadCommand(other.remotePakDownloadCommand);
        }
        if (other.isSetConfigLolCommand()) {
            this.configLolCommand = new ConfigLolCommand(other.configLolCommand);
        }
    }

    /**
     * Delegates to the copy constructor, so the result follows the same rule: set fields are
     * copied, unset ones stay null.
     */
    @Override
    public Command deepCopy() {
        return new Command(this);
    }

    /**
     * Assigns null to all eleven fields, which is the same as calling each unset method;
     * afterwards the standard writer emits only the struct frame and stop marker, and the tuple
     * writer emits eleven clear bits.
     */
    @Override
    public void clear() {
        this.commandType = null;
        this.repoImportCommand = null;
        this.shutdownCommand = null;
        this.restartCommand = null;
        this.phoneHomeFeedbackCommand = null;
        this.hostSyncCommand = null;
        this.ntpSyncCommand = null;
        this.supportBundleCommand = null;
        this.pakUpgradeCommand = null;
        this.remotePakDownloadCommand = null;
        this.configLolCommand = null;
    }

    /**
     * 
     * @see CommandType
     */
    @org.apache.thrift.annotation.Nullable
    public CommandType getCommandType() {
        return this.commandType;
    }

    /**
     * 
     * @see CommandType
     */
    public Command setCommandType(@org.apache.thrift.annotation.Nullable CommandType commandType) {
        // Returns this so calls can be chained, as in new
        // Command().setCommandType(t).setShutdownCommand(s); passing null has the same effect as
        // unsetCommandType.
        this.commandType = commandType;
        return this;
    }

    public void unsetCommandType() {
        this.commandType = null;
    }

    /** Returns true if field commandType is set (has been assigned a value) and false otherwise */
    public boolean isSetCommandType() {
        return this.commandType != null;
    }

    /**
     * Presence has no separate flag: false clears the field, and true leaves it as it is, because
     * a field becomes set only by holding a non-null value. The same holds for every setXIsSet
     * method below.
     */
    public void setCommandTypeIsSet(boolean value) {
        if (!value) {
            this.commandType = null;
        }
    }

    @org.apache.thrift.annotation.Nullable
    public RepoImportCommand getRepoImportCommand() {
        // Returns the stored reference itself, not a copy, so changing the returned nested struct
        // changes the content of this Command too; the same applies to every nested getter.
        return this.repoImportCommand;
    }

    public Command setRepoImportCommand(@org.apache.thrift.annotation.Nullable RepoImportCommand repoImportCommand) {
        // Stores the argument by reference, replacing any earlier nested command, and returns this
        // for chaining like the other setters.
        this.repoImportCommand = repoImportCommand;
        return this;
    }

    public void unsetRepoImportCommand() {
        // Unsetting only drops this Command's reference; the nested object itself is untouched, so
        // any other holder of it still sees it unchanged.
        this.repoImportCommand = null;
    }

    /** Returns true if field repoImportCommand is set (has been assigned a value) and false otherwise */
    public boolean isSetRepoImportCommand() {
        return this.repoImportCommand != null;
    }

    public void setRepoImportCommandIsSet(boolean value) {
        if (!value) {
            this.repoImportCommand = null;
        }
    }

    @org.apache.thrift.annotation.Nullable
    public ShutdownCommand getShutdownCommand() {
        return this.shutdownCommand;
    }

    public Command setShutdownCommand(@org.apache.thrift.annotation.Nullable ShutdownCommand shutdownCommand) {
        this.shutdownCommand = shutdownCommand;
        return this;
    }

    public void unsetShutdownCommand() {
        this.shutdownCommand = null;
    }

    /** Returns true if field shutdownCommand is set (has been assigned a value) and false otherwise */
    public boolean isSetShutdownCommand() {
        return this.shutdownCommand != null;
    }

    public void setShutdownCommandIsSet(boolean value) {
        if (!value) {
            this.shutdownCommand = null;
        }
    }

    @org.apache.thrift.annotation.Nullable
    public RestartCommand getRestartCommand() {
        return this.restartCommand;
    }

    public Command setRestartCommand(@org.apache.thrift.annotation.Nullable RestartCommand restartCommand) {
        this.restartCommand = restartCommand;
        return this;
    }

    public void unsetRestartCommand() {
        this.restartCommand = null;
    }

    /** Returns true if field restartCommand is set (has been assigned a value) and false otherwise */
    public boolean isSetRestartCommand() {
        return this.restartCommand != null;
    }

    public void setRestartCommandIsSet(boolean value) {
        if (!value) {
            this.restartCommand = null;
        }
    }

    @org.apache.thrift.annotation.Nullable
    public PhoneHomeFeedbackCommand getPhoneHomeFeedbackCommand() {
        return this.phoneHomeFeedbackCommand;
    }

    public Command setPhoneHomeFeedbackCommand(@org.apache.thrift.annotation.Nullable PhoneHomeFeedbackCommand phoneHomeFeedbackCommand) {
        this.phoneHomeFeedbackCommand = phoneHomeFeedbackCommand;
        return this;
    }

    public void unsetPhoneHomeFeedbackCommand() {
        this.phoneHomeFeedbackCommand = null;
    }

    /** Returns true if field phoneHomeFeedbackCommand is set (has been assigned a value) and false otherwise */
    public boolean isSetPhoneHomeFeedbackCommand() {
        return this.phoneHomeFeedbackCommand != null;
    }

    public void setPhoneHomeFeedbackCommandIsSet(boolean value) {
        if (!value) {
            this.phoneHomeFeedbackCommand = null;
        }
    }

    @org.apache.thrift.annotation.Nullable
    public HostSyncCommand getHostSyncCommand() {
        return this.hostSyncCommand;
    }

    public Command setHostSyncCommand(@org.apache.thrift.annotation.Nullable HostSyncCommand hostSyncCommand) {
        this.hostSyncCommand = hostSyncCommand;
        return this;
    }

    public void unsetHostSyncCommand() {
        this.hostSyncCommand = null;
    }

    /** Returns true if field hostSyncCommand is set (has been assigned a value) and false otherwise */
    public boolean isSetHostSyncCommand() {
        return this.hostSyncCommand != null;
    }

    public void setHostSyncCommandIsSet(boolean value) {
        if (!value) {
            this.hostSyncCommand = null;
        }
    }

    @org.apache.thrift.annotation.Nullable
    public NtpSyncCommand getNtpSyncCommand() {
        return this.ntpSyncCommand;
    }

    public Command setNtpSyncCommand(@org.apache.thrift.annotation.Nullable NtpSyncCommand ntpSyncCommand) {
        this.ntpSyncCommand = ntpSyncCommand;
        return this;
    }

    public void unsetNtpSyncCommand() {
        this.ntpSyncCommand = null;
    }

    /** Returns true if field ntpSyncCommand is set (has been assigned a value) and false otherwise */
    public boolean isSetNtpSyncCommand() {
        return this.ntpSyncCommand != null;
    }

    public void setNtpSyncCommandIsSet(boolean value) {
        if (!value) {
            this.ntpSyncCommand = null;
        }
    }

    @org.apache.thrift.annotation.Nullable
    public SupportBundleCommand getSupportBundleCommand() {
        return this.supportBundleCommand;
    }

    public Command setSupportBundleCommand(@org.apache.thrift.annotation.Nullable SupportBundleCommand supportBundleCommand) {
        this.supportBundleCommand = supportBundleCommand;
        return this;
    }

    public void unsetSupportBundleCommand() {
        this.supportBundleCommand = null;
    }

    /** Returns true if field supportBundleCommand is set (has been assigned a value) and false otherwise */
    public boolean isSetSupportBundleCommand() {
        return this.supportBundleCommand != null;
    }

    public void setSupportBundleCommandIsSet(boolean value) {
        if (!value) {
            this.supportBundleCommand = null;
        }
    }

    @org.apache.thrift.annotation.Nullable
    public PakUpgradeCommand getPakUpgradeCommand() {
        return this.pakUpgradeCommand;
    }

    public Command setPakUpgradeCommand(@org.apache.thrift.annotation.Nullable PakUpgradeCommand pakUpgradeCommand) {
        this.pakUpgradeCommand = pakUpgradeCommand;
        return this;
    }

    public void unsetPakUpgradeCommand() {
        this.pakUpgradeCommand = null;
    }

    /** Returns true if field pakUpgradeCommand is set (has been assigned a value) and false otherwise */
    public boolean isSetPakUpgradeCommand() {
        return this.pakUpgradeCommand != null;
    }

    public void setPakUpgradeCommandIsSet(boolean value) {
        if (!value) {
            this.pakUpgradeCommand = null;
        }
    }

    @org.apache.thrift.annotation.Nullable
    public RemotePakDownloadCommand getRemotePakDownloadCommand() {
        return this.remotePakDownloadCommand;
    }

    public Command setRemotePakDownloadCommand(@org.apache.thrift.annotation.Nullable RemotePakDownloadCommand remotePakDownloadCommand) {
        this.remotePakDownloadCommand = remotePakDownloadCommand;
        return this;
    }

    public void unsetRemotePakDownloadCommand() {
        this.remotePakDownloadCommand = null;
    }

    /** Returns true if field remotePakDownloadCommand is set (has been assigned a value) and false otherwise */
    public boolean isSetRemotePakDownloadCommand() {
        return this.remotePakDownloadCommand != null;
    }

    public void setRemotePakDownloadCommandIsSet(boolean value) {
        if (!value) {
            this.remotePakDownloadCommand = null;
        }
    }

    @org.apache.thrift.annotation.Nullable
    public ConfigLolCommand getConfigLolCommand() {
        return this.configLolCommand;
    }

    public Command setConfigLolCommand(@org.apache.thrift.annotation.Nullable ConfigLolCommand configLolCommand) {
        this.configLolCommand = configLolCommand;
        return this;
    }

    public void unsetConfigLolCommand() {
        this.configLolCommand = null;
    }

    /** Returns true if field configLolCommand is set (has been assigned a value) and false otherwise */
    public boolean isSetConfigLolCommand() {
        return this.configLolCommand != null;
    }

    public void setConfigLolCommandIsSet(boolean value) {
        if (!value) {
            this.configLolCommand = null;
        }
    }

    /**
     * Generic setter keyed by _Fields: a null value unsets the field, and any other value is cast
     * to that field's class, so passing a ShutdownCommand for RESTART_COMMAND throws
     * ClassCastException before anything changes. A null field makes the switch throw
     * NullPointerException.
     */
    public void setFieldValue(_Fields field, @org.apache.thrift.annotation.Nullable java.lang.Object value) {
        switch (field) {
            case COMMAND_TYPE:
                if (value == null) {
                    unsetCommandType();
                } else {
                    setCommandType((CommandType)value);
                }
                break;

            case REPO_IMPORT_COMMAND:
                if (value == null) {
                    unsetRepoImportCommand();
                } else {
                    setRepoImportCommand((RepoImportCommand)value);
                }
                break;

            case SHUTDOWN_COMMAND:
                if (value == null) {
                    unsetShutdownCommand();
                } else {
                    setShutdownCommand((ShutdownCommand)value);
                }
                break;

            case RESTART_COMMAND:
                if (value == null) {
                    unsetRestartCommand();
                } else {
                    setRestartCommand((RestartCommand)value);
                }
                break;

            case PHONE_HOME_FEEDBACK_COMMAND:
                if (value == null) {
                    unsetPhoneHomeFeedbackCommand();
                } else {
                    setPhoneHomeFeedbackCommand((PhoneHomeFeedbackCommand)value);
                }
                break;

            case HOST_SYNC_COMMAND:
                if (value == null) {
                    unsetHostSyncCommand();
                } else {
                    setHostSyncCommand((HostSyncCommand)value);
                }
                break;

            case NTP_SYNC_COMMAND:
                if (value == null) {
                    unsetNtpSyncCommand();
                } else {
                    setNtpSyncCommand((NtpSyncCommand)value);
                }
                break;

            case SUPPORT_BUNDLE_COMMAND:
                if (value == null) {
                    unsetSupportBundleCommand();
                } else {
                    setSupportBundleCommand((SupportBundleCommand)value);
                }
                break;

            case PAK_UPGRADE_COMMAND:
                if (value == null) {
                    unsetPakUpgradeCommand();
                } else {
                    setPakUpgradeCommand((PakUpgradeCommand)value);
                }
                break;

            case REMOTE_PAK_DOWNLOAD_COMMAND:
                if (value == null) {
                    unsetRemotePakDownloadCommand();
                } else {
                    setRemotePakDownloadCommand((RemotePakDownloadCommand)value);
                }
                break;

            case CONFIG_LOL_COMMAND:
                if (value == null) {
                    unsetConfigLolCommand();
                } else {
                    setConfigLolCommand((ConfigLolCommand)value);
                }
                break;

        }
    }

    /**
     * Returns the raw stored reference for the field, null when unset; a null field makes the
     * switch throw NullPointerException.
     */
    @org.apache.thrift.annotation.Nullable
    public java.lang.Object getFieldValue(_Fields field) {
        switch (field) {
            case COMMAND_TYPE:
                return getCommandType();

            case REPO_IMPORT_COMMAND:
                return getRepoImportCommand();

            case SHUTDOWN_COMMAND:
                return getShutdownCommand();

            case RESTART_COMMAND:
                return getRestartCommand();

            case PHONE_HOME_FEEDBACK_COMMAND:
                return getPhoneHomeFeedbackCommand();

            case HOST_SYNC_COMMAND:
                return getHostSyncCommand();

            case NTP_SYNC_COMMAND:
                return getNtpSyncCommand();

            case SUPPORT_BUNDLE_COMMAND:
                return getSupportBundleCommand();

            case PAK_UPGRADE_COMMAND:
                return getPakUpgradeCommand();

            case REMOTE_PAK_DOWNLOAD_COMMAND:
                return getRemotePakDownloadCommand();

            case CONFIG_LOL_COMMAND:
                return getConfigLolCommand();

        }
        // Reached only when a _Fields constant has no case above; each of the eleven current
        // constants returns first, so a newly added constant needs a case here or this throws.
        throw new java.lang.IllegalStateException();
    }

    /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
    public boolean isSet(_Fields field) {
        // Unlike getFieldValue, a null field is rejected up front with IllegalArgumentException
        // instead of failing inside the switch.
        if (field == null) {
            throw new java.lang.IllegalArgumentException();
        }

        switch (field) {
            case COMMAND_TYPE:
                return isSetCommandType();
            case REPO_IMPORT_COMMAND:
                return isSetRepoImportCommand();
            case SHUTDOWN_COMMAND:
                return isSetShutdownCommand();
            case RESTART_COMMAND:
                return isSetRestartCommand();
            case PHONE_HOME_FEEDBACK_COMMAND:
                return isSetPhoneHomeFeedbackCommand();
            case HOST_SYNC_COMMAND:
                return isSetHostSyncCommand();
            case NTP_SYNC_COMMAND:
                return isSetNtpSyncCommand();
            case SUPPORT_BUNDLE_COMMAND:
                return isSetSupportBundleCommand();
            case PAK_UPGRADE_COMMAND:
                return isSetPakUpgradeCommand();
            case REMOTE_PAK_DOWNLOAD_COMMAND:
                return isSetRemotePakDownloadCommand();
            case CONFIG_LOL_COMMAND:
                return isSetConfigLolCommand();
        }
        // As in getFieldValue, reachable only for a constant without a case, since every current
        // constant returns above.
        throw new java.lang.IllegalStateException();
    }

    /**
     * Any value that is not a Command, including null, is unequal; instanceof also admits
     * subclasses, which then go through the typed equals below.
     */
    @Override
    public boolean equals(java.lang.Object that) {
        if (that instanceof Command)
            return this.equals((Command)that);
        return false;
    }

    public boolean equals(Command that) {
        if (that == null)
            return false;
        if (this == that)
            return true;

        // For each field in id order: if neither side has it, move on; if only one side has it,
        // the two are unequal; if both have it, the values must be equal. For example, two
        // Commands with the same commandType where only one holds a shutdownCommand are unequal.
        boolean this_present_commandType = true && this.isSetCommandType();
        boolean that_present_commandType = true && that.isSetCommandType();
        if (this_present_commandType || that_present_commandType) {
            if (!(this_present_commandType && that_present_commandType))
                return false;
            // Enum equals is identity, so this checks that both sides hold the same CommandType
            // constant.
            if (!this.commandType.equals(that.commandType))
                return false;
        }

        boolean this_present_repoImportCommand = true && this.isSetRepoImportCommand();
        boolean that_present_repoImportCommand = true && that.isSetRepoImportCommand();
        if (this_present_repoImportCommand || that_present_repoImportCommand) {
            if (!(this_present_repoImportCommand && that_present_repoImportCommand))
                return false;
            // Each nested struct decides its own equality through its equals method.
            if (!this.repoImportCommand.equals(that.repoImportCommand))
                return false;
        }

        boolean this_present_shutdownCommand = true && this.isSetShutdownCommand();
        boolean that_present_shutdownCommand = true && that.isSetShutdownCommand();
        if (this_present_shutdownCommand || that_present_shutdownCommand) {
            if (!(this_present_shutdownCommand && that_present_shutdownCommand))
                return false;
            if (!this.shutdownCommand.equals(that.shutdownCommand))
                return false;
        }

        boolean this_present_restartCommand = true && this.isSetRestartCommand();
        boolean that_present_restartCommand = true && that.isSetRestartCommand();
        if (this_present_restartCommand || that_present_restartCommand) {
            if (!(this_present_restartCommand && that_present_restartCommand))
                return false;
            if (!this.restartCommand.equals(that.restartCommand))
                return false;
        }

        boolean this_present_phoneHomeFeedbackCommand = true && this.isSetPhoneHomeFeedbackCommand();
        boolean that_present_phoneHomeFeedbackCommand = true && that.isSetPhoneHomeFeedbackCommand();
        if (this_present_phoneHomeFeedbackCommand || that_present_phoneHomeFeedbackCommand) {
            if (!(this_present_phoneHomeFeedbackCommand && that_present_phoneHomeFeedbackCommand))
                return false;
            if (!this.phoneHomeFeedbackCommand.equals(that.phoneHomeFeedbackCommand))
                return false;
        }

        boolean this_present_hostSyncCommand = true && this.isSetHostSyncCommand();
        boolean that_present_hostSyncCommand = true && that.isSetHostSyncCommand();
        if (this_present_hostSyncCommand || that_present_hostSyncCommand) {
            if (!(this_present_hostSyncCommand && that_present_hostSyncCommand))
                return false;
            if (!this.hostSyncCommand.equals(that.hostSyncCommand))
                return false;
        }

        boolean this_present_ntpSyncCommand = true && this.isSetNtpSyncCommand();
        boolean that_present_ntpSyncCommand = true && that.isSetNtpSyncCommand();
        if (this_present_ntpSyncCommand || that_present_ntpSyncCommand) {
            if (!(this_present_ntpSyncCommand && that_present_ntpSyncCommand))
                return false;
            if (!this.ntpSyncCommand.equals(that.ntpSyncCommand))
                return false;
        }

        boolean this_present_supportBundleCommand = true && this.isSetSupportBundleCommand();
        boolean that_present_supportBundleCommand = true && that.isSetSupportBundleCommand();
        if (this_present_supportBundleCommand || that_present_supportBundleCommand) {
            if (!(this_present_supportBundleCommand && that_present_supportBundleCommand))
                return false;
            if (!this.supportBundleCommand.equals(that.supportBundleCommand))
                return false;
        }

        boolean this_present_pakUpgradeCommand = true && this.isSetPakUpgradeCommand();
        boolean that_present_pakUpgradeCommand = true && that.isSetPakUpgradeCommand();
        if (this_present_pakUpgradeCommand || that_present_pakUpgradeCommand) {
            if (!(this_present_pakUpgradeCommand && that_present_pakUpgradeCommand))
                return false;
            if (!this.pakUpgradeCommand.equals(that.pakUpgradeCommand))
                return false;
        }

        boolean this_present_remotePakDownloadCommand = true && this.isSetRemotePakDownloadCommand();
        boolean that_present_remotePakDownloadCommand = true && that.isSetRemotePakDownloadCommand();
        if (this_present_remotePakDownloadCommand || that_present_remotePakDownloadCommand) {
            if (!(this_present_remotePakDownloadCommand && that_present_remotePakDownloadCommand))
                return false;
            if (!this.remotePakDownloadCommand.equals(that.remotePakDownloadCommand))
                return false;
        }

        boolean this_present_configLolCommand = true && this.isSetConfigLolCommand();
        boolean that_present_configLolCommand = true && that.isSetConfigLolCommand();
        if (this_present_configLolCommand || that_present_configLolCommand) {
            if (!(this_present_configLolCommand && that_present_configLolCommand))
                return false;
            if (!this.configLolCommand.equals(that.configLolCommand))
                return false;
        }

        // Every field agreed in presence and, where present, in value.
        return true;
    }

    /**
     * Mixes each field in id order with multiplier 8191: first a presence marker, 131071 if set
     * and 524287 if not, then the value's hash only when set. Mixing in presence as equals does
     * keeps equal Commands on equal hashes; int overflow wraps silently.
     */
    @Override
    public int hashCode() {
        int hashCode = 1;

        // For a fresh Command: 1*8191+524287 = 532478 after commandType; after repoImportCommand,
        // 532478*8191+524287 = 4362051585, which wraps to 67084289 in a 32-bit int, and the same
        // step repeats for the other nine fields.
        hashCode = hashCode * 8191 + ((isSetCommandType()) ? 131071 : 524287);
        if (isSetCommandType())
            hashCode = hashCode * 8191 + commandType.getValue();

        hashCode = hashCode * 8191 + ((isSetRepoImportCommand()) ? 131071 : 524287);
        if (isSetRepoImportCommand())
            hashCode = hashCode * 8191 + repoImportCommand.hashCode();

        hashCode = hashCode * 8191 + ((isSetShutdownCommand()) ? 131071 : 524287);
        if (isSetShutdownCommand())
            hashCode = hashCode * 8191 + shutdownCommand.hashCode();

        hashCode = hashCode * 8191 + ((isSetRestartCommand()) ? 131071 : 524287);
        if (isSetRestartCommand())
            hashCode = hashCode * 8191 + restartCommand.hashCode();

        hashCode = hashCode * 8191 + ((isSetPhoneHomeFeedbackCommand()) ? 131071 : 524287);
        if (isSetPhoneHomeFeedbackCommand())
            hashCode = hashCode * 8191 + phoneHomeFeedbackCommand.hashCode();

        hashCode = hashCode * 8191 + ((isSetHostSyncCommand()) ? 131071 : 524287);
        if (isSetHostSyncCommand())
            hashCode = hashCode * 8191 + hostSyncCommand.hashCode();

        hashCode = hashCode * 8191 + ((isSetNtpSyncCommand()) ? 131071 : 524287);
        if (isSetNtpSyncCommand())
            hashCode = hashCode * 8191 + ntpSyncCommand.hashCode();

        hashCode = hashCode * 8191 + ((isSetSupportBundleCommand()) ? 131071 : 524287);
        if (isSetSupportBundleCommand())
            hashCode = hashCode * 8191 + supportBundleCommand.hashCode();

        hashCode = hashCode * 8191 + ((isSetPakUpgradeCommand()) ? 131071 : 524287);
        if (isSetPakUpgradeCommand())
            hashCode = hashCode * 8191 + pakUpgradeCommand.hashCode();

        hashCode = hashCode * 8191 + ((isSetRemotePakDownloadCommand()) ? 131071 : 524287);
        if (isSetRemotePakDownloadCommand())
            hashCode = hashCode * 8191 + remotePakDownloadCommand.hashCode();

        hashCode = hashCode * 8191 + ((isSetConfigLolCommand()) ? 131071 : 524287);
        if (isSetConfigLolCommand())
            hashCode = hashCode * 8191 + configLolCommand.hashCode();

        return hashCode;
    }

    /**
     * Orders Commands field by field in id order, stopping at the first difference; other must not
     * be null, since other.getClass() is called first.
     */
    @Override
    public int compareTo(Command other) {
        // When the runtime classes differ, as with a subclass, the class names decide the order
        // and no field is compared.
        if (!getClass().equals(other.getClass())) {
            return getClass().getName().compareTo(other.getClass().getName());
        }

        int lastComparison = 0;

        // Boolean.compare puts unset before set, so a Command without commandType sorts before one
        // with it whatever the other fields hold.
        lastComparison = java.lang.Boolean.compare(isSetCommandType(), other.isSetCommandType());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetCommandType()) {
            // Reached only when both sides hold commandType; the two enum values are compared
            // through their Comparable ordering, and a nonzero result ends the comparison.
            lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.commandType, other.commandType);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = java.lang.Boolean.compare(isSetRepoImportCommand(), other.isSetRepoImportCommand());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetRepoImportCommand()) {
            // Both sides hold the nested struct here, and the helper defers to that type's own
            // ordering; the same pattern repeats for each later field.
            lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.repoImportCommand, other.repoImportCommand);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = java.lang.Boolean.compare(isSetShutdownCommand(), other.isSetShutdownCommand());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetShutdownCommand()) {
            lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.shutdownCommand, other.shutdownCommand);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = java.lang.Boolean.compare(isSetRestartCommand(), other.isSetRestartCommand());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetRestartCommand()) {
            lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.restartCommand, other.restartCommand);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = java.lang.Boolean.compare(isSetPhoneHomeFeedbackCommand(), other.isSetPhoneHomeFeedbackCommand());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetPhoneHomeFeedbackCommand()) {
            lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.phoneHomeFeedbackCommand, other.phoneHomeFeedbackCommand);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = java.lang.Boolean.compare(isSetHostSyncCommand(), other.isSetHostSyncCommand());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetHostSyncCommand()) {
            lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.hostSyncCommand, other.hostSyncCommand);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = java.lang.Boolean.compare(isSetNtpSyncCommand(), other.isSetNtpSyncCommand());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetNtpSyncCommand()) {
            lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.ntpSyncCommand, other.ntpSyncCommand);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = java.lang.Boolean.compare(isSetSupportBundleCommand(), other.isSetSupportBundleCommand());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetSupportBundleCommand()) {
            lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.supportBundleCommand, other.supportBundleCommand);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = java.lang.Boolean.compare(isSetPakUpgradeCommand(), other.isSetPakUpgradeCommand());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetPakUpgradeCommand()) {
            lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.pakUpgradeCommand, other.pakUpgradeCommand);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = java.lang.Boolean.compare(isSetRemotePakDownloadCommand(), other.isSetRemotePakDownloadCommand());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetRemotePakDownloadCommand()) {
            lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.remotePakDownloadCommand, other.remotePakDownloadCommand);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        lastComparison = java.lang.Boolean.compare(isSetConfigLolCommand(), other.isSetConfigLolCommand());
        if (lastComparison != 0) {
            return lastComparison;
        }
        if (isSetConfigLolCommand()) {
            lastComparison = org.apache.thrift.TBaseHelper.compareTo(this.configLolCommand, other.configLolCommand);
            if (lastComparison != 0) {
                return lastComparison;
            }
        }
        // Zero only when presence agrees on all eleven fields and every present pair compared as
        // zero.
        return 0;
    }

    @org.apache.thrift.annotation.Nullable
    public _Fields fieldForId(int fieldId) {
        // Returns null for ids outside 1 to 11 rather than throwing.
        return _Fields.findByThriftId(fieldId);
    }

    /**
     * Dispatches to the scheme chosen by scheme(iprot); reading does not clear this object first,
     * so any field missing from the input keeps the value it already had.
     */
    public void read(org.apache.thrift.protocol.TProtocol iprot) throws org.apache.thrift.TException {
        scheme(iprot).read(iprot, this);
    }

    /**
     * Uses the same scheme choice as read, so bytes written through a tuple protocol must be read
     * through one, and likewise for the standard scheme.
     */
    public void write(org.apache.thrift.protocol.TProtocol oprot) throws org.apache.thrift.TException {
        scheme(oprot).write(oprot, this);
    }

    /**
     * Builds text like "Command(commandType:X, shutdownCommand:Y)", where each nested struct is
     * rendered by its own toString.
     */
    @Override
    public java.lang.String toString() {
        java.lang.StringBuilder sb = new java.lang.StringBuilder("Command(");
        boolean first = true;

        // commandType is always printed, shown as null when unset; every later field appears only
        // when set.
        sb.append("commandType:");
        if (this.commandType == null) {
            sb.append("null");
        } else {
            sb.append(this.commandType);
        }
        // first stays false from here on, so each optional field that follows is prefixed with a
        // comma and a space.
        first = false;
        if (isSetRepoImportCommand()) {
            if (!first) sb.append(", ");
            sb.append("repoImportCommand:");
            if (this.repoImportCommand == null) {
                sb.append("null");
            } else {
                sb.append(this.repoImportCommand);
            }
            first = false;
        }
        if (isSetShutdownCommand()) {
            if (!first) sb.append(", ");
            sb.append("shutdownCommand:");
            if (this.shutdownCommand == null) {
                sb.append("null");
            } else {
                sb.append(this.shutdownCommand);
            }
            first = false;
        }
        if (isSetRestartCommand()) {
            if (!first) sb.append(", ");
            sb.append("restartCommand:");
            if (this.restartCommand == null) {
                sb.append("null");
            } else {
                sb.append(this.restartCommand);
            }
            first = false;
        }
        if (isSetPhoneHomeFeedbackCommand()) {
            if (!first) sb.append(", ");
            sb.append("phoneHomeFeedbackCommand:");
            if (this.phoneHomeFeedbackCommand == null) {
                sb.append("null");
            } else {
                sb.append(this.phoneHomeFeedbackCommand);
            }
            first = false;
        }
        if (isSetHostSyncCommand()) {
            if (!first) sb.append(", ");
            sb.append("hostSyncCommand:");
            if (this.hostSyncCommand == null) {
                sb.append("null");
            } else {
                sb.append(this.hostSyncCommand);
            }
            first = false;
        }
        if (isSetNtpSyncCommand()) {
            if (!first) sb.append(", ");
            sb.append("ntpSyncCommand:");
            if (this.ntpSyncCommand == null) {
                sb.append("null");
            } else {
                sb.append(this.ntpSyncCommand);
            }
            first = false;
        }
        if (isSetSupportBundleCommand()) {
            if (!first) sb.append(", ");
            sb.append("supportBundleCommand:");
            if (this.supportBundleCommand == null) {
                sb.append("null");
            } else {
                sb.append(this.supportBundleCommand);
            }
            first = false;
        }
        if (isSetPakUpgradeCommand()) {
            if (!first) sb.append(", ");
            sb.append("pakUpgradeCommand:");
            if (this.pakUpgradeCommand == null) {
                sb.append("null");
            } else {
                sb.append(this.pakUpgradeCommand);
            }
            first = false;
        }
        if (isSetRemotePakDownloadCommand()) {
            if (!first) sb.append(", ");
            sb.append("remotePakDownloadCommand:");
            if (this.remotePakDownloadCommand == null) {
                sb.append("null");
            } else {
                sb.append(this.remotePakDownloadCommand);
            }
            first = false;
        }
        if (isSetConfigLolCommand()) {
            if (!first) sb.append(", ");
            sb.append("configLolCommand:");
            if (this.configLolCommand == null) {
                sb.append("null");
            } else {
                sb.append(this.configLolCommand);
            }
            first = false;
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Checks only the nested structs, each through its own validate, in id order; commandType
     * carries no required marker, so a Command with nothing set passes, and the first nested
     * failure propagates as TException and skips the remaining checks.
     */
    public void validate() throws org.apache.thrift.TException {
        // check for sub-struct validity
        if (repoImportCommand != null) {
            repoImportCommand.validate();
        }
        if (shutdownCommand != null) {
            shutdownCommand.validate();
        }
        if (restartCommand != null) {
            restartCommand.validate();
        }
        if (phoneHomeFeedbackCommand != null) {
            phoneHomeFeedbackCommand.validate();
        }
        if (hostSyncCommand != null) {
            hostSyncCommand.validate();
        }
        if (ntpSyncCommand != null) {
            ntpSyncCommand.validate();
        }
        if (supportBundleCommand != null) {
            supportBundleCommand.validate();
        }
        if (pakUpgradeCommand != null) {
            pakUpgradeCommand.validate();
        }
        if (remotePakDownloadCommand != null) {
            remotePakDownloadCommand.validate();
        }
        if (configLolCommand != null) {
            configLolCommand.validate();
        }
    }

    /**
     * Replaces default Java field serialization with Thrift compact-protocol bytes on the object
     * stream; that protocol uses the standard scheme, so validate runs before writing. A
     * TException is wrapped in IOException because writeObject may only throw IOException.
     */
    private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
        try {
            write(new org.apache.thrift.protocol.TCompactProtocol(new org.apache.thrift.transport.TIOStreamTransport(out)));
        } catch (org.apache.thrift.TException te) {
            throw new java.io.IOException(te);
        }
    }

    /**
     * Mirror of writeObject: the stream must hold the compact encoding written there, the standard
     * scheme validates after reading, and a TException surfaces wrapped in IOException.
     */
    private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, java.lang.ClassNotFoundException {
        try {
            read(new org.apache.thrift.protocol.TCompactProtocol(new org.apache.thrift.transport.TIOStreamTransport(in)));
        } catch (org.apache.thrift.TException te) {
            throw new java.io.IOException(te);
        }
    }

    /**
     * Supplies the field-tagged scheme that scheme() picks for protocols whose scheme class is
     * StandardScheme.
     */
    private static class CommandStandardSchemeFactory implements org.apache.thrift.scheme.SchemeFactory {
        public CommandStandardScheme getScheme() {
            return new CommandStandardScheme();
        }
    }

    private static class CommandStandardScheme extends org.apache.thrift.scheme.StandardScheme<Command> {

        /**
         * Reads tagged fields until a STOP marker, in whatever order they arrive; each value is
         * matched to a field by its id, not by its position.
         */
        public void read(org.apache.thrift.protocol.TProtocol iprot, Command struct) throws org.apache.thrift.TException {
            org.apache.thrift.protocol.TField schemeField;
            iprot.readStructBegin();
            while (true)
            {
                schemeField = iprot.readFieldBegin();
                // STOP ends the struct; without this break the loop would keep reading into
                // whatever follows this struct in the stream.
                if (schemeField.type == org.apache.thrift.protocol.TType.STOP) { 
                    break;
                }
                switch (schemeField.id) {
                    case 1: // COMMAND_TYPE
                        // A field whose wire type does not match is skipped rather than rejected,
                        // so a peer sending a string under id 1 leaves commandType as it was.
                        if (schemeField.type == org.apache.thrift.protocol.TType.I32) {
                            // findByValue looks up the CommandType for the int read; if it yields
                            // null, the field stays unset, since presence is only a null test.
                            struct.commandType = CommandType.findByValue(iprot.readI32());
                            struct.setCommandTypeIsSet(true);
                        } else { 
                            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 2: // REPO_IMPORT_COMMAND
                        if (schemeField.type == org.apache.thrift.protocol.TType.STRUCT) {
                            // A fresh nested object is created and filled from the stream,
                            // replacing any earlier value instead of merging into it.
                            struct.repoImportCommand = new RepoImportCommand();
                            struct.repoImportCommand.read(iprot);
                            struct.setRepoImportCommandIsSet(true);
                        } else { 
                            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 3: // SHUTDOWN_COMMAND
                        if (schemeField.type == org.apache.thrift.protocol.TType.STRUCT) {
                            struct.shutdownCommand = new ShutdownCommand();
                            struct.shutdownCommand.read(iprot);
                            struct.setShutdownCommandIsSet(true);
                        } else { 
                            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 4: // RESTART_COMMAND
                        if (schemeField.type == org.apache.thrift.protocol.TType.STRUCT) {
                            struct.restartCommand = new RestartCommand();
                            struct.restartCommand.read(iprot);
                            struct.setRestartCommandIsSet(true);
                        } else { 
                            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 5: // PHONE_HOME_FEEDBACK_COMMAND
                        if (schemeField.type == org.apache.thrift.protocol.TType.STRUCT) {
                            struct.phoneHomeFeedbackCommand = new PhoneHomeFeedbackCommand();
                            struct.phoneHomeFeedbackCommand.read(iprot);
                            struct.setPhoneHomeFeedbackCommandIsSet(true);
                        } else { 
                            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 6: // HOST_SYNC_COMMAND
                        if (schemeField.type == org.apache.thrift.protocol.TType.STRUCT) {
                            struct.hostSyncCommand = new HostSyncCommand();
                            struct.hostSyncCommand.read(iprot);
                            struct.setHostSyncCommandIsSet(true);
                        } else { 
                            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 7: // NTP_SYNC_COMMAND
                        if (schemeField.type == org.apache.thrift.protocol.TType.STRUCT) {
                            struct.ntpSyncCommand = new NtpSyncCommand();
                            struct.ntpSyncCommand.read(iprot);
                            struct.setNtpSyncCommandIsSet(true);
                        } else { 
                            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 8: // SUPPORT_BUNDLE_COMMAND
                        if (schemeField.type == org.apache.thrift.protocol.TType.STRUCT) {
                            struct.supportBundleCommand = new SupportBundleCommand();
                            struct.supportBundleCommand.read(iprot);
                            struct.setSupportBundleCommandIsSet(true);
                        } else { 
                            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 9: // PAK_UPGRADE_COMMAND
                        if (schemeField.type == org.apache.thrift.protocol.TType.STRUCT) {
                            struct.pakUpgradeCommand = new PakUpgradeCommand();
                            struct.pakUpgradeCommand.read(iprot);
                            struct.setPakUpgradeCommandIsSet(true);
                        } else { 
                            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 10: // REMOTE_PAK_DOWNLOAD_COMMAND
                        if (schemeField.type == org.apache.thrift.protocol.TType.STRUCT) {
                            struct.remotePakDownloadCommand = new RemotePakDownloadCommand();
                            struct.remotePakDownloadCommand.read(iprot);
                            struct.setRemotePakDownloadCommandIsSet(true);
                        } else { 
                            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    case 11: // CONFIG_LOL_COMMAND
                        if (schemeField.type == org.apache.thrift.protocol.TType.STRUCT) {
                            struct.configLolCommand = new ConfigLolCommand();
                            struct.configLolCommand.read(iprot);
                            struct.setConfigLolCommandIsSet(true);
                        } else { 
                            org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
                        }
                        break;
                    default:
                        // Ids with no case, such as 12, are skipped by their wire type so the rest
                        // of the struct still reads.
                        org.apache.thrift.protocol.TProtocolUtil.skip(iprot, schemeField.type);
                }
                iprot.readFieldEnd();
            }
            iprot.readStructEnd();

            // Runs only after the whole struct is consumed, so a failing nested command raises
            // TException with the stream already past this struct.
            struct.validate();
        }

        /**
         * Writes the struct frame, then each present field with its descriptor, then a stop
         * marker.
         */
        public void write(org.apache.thrift.protocol.TProtocol oprot, Command struct) throws org.apache.thrift.TException {
            // Validates before anything is written, so a failing nested struct throws before any
            // bytes of this Command reach the protocol.
            struct.validate();

            oprot.writeStructBegin(STRUCT_DESC);
            // commandType goes out as its i32 enum value only when non-null; an unset field is
            // left out entirely rather than written as a default.
            if (struct.commandType != null) {
                oprot.writeFieldBegin(COMMAND_TYPE_FIELD_DESC);
                oprot.writeI32(struct.commandType.getValue());
                oprot.writeFieldEnd();
            }
            // Optional nested commands follow in id order, each framed by its descriptor and
            // written by its own write method.
            if (struct.repoImportCommand != null) {
                if (struct.isSetRepoImportCommand()) {
                    oprot.writeFieldBegin(REPO_IMPORT_COMMAND_FIELD_DESC);
                    struct.repoImportCommand.write(oprot);
                    oprot.writeFieldEnd();
                }
            }
            if (struct.shutdownCommand != null) {
                if (struct.isSetShutdownCommand()) {
                    oprot.writeFieldBegin(SHUTDOWN_COMMAND_FIELD_DESC);
                    struct.shutdownCommand.write(oprot);
                    oprot.writeFieldEnd();
                }
            }
            if (struct.restartCommand != null) {
                if (struct.isSetRestartCommand()) {
                    oprot.writeFieldBegin(RESTART_COMMAND_FIELD_DESC);
                    struct.restartCommand.write(oprot);
                    oprot.writeFieldEnd();
                }
            }
            if (struct.phoneHomeFeedbackCommand != null) {
                if (struct.isSetPhoneHomeFeedbackCommand()) {
                    oprot.writeFieldBegin(PHONE_HOME_FEEDBACK_COMMAND_FIELD_DESC);
                    struct.phoneHomeFeedbackCommand.write(oprot);
                    oprot.writeFieldEnd();
                }
            }
            if (struct.hostSyncCommand != null) {
                if (struct.isSetHostSyncCommand()) {
                    oprot.writeFieldBegin(HOST_SYNC_COMMAND_FIELD_DESC);
                    struct.hostSyncCommand.write(oprot);
                    oprot.writeFieldEnd();
                }
            }
            if (struct.ntpSyncCommand != null) {
                if (struct.isSetNtpSyncCommand()) {
                    oprot.writeFieldBegin(NTP_SYNC_COMMAND_FIELD_DESC);
                    struct.ntpSyncCommand.write(oprot);
                    oprot.writeFieldEnd();
                }
            }
            if (struct.supportBundleCommand != null) {
                if (struct.isSetSupportBundleCommand()) {
                    oprot.writeFieldBegin(SUPPORT_BUNDLE_COMMAND_FIELD_DESC);
                    struct.supportBundleCommand.write(oprot);
                    oprot.writeFieldEnd();
                }
            }
            if (struct.pakUpgradeCommand != null) {
                if (struct.isSetPakUpgradeCommand()) {
                    oprot.writeFieldBegin(PAK_UPGRADE_COMMAND_FIELD_DESC);
                    struct.pakUpgradeCommand.write(oprot);
                    oprot.writeFieldEnd();
                }
            }
            if (struct.remotePakDownloadCommand != null) {
                if (struct.isSetRemotePakDownloadCommand()) {
                    oprot.writeFieldBegin(REMOTE_PAK_DOWNLOAD_COMMAND_FIELD_DESC);
                    struct.remotePakDownloadCommand.write(oprot);
                    oprot.writeFieldEnd();
                }
            }
            if (struct.configLolCommand != null) {
                if (struct.isSetConfigLolCommand()) {
                    oprot.writeFieldBegin(CONFIG_LOL_COMMAND_FIELD_DESC);
                    struct.configLolCommand.write(oprot);
                    oprot.writeFieldEnd();
                }
            }
            // The stop marker is how CommandStandardScheme.read finds the end of this struct,
            // since no field count is sent.
            oprot.writeFieldStop();
            oprot.writeStructEnd();
        }

    }

    /**
     * Supplies the positional scheme that scheme() picks for any protocol whose scheme class is
     * not StandardScheme.
     */
    private static class CommandTupleSchemeFactory implements org.apache.thrift.scheme.SchemeFactory {
        public CommandTupleScheme getScheme() {
            return new CommandTupleScheme();
        }
    }

    private static class CommandTupleScheme extends org.apache.thrift.scheme.TupleScheme<Command> {

        /**
         * Writes presence bits first and then only the present values, with no ids, types or stop
         * marker.
         */
        @Override
        public void write(org.apache.thrift.protocol.TProtocol prot, Command struct) throws org.apache.thrift.TException {
            // The tuple scheme needs a TTupleProtocol for its bit-set calls; any other protocol
            // handed here fails with ClassCastException.
            org.apache.thrift.protocol.TTupleProtocol oprot = (org.apache.thrift.protocol.TTupleProtocol) prot;
            // Bit i records whether the field with id i+1 is present; this bit order must match
            // the read side below exactly.
            java.util.BitSet optionals = new java.util.BitSet();
            if (struct.isSetCommandType()) {
                optionals.set(0);
            }
            if (struct.isSetRepoImportCommand()) {
                optionals.set(1);
            }
            if (struct.isSetShutdownCommand()) {
                optionals.set(2);
            }
            if (struct.isSetRestartCommand()) {
                optionals.set(3);
            }
            if (struct.isSetPhoneHomeFeedbackCommand()) {
                optionals.set(4);
            }
            if (struct.isSetHostSyncCommand()) {
                optionals.set(5);
            }
            if (struct.isSetNtpSyncCommand()) {
                optionals.set(6);
            }
            if (struct.isSetSupportBundleCommand()) {
                optionals.set(7);
            }
            if (struct.isSetPakUpgradeCommand()) {
                optionals.set(8);
            }
            if (struct.isSetRemotePakDownloadCommand()) {
                optionals.set(9);
            }
            if (struct.isSetConfigLolCommand()) {
                optionals.set(10);
            }
            // Eleven presence bits go first, then the present values in the same order. For
            // example, with commandType and shutdownCommand set, bits 0 and 2 are on, followed by
            // the i32 enum value and then the shutdownCommand struct.
            oprot.writeBitSet(optionals, 11);
            if (struct.isSetCommandType()) {
                // Unlike the standard writer, nothing in this scheme calls validate before values
                // are written.
                oprot.writeI32(struct.commandType.getValue());
            }
            if (struct.isSetRepoImportCommand()) {
                struct.repoImportCommand.write(oprot);
            }
            if (struct.isSetShutdownCommand()) {
                struct.shutdownCommand.write(oprot);
            }
            if (struct.isSetRestartCommand()) {
                struct.restartCommand.write(oprot);
            }
            if (struct.isSetPhoneHomeFeedbackCommand()) {
                struct.phoneHomeFeedbackCommand.write(oprot);
            }
            if (struct.isSetHostSyncCommand()) {
                struct.hostSyncCommand.write(oprot);
            }
            if (struct.isSetNtpSyncCommand()) {
                struct.ntpSyncCommand.write(oprot);
            }
            if (struct.isSetSupportBundleCommand()) {
                struct.supportBundleCommand.write(oprot);
            }
            if (struct.isSetPakUpgradeCommand()) {
                struct.pakUpgradeCommand.write(oprot);
            }
            if (struct.isSetRemotePakDownloadCommand()) {
                struct.remotePakDownloadCommand.write(oprot);
            }
            if (struct.isSetConfigLolCommand()) {
                struct.configLolCommand.write(oprot);
            }
        }

        /**
         * Fills only the fields whose bits are on; fields with clear bits keep whatever values
         * this object already held.
         */
        @Override
        public void read(org.apache.thrift.protocol.TProtocol prot, Command struct) throws org.apache.thrift.TException {
            org.apache.thrift.protocol.TTupleProtocol iprot = (org.apache.thrift.protocol.TTupleProtocol) prot;
            // Reads the same eleven bits the writer sent; because values carry no ids, both ends
            // must share this exact field list and order, or every value after the first
            // difference is misread.
            java.util.BitSet incoming = iprot.readBitSet(11);
            if (incoming.get(0)) {
                // Values are consumed strictly in bit order, commandType first as an i32 mapped
                // through findByValue.
                struct.commandType = CommandType.findByValue(iprot.readI32());
                struct.setCommandTypeIsSet(true);
            }
            if (incoming.get(1)) {
                // Each present nested command is read into a new instance, in the same order the
                // writer used.
                struct.repoImportCommand = new RepoImportCommand();
                struct.repoImportCommand.read(iprot);
                struct.setRepoImportCommandIsSet(true);
            }
            if (incoming.get(2)) {
                struct.shutdownCommand = new ShutdownCommand();
                struct.shutdownCommand.read(iprot);
                struct.setShutdownCommandIsSet(true);
            }
            if (incoming.get(3)) {
                struct.restartCommand = new RestartCommand();
                struct.restartCommand.read(iprot);
                struct.setRestartCommandIsSet(true);
            }
            if (incoming.get(4)) {
                struct.phoneHomeFeedbackCommand = new PhoneHomeFeedbackCommand();
                struct.phoneHomeFeedbackCommand.read(iprot);
                struct.setPhoneHomeFeedbackCommandIsSet(true);
            }
            if (incoming.get(5)) {
                struct.hostSyncCommand = new HostSyncCommand();
                struct.hostSyncCommand.read(iprot);
                struct.setHostSyncCommandIsSet(true);
            }
            if (incoming.get(6)) {
                struct.ntpSyncCommand = new NtpSyncCommand();
                struct.ntpSyncCommand.read(iprot);
                struct.setNtpSyncCommandIsSet(true);
            }
            if (incoming.get(7)) {
                struct.supportBundleCommand = new SupportBundleCommand();
                struct.supportBundleCommand.read(iprot);
                struct.setSupportBundleCommandIsSet(true);
            }
            if (incoming.get(8)) {
                struct.pakUpgradeCommand = new PakUpgradeCommand();
                struct.pakUpgradeCommand.read(iprot);
                struct.setPakUpgradeCommandIsSet(true);
            }
            if (incoming.get(9)) {
                struct.remotePakDownloadCommand = new RemotePakDownloadCommand();
                struct.remotePakDownloadCommand.read(iprot);
                struct.setRemotePakDownloadCommandIsSet(true);
            }
            if (incoming.get(10)) {
                struct.configLolCommand = new ConfigLolCommand();
                struct.configLolCommand.read(iprot);
                struct.setConfigLolCommandIsSet(true);
            }
        }
    }

    /**
     * Picks the scheme from the protocol's declared scheme class: StandardScheme yields the
     * field-tagged scheme, anything else the tuple scheme. A new scheme object is made per call,
     * and the generic return type lets read and write call it without a cast.
     */
    private static <S extends org.apache.thrift.scheme.IScheme> S scheme(org.apache.thrift.protocol.TProtocol proto) {
        return (org.apache.thrift.scheme.StandardScheme.class.equals(proto.getScheme()) ? STANDARD_SCHEME_FACTORY : TUPLE_SCHEME_FACTORY).getScheme();
    }
}

/*
 * Holds upload settings as an immutable Thrift struct and converts it to and from the wire through
 * the thrifty library. Values are set on the mutable Builder, whose field initializers supply
 * defaults, and build() moves them into the final fields, wrapping collections in unmodifiable
 * views. ConfigAdapter, shared through ADAPTER, reads fields by id 1 to 11 into a Builder until
 * the STOP marker, and writes each non-null field under the same id and type followed by a stop
 * marker. Nested DataTypeUploadConfig and DebugDataTypeUploadConfig values are decoded inline in
 * read but encoded through their own adapters in write.
 */
package com.gallevo.sdk.engine;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.Struct;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.TType;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.ListMetadata;
import com.microsoft.thrifty.protocol.MapMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class UploadSdkConfig implements Struct {
    /**
     * The adapter that write() uses; ConfigAdapter's constructor is private, so instances are
     * created only inside this class.
     */
    public static final Adapter<UploadSdkConfig, Builder> ADAPTER = new ConfigAdapter();

    /**
     * Field 1, sent as a list of the enum's I32 values; null means the field is left out on write,
     * otherwise it holds an unmodifiable view.
     */
    public final List<DataType> enabledTypes;

    /**
     * Field 2; the Builder defaults it to true, so a read message without it yields true, while a
     * null set explicitly omits it on write.
     */
    public final Boolean uploadAtEndOfTrip;

    /**
     * Field 3, an I32 that the Builder defaults to 60.
     */
    public final Integer uploadFrequencyMinutes;

    /**
     * Field 4, defaulting to false in the Builder; fields 5, 6 and 9 are booleans with the same
     * default.
     */
    public final Boolean summaryOnly;

    public final Boolean fullUploadOnAccident;

    public final Boolean uploadOnlyOnWifi;

    /**
     * Field 7, a map from enum I32 keys to DataTypeUploadConfig structs; entries whose key comes
     * from an unknown enum value are not kept on read.
     */
    public final Map<DataType, DataTypeUploadConfig> enabledTypesConfig;

    /**
     * Field 8, a list of the same struct type; unlike the map, its items are kept even when their
     * data type could not be decoded.
     */
    public final List<DataTypeUploadConfig> enabledTypesUploadConfig;

    public final Boolean uploadRawDataOnFeedback;

    /**
     * Field 10, a list of structs each carrying one string.
     */
    public final List<DebugDataTypeUploadConfig> enabledDebugDataTypesUploadConfig;

    /**
     * Field 11, a nested struct read and written through its own ADAPTER.
     */
    public final EventDataUploadConfig eventDataUploadConfig;

    @Override
    public boolean equals(Object other) {
        // Null-safe field-by-field comparison: two nulls match through ==, otherwise equals
        // decides, so lists and maps compare by content and a null list never equals an empty one.
        if (this == other) return true;
        if (other == null) return false;
        if (!(other instanceof UploadSdkConfig)) return false;
        UploadSdkConfig that = (UploadSdkConfig) other;
        return (this.enabledTypes == that.enabledTypes || (this.enabledTypes != null && this.enabledTypes.equals(that.enabledTypes)))
            && (this.uploadAtEndOfTrip == that.uploadAtEndOfTrip || (this.uploadAtEndOfTrip != null && this.uploadAtEndOfTrip.equals(that.uploadAtEndOfTrip)))
            && (this.uploadFrequencyMinutes == that.uploadFrequencyMinutes || (this.uploadFrequencyMinutes != null && this.uploadFrequencyMinutes.equals(that.uploadFrequencyMinutes)))
            && (this.summaryOnly == that.summaryOnly || (this.summaryOnly != null && this.summaryOnly.equals(that.summaryOnly)))
            && (this.fullUploadOnAccident == that.fullUploadOnAccident || (this.fullUploadOnAccident != null && this.fullUploadOnAccident.equals(that.fullUploadOnAccident)))
            && (this.uploadOnlyOnWifi == that.uploadOnlyOnWifi || (this.uploadOnlyOnWifi != null && this.uploadOnlyOnWifi.equals(that.uploadOnlyOnWifi)))
            && (this.enabledTypesConfig == that.enabledTypesConfig || (this.enabledTypesConfig != null && this.enabledTypesConfig.equals(that.enabledTypesConfig)))
            && (this.enabledTypesUploadConfig == that.enabledTypesUploadConfig || (this.enabledTypesUploadConfig != null && this.enabledTypesUploadConfig.equals(that.enabledTypesUploadConfig)))
            && (this.uploadRawDataOnFeedback == that.uploadRawDataOnFeedback || (this.uploadRawDataOnFeedback != null && this.uploadRawDataOnFeedback.equals(that.uploadRawDataOnFeedback)))
            && (this.enabledDebugDataTypesUploadConfig == that.enabledDebugDataTypesUploadConfig || (this.enabledDebugDataTypesUploadConfig != null && this.enabledDebugDataTypesUploadConfig.equals(that.enabledDebugDataTypesUploadConfig)))
            && (this.eventDataUploadConfig == that.eventDataUploadConfig || (this.eventDataUploadConfig != null && this.eventDataUploadConfig.equals(that.eventDataUploadConfig)));
    }

    @Override
    public int hashCode() {
        // Each field's hash, or 0 for null, is XORed into the accumulator, which is then
        // multiplied by fnv with int overflow wrapping; field order therefore changes the result,
        // and equal structs hash alike because each step uses the field's own hashCode, the same
        // one equals relies on.
        int fnv = 0x811c9dc5;
        int hash = 0x1000193;
        hash = (hash ^ (enabledTypes == null ? 0 : enabledTypes.hashCode())) * fnv;
        hash = (hash ^ (uploadAtEndOfTrip == null ? 0 : uploadAtEndOfTrip.hashCode())) * fnv;
        hash = (hash ^ (uploadFrequencyMinutes == null ? 0 : uploadFrequencyMinutes.hashCode())) * fnv;
        hash = (hash ^ (summaryOnly == null ? 0 : summaryOnly.hashCode())) * fnv;
        hash = (hash ^ (fullUploadOnAccident == null ? 0 : fullUploadOnAccident.hashCode())) * fnv;
        hash = (hash ^ (uploadOnlyOnWifi == null ? 0 : uploadOnlyOnWifi.hashCode())) * fnv;
        hash = (hash ^ (enabledTypesConfig == null ? 0 : enabledTypesConfig.hashCode())) * fnv;
        hash = (hash ^ (enabledTypesUploadConfig == null ? 0 : enabledTypesUploadConfig.hashCode())) * fnv;
        hash = (hash ^ (uploadRawDataOnFeedback == null ? 0 : uploadRawDataOnFeedback.hashCode())) * fnv;
        hash = (hash ^ (enabledDebugDataTypesUploadConfig == null ? 0 : enabledDebugDataTypesUploadConfig.hashCode())) * fnv;
        hash = (hash ^ (eventDataUploadConfig == null ? 0 : eventDataUploadConfig.hashCode())) * fnv;
        return hash;
    }

    @Override
    public String toString() {
        // Labels use the wire field names; StringBuilder prints null fields as "null".
        StringBuilder builder = new StringBuilder("UploadSdkConfig")
            .append("{enabled_types=").append(enabledTypes)
            .append(", upload_at_end_of_trip=").append(uploadAtEndOfTrip)
            .append(", upload_frequency_minutes=").append(uploadFrequencyMinutes)
            .append(", summary_only=").append(summaryOnly)
            .append(", full_upload_on_accident=").append(fullUploadOnAccident)
            .append(", upload_only_on_wifi=").append(uploadOnlyOnWifi)
            .append(", enabled_types_config=").append(enabledTypesConfig)
            .append(", enabled_types_upload_config=").append(enabledTypesUploadConfig)
            .append(", upload_raw_data_on_feedback=").append(uploadRawDataOnFeedback)
            .append(", enabled_debug_data_types_upload_config=").append(enabledDebugDataTypesUploadConfig)
            .append(", event_data_upload_config=").append(eventDataUploadConfig)
            .append("}");
        return builder.toString();
    }

    @Override
    public void write(Protocol protocol) throws IOException {
        // Delegates to the shared adapter, so the wire format is defined in one place.
        ADAPTER.write(protocol, this);
    }

    /**
     * Private, so instances come only from Builder.build(); collections are wrapped rather than
     * copied, so later changes to a list or map handed to the Builder show through this struct.
     */
    private UploadSdkConfig(Builder builder) {
        this.enabledTypes = builder.enabledTypes == null ? null : Collections.unmodifiableList(builder.enabledTypes);
        this.uploadAtEndOfTrip = builder.uploadAtEndOfTrip;
        this.uploadFrequencyMinutes = builder.uploadFrequencyMinutes;
        this.summaryOnly = builder.summaryOnly;
        this.fullUploadOnAccident = builder.fullUploadOnAccident;
        this.uploadOnlyOnWifi = builder.uploadOnlyOnWifi;
        this.enabledTypesConfig = builder.enabledTypesConfig == null ? null : Collections.unmodifiableMap(builder.enabledTypesConfig);
        this.enabledTypesUploadConfig = builder.enabledTypesUploadConfig == null ? null : Collections.unmodifiableList(builder.enabledTypesUploadConfig);
        this.uploadRawDataOnFeedback = builder.uploadRawDataOnFeedback;
        this.enabledDebugDataTypesUploadConfig = builder.enabledDebugDataTypesUploadConfig == null ? null : Collections.unmodifiableList(builder.enabledDebugDataTypesUploadConfig);
        this.eventDataUploadConfig = builder.eventDataUploadConfig;
    }

    /**
     * Stateless, so the single shared instance can serve every read and write.
     */
    static final class ConfigAdapter implements Adapter<UploadSdkConfig, Builder> {
        private ConfigAdapter() {
        }

        @Override
        public UploadSdkConfig read(Protocol protocol, Builder builder) throws IOException {
            // Fields may arrive in any order and are read until the STOP type; a field id seen
            // twice keeps its last value.
            protocol.readStructBegin();
            while (true) {
                FieldMetadata field = protocol.readFieldBegin();
                if (field.typeId == TType.STOP) {
                    break;
                }
                // Each case checks the wire type before reading; a mismatched type is skipped
                // whole, leaving the builder value in place and the stream at the start of the
                // next field.
                switch (field.fieldId) {
                    case 1:
                        if (field.typeId == TType.LIST) {
                            final ListMetadata metadata = protocol.readListBegin();
                            // Sized from the declared count; the finished list can be shorter when
                            // unknown values are dropped below.
                            final List<DataType> _list = new ArrayList<>(metadata.size);
                            for (int _i = 0; _i < metadata.size; _i++) {
                                DataType _listItem;
                                // An unknown enum value may come back as null and is dropped, so
                                // the list never holds null.
                                _listItem = DataType.fromValue(protocol.readI32());
                                if (_listItem != null) {
                                    _list.add(_listItem);
                                }
                            }
                            protocol.readListEnd();
                            builder.setEnabledTypes(_list);
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 2:
                        if (field.typeId == TType.BOOL) {
                            builder.setUploadAtEndOfTrip(protocol.readBool());
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 3:
                        if (field.typeId == TType.I32) {
                            // An I32 on the wire replaces the Builder's default of 60.
                            builder.setUploadFrequencyMinutes(protocol.readI32());
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 4:
                        if (field.typeId == TType.BOOL) {
                            builder.setSummaryOnly(protocol.readBool());
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 5:
                        if (field.typeId == TType.BOOL) {
                            builder.setFullUploadOnAccident(protocol.readBool());
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 6:
                        if (field.typeId == TType.BOOL) {
                            builder.setUploadOnlyOnWifi(protocol.readBool());
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 7:
                        if (field.typeId == TType.MAP) {
                            final MapMetadata metadata = protocol.readMapBegin();
                            // Duplicate keys on the wire collapse, and the last entry wins. A key
                            // from an unknown enum value comes back as null, and that entry is
                            // dropped after its value has been read.
                            final Map<DataType, DataTypeUploadConfig> _map = new HashMap<>(metadata.size);
                            for (int _i = 0; _i < metadata.size; _i++) {
                                DataType _mapKey;
                                DataTypeUploadConfig _mapValue;
                                _mapKey = DataType.fromValue(protocol.readI32());
                                // Each map value is a struct read inline with a fresh builder per
                                // entry, so settings never carry over from one entry to the next;
                                // ids other than 1 to 4 are skipped.
                                DataTypeUploadConfig.DataTypeUploadConfigBuilder builder1 = new DataTypeUploadConfig.DataTypeUploadConfigBuilder();
                                protocol.readStructBegin();
                                while (true) {
                                    FieldMetadata field1 = protocol.readFieldBegin();
                                    if (field1.typeId == TType.STOP) {
                                        break;
                                    }
                                    switch (field1.fieldId) {
                                        case 1:
                                            if (field1.typeId == TType.BOOL) {
                                                builder1.setOnlyOnWifi(protocol.readBool());
                                            } else {
                                                ProtocolUtil.skip(protocol, field1.typeId);
                                            }
                                            break;
                                        case 2:
                                            if (field1.typeId == TType.BOOL) {
                                                builder1.setOnlyWhenCharging(protocol.readBool());
                                            } else {
                                                ProtocolUtil.skip(protocol, field1.typeId);
                                            }
                                            break;
                                        case 3:
                                            if (field1.typeId == TType.BOOL) {
                                                builder1.setOnlyOnDebugUpload(protocol.readBool());
                                            } else {
                                                ProtocolUtil.skip(protocol, field1.typeId);
                                            }
                                            break;
                                        case 4:
                                            if (field1.typeId == TType.I32) {
                                                DataType t;
                                                // An unknown data type value decodes to null and
                                                // leaves the builder's data type unset instead of
                                                // storing null.
                                                t = DataType.fromValue(protocol.readI32());
                                                if (t != null) {
                                                    builder1.setDataType(t);
                                                }
                                            } else {
                                                ProtocolUtil.skip(protocol, field1.typeId);
                                            }
                                            break;
                                        default:
                                            ProtocolUtil.skip(protocol, field1.typeId);
                                            break;
                                    }
                                    // readFieldEnd follows every field, skipped ones included, to
                                    // keep the protocol's field framing balanced.
                                    protocol.readFieldEnd();
                                }
                                protocol.readStructEnd();
                                _mapValue = new DataTypeUploadConfig(builder1);
                                if (_mapKey != null) {
                                    _map.put(_mapKey, _mapValue);
                                }
                            }
                            protocol.readMapEnd();
                            builder.setEnabledTypesConfig(_map);
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 8:
                        if (field.typeId == TType.LIST) {
                            final ListMetadata metadata = protocol.readListBegin();
                            // Decoded the same way as the map values above, but every item is
                            // added, so this list always holds the declared count.
                            final List<DataTypeUploadConfig> _list = new ArrayList<>(metadata.size);
                            for (int _i = 0; _i < metadata.size; _i++) {
                                DataTypeUploadConfig _listItem;
                                {
                                    DataTypeUploadConfig.DataTypeUploadConfigBuilder builder1 = new DataTypeUploadConfig.DataTypeUploadConfigBuilder();
                                    protocol.readStructBegin();
                                    while (true) {
                                        FieldMetadata field1 = protocol.readFieldBegin();
                                        if (field1.typeId == TType.STOP) {
                                            break;
                                        }
                                        switch (field1.fieldId) {
                                            case 1:
                                                if (field1.typeId == TType.BOOL) {
                                                    builder1.setOnlyOnWifi(protocol.readBool());
                                                } else {
                                                    ProtocolUtil.skip(protocol, field1.typeId);
                                                }
                                                break;
                                            case 2:
                                                if (field1.typeId == TType.BOOL) {
                                                    builder1.setOnlyWhenCharging(protocol.readBool());
                                                } else {
                                                    ProtocolUtil.skip(protocol, field1.typeId);
                                                }
                                                break;
                                            case 3:
                                                if (field1.typeId == TType.BOOL) {
                                                    builder1.setOnlyOnDebugUpload(protocol.readBool());
                                                } else {
                                                    ProtocolUtil.skip(protocol, field1.typeId);
                                                }
                                                break;
                                            case 4:
                                                if (field1.typeId == TType.I32) {
                                                    DataType t;
                                                    t = DataType.fromValue(protocol.readI32());
                                                    if (t != null) {
                                                        builder1.setDataType(t);
                                                    }
                                                } else {
                                                    ProtocolUtil.skip(protocol, field1.typeId);
                                                }
                                                break;
                                            default:
                                                ProtocolUtil.skip(protocol, field1.typeId);
                                                break;
                                        }
                                        protocol.readFieldEnd();
                                    }
                                    protocol.readStructEnd();
                                    _listItem = new DataTypeUploadConfig(builder1);
                                }
                                _list.add(_listItem);
                            }
                            protocol.readListEnd();
                            builder.setEnabledTypesUploadConfig(_list);
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 9:
                        if (field.typeId == TType.BOOL) {
                            builder.setUploadRawDataOnFeedback(protocol.readBool());
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 10:
                        if (field.typeId == TType.LIST) {
                            final ListMetadata metadata = protocol.readListBegin();
                            final List<DebugDataTypeUploadConfig> _list = new ArrayList<>(metadata.size);
                            for (int _i = 0; _i < metadata.size; _i++) {
                                DebugDataTypeUploadConfig _listItem;
                                {
                                    // Only field 1, read as a string, is kept; any other id in
                                    // these structs is skipped.
                                    DebugDataTypeUploadConfig.DebugDataTypeUploadConfigBuilder builder1 = new DebugDataTypeUploadConfig.DebugDataTypeUploadConfigBuilder();
                                    protocol.readStructBegin();
                                    while (true) {
                                        FieldMetadata field1 = protocol.readFieldBegin();
                                        if (field1.typeId == TType.STOP) {
                                            break;
                                        }
                                        switch (field1.fieldId) {
                                            case 1:
                                                if (field1.typeId == TType.STRING) {
                                                    builder1.setDebugDataType(protocol.readString());
                                                } else {
                                                    ProtocolUtil.skip(protocol, field1.typeId);
                                                }
                                                break;
                                            default:
                                                ProtocolUtil.skip(protocol, field1.typeId);
                                                break;
                                        }
                                        protocol.readFieldEnd();
                                    }
                                    protocol.readStructEnd();
                                    _listItem = new DebugDataTypeUploadConfig(builder1);
                                }
                                _list.add(_listItem);
                            }
                            protocol.readListEnd();
                            builder.setEnabledDebugDataTypesUploadConfig(_list);
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    case 11:
                        if (field.typeId == TType.STRUCT) {
                            // Delegated to EventDataUploadConfig.ADAPTER with a fresh Builder, so
                            // its defaults come from that builder and not from this one.
                            builder.setEventDataUploadConfig(EventDataUploadConfig.ADAPTER.read(protocol, new EventDataUploadConfig.Builder()));
                        } else {
                            ProtocolUtil.skip(protocol, field.typeId);
                        }
                        break;
                    default:
                        // Unknown ids are skipped, so a stream carrying fields this struct does
                        // not define still reads.
                        ProtocolUtil.skip(protocol, field.typeId);
                        break;
                }
                protocol.readFieldEnd();
            }
            protocol.readStructEnd();
            // build() runs only after STOP, once every field has been applied.
            return builder.build();
        }

        @Override
        public void write(Protocol protocol, UploadSdkConfig struct) throws IOException {
            protocol.writeStructBegin("UploadSdkConfig");
            if (struct.enabledTypes != null) {
                protocol.writeFieldBegin("enabled_types", 1, TType.LIST);
                {
                    // Element type I32 and the size go first; each element must be non-null
                    // because its value is read.
                    protocol.writeListBegin(TType.I32, struct.enabledTypes.size());
                    for (DataType _item : struct.enabledTypes) {
                        protocol.writeI32(_item.value);
                    }
                    protocol.writeListEnd();
                }
                protocol.writeFieldEnd();
            }
            if (struct.uploadAtEndOfTrip != null) {
                protocol.writeFieldBegin("upload_at_end_of_trip", 2, TType.BOOL);
                protocol.writeBool(struct.uploadAtEndOfTrip);
                protocol.writeFieldEnd();
            }
            if (struct.uploadFrequencyMinutes != null) {
                protocol.writeFieldBegin("upload_frequency_minutes", 3, TType.I32);
                protocol.writeI32(struct.uploadFrequencyMinutes);
                protocol.writeFieldEnd();
            }
            if (struct.summaryOnly != null) {
                protocol.writeFieldBegin("summary_only", 4, TType.BOOL);
                protocol.writeBool(struct.summaryOnly);
                protocol.writeFieldEnd();
            }
            if (struct.fullUploadOnAccident != null) {
                protocol.writeFieldBegin("full_upload_on_accident", 5, TType.BOOL);
                protocol.writeBool(struct.fullUploadOnAccident);
                protocol.writeFieldEnd();
            }
            if (struct.uploadOnlyOnWifi != null) {
                protocol.writeFieldBegin("upload_only_on_wifi", 6, TType.BOOL);
                protocol.writeBool(struct.uploadOnlyOnWifi);
                protocol.writeFieldEnd();
            }
            if (struct.enabledTypesConfig != null) {
                protocol.writeFieldBegin("enabled_types_config", 7, TType.MAP);
                {
                    // The header gives key type I32, value type STRUCT and the entry count; each
                    // key must be non-null because its value is read.
                    protocol.writeMapBegin(TType.I32, TType.STRUCT, struct.enabledTypesConfig.size());
                    for (Map.Entry<DataType, DataTypeUploadConfig> _entry : struct.enabledTypesConfig.entrySet()) {
                        DataType _key = _entry.getKey();
                        DataTypeUploadConfig _value = _entry.getValue();
                        protocol.writeI32(_key.value);
                        // Values go through DataTypeUploadConfig.ADAPTER, whose output the inline
                        // decoding in read must be able to parse.
                        DataTypeUploadConfig.ADAPTER.write(protocol, _value);
                    }
                    protocol.writeMapEnd();
                }
                protocol.writeFieldEnd();
            }
            if (struct.enabledTypesUploadConfig != null) {
                protocol.writeFieldBegin("enabled_types_upload_config", 8, TType.LIST);
                {
                    protocol.writeListBegin(TType.STRUCT, struct.enabledTypesUploadConfig.size());
                    for (DataTypeUploadConfig _item : struct.enabledTypesUploadConfig) {
                        DataTypeUploadConfig.ADAPTER.write(protocol, _item);
                    }
                    protocol.writeListEnd();
                }
                protocol.writeFieldEnd();
            }
            if (struct.uploadRawDataOnFeedback != null) {
                protocol.writeFieldBegin("upload_raw_data_on_feedback", 9, TType.BOOL);
                protocol.writeBool(struct.uploadRawDataOnFeedback);
                protocol.writeFieldEnd();
            }
            if (struct.enabledDebugDataTypesUploadConfig != null) {
                protocol.writeFieldBegin("enabled_debug_data_types_upload_config", 10, TType.LIST);
                {
                    protocol.writeListBegin(TType.STRUCT, struct.enabledDebugDataTypesUploadConfig.size());
                    // Debug items are encoded through their own adapter, while read decodes only
                    // their string field inline.
                    for (DebugDataTypeUploadConfig _item : struct.enabledDebugDataTypesUploadConfig) {
                        DebugDataTypeUploadConfig.ADAPTER.write(protocol, _item);
                    }
                    protocol.writeListEnd();
                }
                protocol.writeFieldEnd();
            }
            if (struct.eventDataUploadConfig != null) {
                protocol.writeFieldBegin("event_data_upload_config", 11, TType.STRUCT);
                EventDataUploadConfig.ADAPTER.write(protocol, struct.eventDataUploadConfig);
                protocol.writeFieldEnd();
            }
            // The stop marker is what ends the read loop; without it a reader would carry on
            // parsing the following bytes as fields.
            protocol.writeFieldStop();
            protocol.writeStructEnd();
        }

        @Override
        public UploadSdkConfig read(Protocol protocol) throws IOException {
            return read(protocol, new Builder());
        }
    }

    /**
     * Mutable; collections set on it are stored by reference and not copied.
     */
    public static final class Builder implements StructBuilder<UploadSdkConfig> {
        private List<DataType> enabledTypes;
        /**
         * These defaults must match reset(), which assigns the same values again.
         */
        private Boolean uploadAtEndOfTrip = true;
        private Integer uploadFrequencyMinutes = 60;
        private Boolean summaryOnly = false;
        private Boolean fullUploadOnAccident = false;
        private Boolean uploadOnlyOnWifi = false;
        private Map<DataType, DataTypeUploadConfig> enabledTypesConfig;
        private List<DataTypeUploadConfig> enabledTypesUploadConfig;
        private Boolean uploadRawDataOnFeedback = false;
        private List<DebugDataTypeUploadConfig> enabledDebugDataTypesUploadConfig;
        private EventDataUploadConfig eventDataUploadConfig;

        public Builder() {
        }

        /**
         * Keeps the caller's list itself; build() wraps it, so changing the list afterwards also
         * changes what the built struct shows.
         */
        public Builder setEnabledTypes(List<DataType> enabledTypes) {
            this.enabledTypes = enabledTypes;
            return this;
        }

        public Builder setUploadAtEndOfTrip(Boolean uploadAtEndOfTrip) {
            this.uploadAtEndOfTrip = uploadAtEndOfTrip;
            return this;
        }

        public Builder setUploadFrequencyMinutes(Integer uploadFrequencyMinutes) {
            this.uploadFrequencyMinutes = uploadFrequencyMinutes;
            return this;
        }

        public Builder setSummaryOnly(Boolean summaryOnly) {
            this.summaryOnly = summaryOnly;
            return this;
        }

        public Builder setFullUploadOnAccident(Boolean fullUploadOnAccident) {
            this.fullUploadOnAccident = fullUploadOnAccident;
            return this;
        }

        public Builder setUploadOnlyOnWifi(Boolean uploadOnlyOnWifi) {
            this.uploadOnlyOnWifi = uploadOnlyOnWifi;
            return this;
        }

        public Builder setEnabledTypesConfig(Map<DataType, DataTypeUploadConfig> enabledTypesConfig) {
            this.enabledTypesConfig = enabledTypesConfig;
            return this;
        }

        public Builder setEnabledTypesUploadConfig(List<DataTypeUploadConfig> enabledTypesUploadConfig) {
            this.enabledTypesUploadConfig = enabledTypesUploadConfig;
            return this;
        }

        public Builder setUploadRawDataOnFeedback(Boolean uploadRawDataOnFeedback) {
            this.uploadRawDataOnFeedback = uploadRawDataOnFeedback;
            return this;
        }

        public Builder setEnabledDebugDataTypesUploadConfig(List<DebugDataTypeUploadConfig> enabledDebugDataTypesUploadConfig) {
            this.enabledDebugDataTypesUploadConfig = enabledDebugDataTypesUploadConfig;
            return this;
        }

        public Builder setEventDataUploadConfig(EventDataUploadConfig eventDataUploadConfig) {
            this.eventDataUploadConfig = eventDataUploadConfig;
            return this;
        }

        @Override
        public void reset() {
            this.enabledTypes = null;
            this.uploadAtEndOfTrip = true;
            this.uploadFrequencyMinutes = 60;
            this.summaryOnly = false;
            this.fullUploadOnAccident = false;
            this.uploadOnlyOnWifi = false;
            this.enabledTypesConfig = null;
            this.enabledTypesUploadConfig = null;
            this.uploadRawDataOnFeedback = false;
            this.enabledDebugDataTypesUploadConfig = null;
            this.eventDataUploadConfig = null;
        }

        @Override
        public UploadSdkConfig build() {
            return new UploadSdkConfig(this);
        }
    }
}

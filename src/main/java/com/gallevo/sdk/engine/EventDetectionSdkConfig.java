/*
 * Holds an immutable event-detection configuration and converts it to and from a thrifty protocol
 * stream. Callers fill a Builder and call build to get a struct whose map and list are wrapped
 * read-only. The nested adapter reads fields by numeric id into a Builder, and writes each
 * non-null field under ids 1 to 6 followed by a stop marker. The enabled-event map, the event-type
 * list and the accident and speeding structs are decoded inline, while the two versioned config
 * structs go through their own adapters. Unknown ids, and fields with an unexpected wire type, are
 * skipped, so those values stay null.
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

/**
 * Every field may be null, meaning it was absent on the wire or never set on the builder.
 */
public final class EventDetectionSdkConfig implements Struct {
  /**
   * A single stateless instance, used by write and by callers that decode a stream.
   */
  public static final Adapter<EventDetectionSdkConfig, Builder> ADAPTER = new EventDetectionSdkConfigAdapter();

  /**
   * Keyed by event kind; on the wire each entry is the kind's i32 value followed by a string.
   */
  public final Map<DriveEventType, String> enabledEvents;

  public final List<EventTypeStruct> enabledEventTypes;

  public final AccidentConfig accidentConfig;

  public final SpeedingConfig speedingConfig;

  public final V3Config v3Config;

  public final V4Config v4Config;

  private EventDetectionSdkConfig(Builder builder) {
    // Collections.unmodifiableMap and unmodifiableList return read-only views, not copies, so a
    // map or list that is changed after being passed to the builder still changes this struct.
    this.enabledEvents = builder.enabledEvents == null ? null : Collections.unmodifiableMap(builder.enabledEvents);
    this.enabledEventTypes = builder.enabledEventTypes == null ? null : Collections.unmodifiableList(builder.enabledEventTypes);
    this.accidentConfig = builder.accidentConfig;
    this.speedingConfig = builder.speedingConfig;
    this.v3Config = builder.v3Config;
    this.v4Config = builder.v4Config;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (other == null) return false;
    if (!(other instanceof EventDetectionSdkConfig)) return false;
    EventDetectionSdkConfig o = (EventDetectionSdkConfig) other;
    // A field matches when both references are the same, which covers both being null, or when the
    // non-null one equals the other.
    return (this.enabledEvents == o.enabledEvents || (this.enabledEvents != null && this.enabledEvents.equals(o.enabledEvents)))
         && (this.enabledEventTypes == o.enabledEventTypes || (this.enabledEventTypes != null && this.enabledEventTypes.equals(o.enabledEventTypes)))
         && (this.accidentConfig == o.accidentConfig || (this.accidentConfig != null && this.accidentConfig.equals(o.accidentConfig)))
         && (this.speedingConfig == o.speedingConfig || (this.speedingConfig != null && this.speedingConfig.equals(o.speedingConfig)))
         && (this.v3Config == o.v3Config || (this.v3Config != null && this.v3Config.equals(o.v3Config)))
         && (this.v4Config == o.v4Config || (this.v4Config != null && this.v4Config.equals(o.v4Config)));
  }

  @Override
  public int hashCode() {
    // Starts from a fixed seed, then for each field in declaration order xors in its hash (0 for
    // null) and multiplies by a fixed constant, with int overflow wrapping; reordering these lines
    // changes every hash value.
    int hash = 0x1000193;
    hash ^= (this.enabledEvents == null) ? 0 : this.enabledEvents.hashCode(); hash *= 0x811c9dc5;
    hash ^= (this.enabledEventTypes == null) ? 0 : this.enabledEventTypes.hashCode(); hash *= 0x811c9dc5;
    hash ^= (this.accidentConfig == null) ? 0 : this.accidentConfig.hashCode(); hash *= 0x811c9dc5;
    hash ^= (this.speedingConfig == null) ? 0 : this.speedingConfig.hashCode(); hash *= 0x811c9dc5;
    hash ^= (this.v3Config == null) ? 0 : this.v3Config.hashCode(); hash *= 0x811c9dc5;
    hash ^= (this.v4Config == null) ? 0 : this.v4Config.hashCode(); hash *= 0x811c9dc5;
    return hash;
  }

  @Override
  public String toString() {
    // Uses the wire field names, not the Java names.
    return "EventDetectionSdkConfig{"
         + "enabled_events=" + this.enabledEvents
         + ", enabled_event_types=" + this.enabledEventTypes
         + ", accident_config=" + this.accidentConfig
         + ", speeding_config=" + this.speedingConfig
         + ", v3_config=" + this.v3Config
         + ", v4_config=" + this.v4Config
         + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    // Delegates to the shared adapter so that all serialisation lives in one place.
    ADAPTER.write(protocol, this);
  }

  /**
   * Mutable and reusable: build can be called more than once, and each result shares the builder's
   * current map and list references.
   */
  public static final class Builder implements StructBuilder<EventDetectionSdkConfig> {
    private Map<DriveEventType, String> enabledEvents;

    private List<EventTypeStruct> enabledEventTypes;

    private AccidentConfig accidentConfig;

    private SpeedingConfig speedingConfig;

    private V3Config v3Config;

    private V4Config v4Config;

    public Builder() {
    }

    /**
     * Stores the reference as given; null leaves the field out when the struct is written.
     */
    public Builder setEnabledEvents(Map<DriveEventType, String> enabledEvents) {
      this.enabledEvents = enabledEvents;
      return this;
    }

    public Builder setEnabledEventTypes(List<EventTypeStruct> enabledEventTypes) {
      this.enabledEventTypes = enabledEventTypes;
      return this;
    }

    public Builder setAccidentConfig(AccidentConfig accidentConfig) {
      this.accidentConfig = accidentConfig;
      return this;
    }

    public Builder setSpeedingConfig(SpeedingConfig speedingConfig) {
      this.speedingConfig = speedingConfig;
      return this;
    }

    public Builder setV3Config(V3Config v3Config) {
      this.v3Config = v3Config;
      return this;
    }

    public Builder setV4Config(V4Config v4Config) {
      this.v4Config = v4Config;
      return this;
    }

    @Override
    public void reset() {
      this.enabledEvents = null;
      this.enabledEventTypes = null;
      this.accidentConfig = null;
      this.speedingConfig = null;
      this.v3Config = null;
      this.v4Config = null;
    }

    @Override
    public EventDetectionSdkConfig build() {
      return new EventDetectionSdkConfig(this);
    }
  }

  /**
   * The private constructor leaves ADAPTER as the only instance.
   */
  static final class EventDetectionSdkConfigAdapter implements Adapter<EventDetectionSdkConfig, Builder> {
    private EventDetectionSdkConfigAdapter() {
    }

    @Override
    public EventDetectionSdkConfig read(Protocol protocol, Builder builder)
        throws IOException {
      // Each loop pass consumes one field header, and a STOP type ends the struct.
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) break;
        // Each case checks the wire type before reading and skips on a mismatch, so a value is
        // never decoded with the wrong reader.
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.MAP) {
              MapMetadata map = protocol.readMapBegin();
              // The declared size only presizes the map. If fromValue yields the same kind for
              // two keys, the later entry replaces the earlier one.
              final Map<DriveEventType, String> enabledEvents = new HashMap<>(map.size);
              // Entries are read as an i32 key followed by a string value, the same order that
              // write emits them.
              for (int i = 0; i < map.size; ++i) {
                  // An unrecognised kind value is dropped together with its string, after both
                  // have been read so the stream stays aligned.
                  DriveEventType k = DriveEventType.fromValue(protocol.readI32());
                  String v = protocol.readString();
                  if (k != null) {
                      enabledEvents.put(k, v);
                  }
              }
              protocol.readMapEnd();
              builder.setEnabledEvents(enabledEvents);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == TType.LIST) {
              ListMetadata list = protocol.readListBegin();
              final List<EventTypeStruct> enabledEventTypes = new ArrayList<>(list.size);
              for (int j = 0; j < list.size; ++j) {
                  // Each element is decoded inline. Only field 1, an i32 kind, is taken, and an
                  // unknown kind leaves the event type unset, but the element is still added to
                  // the list.
                  EventTypeStruct.EventTypeBuilder b = new EventTypeStruct.EventTypeBuilder();
                  {
                      protocol.readStructBegin();
                      while (true) {
                          FieldMetadata subFieldMetadata = protocol.readFieldBegin();
                          if (subFieldMetadata.typeId == TType.STOP) {
                              break;
                          }
                          switch (subFieldMetadata.fieldId) {
                              case 1:
                                  if (subFieldMetadata.typeId == TType.I32) {
                                      DriveEventType e = DriveEventType.fromValue(protocol.readI32());
                                      if (e != null) {
                                          b.setEventType(e);
                                      }
                                  } else {
                                      ProtocolUtil.skip(protocol, subFieldMetadata.typeId);
                                  }
                                  break;
                              default:
                                  ProtocolUtil.skip(protocol, subFieldMetadata.typeId);
                                  break;
                          }
                          // Runs after every field, including skipped ones, to balance
                          // readFieldBegin.
                          protocol.readFieldEnd();
                      }
                      protocol.readStructEnd();
                      enabledEventTypes.add(b.build());
                  }
              }
              protocol.readListEnd();
              builder.setEnabledEventTypes(enabledEventTypes);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 3:
            if (field.typeId == TType.STRUCT) {
                // Accident settings: fields 1 and 2 are booleans, and any field that is absent
                // leaves the builder's default.
                AccidentConfig.AccidentConfigBuilder b = new AccidentConfig.AccidentConfigBuilder();
                {
                    protocol.readStructBegin();
                    while (true) {
                        FieldMetadata subFieldMetadata = protocol.readFieldBegin();
                        if (subFieldMetadata.typeId == TType.STOP) {
                            break;
                        }
                        switch (subFieldMetadata.fieldId) {
                            case 1:
                                if (subFieldMetadata.typeId == TType.BOOL) {
                                    b.setSaveNearAccident(protocol.readBool());
                                } else {
                                    ProtocolUtil.skip(protocol, subFieldMetadata.typeId);
                                }
                                break;
                            case 2:
                                if (subFieldMetadata.typeId == TType.BOOL) {
                                    b.setUploadRawDataOnHighImpulseNearAccident(protocol.readBool());
                                } else {
                                    ProtocolUtil.skip(protocol, subFieldMetadata.typeId);
                                }
                                break;
                            default:
                                ProtocolUtil.skip(protocol, subFieldMetadata.typeId);
                                break;
                        }
                        protocol.readFieldEnd();
                    }
                    protocol.readStructEnd();
                    // The struct is set only after readStructEnd, so the nested struct has been
                    // fully consumed.
                    builder.setAccidentConfig(b.build());
                }
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 4:
            if (field.typeId == TType.STRUCT) {
                // Speeding settings: field 1 is a bool, field 2 a double margin and field 3 an i16
                // duration; a duration sent with any other type, such as i32, is skipped rather
                // than narrowed.
                SpeedingConfig.SpeedingConfigBuilder b = new SpeedingConfig.SpeedingConfigBuilder();
                {
                    protocol.readStructBegin();
                    while (true) {
                        FieldMetadata subFieldMetadata = protocol.readFieldBegin();
                        if (subFieldMetadata.typeId == TType.STOP) {
                            break;
                        }
                        switch (subFieldMetadata.fieldId) {
                            case 1:
                                if (subFieldMetadata.typeId == TType.BOOL) {
                                    b.setUsePostedSpeedLimit(protocol.readBool());
                                } else {
                                    ProtocolUtil.skip(protocol, subFieldMetadata.typeId);
                                }
                                break;
                            case 2:
                                if (subFieldMetadata.typeId == TType.DOUBLE) {
                                    b.setSpeedMarginInMps(protocol.readDouble());
                                } else {
                                    ProtocolUtil.skip(protocol, subFieldMetadata.typeId);
                                }
                                break;
                            case 3:
                                if (subFieldMetadata.typeId == TType.I16) {
                                    b.setOverspeedingDurationInSeconds(protocol.readI16());
                                } else {
                                    ProtocolUtil.skip(protocol, subFieldMetadata.typeId);
                                }
                                break;
                            default:
                                ProtocolUtil.skip(protocol, subFieldMetadata.typeId);
                                break;
                        }
                        protocol.readFieldEnd();
                    }
                    protocol.readStructEnd();
                    builder.setSpeedingConfig(b.build());
                }
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 5:
            if (field.typeId == TType.STRUCT) {
              // V3Config's adapter consumes the whole nested struct, including its stop marker.
              builder.setV3Config(V3Config.ADAPTER.read(protocol, new V3Config.V3ConfigBuilder()));
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 6:
            if (field.typeId == TType.STRUCT) {
              builder.setV4Config(V4Config.ADAPTER.read(protocol, new V4Config.Builder()));
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          // Skipping unknown ids lets a stream carry fields that this reader does not know without
          // breaking it.
          default:
            ProtocolUtil.skip(protocol, field.typeId);
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Fields never seen keep whatever the passed builder already held, since this method does
      // not reset it first.
      return builder.build();
    }

    @Override
    public EventDetectionSdkConfig read(Protocol protocol) throws IOException {
      // A fresh builder guarantees that no values are left over from an earlier read.
      return read(protocol, new Builder());
    }

    @Override
    public void write(Protocol protocol, EventDetectionSdkConfig struct) throws IOException {
      protocol.writeStructBegin("EventDetectionSdkConfig");
      // Null fields are left out entirely rather than written empty, so reading them back yields
      // null again.
      if (struct.enabledEvents != null) {
        protocol.writeFieldBegin("enabled_events", 1, TType.MAP);
        protocol.writeMapBegin(TType.I32, TType.STRING, struct.enabledEvents.size());
        for (Map.Entry<DriveEventType, String> _entry : struct.enabledEvents.entrySet()) {
          // Writes the kind's numeric value; on reading, fromValue drops any value it does not map
          // to a kind.
          protocol.writeI32(_entry.getKey().value);
          protocol.writeString(_entry.getValue());
        }
        protocol.writeMapEnd();
        protocol.writeFieldEnd();
      }
      if (struct.enabledEventTypes != null) {
        protocol.writeFieldBegin("enabled_event_types", 2, TType.LIST);
        protocol.writeListBegin(TType.STRUCT, struct.enabledEventTypes.size());
        for (EventTypeStruct _item : struct.enabledEventTypes) {
          // read decodes these elements inline rather than through this adapter, so the layout
          // written here must stay in step with that inline decoding.
          EventTypeStruct.ADAPTER.write(protocol, _item);
        }
        protocol.writeListEnd();
        protocol.writeFieldEnd();
      }
      if (struct.accidentConfig != null) {
        protocol.writeFieldBegin("accident_config", 3, TType.STRUCT);
        AccidentConfig.ADAPTER.write(protocol, struct.accidentConfig);
        protocol.writeFieldEnd();
      }
      if (struct.speedingConfig != null) {
        protocol.writeFieldBegin("speeding_config", 4, TType.STRUCT);
        SpeedingConfig.ADAPTER.write(protocol, struct.speedingConfig);
        protocol.writeFieldEnd();
      }
      if (struct.v3Config != null) {
        protocol.writeFieldBegin("v3_config", 5, TType.STRUCT);
        V3Config.ADAPTER.write(protocol, struct.v3Config);
        protocol.writeFieldEnd();
      }
      if (struct.v4Config != null) {
        protocol.writeFieldBegin("v4_config", 6, TType.STRUCT);
        V4Config.ADAPTER.write(protocol, struct.v4Config);
        protocol.writeFieldEnd();
      }
      // The read loop depends on this stop marker to know where the struct ends.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }
  }
}

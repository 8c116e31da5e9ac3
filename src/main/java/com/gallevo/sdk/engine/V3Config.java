/*
 * Thrift struct for event-detection config: a map from string keys to enabled event detectors, a
 * map from string keys to accident settings, and two accident-settings structs under field ids 3
 * and 4. The adapter reads it field by field. It decodes the detector and accident map values
 * inline and the two nested structs through AccidentConfig2.ADAPTER, and writes it back as struct
 * V3Config with only the non-null fields. The builder gathers values and build wraps the maps
 * read-only; equals, hashCode and toString cover all four fields.
 */
package com.gallevo.sdk.engine;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.Struct;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.TType;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.MapMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class V3Config implements Struct {
  public static final Adapter<V3Config, V3ConfigBuilder> ADAPTER = new V3ConfigAdapter();

  /**
   * Read-only view keyed by the wire map's string keys; null when the field was absent.
   */
  public final Map<String, EnabledEventDetector> enabledDetectorsMap;

  public final Map<String, AccidentConfig> accidentConfigMap;

  /**
   * Same type as accidentConfigV2 and read the same way; only the field id, 3 versus 4, and the
   * wire name tell them apart.
   */
  public final AccidentConfig2 obsoleteAccidentConfigV2;

  public final AccidentConfig2 accidentConfigV2;

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;

    if (o == null) return false;

    if (!(o instanceof V3Config)) return false;

    V3Config that = (V3Config) o;
    // Maps are compared by entries through Map.equals, so equal contents in different map classes
    // still match.
    return (this.enabledDetectorsMap == that.enabledDetectorsMap || (this.enabledDetectorsMap != null && this.enabledDetectorsMap.equals(that.enabledDetectorsMap)))
         && (this.accidentConfigMap == that.accidentConfigMap || (this.accidentConfigMap != null && this.accidentConfigMap.equals(that.accidentConfigMap)))
         && (this.obsoleteAccidentConfigV2 == that.obsoleteAccidentConfigV2 || (this.obsoleteAccidentConfigV2 != null && this.obsoleteAccidentConfigV2.equals(that.obsoleteAccidentConfigV2)))
         && (this.accidentConfigV2 == that.accidentConfigV2 || (this.accidentConfigV2 != null && this.accidentConfigV2.equals(that.accidentConfigV2)));
  }

  @Override
  public int hashCode() {
    // Each field's hash, or 0 for null, is XORed in and then multiplied, so the order of fields
    // affects the result.
    int h = 0x01000193;
    h ^= enabledDetectorsMap == null ? 0 : enabledDetectorsMap.hashCode();
    h *= 0x811C9DC5;
    h ^= accidentConfigMap == null ? 0 : accidentConfigMap.hashCode();
    h *= 0x811C9DC5;
    h ^= obsoleteAccidentConfigV2 == null ? 0 : obsoleteAccidentConfigV2.hashCode();
    h *= 0x811C9DC5;
    h ^= accidentConfigV2 == null ? 0 : accidentConfigV2.hashCode();
    h *= 0x811C9DC5;
    return h;
  }

  @Override
  public String toString() {
    return "V3Config{"
         + "enabled_detectors_map=" + enabledDetectorsMap
         + ", accident_config_map=" + accidentConfigMap
         + ", obsolete_accident_config_v2=" + obsoleteAccidentConfigV2
         + ", accident_config_v2=" + accidentConfigV2
         + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  private V3Config(V3ConfigBuilder builder) {
    // unmodifiableMap wraps the builder's map rather than copying it, so the map handed to the
    // setter must not be changed after build or the change shows through here.
    this.enabledDetectorsMap = builder.enabledDetectorsMap == null ? null : Collections.unmodifiableMap(builder.enabledDetectorsMap);
    this.accidentConfigMap = builder.accidentConfigMap == null ? null : Collections.unmodifiableMap(builder.accidentConfigMap);
    this.obsoleteAccidentConfigV2 = builder.obsoleteAccidentConfigV2;
    this.accidentConfigV2 = builder.accidentConfigV2;
  }

  static final class V3ConfigAdapter implements Adapter<V3Config, V3ConfigBuilder> {
    private V3ConfigAdapter() {
    }

    @Override
    public V3Config read(Protocol protocol) throws IOException {
      return read(protocol, new V3ConfigBuilder());
    }

    @Override
    public V3Config read(Protocol protocol, V3ConfigBuilder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }

        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.MAP) {
              MapMetadata mapMetadata = protocol.readMapBegin();
              // Sized from the wire count, but duplicate keys overwrite earlier entries, so the
              // map can end up with fewer than mapMetadata.size entries.
              final Map<String, EnabledEventDetector> value = new HashMap<String, EnabledEventDetector>(mapMetadata.size);
              for (int i = 0; i < mapMetadata.size; i++) {
                String key = protocol.readString();
                // Each value is decoded inline as an EnabledEventDetector with id 1 the detector
                // id, 2 the event type, 3 the prod flag and 4 the config string; these ids must
                // match what EnabledEventDetector.ADAPTER writes in write below.
                EnabledEventDetector.EnabledEventDetectorBuilder obj1 = new EnabledEventDetector.EnabledEventDetectorBuilder();
                protocol.readStructBegin();
                while (true) {
                  FieldMetadata field1 = protocol.readFieldBegin();
                  if (field1.typeId == TType.STOP) {
                    break;
                  }

                  switch (field1.fieldId) {
                    case 1:
                      if (field1.typeId == TType.STRING) {
                        obj1.setEventDetectorId(protocol.readString());
                      } else {
                        ProtocolUtil.skip(protocol, field1.typeId);
                      }
                      break;
                    case 2:
                      if (field1.typeId == TType.I32) {
                        // An event type value with no DriveEventType match leaves eventType null
                        // in the built detector.
                        DriveEventType driveEventType = DriveEventType.fromValue(protocol.readI32());
                        if (driveEventType != null) {
                          obj1.setEventType(driveEventType);
                        }
                      } else {
                        ProtocolUtil.skip(protocol, field1.typeId);
                      }
                      break;
                    case 3:
                      if (field1.typeId == TType.BOOL) {
                        obj1.setIsProd(protocol.readBool());
                      } else {
                        ProtocolUtil.skip(protocol, field1.typeId);
                      }
                      break;
                    case 4:
                      if (field1.typeId == TType.STRING) {
                        obj1.setConfig(protocol.readString());
                      } else {
                        ProtocolUtil.skip(protocol, field1.typeId);
                      }
                      break;
                    default:
                      ProtocolUtil.skip(protocol, field1.typeId);
                  }
                  protocol.readFieldEnd();
                }
                protocol.readStructEnd();
                // A detector is built and stored even when fields are missing; only the fields
                // present on the wire are set.
                EnabledEventDetector value1 = obj1.build();
                value.put(key, value1);
              }
              protocol.readMapEnd();
              builder.setEnabledDetectorsMap(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == TType.MAP) {
              MapMetadata mapMetadata = protocol.readMapBegin();
              final Map<String, AccidentConfig> value = new HashMap<String, AccidentConfig>(mapMetadata.size);
              for (int i = 0; i < mapMetadata.size; i++) {
                String key = protocol.readString();
                // Accident values carry two flags, ids 1 and 2; any other id is skipped.
                AccidentConfig.AccidentConfigBuilder obj1 = new AccidentConfig.AccidentConfigBuilder();
                protocol.readStructBegin();
                while (true) {
                  FieldMetadata field1 = protocol.readFieldBegin();
                  if (field1.typeId == TType.STOP) {
                    break;
                  }

                  switch (field1.fieldId) {
                    case 1:
                      if (field1.typeId == TType.BOOL) {
                        obj1.setSaveNearAccident(protocol.readBool());
                      } else {
                        ProtocolUtil.skip(protocol, field1.typeId);
                      }
                      break;
                    case 2:
                      if (field1.typeId == TType.BOOL) {
                        obj1.setUploadRawDataOnHighImpulseNearAccident(protocol.readBool());
                      } else {
                        ProtocolUtil.skip(protocol, field1.typeId);
                      }
                      break;
                    default:
                      ProtocolUtil.skip(protocol, field1.typeId);
                  }
                  protocol.readFieldEnd();
                }
                protocol.readStructEnd();
                // Built by passing the builder to the constructor instead of through a build call.
                AccidentConfig value1 = new AccidentConfig(obj1);
                value.put(key, value1);
              }
              protocol.readMapEnd();
              builder.setAccidentConfigMap(value);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 3:
            if (field.typeId == TType.STRUCT) {
              // A fresh builder is used for each nested read, so fields 3 and 4 never share state;
              // if an id appears twice, the later value replaces the earlier one in the builder.
              builder.setObsoleteAccidentConfigV2(AccidentConfig2.ADAPTER.read(protocol, new AccidentConfig2.AccidentConfigBuilder()));
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 4:
            if (field.typeId == TType.STRUCT) {
              builder.setAccidentConfigV2(AccidentConfig2.ADAPTER.read(protocol, new AccidentConfig2.AccidentConfigBuilder()));
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            ProtocolUtil.skip(protocol, field.typeId);
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      return builder.build();
    }

    @Override
    public void write(Protocol protocol, V3Config struct) throws IOException {
      // Fields are written in id order 1 to 4 and null ones are left out; an empty map is still
      // written with a zero count, so it reads back as an empty map rather than null.
      protocol.writeStructBegin("V3Config");
      if (struct.enabledDetectorsMap != null) {
        protocol.writeFieldBegin("enabled_detectors_map", 1, TType.MAP);
        // The map header declares string keys, struct values and the entry count, which
        // readMapBegin in read relies on for its loop.
        protocol.writeMapBegin(TType.STRING, TType.STRUCT, struct.enabledDetectorsMap.size());
        for (Map.Entry<String, EnabledEventDetector> entry : struct.enabledDetectorsMap.entrySet()) {
          String key = entry.getKey();
          EnabledEventDetector obj1 = entry.getValue();
          protocol.writeString(key);
          // Values are written through EnabledEventDetector.ADAPTER while read decodes them
          // inline, so a field added on one side must be added on the other.
          EnabledEventDetector.ADAPTER.write(protocol, obj1);
        }
        protocol.writeMapEnd();
        protocol.writeFieldEnd();
      }
      if (struct.accidentConfigMap != null) {
        protocol.writeFieldBegin("accident_config_map", 2, TType.MAP);
        protocol.writeMapBegin(TType.STRING, TType.STRUCT, struct.accidentConfigMap.size());
        for (Map.Entry<String, AccidentConfig> entry : struct.accidentConfigMap.entrySet()) {
          String key = entry.getKey();
          AccidentConfig obj1 = entry.getValue();
          protocol.writeString(key);
          // The same split holds for accident values: AccidentConfig.ADAPTER writes what the
          // inline loop in read decodes.
          AccidentConfig.ADAPTER.write(protocol, obj1);
        }
        protocol.writeMapEnd();
        protocol.writeFieldEnd();
      }
      if (struct.obsoleteAccidentConfigV2 != null) {
        protocol.writeFieldBegin("obsolete_accident_config_v2", 3, TType.STRUCT);
        AccidentConfig2.ADAPTER.write(protocol, struct.obsoleteAccidentConfigV2);
        protocol.writeFieldEnd();
      }
      if (struct.accidentConfigV2 != null) {
        protocol.writeFieldBegin("accident_config_v2", 4, TType.STRUCT);
        AccidentConfig2.ADAPTER.write(protocol, struct.accidentConfigV2);
        protocol.writeFieldEnd();
      }
      // The stop marker is what ends the reader's field loop.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }
  }

  /**
   * Mutable holder; setters return the builder for chaining and store map references as given.
   */
  public static final class V3ConfigBuilder implements StructBuilder<V3Config> {
    private Map<String, EnabledEventDetector> enabledDetectorsMap;

    private Map<String, AccidentConfig> accidentConfigMap;

    private AccidentConfig2 obsoleteAccidentConfigV2;

    private AccidentConfig2 accidentConfigV2;

    public V3ConfigBuilder() {
    }

    @Override
    public void reset() {
      // Clears all four fields so the builder can be reused for a fresh read.
      this.enabledDetectorsMap = null;
      this.accidentConfigMap = null;
      this.obsoleteAccidentConfigV2 = null;
      this.accidentConfigV2 = null;
    }

    public V3ConfigBuilder setEnabledDetectorsMap(Map<String, EnabledEventDetector> enabledDetectorsMap) {
      this.enabledDetectorsMap = enabledDetectorsMap;
      return this;
    }

    public V3ConfigBuilder setAccidentConfigMap(Map<String, AccidentConfig> accidentConfigMap) {
      this.accidentConfigMap = accidentConfigMap;
      return this;
    }

    public V3ConfigBuilder setObsoleteAccidentConfigV2(AccidentConfig2 obsoleteAccidentConfigV2) {
      this.obsoleteAccidentConfigV2 = obsoleteAccidentConfigV2;
      return this;
    }

    public V3ConfigBuilder setAccidentConfigV2(AccidentConfig2 accidentConfigV2) {
      this.accidentConfigV2 = accidentConfigV2;
      return this;
    }

    @Override
    public V3Config build() {
      // Calls the private constructor, the only path to an instance.
      return new V3Config(this);
    }
  }
}

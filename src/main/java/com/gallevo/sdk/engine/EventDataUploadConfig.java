/*
 * Holds the event data upload settings, a list of per-data-type upload configs and a list of event
 * detector id strings, as an immutable Thrift struct made through its Builder. Serialization goes
 * through the shared ADAPTER. Its write emits each non-null list as a numbered list field and then
 * a stop marker. Its read walks fields until that marker, decodes each DataTypeUploadConfig
 * element inline, and skips unknown ids or mismatched types. Either list may be null, meaning the
 * field was absent, and equals, hashCode and toString treat null as its own value.
 */
package com.gallevo.sdk.engine;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.Struct;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.TType;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.ListMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Configuration of event data uploading
 */
public final class EventDataUploadConfig implements Struct {
  /**
   * Stateless shared instance used by write, whose protocol-only read overload starts from a fresh
   * Builder.
   */
  public static final Adapter<EventDataUploadConfig, Builder> ADAPTER = new EventDataUploadConfigAdapter();

  /**
   * List of data type and its configuration
   */
  public final List<DataTypeUploadConfig> enabledUploadTypes;

  /**
   * List of event detector ids
   */
  public final List<String> eventDetectorIds;

  private EventDataUploadConfig(Builder builder) {
    // Wraps the builder's list in a read-only view instead of copying it, so later changes made
    // through the builder's list reference still show here; null is kept as null rather than
    // turned into an empty list.
    this.enabledUploadTypes = builder.enabledUploadTypes == null ? null : Collections.unmodifiableList(builder.enabledUploadTypes);
    this.eventDetectorIds = builder.eventDetectorIds == null ? null : Collections.unmodifiableList(builder.eventDetectorIds);
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (other == null) return false;
    if (!(other instanceof EventDataUploadConfig)) return false;
    EventDataUploadConfig that = (EventDataUploadConfig) other;
    // Each list matches when both are null or when they are equal by List.equals, so a null list
    // and an empty list are unequal.
    return (this.enabledUploadTypes == that.enabledUploadTypes || (this.enabledUploadTypes != null && this.enabledUploadTypes.equals(that.enabledUploadTypes)))
        && (this.eventDetectorIds == that.eventDetectorIds || (this.eventDetectorIds != null && this.eventDetectorIds.equals(that.eventDetectorIds)));
  }

  @Override
  public int hashCode() {
    // XORs in each field's hash, or 0 for null, then multiplies, so the same two lists swapped
    // between fields give a different result; int overflow simply wraps.
    int hashCode = 16777619;
    hashCode ^= (enabledUploadTypes == null) ? 0 : this.enabledUploadTypes.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (eventDetectorIds == null) ? 0 : this.eventDetectorIds.hashCode();
    hashCode *= 0x811c9dc5;
    return hashCode;
  }

  @Override
  public String toString() {
    return "EventDataUploadConfig{"
        + "enabled_upload_types=" + enabledUploadTypes
        + ", event_detector_ids=" + eventDetectorIds
        + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  public static final class Builder implements StructBuilder<EventDataUploadConfig> {
    private List<DataTypeUploadConfig> enabledUploadTypes;

    private List<String> eventDetectorIds;

    /**
     * Clears both lists so one builder can be reused for another struct.
     */
    @Override
    public void reset() {
      this.enabledUploadTypes = null;
      this.eventDetectorIds = null;
    }

    /**
     * List of data type and its configuration
     */
    public Builder setEnabledUploadTypes(List<DataTypeUploadConfig> enabledUploadTypes) {
      this.enabledUploadTypes = enabledUploadTypes;
      return this;
    }

    /**
     * List of event detector ids
     */
    public Builder setEventDetectorIds(List<String> eventDetectorIds) {
      this.eventDetectorIds = eventDetectorIds;
      return this;
    }

    @Override
    public EventDataUploadConfig build() {
      return new EventDataUploadConfig(this);
    }
  }

  /**
   * The private constructor keeps ADAPTER the only instance.
   */
  static final class EventDataUploadConfigAdapter implements Adapter<EventDataUploadConfig, Builder> {
    private EventDataUploadConfigAdapter() {
    }

    @Override
    public EventDataUploadConfig read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        // Unknown field ids are skipped by their wire type, so a payload carrying extra fields
        // still decodes.
        switch (field.fieldId) {
          case 1:
            // A list field with the wrong wire type is skipped, and the builder's list stays
            // unset, so it ends up null.
            if (field.typeId == TType.LIST) {
              final ListMetadata list0 = protocol.readListBegin();
              List<DataTypeUploadConfig> _list0 = new ArrayList<>(list0.size);
              for (int i0 = 0; i0 < list0.size; ++i0) {
                com.gallevo.sdk.engine.DataTypeUploadConfig element0 = null;
                // Each element is decoded field by field here rather than through
                // DataTypeUploadConfig.ADAPTER, which the write path uses, so these ids and wire
                // types (1 to 3 BOOL, 4 I32) must match what that adapter writes; a fresh builder
                // per element keeps values from leaking between elements.
                DataTypeUploadConfig.DataTypeUploadConfigBuilder element0Builder = new DataTypeUploadConfig.DataTypeUploadConfigBuilder();
                protocol.readStructBegin();
                while (true) {
                  FieldMetadata element0_field = protocol.readFieldBegin();
                  if (element0_field.typeId == TType.STOP) {
                    break;
                  }
                  switch (element0_field.fieldId) {
                    case 1:
                      if (element0_field.typeId == TType.BOOL) {
                        boolean value1 = protocol.readBool();
                        element0Builder.setOnlyOnWifi(value1);
                      } else {
                        ProtocolUtil.skip(protocol, element0_field.typeId);
                      }
                      break;
                    case 2:
                      if (element0_field.typeId == TType.BOOL) {
                        boolean value1 = protocol.readBool();
                        element0Builder.setOnlyWhenCharging(value1);
                      } else {
                        ProtocolUtil.skip(protocol, element0_field.typeId);
                      }
                      break;
                    case 3:
                      if (element0_field.typeId == TType.BOOL) {
                        boolean value1 = protocol.readBool();
                        element0Builder.setOnlyOnDebugUpload(value1);
                      } else {
                        ProtocolUtil.skip(protocol, element0_field.typeId);
                      }
                      break;
                    case 4:
                      if (element0_field.typeId == TType.I32) {
                        // When fromValue returns null for the integer read, the data type is left
                        // unset instead of failing the read.
                        com.gallevo.sdk.engine.DataType value1 = com.gallevo.sdk.engine.DataType.fromValue(protocol.readI32());
                        if (value1 != null) {
                          element0Builder.setDataType(value1);
                        }
                      } else {
                        ProtocolUtil.skip(protocol, element0_field.typeId);
                      }
                      break;
                    default:
                      ProtocolUtil.skip(protocol, element0_field.typeId);
                      break;
                  }
                  protocol.readFieldEnd();
                }
                protocol.readStructEnd();
                // The element is built from whatever fields arrived; absent ones keep the
                // builder's defaults.
                element0 = new DataTypeUploadConfig(element0Builder);
                _list0.add(element0);
              }
              protocol.readListEnd();
              builder.setEnabledUploadTypes(_list0);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == TType.LIST) {
              final ListMetadata list2 = protocol.readListBegin();
              List<String> _list2 = new ArrayList<>(list2.size);
              for (int i2 = 0; i2 < list2.size; ++i2) {
            // Elements are read as plain strings, one for each counted entry.
            String _list2_element = protocol.readString();
            _list2.add(_list2_element);
              }
              protocol.readListEnd();
              builder.setEventDetectorIds(_list2);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        // Every field, whether read or skipped, is closed before the next header is read.
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // A caller-supplied builder is not reset first, so a list it already holds survives when the
      // stream lacks that field.
      return builder.build();
    }

    @Override
    public void write(Protocol protocol, EventDataUploadConfig struct) throws IOException {
      protocol.writeStructBegin("EventDataUploadConfig");
      // A null list is left out of the output, and read turns it back into null; an empty list is
      // written with size 0 and reads back as empty.
      if (struct.enabledUploadTypes != null) {
        protocol.writeFieldBegin("enabled_upload_types", 1, TType.LIST);
        {
          // The header declares STRUCT elements and the count up front; read uses that count to
          // size and bound its loop.
          protocol.writeListBegin(TType.STRUCT, struct.enabledUploadTypes.size());
          for (DataTypeUploadConfig element0 : struct.enabledUploadTypes) {
            DataTypeUploadConfig.ADAPTER.write(protocol, element0);
          }
          protocol.writeListEnd();
        }
        protocol.writeFieldEnd();
      }
      if (struct.eventDetectorIds != null) {
        protocol.writeFieldBegin("event_detector_ids", 2, TType.LIST);
        {
          protocol.writeListBegin(TType.STRING, struct.eventDetectorIds.size());
          for (String _element0 : struct.eventDetectorIds) {
            protocol.writeString(_element0);
          }
          protocol.writeListEnd();
        }
        protocol.writeFieldEnd();
      }
      // Read's field loop ends the struct on this stop marker.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public EventDataUploadConfig read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }
  }
}

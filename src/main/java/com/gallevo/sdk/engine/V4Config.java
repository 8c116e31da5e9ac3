/*
 * Holds an immutable Thrift struct serialised with Thrifty, with two lists of EnabledEventDetector
 * and one AccidentConfig2, all optional. Values are set on Builder and frozen by build. The
 * adapter reads fields by id 1 to 3 into a Builder and writes only the non-null fields, ending
 * with a stop marker. Null and empty stay distinct on a round trip. A null list is not written and
 * reads back null, while an empty list is written with size 0 and reads back empty.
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

public final class V4Config implements Struct {
  /**
   * Default adapter for this struct
   */
  public static final Adapter<V4Config, Builder> ADAPTER = new ConfigAdapter();

  public final List<EnabledEventDetector> carEventDetectors;
  public final List<EnabledEventDetector> motorcycleEventDetectors;
  public final AccidentConfig2 accidentConfig;

  private V4Config(Builder builder) {
    // unmodifiableList wraps the builder's list as a view without copying, so later changes made
    // through the caller's reference to that list show in this struct.
    this.carEventDetectors = builder.carEventDetectors == null ? null : Collections.unmodifiableList(builder.carEventDetectors);
    this.motorcycleEventDetectors = builder.motorcycleEventDetectors == null ? null : Collections.unmodifiableList(builder.motorcycleEventDetectors);
    this.accidentConfig = builder.accidentConfig;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (other == null) return false;
    if (!(other instanceof V4Config)) return false;
    V4Config o = (V4Config) other;
    // Each field matches when both are null or equals holds; a null field never equals a non-null
    // one.
    return (this.carEventDetectors == o.carEventDetectors || (this.carEventDetectors != null && this.carEventDetectors.equals(o.carEventDetectors)))
         && (this.motorcycleEventDetectors == o.motorcycleEventDetectors || (this.motorcycleEventDetectors != null && this.motorcycleEventDetectors.equals(o.motorcycleEventDetectors)))
         && (this.accidentConfig == o.accidentConfig || (this.accidentConfig != null && this.accidentConfig.equals(o.accidentConfig)));
  }

  @Override
  public int hashCode() {
    // Each field's hash, 0 for null, is XORed in and the running value multiplied by the constant,
    // so field order changes the hash; overflow wraps as int arithmetic.
    int hash = (int) 16777619;
    hash ^= (carEventDetectors == null) ? 0 : carEventDetectors.hashCode();
    hash *= (int) 0x811c9dc5;
    hash ^= (motorcycleEventDetectors == null) ? 0 : motorcycleEventDetectors.hashCode();
    hash *= (int) 0x811c9dc5;
    hash ^= (accidentConfig == null) ? 0 : accidentConfig.hashCode();
    hash *= (int) 0x811c9dc5;
    return hash;
  }

  @Override
  public String toString() {
    // Uses the wire field names, not the Java ones.
    return "V4Config{"
         + "car_event_detectors=" + carEventDetectors
         + ", motorcycle_event_detectors=" + motorcycleEventDetectors
         + ", accident_config_v2=" + accidentConfig
         + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  /**
   * Structure builder for V4Config
   */
  public static final class Builder implements StructBuilder<V4Config> {
    private List<EnabledEventDetector> carEventDetectors;
    private List<EnabledEventDetector> motorcycleEventDetectors;
    private AccidentConfig2 accidentConfig;

    public Builder() {
    }

    @Override
    public void reset() {
      // Clears all three fields so the builder can be reused for another struct.
      this.carEventDetectors = null;
      this.motorcycleEventDetectors = null;
      this.accidentConfig = null;
    }

    public Builder setCarEventDetectors(List<EnabledEventDetector> carEventDetectors) {
      // Stores the list as given; build wraps it without copying.
      this.carEventDetectors = carEventDetectors;
      return this;
    }

    public Builder setMotorcycleEventDetectors(List<EnabledEventDetector> motorcycleEventDetectors) {
      this.motorcycleEventDetectors = motorcycleEventDetectors;
      return this;
    }

    public Builder setAccidentConfig(AccidentConfig2 accidentConfig) {
      this.accidentConfig = accidentConfig;
      return this;
    }

    @Override
    public V4Config build() {
      return new V4Config(this);
    }
  }

  static final class ConfigAdapter implements Adapter<V4Config, Builder> {
    /**
     * Private constructor: ADAPTER is the only instance.
     */
    private ConfigAdapter() {
    }

    @Override
    public V4Config read(Protocol protocol) throws IOException {
      // Reads into a fresh Builder.
      return read(protocol, new Builder());
    }

    @Override
    public V4Config read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      // Reads fields until a STOP marker; readFieldEnd runs after every field, skipped ones
      // included.
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        // A field id seen twice overwrites the earlier value through its setter.
        switch (field.fieldId) {
          case 1:
            // A field of an unexpected type is skipped, leaving that builder field as it was.
            if (field.typeId == TType.LIST) {
              final ListMetadata _list0 = protocol.readListBegin();
              // The list is presized from the declared count and filled by reading one
              // EnabledEventDetector per element.
              final List<EnabledEventDetector> _list = new ArrayList<EnabledEventDetector>(_list0.size);
              for (int _i1 = 0; _i1 < _list0.size; _i1++) {
                EnabledEventDetector _item;

                _item = EnabledEventDetector.ADAPTER.read(protocol);
                _list.add(_item);
              }
              protocol.readListEnd();
              builder.setCarEventDetectors(_list);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == TType.LIST) {
              final ListMetadata _list2 = protocol.readListBegin();
              final List<EnabledEventDetector> _list1 = new ArrayList<EnabledEventDetector>(_list2.size);
              for (int _i3 = 0; _i3 < _list2.size; _i3++) {
                EnabledEventDetector _item;

                _item = EnabledEventDetector.ADAPTER.read(protocol);
                _list1.add(_item);
              }
              protocol.readListEnd();
              builder.setMotorcycleEventDetectors(_list1);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 3:
            if (field.typeId == TType.STRUCT) {
              builder.setAccidentConfig(AccidentConfig2.ADAPTER.read(protocol));
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            // Unknown ids are skipped, so input with extra fields still reads.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      return builder.build();
    }

    @Override
    public void write(Protocol protocol, V4Config struct) throws IOException {
      protocol.writeStructBegin("V4Config");
      // Null fields are omitted; each list is written as a STRUCT-element list with its current
      // size.
      if (struct.carEventDetectors != null) {
        protocol.writeFieldBegin("car_event_detectors", 1, TType.LIST);
        protocol.writeListBegin(TType.STRUCT, struct.carEventDetectors.size());
        for (EnabledEventDetector _item4 : struct.carEventDetectors) {
          EnabledEventDetector.ADAPTER.write(protocol, _item4);
        }
        protocol.writeListEnd();
        protocol.writeFieldEnd();
      }
      if (struct.motorcycleEventDetectors != null) {
        protocol.writeFieldBegin("motorcycle_event_detectors", 2, TType.LIST);
        protocol.writeListBegin(TType.STRUCT, struct.motorcycleEventDetectors.size());
        for (EnabledEventDetector _item5 : struct.motorcycleEventDetectors) {
          EnabledEventDetector.ADAPTER.write(protocol, _item5);
        }
        protocol.writeListEnd();
        protocol.writeFieldEnd();
      }
      if (struct.accidentConfig != null) {
        protocol.writeFieldBegin("accident_config_v2", 3, TType.STRUCT);
        AccidentConfig2.ADAPTER.write(protocol, struct.accidentConfig);
        protocol.writeFieldEnd();
      }
      // The stop marker ends the struct; read depends on it to leave its loop.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }
  }
}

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
import java.util.List;
import java.util.Objects;

/**
 * Server settings of the motion-based trip features: whether they run, whether trip and debug features are generated, and the trip-start detectors to prefer.
 */
public final class MotionConfig implements Struct {
  public static final Adapter<MotionConfig, Builder> ADAPTER = new MotionConfigAdapter();

  public final Boolean enabled;

  public final Boolean tripFeatureEnabled;

  public final Boolean debugFeatureEnabled;

  public final List<TripStartDetector> detectors;

  MotionConfig(Builder builder) {
    this.enabled = builder.enabled;
    this.tripFeatureEnabled = builder.tripFeatureEnabled;
    this.debugFeatureEnabled = builder.debugFeatureEnabled;
    this.detectors = builder.detectors;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    MotionConfig other = (MotionConfig) o;
    return Objects.equals(enabled, other.enabled)
        && Objects.equals(tripFeatureEnabled, other.tripFeatureEnabled)
        && Objects.equals(debugFeatureEnabled, other.debugFeatureEnabled)
        && Objects.equals(detectors, other.detectors);
  }

  @Override
  public int hashCode() {
    return Objects.hash(enabled, tripFeatureEnabled, debugFeatureEnabled, detectors);
  }

  @Override
  public String toString() {
    return "MotionConfig{"
        + "enabled=" + enabled
        + ", tripFeatureEnabled=" + tripFeatureEnabled
        + ", debugFeatureEnabled=" + debugFeatureEnabled
        + ", detectors=" + detectors
        + "}";
  }

  static final class MotionConfigAdapter implements Adapter<MotionConfig, Builder> {
    @Override
    public MotionConfig read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.BOOL) {
            builder.setEnabled(protocol.readBool());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == TType.BOOL) {
            builder.setTripFeatureEnabled(protocol.readBool());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 3:
            if (field.typeId == TType.BOOL) {
            builder.setDebugFeatureEnabled(protocol.readBool());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 4:
            if (field.typeId == TType.LIST) {
            ListMetadata list = protocol.readListBegin();
            List<TripStartDetector> items = new ArrayList<>(list.size);
            for (int i = 0; i < list.size; i++) {
              items.add(TripStartDetector.ADAPTER.read(protocol));
            }
            protocol.readListEnd();
            builder.setDetectors(items);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      return builder.build();
    }

    @Override
    public MotionConfig read(Protocol protocol) throws IOException {
      return read(protocol, new Builder());
    }

    @Override
    public void write(Protocol protocol, MotionConfig struct) throws IOException {
      protocol.writeStructBegin("MotionConfig");
      if (struct.enabled != null) {
        protocol.writeFieldBegin("enabled", 1, TType.BOOL);
        protocol.writeBool(struct.enabled);
        protocol.writeFieldEnd();
      }
      if (struct.tripFeatureEnabled != null) {
        protocol.writeFieldBegin("tripFeatureEnabled", 2, TType.BOOL);
        protocol.writeBool(struct.tripFeatureEnabled);
        protocol.writeFieldEnd();
      }
      if (struct.debugFeatureEnabled != null) {
        protocol.writeFieldBegin("debugFeatureEnabled", 3, TType.BOOL);
        protocol.writeBool(struct.debugFeatureEnabled);
        protocol.writeFieldEnd();
      }
      if (struct.detectors != null) {
        protocol.writeFieldBegin("detectors", 4, TType.LIST);
        protocol.writeListBegin(TType.STRUCT, struct.detectors.size());
        for (TripStartDetector item : struct.detectors) {
          TripStartDetector.ADAPTER.write(protocol, item);
        }
        protocol.writeListEnd();
        protocol.writeFieldEnd();
      }
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }
  }

  public static final class Builder implements StructBuilder<MotionConfig> {
    private Boolean enabled;
    private Boolean tripFeatureEnabled;
    private Boolean debugFeatureEnabled;
    private List<TripStartDetector> detectors;

    public Builder setEnabled(Boolean enabled) {
      this.enabled = enabled;
      return this;
    }

    public Builder setTripFeatureEnabled(Boolean tripFeatureEnabled) {
      this.tripFeatureEnabled = tripFeatureEnabled;
      return this;
    }

    public Builder setDebugFeatureEnabled(Boolean debugFeatureEnabled) {
      this.debugFeatureEnabled = debugFeatureEnabled;
      return this;
    }

    public Builder setDetectors(List<TripStartDetector> detectors) {
      this.detectors = detectors;
      return this;
    }

    @Override
    public MotionConfig build() {
      return new MotionConfig(this);
    }

    @Override
    public void reset() {
      enabled = null;
      tripFeatureEnabled = null;
      debugFeatureEnabled = null;
      detectors = null;
    }
  }
}

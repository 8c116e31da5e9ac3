/*
 * Immutable Thrift struct of four optional server settings, three booleans and a nested
 * MotionConfig, built through Builder and read or written through the static ADAPTER. Reading
 * walks the fields until STOP, fills a Builder by field id and skips anything unknown or of the
 * wrong type. Writing emits only the non-null fields, in id order, then the stop marker. A null
 * field means it was absent, and equals, hashCode and toString cover all four fields.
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
import java.util.List;
import java.util.Objects;

/**
 * Server feature switches of the SDK: the startup flag, trip features, the feature flag of the DVP features and the motion settings.
 */
public final class FeatureConfig implements Struct {
  /**
   * One shared adapter with no state; write() and reads of this struct, nested ones included, go
   * through it.
   */
  public static final Adapter<FeatureConfig, Builder> ADAPTER = new FeatureConfigAdapter();

  public final Boolean startupFlag;

  public final Boolean tripFeatureEnabled;

  public final Boolean featureEnabled;

  public final MotionConfig motionConfig;

  /**
   * Package-private: instances come from Builder.build, which copies the builder's current values,
   * so later setter calls on the builder do not change a built struct.
   */
  FeatureConfig(Builder builder) {
    this.startupFlag = builder.startupFlag;
    this.tripFeatureEnabled = builder.tripFeatureEnabled;
    this.featureEnabled = builder.featureEnabled;
    this.motionConfig = builder.motionConfig;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    FeatureConfig other = (FeatureConfig) o;
    return Objects.equals(startupFlag, other.startupFlag)
        && Objects.equals(tripFeatureEnabled, other.tripFeatureEnabled)
        && Objects.equals(featureEnabled, other.featureEnabled)
        && Objects.equals(motionConfig, other.motionConfig);
  }

  @Override
  public int hashCode() {
    return Objects.hash(startupFlag, tripFeatureEnabled, featureEnabled, motionConfig);
  }

  @Override
  public String toString() {
    return "FeatureConfig{"
        + "startupFlag=" + startupFlag
        + ", tripFeatureEnabled=" + tripFeatureEnabled
        + ", featureEnabled=" + featureEnabled
        + ", motionConfig=" + motionConfig
        + "}";
  }

  static final class FeatureConfigAdapter implements Adapter<FeatureConfig, Builder> {
    /**
     * Reuses the given builder without resetting it, so fields missing from the input keep
     * whatever values the builder already held.
     */
    @Override
    public FeatureConfig read(Protocol protocol, Builder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        // STOP ends the struct; each known field id is checked against its expected type before
        // the value is read.
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            // A known id with an unexpected type is skipped rather than failing, and the field
            // keeps its builder value.
            if (field.typeId == TType.BOOL) {
            builder.setStartupFlag(protocol.readBool());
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
            builder.setFeatureEnabled(protocol.readBool());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 4:
            if (field.typeId == TType.STRUCT) {
            builder.setMotionConfig(MotionConfig.ADAPTER.read(protocol));
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            // Ids other than 1 to 4 are skipped, so input carrying extra fields still reads.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      return builder.build();
    }

    @Override
    public FeatureConfig read(Protocol protocol) throws IOException {
      // Starts from a fresh Builder, so every field missing from the input is null.
      return read(protocol, new Builder());
    }

    @Override
    public void write(Protocol protocol, FeatureConfig struct) throws IOException {
      protocol.writeStructBegin("FeatureConfig");
      // Null fields are left out of the output, and a reader sees them as absent; the ids and
      // types written here are the ones read() expects.
      if (struct.startupFlag != null) {
        protocol.writeFieldBegin("startupFlag", 1, TType.BOOL);
        protocol.writeBool(struct.startupFlag);
        protocol.writeFieldEnd();
      }
      if (struct.tripFeatureEnabled != null) {
        protocol.writeFieldBegin("tripFeatureEnabled", 2, TType.BOOL);
        protocol.writeBool(struct.tripFeatureEnabled);
        protocol.writeFieldEnd();
      }
      if (struct.featureEnabled != null) {
        protocol.writeFieldBegin("featureEnabled", 3, TType.BOOL);
        protocol.writeBool(struct.featureEnabled);
        protocol.writeFieldEnd();
      }
      if (struct.motionConfig != null) {
        protocol.writeFieldBegin("motionConfig", 4, TType.STRUCT);
        MotionConfig.ADAPTER.write(protocol, struct.motionConfig);
        protocol.writeFieldEnd();
      }
      // The stop marker ends read()'s field loop, so it must come before writeStructEnd.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }
  }

  /**
   * Setters return the builder for chaining and accept null, which marks the field as absent.
   */
  public static final class Builder implements StructBuilder<FeatureConfig> {
    private Boolean startupFlag;
    private Boolean tripFeatureEnabled;
    private Boolean featureEnabled;
    private MotionConfig motionConfig;

    public Builder setStartupFlag(Boolean startupFlag) {
      this.startupFlag = startupFlag;
      return this;
    }

    public Builder setTripFeatureEnabled(Boolean tripFeatureEnabled) {
      this.tripFeatureEnabled = tripFeatureEnabled;
      return this;
    }

    public Builder setFeatureEnabled(Boolean featureEnabled) {
      this.featureEnabled = featureEnabled;
      return this;
    }

    public Builder setMotionConfig(MotionConfig motionConfig) {
      this.motionConfig = motionConfig;
      return this;
    }

    @Override
    public FeatureConfig build() {
      return new FeatureConfig(this);
    }

    @Override
    public void reset() {
      // Returns every field to null so the builder can be reused for another read.
      startupFlag = null;
      tripFeatureEnabled = null;
      featureEnabled = null;
      motionConfig = null;
    }
  }
}

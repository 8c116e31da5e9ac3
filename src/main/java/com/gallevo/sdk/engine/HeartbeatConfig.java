/*
 * Immutable Thrift struct with three optional 16-bit fields: Android job frequency in minutes, iOS
 * job frequency in minutes and maximum retention days. HeartbeatConfigAdapter reads fields by id
 * into a HeartbeatConfigBuilder and writes only the non-null fields. The builder supplies a
 * default of 15 retention days, and instances are built only through the builder, so a decoded
 * struct without field 3 still carries 15.
 */
package com.gallevo.sdk.engine;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.Struct;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.TType;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;

public final class HeartbeatConfig implements Struct {
  public static final Adapter<HeartbeatConfig, HeartbeatConfigBuilder> ADAPTER = new HeartbeatConfigAdapter();

  /**
   * Null when field 1 was absent on read or never set on the builder.
   */
  public final Short jobFrequencyMinutesAndroid;

  public final Short jobFrequencyMinutesIos;

  /**
   * Defaults to 15 through the builder; null only when the builder was explicitly given null.
   */
  public final Short maxRetentionDays;

  HeartbeatConfig(HeartbeatConfigBuilder builder) {
    jobFrequencyMinutesAndroid = builder.androidFrequency;
    jobFrequencyMinutesIos = builder.iosFrequency;
    maxRetentionDays = builder.retentionDays;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    if (!(obj instanceof HeartbeatConfig)) return false;
    HeartbeatConfig that = (HeartbeatConfig) obj;
    // Each field compares equal when both sides are the same reference, including both null, or
    // when equals holds on a non-null value.
    return (this.jobFrequencyMinutesAndroid == that.jobFrequencyMinutesAndroid || (this.jobFrequencyMinutesAndroid != null && this.jobFrequencyMinutesAndroid.equals(that.jobFrequencyMinutesAndroid)))
      && (this.jobFrequencyMinutesIos == that.jobFrequencyMinutesIos || (this.jobFrequencyMinutesIos != null && this.jobFrequencyMinutesIos.equals(that.jobFrequencyMinutesIos)))
      && (this.maxRetentionDays == that.maxRetentionDays || (this.maxRetentionDays != null && this.maxRetentionDays.equals(that.maxRetentionDays)));
}

  @Override
  public int hashCode() {
    // Starts from a fixed seed and, for each field in order, XORs in its hash (0 for null) and
    // then multiplies by a fixed constant, so field order affects the result; int overflow simply
    // wraps.
    int hashCode = 0x1000193;
    hashCode ^= (jobFrequencyMinutesAndroid == null) ? 0 : jobFrequencyMinutesAndroid.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (jobFrequencyMinutesIos == null) ? 0 : jobFrequencyMinutesIos.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (maxRetentionDays == null) ? 0 : maxRetentionDays.hashCode();
    hashCode *= 0x811c9dc5;
    return hashCode;
  }

  @Override
  public String toString() {
    return "HeartbeatConfig{"
          + "job_frequency_minutes_android=" + jobFrequencyMinutesAndroid
          + ", job_frequency_minutes_ios=" + jobFrequencyMinutesIos
          + ", max_retention_days=" + maxRetentionDays
        + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  static final class HeartbeatConfigAdapter implements Adapter<HeartbeatConfig, HeartbeatConfigBuilder> {
    private HeartbeatConfigAdapter() {
    }

    @Override
    public HeartbeatConfig read(Protocol protocol, HeartbeatConfigBuilder builder) throws IOException {
      protocol.readStructBegin();
      // Loops until the STOP field marker. A field is read only when both its id and its type
      // match; a known id with an unexpected type, or an unknown id, is skipped instead of
      // failing.
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.I16) {
              Short jobFrequencyMinutesAndroid = protocol.readI16();
              builder.setJobFrequencyMinutesAndroid(jobFrequencyMinutesAndroid);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == TType.I16) {
              Short jobFrequencyMinutesIos = protocol.readI16();
              builder.setJobFrequencyMinutesIos(jobFrequencyMinutesIos);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 3:
            if (field.typeId == TType.I16) {
              Short maxRetentionDays = protocol.readI16();
              builder.setMaxRetentionDays(maxRetentionDays);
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
      // Fields never seen keep the builder's current values, which for a fresh builder are null,
      // null and 15.
      return builder.build();
    }

    @Override
    public HeartbeatConfig read(Protocol protocol) throws IOException {
      // Uses a fresh builder on each call, so no values carry over between reads.
      return read(protocol, new HeartbeatConfigBuilder());
    }

    @Override
    public void write(Protocol protocol, HeartbeatConfig struct) throws IOException {
      protocol.writeStructBegin("HeartbeatConfig");
      // Null fields are omitted from the output, so a null retention value reads back as 15.
      if (struct.jobFrequencyMinutesAndroid != null) {
        protocol.writeFieldBegin("job_frequency_minutes_android", 1, TType.I16);
        protocol.writeI16(struct.jobFrequencyMinutesAndroid);
        protocol.writeFieldEnd();
      }
      if (struct.jobFrequencyMinutesIos != null) {
        protocol.writeFieldBegin("job_frequency_minutes_ios", 2, TType.I16);
        protocol.writeI16(struct.jobFrequencyMinutesIos);
        protocol.writeFieldEnd();
      }
      if (struct.maxRetentionDays != null) {
        protocol.writeFieldBegin("max_retention_days", 3, TType.I16);
        protocol.writeI16(struct.maxRetentionDays);
        protocol.writeFieldEnd();
      }
      // The stop marker ends the struct; the read loop relies on it to terminate.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }
  }

  public static final class HeartbeatConfigBuilder implements StructBuilder<HeartbeatConfig> {
    private Short androidFrequency;

    private Short iosFrequency;

    /**
     * Default retention of 15 days; reset restores this value while clearing both frequencies to
     * null.
     */
    private Short retentionDays = 15;

    public HeartbeatConfigBuilder() {
    }

    public HeartbeatConfigBuilder setJobFrequencyMinutesAndroid(Short jobFrequencyMinutesAndroid) {
      this.androidFrequency = jobFrequencyMinutesAndroid;
      return this;
    }

    public HeartbeatConfigBuilder setJobFrequencyMinutesIos(Short jobFrequencyMinutesIos) {
      this.iosFrequency = jobFrequencyMinutesIos;
      return this;
    }

    public HeartbeatConfigBuilder setMaxRetentionDays(Short maxRetentionDays) {
      this.retentionDays = maxRetentionDays;
      return this;
    }

    @Override
    public void reset() {
      this.androidFrequency = null;
      this.iosFrequency = null;
      this.retentionDays = 15;
    }

    @Override
    public HeartbeatConfig build() {
      // The builder is not reset after build, so reusing it carries its values into the next
      // struct.
      return new HeartbeatConfig(this);
    }
  }
}

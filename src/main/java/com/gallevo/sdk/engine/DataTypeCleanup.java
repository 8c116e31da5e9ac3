/*
 * Thrift struct holding retention limits for one data type: the type, a day limit for non-trip
 * data and an hour limit for trip data, each optional. The nested adapter reads and writes it as
 * struct DataTypeCleanupConfig with field ids 1 to 3. The builder collects values, and build
 * copies them into the immutable fields. Null fields are left out on write and stay null on read
 * when absent.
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

public final class DataTypeCleanup implements Struct {
  public static final Adapter<DataTypeCleanup, DataTypeCleanupBuilder> ADAPTER = new DataTypeCleanupAdapter();

  /**
   * Null when unset or when the wire value was not a known DataType.
   */
  public final DataType dataType;

  public final Short maxNonTripRetentionDays;

  public final Short maxTripDataRetentionHours;

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;

    if (o == null) return false;

    if (!(o instanceof DataTypeCleanup)) return false;

    DataTypeCleanup that = (DataTypeCleanup) o;
    // Each field matches when both sides are null or equal by value, so two structs with no fields
    // set compare equal.
    return (this.dataType == that.dataType || (this.dataType != null && this.dataType.equals(that.dataType)))
         && (this.maxNonTripRetentionDays == that.maxNonTripRetentionDays || (this.maxNonTripRetentionDays != null && this.maxNonTripRetentionDays.equals(that.maxNonTripRetentionDays)))
         && (this.maxTripDataRetentionHours == that.maxTripDataRetentionHours || (this.maxTripDataRetentionHours != null && this.maxTripDataRetentionHours.equals(that.maxTripDataRetentionHours)));
  }

  @Override
  public int hashCode() {
    // Each field's hash, or 0 for null, is XORed in and then multiplied, so the same value in a
    // different field gives a different hash.
    int h = 0x01000193;
    h ^= dataType == null ? 0 : dataType.hashCode();
    h *= 0x811C9DC5;
    h ^= maxNonTripRetentionDays == null ? 0 : maxNonTripRetentionDays.hashCode();
    h *= 0x811C9DC5;
    h ^= maxTripDataRetentionHours == null ? 0 : maxTripDataRetentionHours.hashCode();
    h *= 0x811C9DC5;
    return h;
  }

  @Override
  public String toString() {
    // The printed name and keys follow the wire names rather than the Java field names.
    return "DataTypeCleanupConfig{"
         + "data_type=" + dataType
         + ", max_non_trip_retention_days=" + maxNonTripRetentionDays
         + ", max_trip_data_retention_hours=" + maxTripDataRetentionHours
         + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  /**
   * Package-private; instances come from the builder or the adapter.
   */
  DataTypeCleanup(DataTypeCleanupBuilder builder) {
    this.dataType = builder.dataType;
    this.maxNonTripRetentionDays = builder.maxNonTripRetentionDays;
    this.maxTripDataRetentionHours = builder.maxTripDataRetentionHours;
  }

  static final class DataTypeCleanupAdapter implements Adapter<DataTypeCleanup, DataTypeCleanupBuilder> {
    private DataTypeCleanupAdapter() {
    }

    @Override
    public DataTypeCleanup read(Protocol protocol) throws IOException {
      return read(protocol, new DataTypeCleanupBuilder());
    }

    @Override
    public DataTypeCleanup read(Protocol protocol, DataTypeCleanupBuilder builder) throws IOException {
      // Fields are read until a STOP marker, in any order; a field with an unknown id or an
      // unexpected wire type is skipped, so extra or mistyped fields do not fail the read.
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }

        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.I32) {
              // An I32 with no matching DataType leaves dataType unset instead of failing.
              DataType dataType = DataType.fromValue(protocol.readI32());
              if (dataType != null) {
                builder.setDataType(dataType);
              }
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == TType.I16) {
              // readI16 gives a short, which is boxed for the Short setter.
              builder.setMaxNonTripRetentionDays(protocol.readI16());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 3:
            if (field.typeId == TType.I16) {
              builder.setMaxTripDataRetentionHours(protocol.readI16());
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
    public void write(Protocol protocol, DataTypeCleanup struct) throws IOException {
      // Only non-null fields are written, each tagged with the same id and type the reader checks
      // for.
      protocol.writeStructBegin("DataTypeCleanupConfig");
      if (struct.dataType != null) {
        protocol.writeFieldBegin("data_type", 1, TType.I32);
        // The enum's numeric value goes on the wire, and DataType.fromValue maps it back on read.
        protocol.writeI32(struct.dataType.value);
        protocol.writeFieldEnd();
      }
      if (struct.maxNonTripRetentionDays != null) {
        protocol.writeFieldBegin("max_non_trip_retention_days", 2, TType.I16);
        protocol.writeI16(struct.maxNonTripRetentionDays);
        protocol.writeFieldEnd();
      }
      if (struct.maxTripDataRetentionHours != null) {
        protocol.writeFieldBegin("max_trip_data_retention_hours", 3, TType.I16);
        protocol.writeI16(struct.maxTripDataRetentionHours);
        protocol.writeFieldEnd();
      }
      // The stop marker is what ends the reader's field loop.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }
  }

  /**
   * Mutable holder; setters return the builder for chaining, and reset sets every field back to
   * null so the builder can be reused.
   */
  public static final class DataTypeCleanupBuilder implements StructBuilder<DataTypeCleanup> {
    private DataType dataType;

    private Short maxNonTripRetentionDays;

    private Short maxTripDataRetentionHours;

    public DataTypeCleanupBuilder() {
    }

    @Override
    public void reset() {
      this.dataType = null;
      this.maxNonTripRetentionDays = null;
      this.maxTripDataRetentionHours = null;
    }

    public DataTypeCleanupBuilder setDataType(DataType dataType) {
      this.dataType = dataType;
      return this;
    }

    public DataTypeCleanupBuilder setMaxNonTripRetentionDays(Short maxNonTripRetentionDays) {
      this.maxNonTripRetentionDays = maxNonTripRetentionDays;
      return this;
    }

    public DataTypeCleanupBuilder setMaxTripDataRetentionHours(Short maxTripDataRetentionHours) {
      this.maxTripDataRetentionHours = maxTripDataRetentionHours;
      return this;
    }

    @Override
    public DataTypeCleanup build() {
      // Values are copied into the new instance at build time, so later setter calls do not change
      // instances already built.
      return new DataTypeCleanup(this);
    }
  }
}

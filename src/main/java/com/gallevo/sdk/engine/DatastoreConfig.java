/*
 * Holds datastore retention settings as an immutable Thrift struct: two lists of DataTypeCleanup
 * entries plus two 16-bit retention limits. Instances are made only through
 * DatastoreConfigBuilder, whose defaults of 3 and 30 apply whenever a value is not set. The shared
 * ADAPTER converts between the struct and a Thrift Protocol. Its read method fills a builder field
 * by field and then calls build. Its write method emits each non-null field under ids 1 to 4 and
 * then a stop marker. Equality, hashing and toString all cover the same four fields.
 */
package com.gallevo.sdk.engine;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.Struct;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.ListMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DatastoreConfig implements Struct {
  /**
   * The adapter is stateless, so this one shared instance serves every read and write.
   */
  public static final Adapter<DatastoreConfig, DatastoreConfigBuilder> ADAPTER = new DatastoreConfigAdapter();

  public final List<DataTypeCleanup> androidCleanupConfigs;

  public final List<DataTypeCleanup> iosCleanupConfigs;

  /**
   * This is null only when the builder was given null explicitly, and write then omits field 3.
   */
  public final Short maxDefaultNonTripRetentionDays;

  public final Short maxDefaultTripDataRetentionHours;

  private DatastoreConfig(DatastoreConfigBuilder builder) {
    // Collections.unmodifiableList wraps the list rather than copying it, so the struct's list
    // reflects later changes to the list passed to the builder. A null list stays null so that
    // write can omit the field.
    this.androidCleanupConfigs = builder.androidCleanupConfigs == null ? null : Collections.unmodifiableList(builder.androidCleanupConfigs);
    this.iosCleanupConfigs = builder.iosCleanupConfigs == null ? null : Collections.unmodifiableList(builder.iosCleanupConfigs);
    this.maxDefaultNonTripRetentionDays = builder.maxDefaultNonTripRetentionDays;
    this.maxDefaultTripDataRetentionHours = builder.maxDefaultTripDataRetentionHours;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (other == null) return false;
    if (!(other instanceof DatastoreConfig)) return false;
    DatastoreConfig that = (DatastoreConfig) other;
    // A field matches when both references are identical (including both null), or when the left
    // is non-null and equals the right. List.equals compares element by element and Short.equals
    // compares values, so two separately decoded configs with the same content are equal.
    return (this.androidCleanupConfigs == that.androidCleanupConfigs || (this.androidCleanupConfigs != null && this.androidCleanupConfigs.equals(that.androidCleanupConfigs)))
            && (this.iosCleanupConfigs == that.iosCleanupConfigs || (this.iosCleanupConfigs != null && this.iosCleanupConfigs.equals(that.iosCleanupConfigs)))
            && (this.maxDefaultNonTripRetentionDays == that.maxDefaultNonTripRetentionDays || (this.maxDefaultNonTripRetentionDays != null && this.maxDefaultNonTripRetentionDays.equals(that.maxDefaultNonTripRetentionDays)))
            && (this.maxDefaultTripDataRetentionHours == that.maxDefaultTripDataRetentionHours || (this.maxDefaultTripDataRetentionHours != null && this.maxDefaultTripDataRetentionHours.equals(that.maxDefaultTripDataRetentionHours)));
  }

  @Override
  public int hashCode() {
    // Starts from a fixed seed. For each field in declaration order, it XORs in the field's hash
    // (0 for null) and multiplies by a constant. Int overflow wraps silently, and field order
    // affects the result. The set of fields must stay the same as in equals.
    int hashCode = 16777619;
    hashCode ^= (androidCleanupConfigs == null ? 0 : androidCleanupConfigs.hashCode());
    hashCode *= -2128831035;
    hashCode ^= (iosCleanupConfigs == null ? 0 : iosCleanupConfigs.hashCode());
    hashCode *= -2128831035;
    hashCode ^= (maxDefaultNonTripRetentionDays == null ? 0 : maxDefaultNonTripRetentionDays.hashCode());
    hashCode *= -2128831035;
    hashCode ^= (maxDefaultTripDataRetentionHours == null ? 0 : maxDefaultTripDataRetentionHours.hashCode());
    hashCode *= -2128831035;
    return hashCode;
  }

  @Override
  public String toString() {
    // Labels use the Thrift field names rather than the Java field names.
    return "DatastoreConfig{"
            + "custom_data_types_cleanup_config_android=" + androidCleanupConfigs
            + ", custom_data_types_cleanup_config_ios=" + iosCleanupConfigs
            + ", max_default_non_trip_retention_days=" + maxDefaultNonTripRetentionDays
            + ", max_default_trip_data_retention_hours=" + maxDefaultTripDataRetentionHours
            + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    // Delegates to ADAPTER, the single place that defines the wire layout.
    ADAPTER.write(protocol, this);
  }

  public static final class DatastoreConfigBuilder implements StructBuilder<DatastoreConfig> {
    private List<DataTypeCleanup> androidCleanupConfigs;

    private List<DataTypeCleanup> iosCleanupConfigs;

    /**
     * These defaults apply to every new or reset builder, so a decoded struct that lacks field 3
     * or 4 gets 3 or 30 rather than null.
     */
    private Short maxDefaultNonTripRetentionDays = (short) 3;

    private Short maxDefaultTripDataRetentionHours = (short) 30;

    public DatastoreConfigBuilder() {
    }

    @Override
    public void reset() {
      // Returns the builder to the state of a new one, including the 3 and 30 defaults, so it can
      // be reused for another read.
      this.androidCleanupConfigs = null;
      this.iosCleanupConfigs = null;
      this.maxDefaultNonTripRetentionDays = (short) 3;
      this.maxDefaultTripDataRetentionHours = (short) 30;
    }

    /**
     * Stores the list by reference; build wraps this same list rather than a copy.
     */
    public DatastoreConfigBuilder setAndroidCleanupConfigs(List<DataTypeCleanup> androidCleanupConfigs) {
      this.androidCleanupConfigs = androidCleanupConfigs;
      return this;
    }

    public DatastoreConfigBuilder setIosCleanupConfigs(List<DataTypeCleanup> iosCleanupConfigs) {
      this.iosCleanupConfigs = iosCleanupConfigs;
      return this;
    }

    public DatastoreConfigBuilder setMaxDefaultNonTripRetentionDays(Short maxDefaultNonTripRetentionDays) {
      this.maxDefaultNonTripRetentionDays = maxDefaultNonTripRetentionDays;
      return this;
    }

    public DatastoreConfigBuilder setMaxDefaultTripDataRetentionHours(Short maxDefaultTripDataRetentionHours) {
      this.maxDefaultTripDataRetentionHours = maxDefaultTripDataRetentionHours;
      return this;
    }

    @Override
    public DatastoreConfig build() {
      // No validation is done here: any mix of null and non-null values is accepted.
      return new DatastoreConfig(this);
    }
  }

  static final class DatastoreConfigAdapter implements Adapter<DatastoreConfig, DatastoreConfigBuilder> {
    private DatastoreConfigAdapter() {
    }

    @Override
    public DatastoreConfig read(Protocol protocol) throws IOException {
      // Uses a fresh builder so the defaults apply. The two-argument form instead reads into
      // whatever state the given builder already holds.
      return read(protocol, new DatastoreConfigBuilder());
    }

    @Override
    public DatastoreConfig read(Protocol protocol, DatastoreConfigBuilder builder) throws IOException {
      // Loops over fields until the stop marker, and fields may arrive in any order. A repeated
      // field id overwrites the earlier value, because each case calls the setter again.
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        // type 0 marks the end of the struct
        if (field.typeId == 0) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            // type 15 is a list
            if (field.typeId == 15) {
              final ListMetadata listMetadata = protocol.readListBegin();
              // Presizes the list to the declared element count. Each element is decoded as a
              // nested DataTypeCleanup struct by that type's adapter, without consulting the
              // element type in listMetadata.
              final List<DataTypeCleanup> androidConfigs = new ArrayList<DataTypeCleanup>(listMetadata.size);
              for (int i = 0; i < listMetadata.size; i++) {
                DataTypeCleanup config;
                config = DataTypeCleanup.ADAPTER.read(protocol);
                androidConfigs.add(config);
              }
              protocol.readListEnd();
              builder.setAndroidCleanupConfigs(androidConfigs);
            } else {
              // A known field id that arrives with an unexpected type is skipped whole. The
              // builder keeps its current value, which for fields 3 and 4 is the default.
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == 15) {
              final ListMetadata listMetadata = protocol.readListBegin();
              final List<DataTypeCleanup> iosConfigs = new ArrayList<DataTypeCleanup>(listMetadata.size);
              for (int i = 0; i < listMetadata.size; i++) {
                DataTypeCleanup config;
                config = DataTypeCleanup.ADAPTER.read(protocol);
                iosConfigs.add(config);
              }
              protocol.readListEnd();
              builder.setIosCleanupConfigs(iosConfigs);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 3:
            // type 6 is a 16-bit integer
            if (field.typeId == 6) {
              // readI16 returns a primitive short, which is boxed here; a value of 7, for example,
              // replaces the default 3.
              builder.setMaxDefaultNonTripRetentionDays(protocol.readI16());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 4:
            if (field.typeId == 6) {
              builder.setMaxDefaultTripDataRetentionHours(protocol.readI16());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            // Unknown field ids are skipped, so input that carries extra fields still decodes.
            ProtocolUtil.skip(protocol, field.typeId);
        }
        // readFieldEnd runs after every field, including skipped ones, to keep the protocol in
        // step.
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Example: input that contains only field 4 with value 12 yields null lists, 3 days and 12
      // hours.
      return builder.build();
    }

    @Override
    public void write(Protocol protocol, DatastoreConfig struct) throws IOException {
      protocol.writeStructBegin("DatastoreConfig");
      // Null fields are left out entirely. As a result, reading the output back gives the builder
      // defaults for fields 3 and 4 instead of null.
      if (struct.androidCleanupConfigs != null) {
        protocol.writeFieldBegin("custom_data_types_cleanup_config_android", 1, (byte) 15);
        // Element type 12 is the Thrift struct type, matching the DataTypeCleanup entries. The
        // size is taken from the list before iterating.
        protocol.writeListBegin((byte) 12, struct.androidCleanupConfigs.size());
        for (final DataTypeCleanup config : struct.androidCleanupConfigs) {
          DataTypeCleanup.ADAPTER.write(protocol, config);
        }
        protocol.writeListEnd();
        protocol.writeFieldEnd();
      }
      if (struct.iosCleanupConfigs != null) {
        protocol.writeFieldBegin("custom_data_types_cleanup_config_ios", 2, (byte) 15);
        protocol.writeListBegin((byte) 12, struct.iosCleanupConfigs.size());
        for (final DataTypeCleanup config : struct.iosCleanupConfigs) {
          DataTypeCleanup.ADAPTER.write(protocol, config);
        }
        protocol.writeListEnd();
        protocol.writeFieldEnd();
      }
      if (struct.maxDefaultNonTripRetentionDays != null) {
        protocol.writeFieldBegin("max_default_non_trip_retention_days", 3, (byte) 6);
        protocol.writeI16(struct.maxDefaultNonTripRetentionDays);
        protocol.writeFieldEnd();
      }
      if (struct.maxDefaultTripDataRetentionHours != null) {
        protocol.writeFieldBegin("max_default_trip_data_retention_hours", 4, (byte) 6);
        protocol.writeI16(struct.maxDefaultTripDataRetentionHours);
        protocol.writeFieldEnd();
      }
      // The stop marker ends the read loop, where it shows up as type 0.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }
  }
}

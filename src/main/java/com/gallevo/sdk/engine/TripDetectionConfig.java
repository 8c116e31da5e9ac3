/*
 * Holds trip detection settings as an immutable Thrift-style struct and converts it to and from a
 * Thrift Protocol. Values are collected in the mutable TripDetectionConfigBuilder, either by
 * setters or by the adapter's read loop. The private constructor then copies them into final
 * fields and wraps the two lists as read-only views. ADAPTER.read walks fields until a STOP
 * marker, dispatching on field id and wire type and skipping anything it does not recognise.
 * ADAPTER.write emits only non-null fields and ends with a stop marker. Because the builder starts
 * with defaults, a field absent from the input comes back as false or Default rather than null.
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
 * All fields are reference types and may be null. write omits null ones, and equals, hashCode and
 * toString treat null as a value of its own.
 */
public final class TripDetectionConfig implements Struct {
  /**
   * This flag is used to enable/disable Transit.
   */
  public final Boolean transitClassifierEnabled;

  /**
   * This flag is used to enable/disable Cycling.
   */
  public final Boolean cyclingClassifierEnabled;

  /**
   * This flag is used to enable/disable driver/passenger detection.
   */
  public final Boolean driverPassengerDetectionEnabled;

  /**
   * Stays null unless it is set or read from field 3, because the builder gives it no default.
   */
  public final Integer inDetectionTimeoutSecsIos;

  /**
   * Read from wire field 4 as an int. An unknown number leaves the builder's value, which is
   * Default on a fresh builder.
   */
  public final DetectionMode tripStartDetectionModeAndroid;

  /**
   * Field 6 on the wire. Unknown numbers keep the builder value, which is IosStartMode.Default on
   * a fresh builder.
   */
  public final IosStartMode tripStartDetectionModeIos;

  /**
   * Field 8 on the wire, read the same way as field 6 into the same enum type.
   */
  public final IosStartMode tripStartDetectionModeV2Ios;

  /**
   * Nested struct from field 7. It is null unless present, since the builder has no default for
   * it.
   */
  public final DvpConfig dvpConfig;

  /**
   * Read-only view of the builder's list from field 9, or null if it was never set. Unknown mode
   * numbers were dropped while reading.
   */
  public final List<DetectionMode> tripStartDetectionModeAndroidV2;

  /**
   * This flag is used to enable/disable Motorcycle.
   */
  public final Boolean motorcycleFeatureEnabled;

  /**
   * This flag is used to enable/disable bluetooth trip start.
   */
  public final Boolean bluetoothTripStartEnabled;

  /**
   * Read-only view of the field 12 list, with one TripStartDetector per element, or null if it was
   * never set.
   */
  public final List<TripStartDetector> tripStartDetectorsAndroid;

  /**
   * Copies each builder value. Collections.unmodifiableList is a view and not a copy, so later
   * changes to the same list object still show through this struct.
   */
  private TripDetectionConfig(TripDetectionConfigBuilder builder) {
    this.transitClassifierEnabled = builder.transitClassifierEnabled;
    this.cyclingClassifierEnabled = builder.cyclingClassifierEnabled;
    this.driverPassengerDetectionEnabled = builder.driverPassengerDetectionEnabled;
    this.inDetectionTimeoutSecsIos = builder.inDetectionTimeoutSecsIos;
    this.tripStartDetectionModeAndroid = builder.tripStartDetectionModeAndroid;
    this.tripStartDetectionModeIos = builder.tripStartDetectionModeIos;
    this.tripStartDetectionModeV2Ios = builder.tripStartDetectionModeV2Ios;
    this.dvpConfig = builder.dvpConfig;
    this.tripStartDetectionModeAndroidV2 = builder.tripStartDetectionModeAndroidV2 == null ? null : Collections.unmodifiableList(builder.tripStartDetectionModeAndroidV2);
    this.motorcycleFeatureEnabled = builder.motorcycleFeatureEnabled;
    this.bluetoothTripStartEnabled = builder.bluetoothTripStartEnabled;
    this.tripStartDetectorsAndroid = builder.tripStartDetectorsAndroid == null ? null : Collections.unmodifiableList(builder.tripStartDetectorsAndroid);
  }

  /**
   * Null-safe field-by-field comparison: a pair matches when both refer to the same object, both
   * are null, or equals says so. The equals branch runs only when this side is non-null. Lists
   * compare element by element in order.
   */
  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (other == null) return false;
    if (!(other instanceof TripDetectionConfig)) return false;
    TripDetectionConfig o = (TripDetectionConfig) other;
    return (this.transitClassifierEnabled == o.transitClassifierEnabled || (this.transitClassifierEnabled != null && this.transitClassifierEnabled.equals(o.transitClassifierEnabled)))
      && (this.cyclingClassifierEnabled == o.cyclingClassifierEnabled || (this.cyclingClassifierEnabled != null && this.cyclingClassifierEnabled.equals(o.cyclingClassifierEnabled)))
      && (this.driverPassengerDetectionEnabled == o.driverPassengerDetectionEnabled || (this.driverPassengerDetectionEnabled != null && this.driverPassengerDetectionEnabled.equals(o.driverPassengerDetectionEnabled)))
      && (this.inDetectionTimeoutSecsIos == o.inDetectionTimeoutSecsIos || (this.inDetectionTimeoutSecsIos != null && this.inDetectionTimeoutSecsIos.equals(o.inDetectionTimeoutSecsIos)))
      && (this.tripStartDetectionModeAndroid == o.tripStartDetectionModeAndroid || (this.tripStartDetectionModeAndroid != null && this.tripStartDetectionModeAndroid.equals(o.tripStartDetectionModeAndroid)))
      && (this.tripStartDetectionModeIos == o.tripStartDetectionModeIos || (this.tripStartDetectionModeIos != null && this.tripStartDetectionModeIos.equals(o.tripStartDetectionModeIos)))
      && (this.tripStartDetectionModeV2Ios == o.tripStartDetectionModeV2Ios || (this.tripStartDetectionModeV2Ios != null && this.tripStartDetectionModeV2Ios.equals(o.tripStartDetectionModeV2Ios)))
      && (this.dvpConfig == o.dvpConfig || (this.dvpConfig != null && this.dvpConfig.equals(o.dvpConfig)))
      && (this.tripStartDetectionModeAndroidV2 == o.tripStartDetectionModeAndroidV2 || (this.tripStartDetectionModeAndroidV2 != null && this.tripStartDetectionModeAndroidV2.equals(o.tripStartDetectionModeAndroidV2)))
      && (this.motorcycleFeatureEnabled == o.motorcycleFeatureEnabled || (this.motorcycleFeatureEnabled != null && this.motorcycleFeatureEnabled.equals(o.motorcycleFeatureEnabled)))
      && (this.bluetoothTripStartEnabled == o.bluetoothTripStartEnabled || (this.bluetoothTripStartEnabled != null && this.bluetoothTripStartEnabled.equals(o.bluetoothTripStartEnabled)))
      && (this.tripStartDetectorsAndroid == o.tripStartDetectorsAndroid || (this.tripStartDetectorsAndroid != null && this.tripStartDetectorsAndroid.equals(o.tripStartDetectorsAndroid)));
  }

  /**
   * Mixes the fields in declaration order: it XORs in each field's hash, using 0 for null, then
   * multiplies by the constant and lets int overflow wrap. Because a multiply follows every XOR,
   * the same value in a different field usually gives a different hash. Equal structs give equal
   * hashes because each part uses the same hashCode that equals relies on.
   */
  @Override
  public int hashCode() {
    // Worked case: with all twelve fields null, every XOR adds 0, so the result is this seed
    // multiplied twelve times by 0x811c9dc5, wrapped to 32 bits.
    int h = 16777619;
    h ^= (transitClassifierEnabled == null) ? 0 : this.transitClassifierEnabled.hashCode();
    h *= 0x811c9dc5;
    h ^= (cyclingClassifierEnabled == null) ? 0 : this.cyclingClassifierEnabled.hashCode();
    h *= 0x811c9dc5;
    h ^= (driverPassengerDetectionEnabled == null) ? 0 : this.driverPassengerDetectionEnabled.hashCode();
    h *= 0x811c9dc5;
    h ^= (inDetectionTimeoutSecsIos == null) ? 0 : this.inDetectionTimeoutSecsIos.hashCode();
    h *= 0x811c9dc5;
    h ^= (tripStartDetectionModeAndroid == null) ? 0 : this.tripStartDetectionModeAndroid.hashCode();
    h *= 0x811c9dc5;
    h ^= (tripStartDetectionModeIos == null) ? 0 : this.tripStartDetectionModeIos.hashCode();
    h *= 0x811c9dc5;
    h ^= (tripStartDetectionModeV2Ios == null) ? 0 : this.tripStartDetectionModeV2Ios.hashCode();
    h *= 0x811c9dc5;
    h ^= (dvpConfig == null) ? 0 : this.dvpConfig.hashCode();
    h *= 0x811c9dc5;
    h ^= (tripStartDetectionModeAndroidV2 == null) ? 0 : this.tripStartDetectionModeAndroidV2.hashCode();
    h *= 0x811c9dc5;
    h ^= (motorcycleFeatureEnabled == null) ? 0 : this.motorcycleFeatureEnabled.hashCode();
    h *= 0x811c9dc5;
    h ^= (bluetoothTripStartEnabled == null) ? 0 : this.bluetoothTripStartEnabled.hashCode();
    h *= 0x811c9dc5;
    h ^= (tripStartDetectorsAndroid == null) ? 0 : this.tripStartDetectorsAndroid.hashCode();
    h *= 0x811c9dc5;
    return h;
  }

  /**
   * Prints the Thrift field names under the struct name TripDetectionSdkConfig, matching the names
   * write uses. Null fields print as null and lists use their own toString.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("TripDetectionSdkConfig{");
    sb.append("transit_classifier_enabled=")
      .append(transitClassifierEnabled);
    sb.append(", ").append("cycling_classifier_enabled=")
      .append(cyclingClassifierEnabled);
    sb.append(", ").append("driver_passenger_detection_enabled=")
      .append(driverPassengerDetectionEnabled);
    sb.append(", ").append("in_detection_timeout_secs_ios=")
      .append(inDetectionTimeoutSecsIos);
    sb.append(", ").append("trip_start_detection_mode_android=")
      .append(tripStartDetectionModeAndroid);
    sb.append(", ").append("trip_start_detection_mode_ios=")
      .append(tripStartDetectionModeIos);
    sb.append(", ").append("trip_start_detection_mode_v2_ios=")
      .append(tripStartDetectionModeV2Ios);
    sb.append(", ").append("dvp_config=")
      .append(dvpConfig);
    sb.append(", ").append("trip_start_detection_mode_android_v2=")
      .append(tripStartDetectionModeAndroidV2);
    sb.append(", ").append("motorcycle_feature_enabled=")
      .append(motorcycleFeatureEnabled);
    sb.append(", ").append("bluetooth_trip_start_enabled=")
      .append(bluetoothTripStartEnabled);
    sb.append(", ").append("trip_start_detectors_android=")
      .append(tripStartDetectorsAndroid);
    sb.append("}");
    return sb.toString();
  }

  /**
   * Delegates to ADAPTER, which holds the only copy of the wire layout for this struct.
   */
  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  /**
   * Keeps no state, so one shared instance serves all reads and writes. The builder type parameter
   * lets callers pass their own builder to read.
   */
  public static final Adapter<TripDetectionConfig, TripDetectionConfigBuilder> ADAPTER = new TripDetectionConfigAdapter();

  static final class TripDetectionConfigAdapter implements Adapter<TripDetectionConfig, TripDetectionConfigBuilder> {
    /**
     * Private, so ADAPTER is the only instance created here.
     */
    private TripDetectionConfigAdapter() {}

    /**
     * Fills the given builder from the protocol and builds the result. The builder is not reset
     * first, so values left in a reused builder survive for fields missing from the input.
     * read(Protocol) avoids this by passing a fresh builder.
     */
    @Override
    public TripDetectionConfig read(Protocol protocol, TripDetectionConfigBuilder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        // Each pass consumes one field header. The loop ends only on the STOP type that write
        // emits after the last field.
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        // Dispatch is by field id, not position, so fields may arrive in any order; write itself
        // sends 5 before 3. In every case a wire type that differs from the expected one is
        // skipped rather than read, leaving the builder value unchanged.
        switch (field.fieldId) {
          case 1:
            if (field.typeId == TType.BOOL) {
              builder.setTransitClassifierEnabled(protocol.readBool());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == TType.BOOL) {
              builder.setCyclingClassifierEnabled(protocol.readBool());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 5:
            if (field.typeId == TType.BOOL) {
              builder.setDriverPassengerDetectionEnabled(protocol.readBool());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 3:
            if (field.typeId == TType.I32) {
              builder.setInDetectionTimeoutSecsIos(protocol.readI32());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 4:
            if (field.typeId == TType.I32) {
              // fromValue yields null for a number it does not know. The setter is then skipped,
              // so the builder keeps its value, which is DetectionMode.Default on a fresh builder.
              DetectionMode enumValue = DetectionMode.fromValue(protocol.readI32());
              if (enumValue != null) {
                builder.setTripStartDetectionModeAndroid(enumValue);
              }
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 6:
            if (field.typeId == TType.I32) {
              // Same rule as field 4: an unknown number leaves tripStartDetectionModeIos at its
              // current builder value.
              IosStartMode enumValue = IosStartMode.fromValue(protocol.readI32());
              if (enumValue != null) {
                builder.setTripStartDetectionModeIos(enumValue);
              }
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          // Field 8 shares IosStartMode and the unknown-value rule with field 6.
          case 8:
            if (field.typeId == TType.I32) {
              IosStartMode enumValue = IosStartMode.fromValue(protocol.readI32());
              if (enumValue != null) {
                builder.setTripStartDetectionModeV2Ios(enumValue);
              }
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 7:
            if (field.typeId == TType.STRUCT) {
              // The nested DvpConfig is read inline with its own field loop, not through
              // DvpConfig.ADAPTER. Only ids 1 and 2 with BOOL type are taken; anything else is
              // skipped.
              DvpConfig.DvpConfigBuilder nestedBuilder6 = new DvpConfig.DvpConfigBuilder();
              protocol.readStructBegin();
              while (true) {
                FieldMetadata nestedField6 = protocol.readFieldBegin();
                if (nestedField6.typeId == TType.STOP) {
                  break;
                }
                switch (nestedField6.fieldId) {
                  case 1:
                    if (nestedField6.typeId == TType.BOOL) {
                      nestedBuilder6.setEnableFeatureGeneration(protocol.readBool());
                    } else {
                      ProtocolUtil.skip(protocol, nestedField6.typeId);
                    }
                    break;
                  case 2:
                    if (nestedField6.typeId == TType.BOOL) {
                      nestedBuilder6.setIsProd(protocol.readBool());
                    } else {
                      ProtocolUtil.skip(protocol, nestedField6.typeId);
                    }
                    break;
                  default:
                    ProtocolUtil.skip(protocol, nestedField6.typeId);
                }
                // Ends each nested field before the next header is read, mirroring the outer loop.
                protocol.readFieldEnd();
              }
              protocol.readStructEnd();
              // A nested struct that is present but empty still produces a non-null DvpConfig,
              // built from a fresh DvpConfigBuilder.
              builder.setDvpConfig(new DvpConfig(nestedBuilder6));
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 9:
            if (field.typeId == TType.LIST) {
              ListMetadata _list9 = protocol.readListBegin();
              // Presizes the list from the declared count. That count also bounds the loop, so
              // exactly that many ints are consumed even when some are dropped. For example, three
              // numbers with one unknown give a two-element list.
              ArrayList<DetectionMode> tmpList9 = new ArrayList<DetectionMode>(_list9.size);
              for (int i9 = 0; i9 < _list9.size; i9++) {
                // Unknown numbers are dropped here, so the list can be shorter than the declared
                // count.
                DetectionMode item9 = DetectionMode.fromValue(protocol.readI32());
                if (item9 != null) {
                  tmpList9.add(item9);
                }
              }
              protocol.readListEnd();
              // The builder keeps this ArrayList itself, and the constructor later wraps it
              // read-only.
              builder.setTripStartDetectionModeAndroidV2(tmpList9);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 10:
            if (field.typeId == TType.BOOL) {
              builder.setMotorcycleFeatureEnabled(protocol.readBool());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 11:
            if (field.typeId == TType.BOOL) {
              builder.setBluetoothTripStartEnabled(protocol.readBool());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 12:
            if (field.typeId == TType.LIST) {
              ListMetadata _list12 = protocol.readListBegin();
              ArrayList<TripStartDetector> tmpList12 = new ArrayList<TripStartDetector>(_list12.size);
              for (int i12 = 0; i12 < _list12.size; i12++) {
                // Each list element is a TripStartDetector struct read inline. Only field 1 as a
                // STRING sets detectorId; other fields are skipped.
                TripStartDetector.TripStartDetectorBuilder nestedBuilder13 = new TripStartDetector.TripStartDetectorBuilder();
                protocol.readStructBegin();
                while (true) {
                  FieldMetadata nestedField13 = protocol.readFieldBegin();
                  if (nestedField13.typeId == TType.STOP) {
                    break;
                  }
                  switch (nestedField13.fieldId) {
                    case 1:
                      if (nestedField13.typeId == TType.STRING) {
                        nestedBuilder13.setDetectorId(protocol.readString());
                      } else {
                        ProtocolUtil.skip(protocol, nestedField13.typeId);
                      }
                      break;
                    default:
                      ProtocolUtil.skip(protocol, nestedField13.typeId);
                  }
                  protocol.readFieldEnd();
                }
                protocol.readStructEnd();
                // Each declared element yields one TripStartDetector, even when its struct is
                // empty.
                tmpList12.add(new TripStartDetector(nestedBuilder13));
              }
              protocol.readListEnd();
              builder.setTripStartDetectorsAndroid(tmpList12);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          // Unknown field ids are skipped, so input carrying fields this code does not know still
          // parses and keeps the known ones.
          default:
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Builds from the builder's current values, so fields never seen take whatever the builder
      // held.
      return new TripDetectionConfig(builder);
    }

    /**
     * Writes only non-null fields, each with its name, id and wire type, then a stop marker.
     * Reading the output back gives builder defaults for omitted fields. For example, a struct
     * with transitClassifierEnabled null writes no field 1 and reads back as false.
     */
    @Override
    public void write(Protocol protocol, TripDetectionConfig struct) throws IOException {
      protocol.writeStructBegin("TripDetectionSdkConfig");
      if (struct.transitClassifierEnabled != null) {
        protocol.writeFieldBegin("transit_classifier_enabled", 1, TType.BOOL);
        protocol.writeBool(struct.transitClassifierEnabled);
        protocol.writeFieldEnd();
      }
      if (struct.cyclingClassifierEnabled != null) {
        protocol.writeFieldBegin("cycling_classifier_enabled", 2, TType.BOOL);
        protocol.writeBool(struct.cyclingClassifierEnabled);
        protocol.writeFieldEnd();
      }
      // Field 5 is written before field 3. read dispatches on id, so this order has no effect on
      // parsing.
      if (struct.driverPassengerDetectionEnabled != null) {
        protocol.writeFieldBegin("driver_passenger_detection_enabled", 5, TType.BOOL);
        protocol.writeBool(struct.driverPassengerDetectionEnabled);
        protocol.writeFieldEnd();
      }
      if (struct.inDetectionTimeoutSecsIos != null) {
        protocol.writeFieldBegin("in_detection_timeout_secs_ios", 3, TType.I32);
        protocol.writeI32(struct.inDetectionTimeoutSecsIos);
        protocol.writeFieldEnd();
      }
      if (struct.tripStartDetectionModeAndroid != null) {
        protocol.writeFieldBegin("trip_start_detection_mode_android", 4, TType.I32);
        // Enums travel as their int value, which read turns back into a constant through
        // fromValue.
        protocol.writeI32(struct.tripStartDetectionModeAndroid.value);
        protocol.writeFieldEnd();
      }
      if (struct.tripStartDetectionModeIos != null) {
        protocol.writeFieldBegin("trip_start_detection_mode_ios", 6, TType.I32);
        protocol.writeI32(struct.tripStartDetectionModeIos.value);
        protocol.writeFieldEnd();
      }
      if (struct.tripStartDetectionModeV2Ios != null) {
        protocol.writeFieldBegin("trip_start_detection_mode_v2_ios", 8, TType.I32);
        protocol.writeI32(struct.tripStartDetectionModeV2Ios.value);
        protocol.writeFieldEnd();
      }
      if (struct.dvpConfig != null) {
        protocol.writeFieldBegin("dvp_config", 7, TType.STRUCT);
        // Written through DvpConfig.ADAPTER, while read parses it inline, expecting BOOL fields at
        // ids 1 and 2 inside it.
        DvpConfig.ADAPTER.write(protocol, struct.dvpConfig);
        protocol.writeFieldEnd();
      }
      if (struct.tripStartDetectionModeAndroidV2 != null) {
        protocol.writeFieldBegin("trip_start_detection_mode_android_v2", 9, TType.LIST);
        // The header carries the element type and the list size, and the reader uses that size as
        // its loop count.
        protocol.writeListBegin(TType.I32, struct.tripStartDetectionModeAndroidV2.size());
        for (DetectionMode _item0 : struct.tripStartDetectionModeAndroidV2) {
          // A null element would throw here.
          protocol.writeI32(_item0.value);
        }
        protocol.writeListEnd();
        protocol.writeFieldEnd();
      }
      if (struct.motorcycleFeatureEnabled != null) {
        protocol.writeFieldBegin("motorcycle_feature_enabled", 10, TType.BOOL);
        protocol.writeBool(struct.motorcycleFeatureEnabled);
        protocol.writeFieldEnd();
      }
      if (struct.bluetoothTripStartEnabled != null) {
        protocol.writeFieldBegin("bluetooth_trip_start_enabled", 11, TType.BOOL);
        protocol.writeBool(struct.bluetoothTripStartEnabled);
        protocol.writeFieldEnd();
      }
      if (struct.tripStartDetectorsAndroid != null) {
        protocol.writeFieldBegin("trip_start_detectors_android", 12, TType.LIST);
        // Each element is a nested struct written by TripStartDetector.ADAPTER. read takes a
        // STRING detectorId at id 1 from each one.
        protocol.writeListBegin(TType.STRUCT, struct.tripStartDetectorsAndroid.size());
        for (TripStartDetector _item1 : struct.tripStartDetectorsAndroid) {
          TripStartDetector.ADAPTER.write(protocol, _item1);
        }
        protocol.writeListEnd();
        protocol.writeFieldEnd();
      }
      // The stop marker is what ends the read loop; without it a reader would run on into the
      // following data.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    /**
     * Starts from a fresh builder so that absent fields take the builder's defaults instead of
     * leftover values.
     */
    @Override
    public TripDetectionConfig read(Protocol protocol) throws IOException {
      return read(protocol, new TripDetectionConfigBuilder());
    }
  }

  /**
   * Mutable collector for the struct's values, used both by the adapter's read and by callers.
   * Setters return this for chaining and accept null.
   */
  public static final class TripDetectionConfigBuilder implements StructBuilder<TripDetectionConfig> {
    private Boolean transitClassifierEnabled;

    private Boolean cyclingClassifierEnabled;

    private Boolean driverPassengerDetectionEnabled;

    private Integer inDetectionTimeoutSecsIos;

    private DetectionMode tripStartDetectionModeAndroid;

    private IosStartMode tripStartDetectionModeIos;

    private IosStartMode tripStartDetectionModeV2Ios;

    private DvpConfig dvpConfig;

    private List<DetectionMode> tripStartDetectionModeAndroidV2;

    private Boolean motorcycleFeatureEnabled;

    private Boolean bluetoothTripStartEnabled;

    private List<TripStartDetector> tripStartDetectorsAndroid;

    /**
     * The Boolean flags start false and the three modes start at Default. The timeout, dvpConfig
     * and both lists stay null.
     */
    public TripDetectionConfigBuilder() {
      transitClassifierEnabled = false;
      cyclingClassifierEnabled = false;
      driverPassengerDetectionEnabled = false;
      tripStartDetectionModeAndroid = DetectionMode.Default;
      tripStartDetectionModeIos = IosStartMode.Default;
      tripStartDetectionModeV2Ios = IosStartMode.Default;
      motorcycleFeatureEnabled = false;
      bluetoothTripStartEnabled = false;
    }

    /**
     * Null is accepted here and later makes write omit field 1.
     */
    public TripDetectionConfigBuilder setTransitClassifierEnabled(Boolean transitClassifierEnabled) {
      this.transitClassifierEnabled = transitClassifierEnabled;
      return this;
    }

    public TripDetectionConfigBuilder setCyclingClassifierEnabled(Boolean cyclingClassifierEnabled) {
      this.cyclingClassifierEnabled = cyclingClassifierEnabled;
      return this;
    }

    public TripDetectionConfigBuilder setDriverPassengerDetectionEnabled(Boolean driverPassengerDetectionEnabled) {
      this.driverPassengerDetectionEnabled = driverPassengerDetectionEnabled;
      return this;
    }

    public TripDetectionConfigBuilder setInDetectionTimeoutSecsIos(Integer inDetectionTimeoutSecsIos) {
      this.inDetectionTimeoutSecsIos = inDetectionTimeoutSecsIos;
      return this;
    }

    public TripDetectionConfigBuilder setTripStartDetectionModeAndroid(DetectionMode tripStartDetectionModeAndroid) {
      this.tripStartDetectionModeAndroid = tripStartDetectionModeAndroid;
      return this;
    }

    public TripDetectionConfigBuilder setTripStartDetectionModeIos(IosStartMode tripStartDetectionModeIos) {
      this.tripStartDetectionModeIos = tripStartDetectionModeIos;
      return this;
    }

    public TripDetectionConfigBuilder setTripStartDetectionModeV2Ios(IosStartMode tripStartDetectionModeV2Ios) {
      this.tripStartDetectionModeV2Ios = tripStartDetectionModeV2Ios;
      return this;
    }

    public TripDetectionConfigBuilder setDvpConfig(DvpConfig dvpConfig) {
      this.dvpConfig = dvpConfig;
      return this;
    }

    /**
     * Stores the caller's list without copying it. The built struct wraps this same list, so later
     * changes to it are visible there.
     */
    public TripDetectionConfigBuilder setTripStartDetectionModeAndroidV2(List<DetectionMode> tripStartDetectionModeAndroidV2) {
      this.tripStartDetectionModeAndroidV2 = tripStartDetectionModeAndroidV2;
      return this;
    }

    public TripDetectionConfigBuilder setMotorcycleFeatureEnabled(Boolean motorcycleFeatureEnabled) {
      this.motorcycleFeatureEnabled = motorcycleFeatureEnabled;
      return this;
    }

    public TripDetectionConfigBuilder setBluetoothTripStartEnabled(Boolean bluetoothTripStartEnabled) {
      this.bluetoothTripStartEnabled = bluetoothTripStartEnabled;
      return this;
    }

    /**
     * Follows the same no-copy rule as setTripStartDetectionModeAndroidV2.
     */
    public TripDetectionConfigBuilder setTripStartDetectorsAndroid(List<TripStartDetector> tripStartDetectorsAndroid) {
      this.tripStartDetectorsAndroid = tripStartDetectorsAndroid;
      return this;
    }

    /**
     * Restores exactly the constructor's defaults and clears the nullable fields, so a reset
     * builder reads like a fresh one.
     */
    @Override
    public void reset() {
      this.transitClassifierEnabled = false;
      this.cyclingClassifierEnabled = false;
      this.driverPassengerDetectionEnabled = false;
      this.inDetectionTimeoutSecsIos = null;
      this.tripStartDetectionModeAndroid = DetectionMode.Default;
      this.tripStartDetectionModeIos = IosStartMode.Default;
      this.tripStartDetectionModeV2Ios = IosStartMode.Default;
      this.dvpConfig = null;
      this.tripStartDetectionModeAndroidV2 = null;
      this.motorcycleFeatureEnabled = false;
      this.bluetoothTripStartEnabled = false;
      this.tripStartDetectorsAndroid = null;
    }

    /**
     * Can be called more than once. Structs built from the same builder share its list objects.
     */
    @Override
    public TripDetectionConfig build() {
      return new TripDetectionConfig(this);
    }
  }
}

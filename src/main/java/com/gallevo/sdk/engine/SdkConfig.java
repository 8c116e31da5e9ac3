/*
 * Immutable Thrift configuration struct with fifteen optional fields: sdk key, trip, event,
 * upload, misc, log, datastore, heartbeat and feature sections, experiment id, schema version,
 * certificate, signature, issue time and validity. The constructor is private, so instances come
 * only from SdkConfigBuilder, filled by hand or by SdkConfigAdapter.read, which walks protocol
 * fields by numeric id. write goes through the same adapter and emits only non-null fields. Field
 * ids 1 to 15 are the wire contract that read and write share.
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

public final class SdkConfig implements Struct {
  /**
   * The adapter has no fields, so this one shared instance serves every read and write.
   */
  public static final Adapter<SdkConfig, SdkConfigBuilder> ADAPTER = new SdkConfigAdapter();

  /**
   * Every field is final and may be null; boxed Integer and Long let a missing value be told apart
   * from zero.
   */
  public final String sdkKey;

  public final TripDetectionConfig tripDetection;

  public final EventDetectionSdkConfig eventDetection;

  public final UploadSdkConfig upload;

  public final MiscSdkConfig misc;

  public final String experimentId;

  public final Integer schemaVersion;

  public final SdkLogConfig sdkLogConfig;

  public final DatastoreConfig datastoreConfig;

  public final HeartbeatConfig heartbeatConfig;

  public final String certificate;

  public final String signature;

  public final Long issuedAt;

  public final Long validity;

  public final FeatureConfig featureConfig;

  /**
   * Copies the builder's current values with no check for required fields, so any mix of nulls is
   * accepted.
   */
  private SdkConfig(SdkConfigBuilder builder) {
    this.sdkKey = builder.sdkKey;
    this.tripDetection = builder.tripDetection;
    this.eventDetection = builder.eventDetection;
    this.upload = builder.upload;
    this.misc = builder.misc;
    this.experimentId = builder.experimentId;
    this.schemaVersion = builder.schemaVersion;
    this.sdkLogConfig = builder.sdkLogConfig;
    this.datastoreConfig = builder.datastoreConfig;
    this.heartbeatConfig = builder.heartbeatConfig;
    this.certificate = builder.certificate;
    this.signature = builder.signature;
    this.issuedAt = builder.issuedAt;
    this.validity = builder.validity;
    this.featureConfig = builder.featureConfig;
  }

  @Override
  public boolean equals(Object other) {
    // Identity shortcut first; a null or non-SdkConfig argument is unequal.
    if (this == other) return true;
    if (other == null) return false;
    if (!(other instanceof SdkConfig)) return false;
    SdkConfig o = (SdkConfig)other;
    // Two fields match when the references are the same, both null included, or when the left is
    // non-null and equals the right. So two all-null configs are equal.
    return (this.sdkKey == o.sdkKey || (this.sdkKey != null && this.sdkKey.equals(o.sdkKey)))
      && (this.tripDetection == o.tripDetection || (this.tripDetection != null && this.tripDetection.equals(o.tripDetection)))
      && (this.eventDetection == o.eventDetection || (this.eventDetection != null && this.eventDetection.equals(o.eventDetection)))
      && (this.upload == o.upload || (this.upload != null && this.upload.equals(o.upload)))
      && (this.misc == o.misc || (this.misc != null && this.misc.equals(o.misc)))
      && (this.experimentId == o.experimentId || (this.experimentId != null && this.experimentId.equals(o.experimentId)))
      && (this.schemaVersion == o.schemaVersion || (this.schemaVersion != null && this.schemaVersion.equals(o.schemaVersion)))
      && (this.sdkLogConfig == o.sdkLogConfig || (this.sdkLogConfig != null && this.sdkLogConfig.equals(o.sdkLogConfig)))
      && (this.datastoreConfig == o.datastoreConfig || (this.datastoreConfig != null && this.datastoreConfig.equals(o.datastoreConfig)))
      && (this.heartbeatConfig == o.heartbeatConfig || (this.heartbeatConfig != null && this.heartbeatConfig.equals(o.heartbeatConfig)))
      && (this.certificate == o.certificate || (this.certificate != null && this.certificate.equals(o.certificate)))
      && (this.signature == o.signature || (this.signature != null && this.signature.equals(o.signature)))
      && (this.issuedAt == o.issuedAt || (this.issuedAt != null && this.issuedAt.equals(o.issuedAt)))
      && (this.validity == o.validity || (this.validity != null && this.validity.equals(o.validity)))
      && (this.featureConfig == o.featureConfig || (this.featureConfig != null && this.featureConfig.equals(o.featureConfig)));
  }

  @Override
  public int hashCode() {
    // Starts from a fixed seed, then for each field in declaration order XORs in its hash, using 0
    // for null, and multiplies, letting int overflow wrap. Reordering the fields changes the
    // result.
    int hashCode = 16777619;
    hashCode ^= (sdkKey == null) ? 0 : sdkKey.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (tripDetection == null) ? 0 : tripDetection.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (eventDetection == null) ? 0 : eventDetection.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (upload == null) ? 0 : upload.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (misc == null) ? 0 : misc.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (experimentId == null) ? 0 : experimentId.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (schemaVersion == null) ? 0 : schemaVersion.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (sdkLogConfig == null) ? 0 : sdkLogConfig.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (datastoreConfig == null) ? 0 : datastoreConfig.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (heartbeatConfig == null) ? 0 : heartbeatConfig.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (certificate == null) ? 0 : certificate.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (signature == null) ? 0 : signature.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (issuedAt == null) ? 0 : issuedAt.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (validity == null) ? 0 : validity.hashCode();
    hashCode *= 0x811c9dc5;
    hashCode ^= (featureConfig == null) ? 0 : featureConfig.hashCode();
    // The multiply also runs after the last field, so every field, the last included, is mixed
    // before the return.
    hashCode *= 0x811c9dc5;
    return hashCode;
  }

  @Override
  public String toString() {
    // Uses the wire field names and prints every field; concatenation turns nulls into "null".
    return "SdkConfig{"
      + "sdk_key=" + sdkKey
      + ", trip_detection=" + tripDetection
      + ", event_detection=" + eventDetection
      + ", upload=" + upload
      + ", misc=" + misc
      + ", experiment_id=" + experimentId
      + ", schema_version=" + schemaVersion
      + ", sdk_log_config=" + sdkLogConfig
      + ", datastore_config=" + datastoreConfig
      + ", heartbeat_config=" + heartbeatConfig
      + ", certificate=" + certificate
      + ", signature=" + signature
      + ", issued_at=" + issuedAt
      + ", validity=" + validity
      + ", feature_config=" + featureConfig
      + "}";
  }

  /**
   * Delegates to ADAPTER.write; the struct holds no serialization logic of its own.
   */
  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  /**
   * Decodes and encodes the struct field by field and keeps no state between calls.
   */
  private static final class SdkConfigAdapter implements Adapter<SdkConfig, SdkConfigBuilder> {
    @Override
    public SdkConfig read(Protocol protocol, SdkConfigBuilder builder) throws IOException {
      // Reads field headers until STOP and dispatches on the numeric id. The builder passed in is
      // not reset, so a reused builder keeps its values for fields absent from the input.
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        // STOP marks the end of this struct's fields; readStructEnd is reached only after it.
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            // Each case checks the wire type first, so a field sent with an unexpected type is
            // skipped rather than misread, and that field stays at the builder's value.
            if (field.typeId == TType.STRING) {
              builder.setSdkKey(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == TType.STRUCT) {
              // Nested structs are decoded by their own adapters, each given a new builder so
              // nothing carries over from an earlier read.
              builder.setTripDetection(TripDetectionConfig.ADAPTER.read(protocol, new TripDetectionConfig.TripDetectionConfigBuilder()));
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 3:
            if (field.typeId == TType.STRUCT) {
              builder.setEventDetection(EventDetectionSdkConfig.ADAPTER.read(protocol, new EventDetectionSdkConfig.Builder()));
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 4:
            if (field.typeId == TType.STRUCT) {
              builder.setUpload(UploadSdkConfig.ADAPTER.read(protocol));
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 5:
            if (field.typeId == TType.STRUCT) {
              builder.setMisc(MiscSdkConfig.ADAPTER.read(protocol, new MiscSdkConfig.MiscSdkConfigBuilder()));
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 6:
            if (field.typeId == TType.STRING) {
              builder.setExperimentId(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 7:
            if (field.typeId == TType.I32) {
              // Only an I32 value is accepted and boxed into Integer; any other type leaves
              // schemaVersion unset.
              builder.setSchemaVersion(protocol.readI32());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 8:
            if (field.typeId == TType.STRUCT) {
              builder.setSdkLogConfig(SdkLogConfig.ADAPTER.read(protocol));
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 9:
            if (field.typeId == TType.STRUCT) {
              builder.setDatastoreConfig(DatastoreConfig.ADAPTER.read(protocol));
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 10:
            if (field.typeId == TType.STRUCT) {
              // the heartbeat config struct is read in place rather than through its adapter
              HeartbeatConfig.HeartbeatConfigBuilder heartbeatConfigBuilder = new HeartbeatConfig.HeartbeatConfigBuilder();
              // Repeats the outer loop one level down. Heartbeat ids 1 to 3 are kept only as I16
              // and anything else is skipped, so a field added to HeartbeatConfig is dropped here
              // until a case for it exists.
              protocol.readStructBegin();
              while (true) {
                FieldMetadata field2 = protocol.readFieldBegin();
                if (field2.typeId == TType.STOP) {
                  break;
                }
                switch (field2.fieldId) {
                  case 1:
                    if (field2.typeId == TType.I16) {
                      heartbeatConfigBuilder.setJobFrequencyMinutesAndroid(protocol.readI16());
                    } else {
                      ProtocolUtil.skip(protocol, field2.typeId);
                    }
                    break;
                  case 2:
                    if (field2.typeId == TType.I16) {
                      heartbeatConfigBuilder.setJobFrequencyMinutesIos(protocol.readI16());
                    } else {
                      ProtocolUtil.skip(protocol, field2.typeId);
                    }
                    break;
                  case 3:
                    if (field2.typeId == TType.I16) {
                      heartbeatConfigBuilder.setMaxRetentionDays(protocol.readI16());
                    } else {
                      ProtocolUtil.skip(protocol, field2.typeId);
                    }
                    break;
                  default:
                    ProtocolUtil.skip(protocol, field2.typeId);
                    break;
                }
                // Each nested field is closed before the next header is read, in the same order as
                // the outer loop.
                protocol.readFieldEnd();
              }
              protocol.readStructEnd();
              // Built after the nested struct end has been consumed, so the outer loop resumes at
              // the next outer field header.
              builder.setHeartbeatConfig(heartbeatConfigBuilder.build());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 11:
            if (field.typeId == TType.STRING) {
              builder.setCertificate(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 12:
            if (field.typeId == TType.STRING) {
              builder.setSignature(protocol.readString());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 13:
            if (field.typeId == TType.I64) {
              // I64 fields 13 and 14 are boxed to Long; no range or relation between issuedAt and
              // validity is checked here.
              builder.setIssuedAt(protocol.readI64());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 14:
            if (field.typeId == TType.I64) {
              builder.setValidity(protocol.readI64());
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 15:
            if (field.typeId == TType.STRUCT) {
              builder.setFeatureConfig(FeatureConfig.ADAPTER.read(protocol));
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          // Unknown ids are skipped by their type so the stream stays aligned with the next field.
          default:
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        // Called after every field, read or skipped, before the next header.
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Builds from whatever the builder holds; fields never seen keep the builder's current
      // values.
      return builder.build();
    }

    @Override
    public void write(Protocol protocol, SdkConfig struct) throws IOException {
      // Fields are written in id order, each only when non-null, so absent values are not sent and
      // decode as unset. The id and wire type here must match the cases in read.
      protocol.writeStructBegin("SdkConfig");
      if (struct.sdkKey != null) {
        protocol.writeFieldBegin("sdk_key", 1, TType.STRING);
        protocol.writeString(struct.sdkKey);
        protocol.writeFieldEnd();
      }
      if (struct.tripDetection != null) {
        protocol.writeFieldBegin("trip_detection", 2, TType.STRUCT);
        // Nested configs are written by their own adapters between this field's begin and end
        // markers, as read decodes them through the same adapters.
        TripDetectionConfig.ADAPTER.write(protocol, struct.tripDetection);
        protocol.writeFieldEnd();
      }
      if (struct.eventDetection != null) {
        protocol.writeFieldBegin("event_detection", 3, TType.STRUCT);
        EventDetectionSdkConfig.ADAPTER.write(protocol, struct.eventDetection);
        protocol.writeFieldEnd();
      }
      if (struct.upload != null) {
        protocol.writeFieldBegin("upload", 4, TType.STRUCT);
        UploadSdkConfig.ADAPTER.write(protocol, struct.upload);
        protocol.writeFieldEnd();
      }
      if (struct.misc != null) {
        protocol.writeFieldBegin("misc", 5, TType.STRUCT);
        MiscSdkConfig.ADAPTER.write(protocol, struct.misc);
        protocol.writeFieldEnd();
      }
      if (struct.experimentId != null) {
        protocol.writeFieldBegin("experiment_id", 6, TType.STRING);
        protocol.writeString(struct.experimentId);
        protocol.writeFieldEnd();
      }
      // The null check before it keeps the unboxing for writeI32 from meeting null.
      if (struct.schemaVersion != null) {
        protocol.writeFieldBegin("schema_version", 7, TType.I32);
        protocol.writeI32(struct.schemaVersion);
        protocol.writeFieldEnd();
      }
      if (struct.sdkLogConfig != null) {
        protocol.writeFieldBegin("sdk_log_config", 8, TType.STRUCT);
        SdkLogConfig.ADAPTER.write(protocol, struct.sdkLogConfig);
        protocol.writeFieldEnd();
      }
      if (struct.datastoreConfig != null) {
        protocol.writeFieldBegin("datastore_config", 9, TType.STRUCT);
        DatastoreConfig.ADAPTER.write(protocol, struct.datastoreConfig);
        protocol.writeFieldEnd();
      }
      if (struct.heartbeatConfig != null) {
        protocol.writeFieldBegin("heartbeat_config", 10, TType.STRUCT);
        // Writing uses HeartbeatConfig.ADAPTER while read decodes this struct inline, so both must
        // agree on its field ids and types.
        HeartbeatConfig.ADAPTER.write(protocol, struct.heartbeatConfig);
        protocol.writeFieldEnd();
      }
      if (struct.certificate != null) {
        protocol.writeFieldBegin("certificate", 11, TType.STRING);
        protocol.writeString(struct.certificate);
        protocol.writeFieldEnd();
      }
      if (struct.signature != null) {
        protocol.writeFieldBegin("signature", 12, TType.STRING);
        protocol.writeString(struct.signature);
        protocol.writeFieldEnd();
      }
      if (struct.issuedAt != null) {
        protocol.writeFieldBegin("issued_at", 13, TType.I64);
        protocol.writeI64(struct.issuedAt);
        protocol.writeFieldEnd();
      }
      if (struct.validity != null) {
        protocol.writeFieldBegin("validity", 14, TType.I64);
        protocol.writeI64(struct.validity);
        protocol.writeFieldEnd();
      }
      if (struct.featureConfig != null) {
        protocol.writeFieldBegin("feature_config", 15, TType.STRUCT);
        FeatureConfig.ADAPTER.write(protocol, struct.featureConfig);
        protocol.writeFieldEnd();
      }
      // The STOP marker ends the field list; read's loop relies on it to finish.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public SdkConfig read(Protocol protocol) throws IOException {
      // Starts from a new builder, so fields not in the input come back null.
      return read(protocol, new SdkConfigBuilder());
    }
  }

  /**
   * Mutable, chainable builder: each setter stores its argument as given, null included, and
   * returns this. Nothing is synchronized.
   */
  public static final class SdkConfigBuilder implements StructBuilder<SdkConfig> {
    private String sdkKey;

    private TripDetectionConfig tripDetection;

    private EventDetectionSdkConfig eventDetection;

    private UploadSdkConfig upload;

    private MiscSdkConfig misc;

    private String experimentId;

    private Integer schemaVersion;

    private SdkLogConfig sdkLogConfig;

    private DatastoreConfig datastoreConfig;

    private HeartbeatConfig heartbeatConfig;

    private String certificate;

    private String signature;

    private Long issuedAt;

    private Long validity;

    private FeatureConfig featureConfig;


    /**
     * Sets all fifteen fields back to null, the same state as a new builder, so it can be reused
     * for another read.
     */
    @Override
    public void reset() {
      this.sdkKey = null;
      this.tripDetection = null;
      this.eventDetection = null;
      this.upload = null;
      this.misc = null;
      this.experimentId = null;
      this.schemaVersion = null;
      this.sdkLogConfig = null;
      this.datastoreConfig = null;
      this.heartbeatConfig = null;
      this.certificate = null;
      this.signature = null;
      this.issuedAt = null;
      this.validity = null;
      this.featureConfig = null;
    }

    public SdkConfigBuilder setSdkKey(String sdkKey) {
      this.sdkKey = sdkKey;
      return this;
    }

    public SdkConfigBuilder setTripDetection(TripDetectionConfig tripDetection) {
      this.tripDetection = tripDetection;
      return this;
    }

    public SdkConfigBuilder setEventDetection(EventDetectionSdkConfig eventDetection) {
      this.eventDetection = eventDetection;
      return this;
    }

    public SdkConfigBuilder setUpload(UploadSdkConfig upload) {
      this.upload = upload;
      return this;
    }

    public SdkConfigBuilder setMisc(MiscSdkConfig misc) {
      this.misc = misc;
      return this;
    }

    public SdkConfigBuilder setExperimentId(String experimentId) {
      this.experimentId = experimentId;
      return this;
    }

    /**
     * The boxed setters accept null to clear a value, which the adapter's primitive readers never
     * pass.
     */
    public SdkConfigBuilder setSchemaVersion(Integer schemaVersion) {
      this.schemaVersion = schemaVersion;
      return this;
    }

    public SdkConfigBuilder setSdkLogConfig(SdkLogConfig sdkLogConfig) {
      this.sdkLogConfig = sdkLogConfig;
      return this;
    }

    public SdkConfigBuilder setDatastoreConfig(DatastoreConfig datastoreConfig) {
      this.datastoreConfig = datastoreConfig;
      return this;
    }

    public SdkConfigBuilder setHeartbeatConfig(HeartbeatConfig heartbeatConfig) {
      this.heartbeatConfig = heartbeatConfig;
      return this;
    }


    public SdkConfigBuilder setCertificate(String certificate) {
      this.certificate = certificate;
      return this;
    }

    public SdkConfigBuilder setSignature(String signature) {
      this.signature = signature;
      return this;
    }

    public SdkConfigBuilder setIssuedAt(Long issuedAt) {
      this.issuedAt = issuedAt;
      return this;
    }

    public SdkConfigBuilder setValidity(Long validity) {
      this.validity = validity;
      return this;
    }

    public SdkConfigBuilder setFeatureConfig(FeatureConfig featureConfig) {
      this.featureConfig = featureConfig;
      return this;
    }

    /**
     * Each call makes a new SdkConfig from the current values. The builder stays usable, and later
     * setters do not touch instances already built.
     */
    @Override
    public SdkConfig build() {
      return new SdkConfig(this);
    }
  }
}

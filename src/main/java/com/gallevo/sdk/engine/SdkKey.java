/*
 * Defines an immutable Thrift struct of six string fields, built through SdkKeyBuilder and
 * serialized by the nested adapter with the Thrifty library. Only applicationId, field id 1, is
 * required. The builder's setter rejects a null value, both build methods throw if it is unset,
 * and the writer always emits it while emitting fields 2 to 6 only when they are non-null. Reading
 * loops over field headers until STOP and fills the builder by field id when the wire type is
 * STRING. Anything else is skipped, so unknown ids and mistyped fields are ignored rather than
 * failing.
 */
package com.gallevo.sdk.engine;

import com.microsoft.thrifty.Adapter;
import com.microsoft.thrifty.Struct;
import com.microsoft.thrifty.StructBuilder;
import com.microsoft.thrifty.protocol.FieldMetadata;
import com.microsoft.thrifty.protocol.Protocol;
import com.microsoft.thrifty.util.ProtocolUtil;

import java.io.IOException;
import java.util.Objects;

public final class SdkKey implements Struct {
  /**
   * A single shared adapter with no state of its own; write() and external readers go through it.
   */
  public static final Adapter<SdkKey, SdkKeyBuilder> ADAPTER = new SdkKeyAdapter();

  public final String applicationId;

  public final String awsAccessKey;

  public final String awsSecretKey;

  public final String awsHandle;

  public final String awsRegion;

  public final String sqsUrl;

  /**
   * Private, so instances come only from the builder, whose build methods guarantee a non-null
   * applicationId.
   */
  private SdkKey(SdkKeyBuilder builder) {
    this.applicationId = builder.applicationId;
    this.awsAccessKey = builder.awsAccessKey;
    this.awsSecretKey = builder.awsSecretKey;
    this.awsHandle = builder.awsHandle;
    this.awsRegion = builder.awsRegion;
    this.sqsUrl = builder.sqsUrl;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (other == null) return false;
    if (!(other instanceof SdkKey)) return false;
    SdkKey that = (SdkKey) other;
    // applicationId is dereferenced without a null check because the builder guarantees it is set.
    // For the other fields, two nulls count as equal.
    return (this.applicationId == that.applicationId || this.applicationId.equals(that.applicationId))
          && (this.awsAccessKey == that.awsAccessKey || (this.awsAccessKey != null && this.awsAccessKey.equals(that.awsAccessKey)))
          && (this.awsSecretKey == that.awsSecretKey || (this.awsSecretKey != null && this.awsSecretKey.equals(that.awsSecretKey)))
          && (this.awsHandle == that.awsHandle || (this.awsHandle != null && this.awsHandle.equals(that.awsHandle)))
          && (this.awsRegion == that.awsRegion || (this.awsRegion != null && this.awsRegion.equals(that.awsRegion)))
          && (this.sqsUrl == that.sqsUrl || (this.sqsUrl != null && this.sqsUrl.equals(that.sqsUrl)));
  }

  @Override
  public int hashCode() {
    // Folds the fields in a fixed order: XOR in each field's hash, using 0 for null, then
    // multiply, with int overflow wrapping. Reordering the steps changes every hash.
    int h = 0x01000193;
    h = (h ^ this.applicationId.hashCode()) * 0x811c9dc5;
    h = (h ^ (awsAccessKey == null ? 0 : this.awsAccessKey.hashCode())) * 0x811c9dc5;
    h = (h ^ (awsSecretKey == null ? 0 : this.awsSecretKey.hashCode())) * 0x811c9dc5;
    h = (h ^ (awsHandle == null ? 0 : this.awsHandle.hashCode())) * 0x811c9dc5;
    h = (h ^ (awsRegion == null ? 0 : this.awsRegion.hashCode())) * 0x811c9dc5;
    h = (h ^ (sqsUrl == null ? 0 : this.sqsUrl.hashCode())) * 0x811c9dc5;
    return h;
  }

  @Override
  public String toString() {
    // Lists all six fields in declaration order; null fields print as "null".
    return "SDKKey{"
          + "applicationId=" + this.applicationId
          + ", awsAccessKey=" + this.awsAccessKey
          + ", awsSecretKey=" + this.awsSecretKey
          + ", awsHandle=" + this.awsHandle
          + ", awsRegion=" + this.awsRegion
          + ", sqsUrl=" + this.sqsUrl
          + "}";
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  private static final class SdkKeyAdapter implements Adapter<SdkKey, SdkKeyBuilder> {
    @Override
    public void write(Protocol protocol, SdkKey struct) throws IOException {
      // The field ids and STRING types written here must match the cases in read().
      protocol.writeStructBegin("SDKKey");
      protocol.writeFieldBegin("applicationId", 1, com.microsoft.thrifty.TType.STRING);
      protocol.writeString(struct.applicationId);
      protocol.writeFieldEnd();
      if (struct.awsAccessKey != null) {
        protocol.writeFieldBegin("awsAccessKey", 2, com.microsoft.thrifty.TType.STRING);
        protocol.writeString(struct.awsAccessKey);
        protocol.writeFieldEnd();
      }
      if (struct.awsSecretKey != null) {
        protocol.writeFieldBegin("awsSecretKey", 3, com.microsoft.thrifty.TType.STRING);
        protocol.writeString(struct.awsSecretKey);
        protocol.writeFieldEnd();
      }
      if (struct.awsHandle != null) {
        protocol.writeFieldBegin("awsHandle", 4, com.microsoft.thrifty.TType.STRING);
        protocol.writeString(struct.awsHandle);
        protocol.writeFieldEnd();
      }
      if (struct.awsRegion != null) {
        protocol.writeFieldBegin("awsRegion", 5, com.microsoft.thrifty.TType.STRING);
        protocol.writeString(struct.awsRegion);
        protocol.writeFieldEnd();
      }
      if (struct.sqsUrl != null) {
        protocol.writeFieldBegin("sqsUrl", 6, com.microsoft.thrifty.TType.STRING);
        protocol.writeString(struct.sqsUrl);
        protocol.writeFieldEnd();
      }
      // The STOP marker ends the field list; read() loops until it sees it.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }

    @Override
    public SdkKey read(Protocol protocol) throws IOException {
      SdkKeyBuilder builder = new SdkKeyBuilder();
      // Uses a fresh builder each call, so nothing carries over from a previous read.
      return read(protocol, builder);
    }

    @Override
    public SdkKey read(Protocol protocol, SdkKeyBuilder builder) throws IOException {
      protocol.readStructBegin();
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        // A STOP header has no field body, so the loop exits before the switch.
        if (field.typeId == com.microsoft.thrifty.TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1:
            if (field.typeId == com.microsoft.thrifty.TType.STRING) {
              String applicationId = protocol.readString();
              builder.setApplicationId(applicationId);
            } else {
              // A field with the wrong wire type is skipped and leaves its builder field unset;
              // for id 1 this makes buildKey throw.
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 2:
            if (field.typeId == com.microsoft.thrifty.TType.STRING) {
              String awsAccessKey = protocol.readString();
              builder.setAwsAccessKey(awsAccessKey);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 3:
            if (field.typeId == com.microsoft.thrifty.TType.STRING) {
              String awsSecretKey = protocol.readString();
              builder.setAwsSecretKey(awsSecretKey);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 4:
            if (field.typeId == com.microsoft.thrifty.TType.STRING) {
              String awsHandle = protocol.readString();
              builder.setAwsHandle(awsHandle);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 5:
            if (field.typeId == com.microsoft.thrifty.TType.STRING) {
              String awsRegion = protocol.readString();
              builder.setAwsRegion(awsRegion);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          case 6:
            if (field.typeId == com.microsoft.thrifty.TType.STRING) {
              String sqsUrl = protocol.readString();
              builder.setSqsUrl(sqsUrl);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          default:
            // Ids other than 1 to 6 are skipped, so payloads carrying extra fields still parse.
            ProtocolUtil.skip(protocol, field.typeId);
            break;
        }
        // Each field, read or skipped, is closed before the next header is read.
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // Throws IllegalStateException when no STRING field 1 was read.
      return builder.buildKey();
    }
  }

  /**
   * A mutable builder; reset() clears it so the same instance can build another key.
   */
  public static final class SdkKeyBuilder implements StructBuilder<SdkKey> {
    private String applicationId;

    private String awsAccessKey;

    private String awsSecretKey;

    private String awsHandle;

    private String awsRegion;

    private String sqsUrl;

    public SdkKeyBuilder() {
    }

    public SdkKeyBuilder setApplicationId(String applicationId) {
      // A null argument throws NullPointerException here, before the field is touched.
      Objects.requireNonNull(applicationId, "Required field 'applicationId' cannot be null");
      this.applicationId = applicationId;
      return this;
    }

    public SdkKeyBuilder setAwsAccessKey(String awsAccessKey) {
      this.awsAccessKey = awsAccessKey;
      return this;
    }

    public SdkKeyBuilder setAwsSecretKey(String awsSecretKey) {
      this.awsSecretKey = awsSecretKey;
      return this;
    }

    public SdkKeyBuilder setAwsHandle(String awsHandle) {
      this.awsHandle = awsHandle;
      return this;
    }

    public SdkKeyBuilder setAwsRegion(String awsRegion) {
      this.awsRegion = awsRegion;
      return this;
    }

    public SdkKeyBuilder setSqsUrl(String sqsUrl) {
      this.sqsUrl = sqsUrl;
      return this;
    }

    /**
     * After reset, either build method throws until setApplicationId is called again.
     */
    @Override
    public void reset() {
      this.applicationId = null;
      this.awsAccessKey = null;
      this.awsSecretKey = null;
      this.awsHandle = null;
      this.awsRegion = null;
      this.sqsUrl = null;
    }

    /**
     * Performs the same check as build(); the adapter's read path calls this one.
     */
    public SdkKey buildKey() {
      if (applicationId == null) {
              throw new IllegalStateException("Required field 'applicationId' is missing");
            }
      return new SdkKey(this);
    }

    @Override
    public SdkKey build() {
      if (applicationId == null) {
              throw new IllegalStateException("Required field 'applicationId' is missing");
            }
      return new SdkKey(this);
    }
  }
}

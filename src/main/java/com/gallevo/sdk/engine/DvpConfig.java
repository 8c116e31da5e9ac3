/*
 * Holds two optional Boolean flags as a Thrifty struct. The flags are built through
 * DvpConfigBuilder and serialized or parsed by the nested adapter under field ids 1 and 2. Reading
 * always goes through a builder, whose fields start as false. So a parsed struct holds false, not
 * null, for any flag absent on the wire. Writing omits any flag that is null, which only a setter
 * given null can produce.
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

/**
 * Thrift struct holding DVP feature flags
 */
public final class DvpConfig implements Struct {
  /**
   * Single shared stateless adapter used by write and by callers that parse this struct.
   */
  public static final Adapter<DvpConfig, DvpConfigBuilder> ADAPTER = new DvpConfigAdapter();

  public final Boolean enableFeatureGeneration;

  public final Boolean isProd;

  /**
   * Package-private so instances come only from the builder, which supplies false defaults.
   */
  DvpConfig(DvpConfigBuilder builder) {
    this.enableFeatureGeneration = builder.enableFeatureGeneration;
    this.isProd = builder.isProd;
  }

  @Override
  public void write(Protocol protocol) throws IOException {
    ADAPTER.write(protocol, this);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;

    if (o == null || getClass() != o.getClass()) return false;

    DvpConfig other = (DvpConfig) o;
    // Null-safe per field: two nulls match by reference, otherwise Boolean.equals decides, so null
    // and false are unequal.
    return (this.enableFeatureGeneration == other.enableFeatureGeneration || (this.enableFeatureGeneration != null && this.enableFeatureGeneration.equals(other.enableFeatureGeneration))) && (this.isProd == other.isProd || (this.isProd != null && this.isProd.equals(other.isProd)));
  }

  @Override
  public int hashCode() {
    // Mixes each field in order by xor then multiply, with null contributing 0; swapping the two
    // flag values usually changes the hash.
    int result = 16777619;
    result ^= (enableFeatureGeneration == null) ? 0 : enableFeatureGeneration.hashCode();
    result *= 0x811c9dc5;
    result ^= (isProd == null) ? 0 : isProd.hashCode();
    result *= 0x811c9dc5;
    return result;
  }

  @Override
  public String toString() {
    return "DvpConfig{"
         + "enable_feature_generation=" + enableFeatureGeneration
         + ", is_prod=" + isProd
         + "}";
  }

  static final class DvpConfigAdapter implements Adapter<DvpConfig, DvpConfigBuilder> {
    private DvpConfigAdapter() {
    }

    @Override
    public DvpConfig read(Protocol protocol, DvpConfigBuilder builder) throws IOException {
      protocol.readStructBegin();
      // Consumes fields until the STOP marker; fields may arrive in any order and repeated ids
      // simply overwrite the builder value.
      while (true) {
        FieldMetadata field = protocol.readFieldBegin();
        if (field.typeId == TType.STOP) {
          break;
        }
        switch (field.fieldId) {
          case 1: {
            // A field id 1 with a non-BOOL type is skipped rather than failing, leaving the
            // builder value unchanged.
            if (field.typeId == TType.BOOL) {
              boolean enable_feature_generation = protocol.readBool();
              builder.setEnableFeatureGeneration(enable_feature_generation);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          }
          case 2: {
            if (field.typeId == TType.BOOL) {
              boolean is_prod = protocol.readBool();
              builder.setIsProd(is_prod);
            } else {
              ProtocolUtil.skip(protocol, field.typeId);
            }
            break;
          }
          // Unknown field ids are skipped whole, so data with extra fields still parses.
          default: {
            ProtocolUtil.skip(protocol, field.typeId);
            break;
          }
        }
        protocol.readFieldEnd();
      }
      protocol.readStructEnd();
      // The builder passed in is not reset here, so reusing one builder carries over a flag from
      // the previous read when the next input omits it; the one-argument read avoids this with a
      // fresh builder.
      return builder.build();
    }

    @Override
    public DvpConfig read(Protocol protocol) throws IOException {
      return read(protocol, new DvpConfigBuilder());
    }

    @Override
    public void write(Protocol protocol, DvpConfig struct) throws IOException {
      protocol.writeStructBegin("DvpConfig");

      // Null flags are left out entirely; reading that output back yields false for them.
      if (struct.enableFeatureGeneration != null) {
        protocol.writeFieldBegin("enable_feature_generation", 1, TType.BOOL);
        protocol.writeBool(struct.enableFeatureGeneration);
        protocol.writeFieldEnd();
      }

      if (struct.isProd != null) {
        protocol.writeFieldBegin("is_prod", 2, TType.BOOL);
        protocol.writeBool(struct.isProd);
        protocol.writeFieldEnd();
      }

      // The STOP marker is what ends the read loop on the other side.
      protocol.writeFieldStop();
      protocol.writeStructEnd();
    }
  }

  public static final class DvpConfigBuilder implements StructBuilder<DvpConfig> {
    /**
     * Defaults of false mean build() without setters gives two false flags, not nulls.
     */
    private Boolean enableFeatureGeneration = false;

    private Boolean isProd = false;

    public DvpConfigBuilder() {
    }

    public DvpConfigBuilder setEnableFeatureGeneration(
        Boolean enableFeatureGeneration) {
      this.enableFeatureGeneration = enableFeatureGeneration;
      return this;
    }

    public DvpConfigBuilder setIsProd(Boolean isProd) {
      this.isProd = isProd;
      return this;
    }

    @Override
    public void reset() {
      // Restores the same false defaults as a new builder.
      this.enableFeatureGeneration = false;
      this.isProd = false;
    }

    @Override
    public DvpConfig build() {
      return new DvpConfig(this);
    }
  }
}

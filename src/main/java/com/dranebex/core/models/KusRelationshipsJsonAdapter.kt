/*
 * Converts KusRelationships to and from a JSON object whose fourteen keys match the property
 * names. fromJson walks the object once, sends each recognised key by its index in options to one
 * of two shared delegate adapters, and skips everything else. Every property is nullable, so
 * missing keys just leave null. toJson writes all fourteen keys in the same order as options.
 */
package com.dranebex.core.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

public class KusRelationshipsJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<KusRelationships>() {
  /**
   * A key's position in this list is the index selectName returns, so the when branches in
   * fromJson (0 for org through 13 for brand) must change together with any reordering or
   * insertion here.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("org", "customer", "sentBy",
      "attachments", "session", "template", "dialog", "node", "source", "target", "kb",
      "conversation", "mergedTo", "brand")

  /**
   * This one instance serves all thirteen single-object keys, even though it is requested under
   * the name org.
   */
  private val kusObjectRelationshipAdapter: JsonAdapter<KusObjectRelationship> =
      moshi.adapter(KusObjectRelationship::class.java, emptySet(), "org")

  /**
   * Used only for attachments, the one key that holds a list relationship.
   */
  private val kusListRelationshipAdapter: JsonAdapter<KusListRelationship> =
      moshi.adapter(KusListRelationship::class.java, emptySet(), "attachments")

  public override fun toString(): String = "GeneratedJsonAdapter(KusRelationships)"

  public override fun fromJson(reader: JsonReader): KusRelationships {
    // Each local starts as null, so a key absent from the JSON leaves its property null.
    var org: KusObjectRelationship? = null
    var customer: KusObjectRelationship? = null
    var sentBy: KusObjectRelationship? = null
    var attachments: KusListRelationship? = null
    var session: KusObjectRelationship? = null
    var template: KusObjectRelationship? = null
    var dialog: KusObjectRelationship? = null
    var node: KusObjectRelationship? = null
    var source: KusObjectRelationship? = null
    var target: KusObjectRelationship? = null
    var kb: KusObjectRelationship? = null
    var conversation: KusObjectRelationship? = null
    var mergedTo: KusObjectRelationship? = null
    var brand: KusObjectRelationship? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // A repeated key overwrites the earlier value, so the last occurrence wins.
      when (reader.selectName(options)) {
        0 -> org = kusObjectRelationshipAdapter.fromJson(reader)
        1 -> customer = kusObjectRelationshipAdapter.fromJson(reader)
        2 -> sentBy = kusObjectRelationshipAdapter.fromJson(reader)
        3 -> attachments = kusListRelationshipAdapter.fromJson(reader)
        4 -> session = kusObjectRelationshipAdapter.fromJson(reader)
        5 -> template = kusObjectRelationshipAdapter.fromJson(reader)
        6 -> dialog = kusObjectRelationshipAdapter.fromJson(reader)
        7 -> node = kusObjectRelationshipAdapter.fromJson(reader)
        8 -> source = kusObjectRelationshipAdapter.fromJson(reader)
        9 -> target = kusObjectRelationshipAdapter.fromJson(reader)
        10 -> kb = kusObjectRelationshipAdapter.fromJson(reader)
        11 -> conversation = kusObjectRelationshipAdapter.fromJson(reader)
        12 -> mergedTo = kusObjectRelationshipAdapter.fromJson(reader)
        13 -> brand = kusObjectRelationshipAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipValue consumes the whole value, so nested objects and arrays under unknown keys
          // are passed over as well.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // No presence check comes before construction because every constructor parameter accepts
    // null.
    return KusRelationships(
        org = org,
        customer = customer,
        sentBy = sentBy,
        attachments = attachments,
        session = session,
        template = template,
        dialog = dialog,
        node = node,
        source = source,
        target = target,
        kb = kb,
        conversation = conversation,
        mergedTo = mergedTo,
        brand = brand
    )
  }

  /**
   * Only a null root value throws here. Nullable properties are handed to the nested adapters
   * instead.
   */
  public override fun toJson(writer: JsonWriter, value: KusRelationships?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    // Every key is written even when its value is null, and each value, null included, goes to its
    // nested adapter.
    writer.name("org")
    kusObjectRelationshipAdapter.toJson(writer, value.org)
    writer.name("customer")
    kusObjectRelationshipAdapter.toJson(writer, value.customer)
    writer.name("sentBy")
    kusObjectRelationshipAdapter.toJson(writer, value.sentBy)
    writer.name("attachments")
    kusListRelationshipAdapter.toJson(writer, value.attachments)
    writer.name("session")
    kusObjectRelationshipAdapter.toJson(writer, value.session)
    writer.name("template")
    kusObjectRelationshipAdapter.toJson(writer, value.template)
    writer.name("dialog")
    kusObjectRelationshipAdapter.toJson(writer, value.dialog)
    writer.name("node")
    kusObjectRelationshipAdapter.toJson(writer, value.node)
    writer.name("source")
    kusObjectRelationshipAdapter.toJson(writer, value.source)
    writer.name("target")
    kusObjectRelationshipAdapter.toJson(writer, value.target)
    writer.name("kb")
    kusObjectRelationshipAdapter.toJson(writer, value.kb)
    writer.name("conversation")
    kusObjectRelationshipAdapter.toJson(writer, value.conversation)
    writer.name("mergedTo")
    kusObjectRelationshipAdapter.toJson(writer, value.mergedTo)
    writer.name("brand")
    kusObjectRelationshipAdapter.toJson(writer, value.brand)
    writer.endObject()
  }
}

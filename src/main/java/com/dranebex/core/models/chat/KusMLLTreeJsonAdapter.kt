/*
 * Converts a KusMLLTree to and from a JSON object whose only recognised key, "tree", holds a
 * KusMLLChild. The child's own shape is handled by the adapter that the supplied Moshi instance
 * resolves for KusMLLChild. fromJson walks the object's names once, and toJson emits that same
 * single key.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class KusMLLTreeJsonAdapter(
  moshi: Moshi
) : JsonAdapter<KusMLLTree>() {
  private val options: JsonReader.Options = JsonReader.Options.of("tree")

  private val kusMLLChildAdapter: JsonAdapter<KusMLLChild> = moshi.adapter(KusMLLChild::class.java,
      emptySet(), "tree")

  public override fun toString(): String = buildString(32) {
      append("GeneratedJsonAdapter(").append("KusMLLTree").append(')') }

  public override fun fromJson(reader: JsonReader): KusMLLTree {
    var tree: KusMLLChild? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName returns a name's index in options, so 0 means "tree" and any other key gives -1
      // and is skipped with its value. A repeated "tree" key overwrites the earlier one.
      when (reader.selectName(options)) {
        0 -> {
          tree = kusMLLChildAdapter.fromJson(reader) ?: throw Util.unexpectedNull("tree",
                  "tree", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // An explicit JSON null for "tree" already threw inside the loop, so reaching null here means
    // the key never appeared.
    return KusMLLTree(
        tree = tree ?: throw Util.missingProperty("tree", "tree", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value: KusMLLTree?): Unit {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("tree")
    kusMLLChildAdapter.toJson(writer, value.tree)
    writer.endObject()
  }
}

/*
 * Parses help-center articles from resource envelopes, either as a list or as a single object.
 * Articles are built from each item's attributes, and the envelope id is copied in. Items whose
 * type is not an article are dropped. The raw response is kept on every article. For a single
 * object with no data wrapper, the body itself is parsed as an article.
 */
package com.dranebex.core.adapters.moshi.kb

import com.dranebex.core.models.KusArrayBaseModel
import com.dranebex.core.models.KusModelType
import com.dranebex.core.models.KusObjectBaseModel
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.core.utils.log.KusLog
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import java.io.IOException

internal class KusKbArticleJsonAdapter {

    @Throws(IOException::class)
    @FromJson fun fromJson(
        jsonReader: JsonReader,
        kusKbArticleAdapter: JsonAdapter<KusKbArticle>,
        kusArrayBaseModelAdapter: JsonAdapter<KusArrayBaseModel>,
    ): List<KusKbArticle>? {
        // Here the reader is consumed into an in-memory value tree, not a string. The envelope is
        // then decoded from that tree, so no peek is needed, and rawJson holds the tree rather
        // than JSON text.
        val rawJson = jsonReader.readJsonValue()
        val modelCollection = kusArrayBaseModelAdapter.fromJsonValue(rawJson)
        // Null data means the response was not a list envelope; this logs and returns null instead
        // of an empty list.
        val data = modelCollection?.data ?: run {
            KusLog.kusLogError(
                "Error in conversion of List of KusKbArticle"
            )
            return null
        }

        val kbArticles: MutableList<KusKbArticle> = mutableListOf()
        data.forEach { model ->
            if (model.type == KusModelType.KB_ARTICLE) {
                // Failures are caught per item, so three articles with one malformed yields two.
                try {
                    kusKbArticleAdapter.fromJsonValue(model.attributes)?.apply {
                        id = model.id
                        this.rawJson = rawJson
                    }?.let(kbArticles::add)
                } catch (t: Exception) {
                    KusLog.kusLogError("Error in conversion of kb article object",t)
                }
            }
        }
        return kbArticles
    }

    @Throws(IOException::class)
    @FromJson fun fromJson(
        jsonReader: JsonReader,
        kusKbArticleAdapter: JsonAdapter<KusKbArticle>,
        kusObjectBaseModelAdapter: JsonAdapter<KusObjectBaseModel>,
        jsonObjectAdapter: JsonAdapter<Any>
    ): KusKbArticle? {
        // The text is snapshotted before the envelope read below consumes the reader; the fallback
        // on the next lines reparses this string.
        val rawJson = jsonObjectAdapter.toJson(jsonReader.peekJson().readJsonValue())
        val model = kusObjectBaseModelAdapter.fromJson(jsonReader)
        val data = model?.data ?: return kusKbArticleAdapter.fromJson(rawJson)
        // A data item of another type logs its type and returns null, not a fallback parse.
        return if (data.type == KusModelType.KB_ARTICLE) {
            kusKbArticleAdapter.fromJsonValue(data.attributes)?.apply {
                id = data.id
                this.rawJson = rawJson
            }
        } else {
            KusLog.kusLogError(
                "Error in conversion of KusKbArticle object." +
                        " Expected Document type is: article." +
                        " Returned Document type is: ${data?.type}"
            )
            null
        }
    }
}

/*
 * A Moshi adapter that takes over satisfaction form parsing and unwraps the JSON:API envelope
 * before the generated form adapter does the field mapping.
 */
package com.dranebex.core.adapters.moshi.chat

import com.dranebex.core.models.KusModelType
import com.dranebex.core.models.KusObjectBaseModel
import com.dranebex.core.models.chat.KusSatisfactionForm
import com.dranebex.core.utils.log.KusLog
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader

/**
 * Reads a satisfaction form from its JSON:API document; a bare attributes object is read as is.
 */
internal class KusChatSatisfactionFormJsonAdapter {

    @FromJson
    fun fromJson(
        jsonReader: JsonReader,
        kusSatisfactionFormAdapter: JsonAdapter<KusSatisfactionForm>,
        kusObjectBaseModelAdapter: JsonAdapter<KusObjectBaseModel>
    ): KusSatisfactionForm? {
        // The whole value is read untyped so its shape can be checked before any typed parse.
        val jsonObject = jsonReader.readJsonValue()
        if (jsonObject !is Map<*, *> || !jsonObject.containsKey("data")) {
            return kusSatisfactionFormAdapter.fromJsonValue(jsonObject)
        }
        // The base model gives the document's type, id and attributes.
        val data = kusObjectBaseModelAdapter.fromJsonValue(jsonObject)?.data
        if (data?.type != KusModelType.SATISFACTION) {
            KusLog.kusLogError("Error in conversion of Model object. Expected Document type is: satisfaction. Returned Document type is: ${data?.type}")
            return null
        }
        // The attributes become the form; the id comes from the envelope, and rawJson keeps the
        // whole document, envelope included.
        return kusSatisfactionFormAdapter.fromJsonValue(data.attributes)?.apply {
            id = data.id
            rawJson = jsonObject
        }
    }
}

/*
 * Decodes a JSON envelope into a KusChatSetting. The whole payload is read once into a plain
 * value, the base-model adapter turns it into a KusObjectBaseModel, and its data entry must have
 * type CHAT_SETTINGS or an error is logged and null returned. Only the entry's attributes go
 * through the chat setting adapter; the id, kb and brand relationship ids and the untouched
 * payload are then copied onto the result.
 */
package com.dranebex.core.adapters.moshi

import com.dranebex.core.models.KusChatSetting
import com.dranebex.core.models.KusModelType
import com.dranebex.core.models.KusObjectBaseModel
import com.dranebex.core.utils.log.KusLog
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader

internal class KusChatSettingJsonAdapter {

    @FromJson
    fun fromJson(
            jsonReader: JsonReader,
            kusChatSettingAdapter: JsonAdapter<KusChatSetting>,
            kusObjectBaseModelAdapter: JsonAdapter<KusObjectBaseModel>): KusChatSetting? {
        val readJsonValue = jsonReader.readJsonValue()
        val objectBaseModel = kusObjectBaseModelAdapter.fromJsonValue(readJsonValue)
        val model = objectBaseModel?.data

        // Check if the model is a chat setting type if it's not log an error
        if (model?.type != KusModelType.CHAT_SETTINGS) {
            KusLog.kusLogError("Error in conversion of Model object. Expected Document type is: chat_settings. Returned Document type is: ${model?.type}")
            return null
        }

        // In the conversion we actually lose the document id
        val chatSetting = kusChatSettingAdapter.fromJsonValue(model.attributes)?.apply {
            id = model.id
        }?.apply {
            kbId = model.relationships?.kb?.data?.id
        }?.apply {
            brandId= model.relationships?.brand?.data?.id
        }?.apply {
            rawJson = readJsonValue
        }

        return chatSetting
    }
}

/*
 * Decodes a JSON envelope into a KusTrackingToken. The payload is read once into a plain value and
 * parsed as a KusObjectBaseModel; unless its data entry has type TRACKING_TOKEN, an error is
 * logged and null returned.
 */
package com.dranebex.core.adapters.moshi

import com.dranebex.core.models.KusModelType
import com.dranebex.core.models.KusObjectBaseModel
import com.dranebex.core.models.KusTrackingToken
import com.dranebex.core.utils.log.KusLog
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader

internal class KusTrackingTokenJsonAdapter {

    @FromJson
    fun fromJson(
        jsonReader: JsonReader,
        kusTrackingTokenAdapter: JsonAdapter<KusTrackingToken>,
        kusObjectBaseModelAdapter: JsonAdapter<KusObjectBaseModel>): KusTrackingToken? {
        val readJsonValue = jsonReader.readJsonValue()
        val objectBaseModel = kusObjectBaseModelAdapter.fromJsonValue(readJsonValue)

        val model = objectBaseModel?.data

        // Check if the model is a Tracking Token type if it's not log an error
        if (model?.type != KusModelType.TRACKING_TOKEN) {
            KusLog.kusLogError("Error in conversion of Model object. Expected Document type is: tracking_token. Returned Document type is: ${model?.type}")
            return null
        }

        // Only the attributes map is decoded here; the document id, the raw payload and the
        // related customer id sit outside it and are set afterward, each step skipped if decoding
        // gave null.
        return kusTrackingTokenAdapter.fromJsonValue(model.attributes)?.apply {
            id = model.id }?.apply {
                rawJson = readJsonValue }?.apply {
                    customerId = model.relationships?.customer?.data?.id
        }
    }
}

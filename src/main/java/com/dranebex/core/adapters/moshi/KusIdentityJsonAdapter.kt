/*
 * Decodes a JSON envelope into a KusIdentifiedCustomer. The payload is read once into a plain
 * value and parsed as a KusObjectBaseModel; unless its data entry has type IDENTITY, an error is
 * logged and null returned.
 */
package com.dranebex.core.adapters.moshi

import com.dranebex.core.models.KusIdentifiedCustomer
import com.dranebex.core.models.KusModelType
import com.dranebex.core.models.KusObjectBaseModel
import com.dranebex.core.utils.log.KusLog
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader

internal class KusIdentityJsonAdapter {

    @FromJson
    fun fromJson(
        jsonReader: JsonReader,
        kusIdentifiedCustomerAdapter: JsonAdapter<KusIdentifiedCustomer>,
        kusObjectBaseModelAdapter: JsonAdapter<KusObjectBaseModel>): KusIdentifiedCustomer? {
        val readJsonValue = jsonReader.readJsonValue()
        val objectBaseModel = kusObjectBaseModelAdapter.fromJsonValue(readJsonValue)

        val model = objectBaseModel?.data

        // Check if the model is a Identity type if it's not log an error
        if (model?.type != KusModelType.IDENTITY) {
            KusLog.kusLogError("Error in conversion of Model object. Expected Document type is: tracking_identity. Returned Document type is: ${model?.type}")
            return null
        }

        // Only the attributes map is decoded here; the document id, the raw payload and the
        // related customer id sit outside it and are set afterward, each step skipped if decoding
        // gave null.
        return kusIdentifiedCustomerAdapter.fromJsonValue(model.attributes)?.apply {
            id = model.id }?.apply {
                rawJson = readJsonValue }?.apply {
                    customerId = model.relationships?.customer?.data?.id
        }
    }
}

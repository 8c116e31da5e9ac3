/*
 * Combines a satisfaction response with its form into one KusSatisfaction. The input is peeked
 * into a tree kept as raw JSON, and the envelope is then decoded from the reader. If its data
 * entry is a SATISFACTION_RESPONSE, the attributes become the response and an included
 * SATISFACTION item becomes the form. The conversation id comes from the response's relationships,
 * and other types are logged and give null.
 */
package com.dranebex.core.adapters.moshi.chat

import com.dranebex.core.models.KusModelType
import com.dranebex.core.models.KusObjectBaseModel
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusSatisfactionForm
import com.dranebex.core.models.chat.KusSatisfactionResponse
import com.dranebex.core.utils.log.KusLog
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader

internal class KusChatSatisfactionJsonAdapter {
    @FromJson
    fun fromJson(
        jsonReader: JsonReader,
        kusSatisfactionAdapter: JsonAdapter<KusSatisfactionResponse>,
        kusSatisfactionFormAdapter: JsonAdapter<KusSatisfactionForm>,
        kusObjectBaseModelAdapter: JsonAdapter<KusObjectBaseModel>,
        jsonObjectAdapter: JsonAdapter<Any>
    ): KusSatisfaction? {
        val jsonObject = jsonReader.peekJson().readJsonValue()
        val kusObjectBaseModel = kusObjectBaseModelAdapter.fromJson(jsonReader)
        var satisfaction: KusSatisfaction? = null
        val kusModel = kusObjectBaseModel?.data
        if (kusModel != null && kusModel.type == KusModelType.SATISFACTION_RESPONSE) {
            val satisfactionResponse = kusSatisfactionAdapter.fromJsonValue(kusModel.attributes)
            var satisfactionForm: KusSatisfactionForm? = null
            // When several SATISFACTION items are included the last one wins, and a later one that
            // fails to decode resets the form to null.
            kusObjectBaseModel?.included?.forEach { included ->
                if (included.type == KusModelType.SATISFACTION) {
                    // The form and the satisfaction share the same envelope tree as their raw
                    // JSON.
                    satisfactionForm = kusSatisfactionFormAdapter.fromJsonValue(included.attributes)
                        ?.also { it.id = included.id }
                        ?.also { it.rawJson = jsonObject }
                }
            }
            satisfaction =
                KusSatisfaction(
                    kusModel.id,
                    jsonObject,
                    response = satisfactionResponse,
                    form = satisfactionForm,
                    conversationId = kusModel.relationships?.conversation?.data?.id
                )
        } else {
            KusLog.kusLogError("Error in conversion of Model object. Expected Document type is: satisfaction_response. Returned Document type is: ${kusModel?.type}")
        }
        return satisfaction
    }
}

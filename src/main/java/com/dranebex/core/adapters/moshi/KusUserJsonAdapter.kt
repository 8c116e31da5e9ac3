/*
 * Decodes a user from a document envelope: the envelope is read once as a tree and parsed as a
 * KusObjectBaseModel. Its attributes become the KusUser only when the data entry has type USER;
 * any other or missing entry is logged and gives null.
 */
package com.dranebex.core.adapters.moshi

import com.dranebex.core.models.KusModelType
import com.dranebex.core.models.KusObjectBaseModel
import com.dranebex.core.models.chat.KusUser
import com.dranebex.core.utils.log.KusLog
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader

internal class KusUserJsonAdapter {
    @FromJson
    fun fromJson(
        jsonReader: JsonReader,
        kusUserAdapter: JsonAdapter<KusUser>,
        kusObjectBaseModelAdapter: JsonAdapter<KusObjectBaseModel>
    ): KusUser? {
        // Reading the tree first lets one value feed both the envelope decode and rawJson, which
        // here gets the tree itself rather than a JSON string.
        val jsonObject = jsonReader.readJsonValue()
        val kusObjectBaseModel = kusObjectBaseModelAdapter.fromJsonValue(jsonObject)
        var user: KusUser? = null
        val kusModel = kusObjectBaseModel?.data
        if (kusModel != null && kusModel.type == KusModelType.USER) {
            user = kusUserAdapter.fromJsonValue(kusModel.attributes)
            user?.id = kusModel.id
            user?.rawJson = jsonObject
        } else {
            KusLog.kusLogError("Error in conversion of Model object. Expected Document type is: user. Returned Document type is: ${kusModel?.type}")
        }
        return user
    }
}

/*
 * Decodes a JSON envelope into a KusSchedule with its holidays. The payload is read once, parsed
 * as a KusObjectBaseModel, and rejected with a logged error and null unless its data entry has
 * type SCHEDULE. The schedule comes from the entry's attributes, then gets the id and raw payload,
 * and HOLIDAY items in the included list are decoded separately and attached.
 */
package com.dranebex.core.adapters.moshi

import com.dranebex.core.models.KusModelType
import com.dranebex.core.models.KusObjectBaseModel
import com.dranebex.core.models.KusSchedule
import com.dranebex.core.utils.log.KusLog
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader

class KusScheduleJsonAdapter {

    @FromJson
    fun fromJson(jsonReader: JsonReader,
                 scheduleAdapter: JsonAdapter<KusSchedule>,
                 holidayAdapter: JsonAdapter<KusSchedule.KusHoliday>,
                 objectBaseModelAdapter: JsonAdapter<KusObjectBaseModel>): KusSchedule? {
        val readJsonValue = jsonReader.readJsonValue()
        val objectBaseModel = objectBaseModelAdapter.fromJsonValue(readJsonValue)
        val model = objectBaseModel?.data

        // Check if the model is a schedule type if it's not log an error
        if (model?.type != KusModelType.SCHEDULE) {
            KusLog.kusLogError("Error in conversion of Model object. Expected Document type is: schedules. Returned Document type is: ${model?.type}")
            return null
        }

        val schedule = scheduleAdapter.fromJsonValue(model.attributes)?.apply {
            id = model.id
        }?.apply {
            rawJson = readJsonValue
        }

        objectBaseModel?.included?.let {
            val holidayList: MutableList<KusSchedule.KusHoliday> = mutableListOf()
            it.forEach { item ->
                if (item.type == KusModelType.HOLIDAY) {
                    holidayAdapter.fromJsonValue(item.attributes)?.apply {
                        holidayList.add(this)
                    }
                }

                // This runs for every included item, reassigning the same list each time; with
                // included null or empty, holidays keep whatever the attributes gave.
                schedule?.holidays = holidayList
            }
        }

        return schedule
    }
}

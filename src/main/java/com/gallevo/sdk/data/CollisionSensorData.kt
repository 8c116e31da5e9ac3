/*
 * Groups the GPS, accident motion and raw accelerometer samples around a collision into one upload
 * item. Each list becomes a list of its points' upload maps.
 */
package com.gallevo.sdk.data

import java.util.ArrayList

class CollisionSensorData(var gpsList: List<GPS>,
                          var accidentMotionList: List<AccidentMotion>,
                          var rawAccelerometerList: List<AccidentRawAccelerometer>)
    : DataPoint() {

    private fun getAsMapForUpload(list: List<DataPoint>): ArrayList<Map<String, Any>> {
        val data = ArrayList<Map<String, Any>>()
        for (point in list) {
            data.add(point.asMapForUpload())
        }
        return data
    }

    private fun getUploadSize(list: List<DataPoint>): Int {
        if (list.isEmpty()) return 0;
        // Estimates the size from the first point only, so it assumes every point has the same
        // size: 5 points whose first reports 24 bytes count as 120. An empty list counts as 0.
        return list[0].uploadSizeBytes() * list.size
    }

    override fun asMapForUpload(): MutableMap<String, Any> {
        val map = mutableMapOf<String, Any>()
        map["gpsList"] = getAsMapForUpload(gpsList)
        map["accidentMotionList"] = getAsMapForUpload(accidentMotionList)
        map["rawAccelerometerList"] = getAsMapForUpload(rawAccelerometerList)
        return map
    }

    override fun uploadSizeBytes(): Int {
        return getUploadSize(gpsList) + getUploadSize(accidentMotionList) +
                getUploadSize(rawAccelerometerList)
    }
}

/*
 * Identifies one collision upload by trip timestamp, data type and upload watermark.
 */
package com.gallevo.sdk.data

import com.gallevo.sdk.engine.DataType

data class CollisionUploadRequest(val tripTimestamp: Long,
                                  val dataType: DataType,
                                  val uploadWatermark: Long)

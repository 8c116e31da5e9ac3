/*
 * Pairs an accident event with impact figures taken from it, ready for upload. The companion
 * factory is the only path shown that fills these figures from an event. Both the upload map and
 * the upload size build on the wrapped event's own upload output.
 */
package com.gallevo.sdk.data

import com.gallevo.sdk.engine.DriveEventType
import com.gallevo.sdk.utilities.EventUtils

class CollisionInfo(@JvmField val accidentEvent: Event,
                    @JvmField val currentSpeed: Double,
                    @JvmField val gForce: Double,
                    @JvmField val heading: Double,
                    @JvmField val decelerationRate: Double,
                    @JvmField val brakeDistance: Double,
                    @JvmField val airbagDeployed: Boolean) : DataPoint() {

    override fun asMapForUpload(): MutableMap<String, Any> {
        // Starts from the base DataPoint map, nests the event's own upload map under
        // accidentEvent, and removes the timestamp key.
        val map = super.asMapForUpload()
        map["accidentEvent"] = accidentEvent.asMapForUpload()
        map.remove("timestamp")
        return map
    }

    override fun uploadSizeBytes(): Int {
        // Five 8-byte doubles plus one boolean byte.
        return accidentEvent.uploadSizeBytes() + 40 + 1
    }

    companion object {
        @JvmStatic
        fun createCollisionInfoForEvent(event: Event): CollisionInfo? {
            // Reads the supported event names; the value is not used.
            EventUtils.supportedEventNames
            // Only Accident-type events are converted. Any other type, or a collision event that
            // is not valid, yields null, so callers must handle a missing result.
            if (event.eventType == DriveEventType.Accident) {
                val collisionEvent = EventUtils.toCollisionEvent(event)
                if (collisionEvent.isValidCollisionEvent) {
                    return CollisionInfo(
                            event,
                            collisionEvent.speedAtImpact,
                            collisionEvent.maxGForceNearImpact,
                            collisionEvent.headingNearImpact.toDouble(),
                            collisionEvent.decelerationRateAtImpact,
                            collisionEvent.brakeDistanceAtImpact,
                            collisionEvent.isAirbagDeployedAtImpact
                    )
                }
            }
            return null
        }
    }
}

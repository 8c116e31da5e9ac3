/*
 * Merges three sensor streams, GPS, motion and screen taps, into one sequence ordered by timestamp
 * before handing each event to the subclass. Each incoming event is queued, and events are
 * released oldest first while all three queues hold something. A queue that reaches its cap of 8,
 * 40 or 20 releases its own oldest event even if the other streams are silent. onTimer drains
 * every remaining event in order and then calls onFlushed.
 */
package com.gallevo.sdk.engine

import com.gallevo.sdk.data.GPS
import com.gallevo.sdk.data.Motion
import com.gallevo.sdk.data.PhoneScreenTap
import java.util.ArrayDeque

/** A DetectionStateBase subclass that buffers sensor events and hands them on in timestamp order. */
internal abstract class SortedSensorBuffer protected constructor(
    dataStore: DataStore,
    lastCollisionEventTimestamp: Long,
    shouldStartInDetection: Boolean,
) : DetectionStateBase(dataStore, lastCollisionEventTimestamp, shouldStartInDetection) {
    private val gpsBuffer = ArrayDeque<GPS>(8)
    private val motionBuffer = ArrayDeque<Motion>(40)
    private val tapBuffer = ArrayDeque<PhoneScreenTap>(20)

    override fun onGps(point: GPS) {
        gpsBuffer.addLast(point)
        drainInOrder()
        // The cap check runs after draining, so a release is forced only for a queue that stays
        // full because another stream is empty, and that event may precede older events from other
        // streams.
        if (gpsBuffer.size >= 8) {
            onGpsReady(gpsBuffer.pollFirst())
        }
    }

    override fun onMotion(motionPoint: Motion) {
        motionBuffer.addLast(motionPoint)
        drainInOrder()
        if (motionBuffer.size >= 40) {
            onMotionReady(motionBuffer.pollFirst())
        }
    }

    override fun onScreenTap(tapPoint: PhoneScreenTap) {
        tapBuffer.addLast(tapPoint)
        drainInOrder()
        if (tapBuffer.size >= 20) {
            onTapReady(tapBuffer.pollFirst())
        }
    }

    private fun drainInOrder() {
        while (gpsBuffer.isNotEmpty() && tapBuffer.isNotEmpty() && motionBuffer.isNotEmpty()) {
            // The peeks cannot be null under the loop condition; the elvis returns only satisfy
            // nullability.
            val gps = gpsBuffer.peekFirst() ?: return
            val tap = tapBuffer.peekFirst() ?: return
            val motion = motionBuffer.peekFirst() ?: return

            // Ties favour GPS over taps and motion, then taps over motion; for example gps 100,
            // tap 120, motion 90 releases motion first, then gps if the next motion is later.
            if (gps.timestamp <= tap.timestamp) {
                if (gps.timestamp <= motion.timestamp) {
                    gpsBuffer.removeFirst()
                    onGpsReady(gps)
                } else {
                    motionBuffer.removeFirst()
                    onMotionReady(motion)
                }
            } else {
                if (tap.timestamp <= motion.timestamp) {
                    tapBuffer.removeFirst()
                    onTapReady(tap)
                } else {
                    motionBuffer.removeFirst()
                    onMotionReady(motion)
                }
            }
        }
    }

    override fun onTimer(timestampMillis: Long) {
        while (gpsBuffer.isNotEmpty() || tapBuffer.isNotEmpty() || motionBuffer.isNotEmpty()) {
            val g = gpsBuffer.peekFirst()?.timestamp ?: Long.MAX_VALUE
            val t = tapBuffer.peekFirst()?.timestamp ?: Long.MAX_VALUE
            val m = motionBuffer.peekFirst()?.timestamp ?: Long.MAX_VALUE

            // An empty queue reads as Long.MAX_VALUE so it never wins a comparison, and the loop
            // stops once all three are empty.
            if (g == m && m == t && g == Long.MAX_VALUE) break

            if (g <= t) {
                if (g <= m) {
                    onGpsReady(gpsBuffer.pollFirst())
                } else if (m != Long.MAX_VALUE) {
                    onMotionReady(motionBuffer.pollFirst())
                }
            } else {
                if (t <= m) {
                    onTapReady(tapBuffer.pollFirst())
                } else if (m != Long.MAX_VALUE) {
                    onMotionReady(motionBuffer.pollFirst())
                }
            }
        }
        // onFlushed runs after every queued event has been released, even when there was nothing
        // to release.
        onFlushed(timestampMillis)
    }

    /** Called when buffered gps event is ready to be handled */
    protected abstract fun onGpsReady(event: GPS)

    /** Called when buffered motion event is ready to be handled */
    protected abstract fun onMotionReady(event: Motion)

    /** Called when buffered tap event is ready to be handled */
    protected abstract fun onTapReady(event: PhoneScreenTap)

    /** Called after all buffered events have been handed on for the given time */
    protected abstract fun onFlushed(time: Long)
}

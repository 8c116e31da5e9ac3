package com.gallevo.sdk.utilities

import com.gallevo.sdk.data.Timestamped
import java.util.ArrayDeque

/**
 * Keeps points in ascending timestamp order, spanning at most windowSeconds back from the newest
 * point.
 */
internal class DataPointBuffer<TDataPoint : Timestamped>(
        windowSeconds: Int,
        private val clazz: Class<TDataPoint>
) {
    /**
     * For example, windowSeconds = 30 gives 30000 ms.
     */
    private val windowMillis: Int = windowSeconds * 1000
    private val points = ArrayDeque<TDataPoint>()

    /**
     * Add an element at the tail of the buffer and ensures that element was inserted at the
     * correct place based on the timestamp.
     */
    @Synchronized fun add(point: TDataPoint?) {
        if (point == null) {
            IllegalStateException("Null datapoint: ${clazz.name}")
            return
        }

        // If the new point occurred before the current tail, then remove elements at the end that
        // occurred after the new point. These will be reapplied in the correct order.
        if (point.timestamp < points.peekLast()?.timestamp ?: 0L) {
            val tmpPoints = ArrayList<TDataPoint>(4)
            while (point.timestamp < points.peekLast()?.timestamp ?: 0L) {
                tmpPoints.add(points.removeLast())
            }
            points.add(point)
            // Popped points are re-added in reverse removal order, which restores ascending order
            // behind the inserted point.
            for (i in tmpPoints.size - 1 downTo 0) {
                points.add(tmpPoints[i])
            }
        } else {
            points.add(point)
        }

        // Remove all points that fall outside our window specified during creation.
        val shiftMillis = points.last.timestamp - windowMillis
        // This cannot empty the deque, since the last point is always at or after shiftMillis when
        // the window is non-negative.
        while (points.first.timestamp < shiftMillis) {
            points.removeFirst()
        }
    }

    /**
     *  make a copy of the current state of the buffer and return it
     */
    @Synchronized fun snapshot(): List<TDataPoint> {
        return points.toList()
    }

    /**
     * make a copy of the current state of the buffer and return it as a list in reversed order
     */
    @Synchronized fun reversedSnapshot(): List<TDataPoint> {
        return points.reversed()
    }

    /**
     * Return all the latest points that fall inside the requested time-range
     *
     * @param startTime absolute start time (ms) inside the datapoint buffer - inclusive
     * @param endTime absolute end time (ms) inside the datapoints buffer - inclusive
     */
    @Synchronized
    fun getPointsBetween(startTime: Long, endTime: Long): List<TDataPoint> {
        return getPointsInRange(startTime, endTime, true /* includeStartTime */,
                true /* includeEndTime */)
    }

    /**
     * Return all the latest points that fall inside the requested time-range
     *
     * @param startTime absolute start time (ms) inside the datapoint buffer
     * @param endTime absolute end time (ms) inside the datapoints buffer
     * @param includeStartTime result will include data exactly on start time, if present
     * @param includeEndTime result will include data exactly on end time, if present
     */
    @Synchronized
    fun getPointsInRange(startTime: Long, endTime: Long, includeStartTime: Boolean,
                                 includeEndTime: Boolean)
    : List<TDataPoint> {
        val result = ArrayList<TDataPoint>()

        for (p in points) {
            // The early exit relies on the ascending order kept by add.
            if (p.timestamp > endTime) {
                break
            }
            if (p.timestamp >= startTime
                    && (includeStartTime || p.timestamp != startTime)
                    && (includeEndTime || p.timestamp != endTime)) {
                result.add(p)
            }
        }
        return result
    }

    @Synchronized fun clear() {
        points.clear()
    }
}

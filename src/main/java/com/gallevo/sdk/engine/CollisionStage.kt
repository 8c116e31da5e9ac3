/*
 * Maps collision stages to and from integer codes and native event callback types, matching
 * callback types by ordinal position.
 */
package com.gallevo.sdk.engine

import com.gallevo.sdk.cdetectorlib.CCollisionEvent

/**
 * The stage of a collision event.
 */
enum class CollisionStage(val code: Int) {
    UNKNOWN(0),
    FIRST(1),
    SECOND(2),
    THIRD(3);

    companion object {
        @JvmStatic
        fun fromCollisionEvent(event: CCollisionEvent): CollisionStage {
            val cbType = event.callbackType
            // A null callback type or an ordinal above 3 throws NoWhenBranchMatchedException.
            return when (cbType?.ordinal) {
                0 -> UNKNOWN
                1 -> FIRST
                2 -> SECOND
                3 -> THIRD
                else -> throw NoWhenBranchMatchedException()
            }
        }

        @JvmStatic
        fun fromCode(code: Int): CollisionStage {
            // Codes outside 1 to 3, including 0 and negatives, yield UNKNOWN instead of throwing.
            return when (code) {
                1 -> FIRST
                2 -> SECOND
                3 -> THIRD
                else -> UNKNOWN
            }
        }
    }
}

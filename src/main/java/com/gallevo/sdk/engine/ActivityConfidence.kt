/*
 * Pairs an activity type with an integer confidence and gives the pair value semantics: two
 * instances are equal, and hash alike, only when both the type and the confidence match.
 */
package com.gallevo.sdk.engine

class ActivityConfidence(val type: ActivityType, val confidence: Int) {

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ActivityConfidence) return false
    return type == other.type && confidence == other.confidence
  }

  override fun hashCode(): Int {
    var result = type.hashCode()
    result = 31 * result + confidence
    return result
  }

  override fun toString(): String {
    return "PhysicalActivity(type=$type, confidence=$confidence)"
  }

  /**
   * Each entry carries an explicit value code that is independent of its ordinal, so reordering
   * entries does not change it.
   */
  enum class ActivityType(val value: Int) {
    VEHICLE(0),
    BICYCLE(1),
    FOOT(2),
    STILL(3),
    UNKNOWN(4),
    TILTING(5),
    WALKING(7),
    RUNNING(8);

    companion object
  }
}

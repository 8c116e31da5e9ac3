/*
 * Holds one node of a nested tree: an id, a display name and optional child nodes. A JSON adapter
 * can parse it, and it can travel through an Android Parcel. writeToParcel and
 * Creator.createFromParcel must use the same field order.
 */
package com.dranebex.core.models.chat

import android.os.Parcel
import android.os.Parcelable
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class KusMLLChild(
  val id: String = "",
  val displayName: String = "",
  val children: List<KusMLLChild>?
): Parcelable {
  companion object {
    @JvmField val CREATOR: Parcelable.Creator<KusMLLChild> = Creator()
  }

  class Creator : Parcelable.Creator<KusMLLChild> {
    override fun createFromParcel(parcel: Parcel): KusMLLChild {
      return KusMLLChild(
          id = parcel.readString()!!,
          displayName = parcel.readString()!!,
          children = if (parcel.readInt() == 0) null else ArrayList<KusMLLChild>().apply {
            repeat(parcel.readInt()) {
              add(KusMLLChild.CREATOR.createFromParcel(parcel))
            }
          }
      )
    }
    override fun newArray(size: Int): Array<KusMLLChild?> {
      return arrayOfNulls(size)
    }
  }

  override fun describeContents(): Int {
    return 0
  }

  /**
   * Writes a 0 flag for null children, or 1, then the count, then each child recursively; an empty
   * list writes 1 and 0 and reads back as an empty list, not null.
   */
  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(id)
    parcel.writeString(displayName)
    if (children == null) {
      parcel.writeInt(0)
    } else {
      parcel.writeInt(1)
      parcel.writeInt(children.size)
      children.forEach { it.writeToParcel(parcel, 0) }
    }
  }
}

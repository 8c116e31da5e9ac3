/*
 * Converts the single required "mll_child" navigation argument between a Bundle and a typed
 * object. toBundle stores it as Parcelable or Serializable, depending on which interface
 * KusMLLChild implements. fromBundle reads it back and throws when the key is missing, when the
 * stored value is null, or when the type implements neither interface.
 */
package com.dranebex.ui.ui.chat.mll

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavArgs
import com.dranebex.core.models.chat.KusMLLChild
import java.io.Serializable

data class KusMLLBottomSheetArgs(
    val mllChild: KusMLLChild
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        // Parcelable is checked first, so a type implementing both interfaces is stored as
        // Parcelable.
        if (Parcelable::class.java.isAssignableFrom(KusMLLChild::class.java)) {
            result.putParcelable("mll_child", this.mllChild as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(KusMLLChild::class.java)) {
            result.putSerializable("mll_child", this.mllChild as Serializable)
        } else {
            throw UnsupportedOperationException(KusMLLChild::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
        }

        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): KusMLLBottomSheetArgs {
            // Setting this class loader lets the stored KusMLLChild class be resolved when the
            // bundle is unparceled.
            bundle.classLoader = KusMLLBottomSheetArgs::class.java.classLoader
            if (bundle.containsKey("mll_child")) {
                val mllChild: KusMLLChild?
                if (!Parcelable::class.java.isAssignableFrom(KusMLLChild::class.java) && !Serializable::class.java.isAssignableFrom(
                        KusMLLChild::class.java
                    )
                ) {
                    throw UnsupportedOperationException(KusMLLChild::class.java.name + " must implement Parcelable or Serializable or must be an Enum.")
                }

                // The value is read by key whichever way it was stored, then cast back to
                // KusMLLChild.
                mllChild = bundle["mll_child"] as KusMLLChild?
                if (mllChild == null) {
                    throw IllegalArgumentException("Argument \"mll_child\" is marked as non-null but was passed a null value.")
                } else {
                    return KusMLLBottomSheetArgs(mllChild)
                }
            } else {
                // The argument has no default, so a bundle without the key cannot produce these
                // args.
                throw IllegalArgumentException("Required argument \"mll_child\" is missing and does not have an android:defaultValue")
            }
        }
    }
}

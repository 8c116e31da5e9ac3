/*
 * Holds the one required categoryId argument. toBundle writes it under the "categoryId" key, and
 * fromBundle reads it back from that same key, so a Bundle made by toBundle always restores the
 * same value.
 */
package com.dranebex.ui.ui.kb.subcategory

import android.os.Bundle
import androidx.navigation.NavArgs

data class KusKbSubCategoryFragmentArgs(
    val categoryId: String
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("categoryId", this.categoryId)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): KusKbSubCategoryFragmentArgs {
            // The class loader is set on the Bundle before any value is read from it.
            bundle.setClassLoader(KusKbSubCategoryFragmentArgs::class.java.classLoader)
            val __categoryId : String?
            if (bundle.containsKey("categoryId")) {
                __categoryId = bundle.getString("categoryId")
                if (__categoryId == null) {
                    throw IllegalArgumentException("Argument \"categoryId\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"categoryId\" is missing and does not have an android:defaultValue")
            }
            return KusKbSubCategoryFragmentArgs(__categoryId)
        }
    }
}

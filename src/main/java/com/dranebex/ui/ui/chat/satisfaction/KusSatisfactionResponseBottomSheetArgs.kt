/*
 * Carries five required string arguments for a satisfaction-response bottom sheet as a navigation
 * argument object that can be packed into and rebuilt from an Android Bundle. toBundle writes each
 * property under a key spelled exactly like the property, and fromBundle reads those same keys
 * back, so the two methods must stay in step on every key string. Since every property is
 * non-null, a bundle made by toBundle always parses back into an equal object.
 */
package com.dranebex.ui.ui.chat.satisfaction

import android.os.Bundle
import androidx.navigation.NavArgs

/**
 * Being a data class, equality and copy cover all five strings, and NavArgs lets the navigation
 * library treat it as destination arguments.
 */
data class KusSatisfactionResponseBottomSheetArgs(
        val satisfactionId: String, val questionId: String,
        val questionPrompt: String, val conversationId: String, val answer: String) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        // Renaming any key here without the same change in fromBundle makes that argument read as
        // missing, and parsing then throws.
        result.putString("satisfactionId", this.satisfactionId)
        result.putString("questionId", this.questionId)
        result.putString("questionPrompt", this.questionPrompt)
        result.putString("conversationId", this.conversationId)
        result.putString("answer", this.answer)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): KusSatisfactionResponseBottomSheetArgs {
            // The class loader is set before any read, so any unparcelling those reads trigger
            // uses the loader that loaded this class.
            bundle.classLoader = KusSatisfactionResponseBottomSheetArgs::class.java.classLoader
            val __satisfactionId: String?
            if (bundle.containsKey("satisfactionId")) {
                __satisfactionId = bundle.getString("satisfactionId")
                if (__satisfactionId == null) {
                    throw IllegalArgumentException("Argument \"satisfactionId\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"satisfactionId\" is missing and does not have an android:defaultValue")
            }
            val __questionId: String?
            if (bundle.containsKey("questionId")) {
                __questionId = bundle.getString("questionId")
                if (__questionId == null) {
                    throw IllegalArgumentException("Argument \"questionId\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"questionId\" is missing and does not have an android:defaultValue")
            }
            val __questionPrompt: String?
            if (bundle.containsKey("questionPrompt")) {
                __questionPrompt = bundle.getString("questionPrompt")
                if (__questionPrompt == null) {
                    throw IllegalArgumentException("Argument \"questionPrompt\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"questionPrompt\" is missing and does not have an android:defaultValue")
            }
            val __conversationId: String?
            if (bundle.containsKey("conversationId")) {
                __conversationId = bundle.getString("conversationId")
                if (__conversationId == null) {
                    throw IllegalArgumentException("Argument \"conversationId\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"conversationId\" is missing and does not have an android:defaultValue")
            }
            val __answer: String?
            if (bundle.containsKey("answer")) {
                __answer = bundle.getString("answer")
                if (__answer == null) {
                    throw IllegalArgumentException("Argument \"answer\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException("Required argument \"answer\" is missing and does not have an android:defaultValue")
            }
            // All five locals are known non-null here, because every null or missing path above
            // has already thrown.
            return KusSatisfactionResponseBottomSheetArgs(__satisfactionId, __questionId, __questionPrompt, __conversationId, __answer)
        }
    }
}

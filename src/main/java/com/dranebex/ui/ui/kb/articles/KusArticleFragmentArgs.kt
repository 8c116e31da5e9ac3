/*
 * Carries the article screen's two navigation arguments and converts them to and from a Bundle
 * under the keys articleId and knowledgeBaseId.
 */
package com.dranebex.ui.ui.kb.articles

import android.os.Bundle
import androidx.navigation.NavArgs

internal data class KusArticleFragmentArgs(
    val articleId: String = "1",
    val knowledgeBaseId: String? = null
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putString("articleId", this.articleId)
        result.putString("knowledgeBaseId", this.knowledgeBaseId)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): KusArticleFragmentArgs {
            // Setting the class loader before any read lets the Bundle unparcel its contents with
            // this module's classes.
            bundle.classLoader = KusArticleFragmentArgs::class.java.classLoader
            val __articleId : String
            // A missing articleId key falls back to "1", but a key that is present with a null
            // value throws IllegalArgumentException; knowledgeBaseId accepts null either way.
            if (bundle.containsKey("articleId")) {
                __articleId = bundle.getString("articleId") ?: throw IllegalArgumentException("Argument \"articleId\" is marked as non-null but was passed a null value.")
            } else {
                __articleId = "1"
            }
            val __knowledgeBaseId : String?
            if (bundle.containsKey("knowledgeBaseId")) {
                __knowledgeBaseId = bundle.getString("knowledgeBaseId")
            } else {
                __knowledgeBaseId = null
            }
            return KusArticleFragmentArgs(__articleId, __knowledgeBaseId)
        }
    }
}

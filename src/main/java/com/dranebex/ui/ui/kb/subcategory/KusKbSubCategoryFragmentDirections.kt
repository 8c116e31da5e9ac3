/*
 * Builds the NavDirections for the three actions that leave the sub-category screen: to an
 * article, to another sub-category and to search. Each companion function pairs an R.id action
 * with a Bundle of its arguments. The private constructor leaves the companion as the only way in.
 */
package com.dranebex.ui.ui.kb.subcategory

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.dranebex.ui.R

class KusKbSubCategoryFragmentDirections private constructor() {
    private data class ActionFromSubCategoryToArticle(
        val articleId: String = "1"
    ) : NavDirections {
        override val actionId: Int = R.id.action_from_sub_category_to_article

        /**
         * A new Bundle is built on each read. With no argument given, articleId keeps its default
         * string.
         */
        override val arguments: Bundle get() {
            val result = Bundle()
            result.putString("articleId", this.articleId)
            return result
        }
    }

    private data class ActionFromSubCategoryToSubCategory(
        val categoryId: String
    ) : NavDirections {
        override val actionId: Int = R.id.action_from_sub_category_to_sub_category

        /**
         * The key "categoryId" matches the one that KusKbSubCategoryFragmentArgs.fromBundle
         * requires, so this action can open the same screen again.
         */
        override val arguments: Bundle get() {
            val result = Bundle()
            result.putString("categoryId", this.categoryId)
            return result
        }
    }

    companion object {
        fun actionFromSubCategoryToArticle(articleId: String = "1"): NavDirections =
            ActionFromSubCategoryToArticle(articleId)

        fun actionFromSubCategoryToSubCategory(categoryId: String): NavDirections =
            ActionFromSubCategoryToSubCategory(categoryId)

        /**
         * Search takes no arguments, so only the action id is carried.
         */
        fun actionFromSubCategoryToSearch(): NavDirections =
            ActionOnlyNavDirections(R.id.action_from_sub_category_to_search)
    }
}

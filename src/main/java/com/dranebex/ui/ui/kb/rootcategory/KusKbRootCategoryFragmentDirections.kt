/*
 * Builds the navigation actions that leave the root category screen. Each companion function wraps
 * an action id in a NavDirections object that a NavController can run, adding a string argument
 * for the article and sub-category routes. The two private data classes build a fresh Bundle on
 * every read of arguments, keyed by their property names.
 */
package com.dranebex.ui.ui.kb.rootcategory

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.dranebex.ui.R

class KusKbRootCategoryFragmentDirections private constructor() {
  private data class ActionFromCategoryToArticle(
    val articleId: String = "1" ,
  ) : NavDirections {
    override val actionId: Int = R.id.action_from_category_to_article

    /**
     * A new Bundle is built on each access. For example, articleId "42" yields a Bundle holding
     * "articleId" mapped to "42".
     */
    override val arguments: Bundle get() {
      val result = Bundle()
      result.putString("articleId", this.articleId)
      return result
    }
  }

  private data class ActionFromCategoryToSubCategory(
    val categoryId: String,
  ) : NavDirections {
    override val actionId: Int = R.id.action_from_category_to_sub_category

    override val arguments: Bundle get() {
      val result = Bundle()
      result.putString("categoryId", this.categoryId)
      return result
    }
  }

  companion object {
    /**
     * @param articleId Default value: "1"
     */
    public fun actionFromCategoryToArticle(articleId: String = "1"): NavDirections =
        ActionFromCategoryToArticle(articleId)

    public fun actionFromCategoryToSubCategory(categoryId: String): NavDirections =
        ActionFromCategoryToSubCategory(categoryId)

    /**
     * The search route takes no arguments, so the library's ActionOnlyNavDirections carries only
     * the action id.
     */
    public fun actionFromCategoryToSearch(): NavDirections =
        ActionOnlyNavDirections(R.id.action_from_category_to_search)
  }
}

/*
 * Builds the NavDirections for opening an article from the search screen. The companion factory
 * wraps an article id in an action whose arguments bundle carries it under the "articleId" key,
 * together with the action_open_article id.
 */
package com.dranebex.ui.ui.kb.search

import android.os.Bundle
import androidx.navigation.NavDirections
import com.dranebex.ui.R

public class KusKbSearchFragmentDirections private constructor() {
  private data class ActionOpenArticle(
    public val articleId: String = "1"
  ) : NavDirections {
    public override val actionId: Int
      get() = R.id.action_open_article

    public override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putString("articleId", this.articleId)
        return result
      }
  }

  public companion object {
    public fun actionOpenArticle(articleId: String = "1"): NavDirections =
        ActionOpenArticle(articleId)
  }
}

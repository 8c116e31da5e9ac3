/*
 * Provides the navigation action from the article screen to knowledge-base search, carrying no
 * arguments.
 */
package com.dranebex.ui.ui.kb.articles

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.dranebex.ui.R

public class KusArticleFragmentDirections private constructor() {
    companion object {
        fun actionOpenSearch(): NavDirections = ActionOnlyNavDirections(R.id.action_open_search)
    }
}

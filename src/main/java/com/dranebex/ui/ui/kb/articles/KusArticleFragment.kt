/*
 * Shows one knowledge-base article in a WebView inside a fragment. The view model is built from
 * the navigation arguments and the core's knowledge-base provider. It loads the article and
 * publishes it as LiveData, and each emitted article is rendered as one HTML string of title,
 * update caption and body. After each page finishes loading, the WebView client injects a
 * stylesheet from assets, and any link the user taps is handed to another activity instead of
 * opening in place. The toolbar is wired to the navigation controller, with menu items that close
 * the hosting activity or open search.
 */
package com.dranebex.ui.ui.kb.articles

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature
import com.dranebex.core.DranebexCore
import com.dranebex.core.utils.log.KusLog
import com.dranebex.ui.R
import com.dranebex.ui.databinding.KusFragmentArticleBinding
import com.dranebex.ui.model.KusUIKbArticle
import com.dranebex.ui.utils.extensions.messageTimeStampText

internal class KusArticleFragment : Fragment() {
    /**
     * Holds the view binding only between onCreateView and onDestroyView; the binding getter
     * throws if it is read outside that window.
     */
    private var _binding: KusFragmentArticleBinding? = null
    private val binding: KusFragmentArticleBinding
        get() = _binding!!

    private val safeArgs: KusArticleFragmentArgs by navArgs()
    /**
     * The factory reads safeArgs lazily on first access to viewModel, so the arguments Bundle must
     * be present by then; articleId and knowledgeBaseId pass straight through to the view model.
     */
    private val viewModel: KusArticleViewModel by viewModels {
        KusArticleViewModelFactory(
            safeArgs.articleId,
            DranebexCore.getInstance().kusKbProvider(),
            safeArgs.knowledgeBaseId
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        _binding = KusFragmentArticleBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        setupAppbar()
        // Observing with viewLifecycleOwner stops updates once the view is destroyed, so binding
        // is never read after _binding is cleared.
        viewModel.article.observe(viewLifecycleOwner, object : Observer<KusUIKbArticle> {
            override fun onChanged(article: KusUIKbArticle) {
                // A null base URL and null history URL load the string as data: the title in an
                // h3, then the localized updated-on label and formatted timestamp in a caption,
                // then the article body HTML as given.
                binding.articleWebview.loadDataWithBaseURL(
                    null,
                    "<h3>${article.title}</h3>" +
                        "<caption> " + getString(R.string.kus_updated_on) + " " + (article.updatedAt?.messageTimeStampText(
                            requireContext()
                        )) + "</caption><br/>" + article.htmlBody,
                    "text/html",
                    "UTF-8",
                    null
                )
            }
        })
        // Observer delivery waits until the view lifecycle is started, so this client is already
        // in place when the first article loads and its onPageFinished can inject the CSS.
        binding.articleWebview.webViewClient = ArticleWebViewClient()
        enableDarkModeOnWebView()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the binding lets the view hierarchy be released while the fragment itself may
        // stay on the back stack.
        _binding = null
    }

    private fun setupAppbar() {
        val navController = findNavController()

        // Builder(graph) treats the graph's start destination as top-level, with no drawer; the
        // fallback listener returning false leaves an Up press the controller can't handle
        // unconsumed.
        val topLevelDestinations =
            AppBarConfiguration.Builder(navController.graph).setOpenableLayout(null)
                .setFallbackOnNavigateUpListener { false }
                .build()
        binding.toolbar.setupWithNavController(navController, topLevelDestinations)

        binding.toolbar.setOnMenuItemClickListener(object : Toolbar.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                when (item.itemId) {
                    R.id.close_chat -> {
                        // Finishes the whole hosting activity, not just this fragment.
                        requireActivity().finish()
                    }

                    R.id.kb_search -> {
                        // Navigate to search screen
                        try {
                            // navigate throws if the action isn't valid from the current
                            // destination; such errors are logged instead of crashing the screen.
                            findNavController().navigate(KusArticleFragmentDirections.actionOpenSearch())
                        } catch (ex: Exception) {
                            KusLog.kusLogError("Error while navigating to kb search from article", ex, true)
                        }
                    }
                    else -> {

                    }
                }
                // Every click is reported as handled, including item IDs that match no branch.
                return true
            }
        })
    }

    /**
     * Use the FORCE_DARK feature of androidx.webkit to render the article
     * dark when the configuration is in night mode
     */
    private fun enableDarkModeOnWebView() {
        // Masking uiMode isolates the night bits: a night configuration yields UI_MODE_NIGHT_YES,
        // while UI_MODE_NIGHT_NO or UNDEFINED leaves the WebView settings untouched.
        val currentUiMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        if (currentUiMode == Configuration.UI_MODE_NIGHT_YES) {
            // Force dark is applied only where the installed WebView reports the feature;
            // otherwise the article renders in its normal colors.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                WebSettingsCompat.setForceDark(binding.articleWebview.settings, WebSettingsCompat.FORCE_DARK_ON)
            }
        }
    }

    /**
     * An inner class so it can reach the fragment's resources, binding and startActivity.
     */
    inner class ArticleWebViewClient : WebViewClient() {
        override fun onPageStarted(
            view: WebView?,
            url: String?,
            favicon: Bitmap?
        ) {
            super.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(
            view: WebView?,
            url: String?
        ) {
            super.onPageFinished(view, url)
            // Runs after every finished page load, so each new article load gets the stylesheet
            // again.
            injectCSS()
        }

        override fun shouldOverrideUrlLoading(
            view: WebView?,
            url: String?
        ): Boolean {
            // A null URL is reported as handled, so the WebView loads nothing.
            if (url == null) {
                return true
            }
            // tel: links open the dialer with the number filled in rather than placing a call;
            // mailto: and every other scheme go to ACTION_VIEW.
            if (url.startsWith("tel:")) {
                val intent = Intent(
                    Intent.ACTION_DIAL,
                    Uri.parse(url)
                )
                startActivity(intent)
            } else if (url.startsWith("mailto:")) {
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(url)
                )
                startActivity(intent)
            } else {
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(url)
                )
                startActivity(intent)
            }
            // Returning true for every URL keeps the WebView on the article, so links only ever
            // open outside it.
            return true
        }

        private fun injectCSS() {
            try {
                // The asset bytes are Base64-encoded without line breaks so they fit in a
                // single-quoted JavaScript string literal, whatever quotes or newlines the CSS
                // contains.
                val inputStream = resources.assets.open("kus_kb_article_style.css")
                val buffer = ByteArray(inputStream.available())
                inputStream.read(buffer)
                inputStream.close()
                val encoded: String = Base64.encodeToString(buffer, Base64.NO_WRAP)
                // Loading a javascript: URL runs the snippet in the current document, so the style
                // element is appended to the head of the article already rendered.
                binding.articleWebview.loadUrl(
                    "javascript:(function() {" +
                        "var parent = document.getElementsByTagName('head').item(0);" +
                        "var style = document.createElement('style');" +
                        "style.type = 'text/css';" +
                        // Let the page decode the base64-encoded stylesheet
                        "style.innerHTML = window.atob('" + encoded + "');" +
                        "parent.appendChild(style)" +
                        "})()"
                )
            } catch (e: Exception) {
                // Any failure, such as a missing asset, only prints the stack trace, and the
                // article stays shown without the extra styles.
                e.printStackTrace()
            }
        }
    }
}

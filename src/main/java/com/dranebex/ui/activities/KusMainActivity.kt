package com.dranebex.ui.activities

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.LiveData
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.fragment.NavHostFragment
import com.dranebex.core.DranebexCore
import com.dranebex.core.models.KusChatAvailability
import com.dranebex.core.models.KusWidgetType
import com.dranebex.core.providers.KusChatProvider
import com.dranebex.core.utils.log.KusLog
import com.dranebex.ui.R
import com.dranebex.ui.databinding.KusActivityMainBinding
import com.dranebex.ui.model.KusDestination
import com.dranebex.ui.utils.extensions.remove
import com.dranebex.ui.utils.extensions.setupWithNavController
import com.dranebex.ui.utils.extensions.show
import com.dranebex.ui.utils.helpers.KusLocalization
import kotlinx.coroutines.launch

internal class KusMainActivity : AppCompatActivity() {

    private lateinit var chatProvider: KusChatProvider
    private lateinit var binding: KusActivityMainBinding
    private var currentNavController: LiveData<NavController>? = null

    private lateinit var finalHost: NavHostFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        KusLocalization.updateConfig(this)
        binding = KusActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        chatProvider = DranebexCore.getInstance().kusChatProvider()
        if (savedInstanceState == null) setupNavigation()
        lifecycle.addObserver(KusActivityDetector(chatProvider))
        window.setBackgroundDrawable(null)
    }

    override fun onNewIntent(newIntent: Intent?) {
        super.onNewIntent(newIntent)
        newIntent?.extras?.let { intent.putExtras(it) }
        setupNavigation()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        setupNavigation()
    }

    private fun setupNavigation() {
        lifecycleScope.launch {
            // check chat availability and enablement
            val chatAvailability = chatProvider.isChatAvailable().dataOrNull
            val chatSettings = chatProvider.getChatSettings().dataOrNull

            when {
                chatAvailability == null || chatAvailability == KusChatAvailability.KUS_DISABLED || chatSettings == null ->
                    openNavigation(KusDestination.DISABLED)
                else -> {
                    // get passed widget type
                    val widgetType = intent.extras?.getString("widget_type")
                        ?: KusWidgetType.DEFAULT.name
                    val selectedWidget =
                        if (widgetType == KusWidgetType.DEFAULT.name) chatSettings.widgetType.name else widgetType
                    val openConversationWithId: String? = intent.extras?.getString("openConversationWithId")
                    // open corresponding widget
                    when (selectedWidget) {
                        KusWidgetType.CHAT_KB.name -> {
                            if (openConversationWithId.isNullOrBlank()) {
                                openNavigation(KusDestination.KB, intent.extras, true)
                            } else {
                                openNavigation(KusDestination.CHAT, intent.extras, true)
                            }
                        }
                        KusWidgetType.CHAT_ONLY.name -> {
                            openNavigation(KusDestination.CHAT, intent.extras, false)
                        }
                        KusWidgetType.KB_ONLY.name -> {
                            if (openConversationWithId.isNullOrBlank()) {
                                openNavigation(KusDestination.KB, intent.extras, false)
                            } else {
                                openNavigation(KusDestination.CHAT, intent.extras, false)
                            }
                        }
                    }
                }
            }
        }
    }

    private fun openNavigation(
        destination: KusDestination,
        extras: Bundle? = null,
        showBottomNav: Boolean = true
    ) {
        try {
            if (destination == KusDestination.DISABLED || !showBottomNav) {
                // if a disabled destination, don't show bottom nav
                // OR if it is a single destination then we do not display the bottom nav
                hideBottomNav()
                val navHostFragment =
                    NavHostFragment.create(destination.navigationId, extras)

                finalHost = navHostFragment
                supportFragmentManager.beginTransaction()
                    .replace(
                        R.id.nav_host_fragment_container,
                        finalHost
                    )
                    .setPrimaryNavigationFragment(finalHost)
                    .commitAllowingStateLoss()

            } else {
                // setup bottom nav view
                setupBottomNavigationBar(destination, extras)
            }
        } catch (e: Exception) {
            KusLog.kusLogError("Exception while navigating to " + destination.name, e, true)
        }
    }

    private fun setupBottomNavigationBar(
        destination: KusDestination,
        extras: Bundle? = null
    ) {
        binding.navHostFragmentContainer.layoutParams = CoordinatorLayout.LayoutParams(
            CoordinatorLayout.LayoutParams.MATCH_PARENT,
            CoordinatorLayout.LayoutParams.WRAP_CONTENT
        )

        val graphsDestinationIds = mapOf(
            Pair(KusDestination.KB.navigationId, extras),
            Pair(KusDestination.CHAT.navigationId, extras)
        )
        val controller = binding.kusBottomNavigationView.setupWithNavController(
            graphsDestinationIds = graphsDestinationIds,
            fragmentManager = supportFragmentManager,
            containerId = R.id.nav_host_fragment_container,
            intent = intent
        )
        currentNavController = controller

        controller.observe(this, { navController ->
            navController.removeOnDestinationChangedListener(navControllerDestListener)
            navController.addOnDestinationChangedListener(navControllerDestListener)
        })
        binding.kusBottomNavigationView.selectedItemId = destination.bottomViewId
        val badge =
            binding.kusBottomNavigationView.getOrCreateBadge(KusDestination.CHAT.bottomViewId)
        DranebexCore.getInstance().kusChatProvider().observeUnreadCount()
            .observe(this, { count ->
                badge.isVisible = count > 0
            })
    }

    private val navControllerDestListener = object : NavController.OnDestinationChangedListener {
        override fun onDestinationChanged(
            controller: NavController,
            destination: NavDestination,
            arguments: Bundle?
        ) {
            when (destination.id) {
                R.id.kus_conversation_dest, R.id.kus_kb_root_category_dest, R.id.kus_kb_sub_category_dest, R.id.kus_kb_article_dest -> showBottomNav()
                else -> hideBottomNav()
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        return currentNavController?.value?.navigateUp() ?: false
    }

    private fun showBottomNav() {
        binding.kusBottomNavigationView.show()
    }

    private fun hideBottomNav() {
        binding.kusBottomNavigationView.remove()
    }
}

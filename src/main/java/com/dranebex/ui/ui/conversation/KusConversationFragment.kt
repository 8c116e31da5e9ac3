/*
 * Shows the user's list of conversations and sends taps into the single chat screen. The fragment
 * inflates a view binding, and onViewCreated connects each LiveData from KusConversationViewModel
 * to the visibility, text or enabled state of a view. Clicks and swipe-to-refresh call back into
 * the view model. onResume passes push-notification extras from the host activity's intent to the
 * view model, which answers through openConversationWithId, and that triggers navigation. The
 * binding exists only between onCreateView and onDestroyView.
 */
package com.dranebex.ui.ui.conversation

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.navigation.navOptions
import androidx.recyclerview.widget.DividerItemDecoration
import com.dranebex.core.models.KusChatAvailability
import com.dranebex.core.utils.log.KusLog
import com.dranebex.ui.KusUiServiceLocator
import com.dranebex.ui.R
import com.dranebex.ui.adapters.KusAdapter
import com.dranebex.ui.databinding.KusFragmentConversationBinding
import com.dranebex.ui.model.KusEventObserver
import com.dranebex.ui.model.KusUIConversation
import com.dranebex.ui.utils.extensions.hideKeyboard
import com.dranebex.ui.utils.extensions.remove
import com.dranebex.ui.utils.extensions.show

internal class KusConversationFragment : Fragment() {

    private var _binding: KusFragmentConversationBinding? = null
    /**
     * Throws if read while no view exists. The observers are tied to viewLifecycleOwner, so they
     * stop before onDestroyView clears the backing field.
     */
    private val binding get() = _binding!!

    private val safeArgs by navArgs<KusConversationFragmentArgs>()

    /**
     * The factory lambda runs only when viewModel is first read, and requireContext() needs the
     * fragment attached at that moment.
     */
    private val viewModel by viewModels<KusConversationViewModel> {
        KusConversationViewModelFactory(
            KusUiServiceLocator.chatProvider(),
            KusUiServiceLocator.provideConversationRepository(),
            KusUiServiceLocator.provideNetworkLiveData(requireContext())
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = KusFragmentConversationBinding.inflate(inflater, container, false)
        val view = binding.root
        return view
    }

    override fun onResume() {
        super.onResume()
        binding.root.hideKeyboard()
        // Missing extras fall back to -1 and "-1". The extras are not cleared here, so the same
        // values reach openChat again on every resume.
        val notificationId = requireActivity().intent.extras?.getInt("pushNotificationId") ?: -1
        val conversationId = requireActivity().intent.extras?.getString("openConversationWithId") ?: "-1"
        viewModel.openChat(notificationId, conversationId)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Navigates to the conversation the view model picked, passing the default message from
        // the navigation arguments.
        viewModel.openConversationWithId.observe(viewLifecycleOwner, KusEventObserver {
            KusLog.kusLogDebug("Opening conversation with id $it")
            openChat(it, safeArgs.openNewConversationWithDefaultMessage)
        })

        val kusFragmentBinding = binding
        setupAppBar()
        val adapter = setupRecyclerView()

        // An empty list only hides the RecyclerView. The empty-state view is driven separately by
        // emptyChatHistory, so the two observers must agree to avoid a blank screen.
        viewModel.conversationList.observe(viewLifecycleOwner, Observer {
            if (it.isEmpty()) {
                kusFragmentBinding.rvConversation.remove()
            } else {
                kusFragmentBinding.rvConversation.show()
                adapter.submitList(it)
            }
        })

        viewModel.emptyChatHistory.observe(viewLifecycleOwner, Observer<Boolean> {
            if (it) {
                kusFragmentBinding.emptyChatView.root.show()
            } else {
                kusFragmentBinding.emptyChatView.root.remove()
            }
        })

        viewModel.hideNewConversationButton.observe(viewLifecycleOwner, Observer<Boolean> {
            if (it) {
                kusFragmentBinding.btnNewConversation.remove()
            } else {
                kusFragmentBinding.btnNewConversation.show()
            }
        })

        viewModel.hideNewConversationButtonInEmptyView.observe(viewLifecycleOwner, Observer<Boolean> {
            if (it) {
                kusFragmentBinding.emptyChatView.btnCreateConversation.remove()
            } else {
                kusFragmentBinding.emptyChatView.btnCreateConversation.show()
            }
        })

        viewModel.networkError.observe(viewLifecycleOwner, Observer<Boolean> {
            if (it) {
                kusFragmentBinding.noNetworkView.root.show()
            } else {
                kusFragmentBinding.noNetworkView.root.remove()
            }
        })

        // When offline, the main new-conversation button is disabled and dimmed to half opacity.
        // The create button inside the empty view is not disabled here.
        viewModel.networkConnected.observe(viewLifecycleOwner, Observer<Boolean> {
            if (it) {
                binding.conversationOfflineBanner.remove()
                binding.btnNewConversation.isEnabled = true
                binding.btnNewConversation.alpha = 1f
            } else {
                binding.conversationOfflineBanner.show()
                binding.btnNewConversation.isEnabled = false
                binding.btnNewConversation.alpha = .5f
            }
        })

        // A true reconnect event triggers a fresh fetch, the same call used by retry and
        // swipe-to-refresh.
        viewModel.tryReconnect.observe(viewLifecycleOwner, KusEventObserver {
            if (it) {
                viewModel.fetchConversations()
            }
        })

        binding.emptyChatView.btnCreateConversation.setOnClickListener {
            openChat()
        }

        binding.noNetworkView.retryConversation.setOnClickListener {
            viewModel.fetchConversations()
        }

        // Keeps the refresh spinner in step with the view model, because the refresh listener
        // below only starts a fetch and never stops the spinner.
        viewModel.swipeRefreshValue.observe(viewLifecycleOwner, Observer<Boolean> {
            kusFragmentBinding.conversationListSwipeRefresh.isRefreshing = it
        })

        binding.conversationListSwipeRefresh.setOnRefreshListener {
            KusLog.kusLogDebug("onRefresh called from KUS Conversation")
            viewModel.fetchConversations()
        }

        binding.btnNewConversation.setOnClickListener {
            openChat()
        }

        // Any availability other than KUS_ONLINE gives both create buttons the leave-a-message
        // label. For example, an offline or away state would not show the new-conversation text.
        viewModel.chatAvailability.observe(viewLifecycleOwner) { chatMode ->
            if (chatMode != KusChatAvailability.KUS_ONLINE) {
                binding.btnNewConversation.text = getString(R.string.kus_leave_a_message)
                binding.emptyChatView.btnCreateConversation.text = getString(R.string.kus_leave_a_message)
            } else {
                binding.btnNewConversation.text = getString(R.string.kus_new_conversation)
                binding.emptyChatView.btnCreateConversation.text = getString(R.string.kus_new_conversation)
            }
        }

        // A null or blank greeting leaves the current text in place. motionToolbar is nullable
        // because it is not in every layout variant, so in those layouts this does nothing.
        viewModel.greetingText.observe(viewLifecycleOwner) { teamGreeting ->
            if (teamGreeting.isNullOrBlank().not()) {
                binding.motionToolbar?.greeting?.text = teamGreeting
            }
        }

        viewModel.waitingText.observe(viewLifecycleOwner) { teamWaiting ->
            if (teamWaiting.isNullOrBlank().not()) {
                binding.motionToolbar?.waiting?.text = teamWaiting
            }
        }

        viewModel.dranebexBranding.observe(viewLifecycleOwner) { isKusBrandingVisible ->
            if (isKusBrandingVisible) {
                binding.dranebexWatermark.show()
            } else {
                binding.dranebexWatermark.remove()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * Builds the list adapter. Its item listener opens the tapped conversation by id, and a
     * vertical divider is added between rows. The adapter is returned so the conversationList
     * observer can submit new lists to it.
     */
    private fun setupRecyclerView(): KusAdapter {

        val listener = object : KusConversationItemViewHolder.ConversationItemListener {
            override fun onClick(conversation: KusUIConversation) {
                openChat(conversation.id)
            }
        }

        val adapter = KusAdapter.createInstance(KusConversationItemView(listener, viewLifecycleOwner))
        binding.rvConversation.addItemDecoration(
            DividerItemDecoration(
                context,
                LinearLayout.VERTICAL
            )
        )
        binding.rvConversation.adapter = adapter
        return adapter
    }

    /**
     * The min view, when the layout has one, closes the whole host activity instead of popping a
     * fragment.
     */
    private fun setupAppBar() {
        binding.min?.setOnClickListener {
            requireActivity().finish()
        }

        binding.appbarLayout.background = null

        // This observer also writes the greeting text, so whichever of this and greetingText fires
        // last decides what is shown.
        viewModel.chatSettingLiveData.observe(viewLifecycleOwner) { kusChatSetting ->
            kusChatSetting?.let {
                // The team header is only shown in portrait
                if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    binding.motionToolbar?.teamAvatar?.setAvatarView(
                        kusChatSetting.teamName,
                        kusChatSetting.teamIconUrl
                    )
                    binding.motionToolbar?.greeting?.text = kusChatSetting.greeting
                }
                // The title is set in every orientation, unlike the avatar and greeting above it.
                binding.title?.text = kusChatSetting.teamName
            }
        }

    }

    /**
     * The two create buttons call this with no arguments, while list items pass a conversation id.
     * The default message comes only from the openConversationWithId path.
     */
    private fun openChat(
        conversationId: String? = null,
        defaultMessage: String? = null
    ) {
        try {
            val action = KusConversationFragmentDirections.actionOpenConversation(
                conversationId,
                defaultMessage
            )
            // launchSingleTop keeps a second copy of the chat destination off the back stack when
            // it is already on top.
            findNavController().navigate(action, navOptions { launchSingleTop = true })
        } catch (e: Exception) {
            // Navigation errors are logged and swallowed, so a failed navigate leaves the user on
            // the list. An example is an action the current destination does not own, as after a
            // fast double tap.
            KusLog.kusLogError("Error while navigating to conversation", e, true)
        }
    }

}

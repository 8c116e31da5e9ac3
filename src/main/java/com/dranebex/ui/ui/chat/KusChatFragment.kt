/*
 * Hosts the chat screen. Its view model is built from navigation arguments and service-locator
 * dependencies, and nearly every view is driven by observing that view model's LiveData. One
 * observer merges the message lists, survey, end and merge markers, typing indicator and quick
 * replies into a single row list for a multi-type adapter, then scrolls to the bottom after each
 * diff. User actions flow back through listener objects that either call the view model or
 * navigate to sheets and viewers. File picks return through onActivityResult, and a
 * multi-level-list choice returns through the back-stack entry's saved state.
 */
package com.dranebex.ui.ui.chat

import android.content.Intent
import android.os.Bundle
import android.provider.OpenableColumns
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dranebex.core.models.KusChatAvailability
import com.dranebex.core.models.chat.KusKObjectAction
import com.dranebex.core.models.chat.KusMLLChild
import com.dranebex.core.models.chat.KusMessageAction
import com.dranebex.core.models.chat.KusTypingIndicator
import com.dranebex.core.models.kb.KusKbArticle
import com.dranebex.ui.KusUiServiceLocator
import com.dranebex.ui.R
import com.dranebex.ui.adapters.KusAdapter
import com.dranebex.ui.adapters.KusItemView
import com.dranebex.ui.databinding.KusFragmentChatBinding
import com.dranebex.ui.databinding.KusItemKbDeflectBinding
import com.dranebex.ui.model.ChatMessageItemListener
import com.dranebex.ui.model.KusEventObserver
import com.dranebex.ui.model.KusQuickReply
import com.dranebex.ui.model.KusThumbnailFile
import com.dranebex.ui.model.KusUIChatEndedEvent
import com.dranebex.ui.model.KusUIChatMergedEvent
import com.dranebex.ui.model.KusUIChatMessage
import com.dranebex.ui.model.KusUIChatSatisfaction
import com.dranebex.ui.model.QuickReplyClickListener
import com.dranebex.ui.model.SatisfactionRatingItemListener
import com.dranebex.ui.ui.chat.input.KusChatInputView
import com.dranebex.ui.ui.chat.itemview.KbDeflectArticleItemView
import com.dranebex.ui.ui.chat.itemview.KbDeflectClickListener
import com.dranebex.ui.ui.chat.itemview.KusChatEndedItemViewHolder
import com.dranebex.ui.ui.chat.itemview.KusChatMergedItemView
import com.dranebex.ui.ui.chat.itemview.KusChatSatisfactionItemView
import com.dranebex.ui.ui.chat.itemview.KusOpenMergedConversationClickListener
import com.dranebex.ui.ui.chat.itemview.KusOtherChatMessageItemView
import com.dranebex.ui.ui.chat.itemview.KusQuickReplyItemView
import com.dranebex.ui.ui.chat.itemview.KusSelfChatMessageItemView
import com.dranebex.ui.ui.chat.itemview.KusTypingIndicatorItemViewHolder
import com.dranebex.ui.utils.extensions.remove
import com.dranebex.ui.utils.extensions.show
import com.dranebex.ui.utils.extensions.showToast

/**
 * The chat screen: the conversation's messages, the team's typing, the satisfaction survey, the
 * quick replies, and the input bar. A conversation id containing "new" starts a conversation with
 * the first message sent.
 */
internal class KusChatFragment : Fragment() {

    /**
     * These are the navigation arguments; conversationId and defaultMessage feed the view model
     * factory below.
     */
    private val args: KusChatFragmentArgs by navArgs()
    /**
     * _binding exists only between onCreateView and onDestroyView. The binding getter throws
     * NullPointerException if it is read outside that window, for example by a listener that fires
     * after the view is gone.
     */
    private var _binding: KusFragmentChatBinding? = null
    private val binding get() = _binding!!

    /**
     * The view model is created lazily on first access and is scoped to the fragment, not its
     * view, so it survives view recreation. Because the factory calls requireContext(), that first
     * access must happen while the fragment is attached.
     */
    private val viewModel: KusChatViewModel by viewModels {
        KusChatViewModelFactory(
            args.conversationId,
            args.defaultMessage,
            KusUiServiceLocator.chatProvider(),
            KusUiServiceLocator.provideChatMessageRepository(),
            KusUiServiceLocator.provideKbRepository(),
            KusUiServiceLocator.provideNetworkLiveData(requireContext())
        )
    }

    /**
     * The layout is inflated without attaching it; the fragment manager adds the returned root to
     * the container.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = KusFragmentChatBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // One adapter serves every row type. Each item view is given the model class it renders,
        // so the row list built below can mix messages, the survey, events, typing and quick
        // replies.
        val adapter = KusAdapter.createInstance(
            KusSelfChatMessageItemView(messageListener),
            KusOtherChatMessageItemView(messageListener, viewLifecycleOwner),
            KusChatSatisfactionItemView(satisfactionListener),
            KusChatMergedItemView(mergedListener),
            KusQuickReplyItemView(quickReplyListener),
            KbDeflectItemView(kbDeflectListener),
            TypingItemView(),
            EndedItemView()
        )
        // stackFromEnd fills the list from the bottom, so a short conversation sits just above the
        // input bar.
        binding.rvChat.layoutManager = LinearLayoutManager(requireContext()).apply { stackFromEnd = true }
        binding.rvChat.adapter = adapter

        // Minimising finishes the whole hosting activity, not just this screen.
        binding.chatAppBar.chatMin.setOnClickListener { requireActivity().finish() }
        binding.chatAppBar.endChat.setOnClickListener {
            // Does nothing while the conversation has no loaded data or no id.
            viewModel.conversation.value?.dataOrNull?.id?.let {
                findNavController().navigate(KusChatFragmentDirections.showEndChatBottomSheet(it))
            }
        }
        binding.btnNewConversation.setOnClickListener {
            // Reopens this screen with the id "new_conversation". That id contains "new", so a
            // fresh conversation starts on the first send.
            findNavController().navigate(KusChatFragmentDirections.actionOpenNewConversation("new_conversation", null))
        }
        binding.chatSwiperefresh.setOnRefreshListener { viewModel.retryFetchConversation() }
        binding.inputView.setListener(inputListener)

        // The list diff ends on a later pass of the main thread, when the view may be gone.
        val list = binding.rvChat
        // Row order is fixed: server messages, local messages, survey, ended marker, merge marker,
        // typing indicator and quick replies last. Example: three messages, a survey and a typing
        // indicator give five rows, and the scroll goes to position 4.
        viewModel.chatUiData.observe(viewLifecycleOwner) { data ->
            val rows = mutableListOf<Any>()
            data.chatMessages?.let(rows::addAll)
            data.localMessages?.let(rows::addAll)
            data.satisfaction?.let(rows::add)
            // isChatEnded is nullable, and only an explicit true adds the marker. A new
            // KusUIChatEndedEvent is created each time, which EndedItemView treats as the same
            // item.
            if (data.isChatEnded == true) rows.add(KusUIChatEndedEvent())
            data.conversationMergeId?.let { rows.add(KusUIChatMergedEvent(it)) }
            data.typingIndicator?.let(rows::add)
            data.quickReply?.let(rows::add)
            // The scroll runs in submitList's commit callback, after the diff is applied, so the
            // last index exists. An empty list skips the scroll because position -1 is invalid.
            adapter.submitList(rows) { if (rows.isNotEmpty()) list.scrollToPosition(rows.size - 1) }
        }
        // A null user passes a null name and URL to the avatar and clears the title.
        viewModel.avatarView.observe(viewLifecycleOwner) { user ->
            binding.chatAppBar.chatTeamAvatar.setAvatarView(user?.displayName, user?.avatarUrl)
            binding.chatAppBar.chatTitle.text = user?.displayName
        }
        viewModel.waitingText.observe(viewLifecycleOwner) { binding.chatAppBar.chatWaiting.text = it }
        viewModel.shouldHideWaitingLabel.observe(viewLifecycleOwner) { hide ->
            if (hide) binding.chatAppBar.chatWaiting.remove() else binding.chatAppBar.chatWaiting.show()
        }
        viewModel.endChatButtonEnabled.observe(viewLifecycleOwner) { enabled ->
            if (enabled) binding.chatAppBar.endChat.show() else binding.chatAppBar.endChat.remove()
        }
        // Any value other than KUS_ONLINE, including null, shows the offline image.
        viewModel.chatAvailability.observe(viewLifecycleOwner) { availability ->
            if (availability == KusChatAvailability.KUS_ONLINE) binding.offlineImage.remove() else binding.offlineImage.show()
        }
        // The new-conversation button and the input bar are mutually exclusive: exactly one is
        // shown at a time.
        viewModel.hideNewConversationButton.observe(viewLifecycleOwner) { hide ->
            if (hide) {
                binding.newConversationBtnLayout.remove()
                binding.inputView.show()
            } else {
                binding.newConversationBtnLayout.show()
                binding.inputView.remove()
            }
        }
        viewModel.networkConnected.observe(viewLifecycleOwner) { connected ->
            if (connected) binding.offlineBanner.root.remove() else binding.offlineBanner.root.show()
        }
        // A true reconnect event refetches the conversation, just as pull-to-refresh does; false
        // does nothing.
        viewModel.tryReconnect.observe(viewLifecycleOwner, KusEventObserver { if (it) viewModel.retryFetchConversation() })
        viewModel.swipeRefreshValue.observe(viewLifecycleOwner) { binding.chatSwiperefresh.isRefreshing = it }
        // The view model reports a disabled state, so the flag is inverted for the input view.
        viewModel.sendButtonDisabled.observe(viewLifecycleOwner) { binding.inputView.setSendEnabled(!it) }
        viewModel.inputAttachments.observe(viewLifecycleOwner) { binding.inputView.setAttachments(it) }
        viewModel.dranebexBranding.observe(viewLifecycleOwner) { show ->
            if (show) binding.dranebexWatermark.show() else binding.dranebexWatermark.remove()
        }
        // The event carries a string resource id, which is resolved to text here.
        viewModel.showOfflineErrorToast.observe(viewLifecycleOwner, KusEventObserver { requireContext().showToast(getString(it)) })
        viewModel.showSatisfactionConfirmation.observe(viewLifecycleOwner, KusEventObserver {
            findNavController().navigate(KusChatFragmentDirections.Showsatisfactionconfirmation())
        })
        // A survey without a question navigates nowhere. changeFeedbackClicked builds the same
        // arguments, so the two must change together. A missing conversation id or answer is
        // passed as an empty string.
        viewModel.showSatisfactionFeedback.observe(viewLifecycleOwner, KusEventObserver { satisfaction ->
            val question = satisfaction.question ?: return@KusEventObserver
            findNavController().navigate(
                KusChatFragmentDirections.showSatisfactionResponseBottomSheet(
                    satisfaction.id, question.id, question.prompt, viewModel.conversation.value?.dataOrNull?.id.orEmpty(),
                    satisfaction.answer?.answer.orEmpty()
                )
            )
        })
        // The event supplies both the permission string and the request code.
        viewModel.requestPermissionEvent.observe(viewLifecycleOwner, KusEventObserver {
            requestPermissions(arrayOf(it.manifestString), it.permissionCode)
        })
        // The attach picker's intent is relayed back here through the view model. Its result
        // arrives in onActivityResult.
        viewModel.startIntentEvent.observe(viewLifecycleOwner, KusEventObserver {
            @Suppress("DEPRECATION")
            startActivityForResult(it.intent, it.permissionCode)
        })
        // The multi-level-list choice is read from this back-stack entry's saved state under
        // MLL_SELECTION. A null back-stack entry skips this wiring entirely.
        findNavController().currentBackStackEntry?.savedStateHandle?.let { stateHandle ->
            // The handled selection is set to null (not removed, which would detach this LiveData
            // from later selections), so a recreated view does not send it again.
            stateHandle.getLiveData<KusMLLChild?>(MLL_SELECTION).observe(viewLifecycleOwner) { child ->
                if (child == null) return@observe
                stateHandle.set<KusMLLChild?>(MLL_SELECTION, null)
                viewModel.mllOptionSelected(child)
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        // Proceeds whenever the result carries a Uri, whatever the request or result code. A
        // cancelled pick normally carries no Uri and stops here.
        val uri = data?.data ?: return
        val resolver = requireContext().contentResolver
        val type = resolver.getType(uri)
        // A MIME type starting with "image", such as image/png, gives an Image thumbnail with no
        // preview yet. Any other or unknown type gives a Document.
        val file = if (type?.startsWith("image") == true) KusThumbnailFile.Image(uri, null) else KusThumbnailFile.Document(uri)
        // The name, type and size that the thumbnail shows and the upload sends.
        file.fileType = type
        // Indexes 0 and 1 follow the projection order: display name, then size. A null cursor or
        // an empty result leaves the name and size unset.
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use {
            if (it.moveToFirst()) {
                file.fileName = it.getString(0)
                file.fileSize = it.getLong(1)
                // Example: 1,234,567 bytes is shown as about 1.2 MB in the device locale.
                file.displayFileSize = Formatter.formatShortFileSize(requireContext(), file.fileSize)
            }
        }
        viewModel.attachDocument(file)
    }

    /**
     * Marks the conversation read every time the screen returns to the foreground.
     */
    override fun onResume() {
        super.onResume()
        viewModel.markRead()
    }

    /**
     * Clears the binding so the destroyed view hierarchy is not kept alive; the view model
     * outlives it.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * Placed in onDestroy rather than onDestroyView, so the view model's teardown runs once per
     * fragment, not on every view recreation.
     */
    override fun onDestroy() {
        viewModel.onDestroy()
        super.onDestroy()
    }

    private val inputListener = object : KusChatInputView.Listener {
        override fun textChanged(text: String?) = viewModel.textChanged(text)
        override fun sendClicked() {
            // Pushes the current text again before sending, so the view model sends what is on
            // screen. Clearing the field afterwards fires textChanged with an empty string.
            viewModel.textChanged(binding.inputView.text)
            viewModel.sendClicked()
            binding.inputView.clear()
        }
        override fun attachClicked() {
            val intent = Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "application/pdf", "text/plain"))
            viewModel.startIntent(com.dranebex.ui.ui.chat.input.KusStartIntent(intent, ATTACH_REQUEST))
        }
        override fun removeClicked(thumbnailFile: KusThumbnailFile) = viewModel.removeAttachment(thumbnailFile)
    }

    private val messageListener = object : ChatMessageItemListener {
        // Long presses on message text are ignored on this screen.
        override fun onTextLongClicked(text: String?) {}
        override fun onImageClicked(imageUrl: String?) {
            // Image taps are dropped until the conversation has an id. A null URL is passed as an
            // empty string.
            val id = viewModel.conversation.value?.dataOrNull?.id ?: return
            findNavController().navigate(KusChatFragmentDirections.actionShowLargeImageviewer(id, imageUrl.orEmpty()))
        }
        override fun onAttachmentClicked(chatMessage: KusUIChatMessage) {
            // A message without an attachment link does nothing when tapped.
            val link = chatMessage.attachment?.link ?: return
            startActivity(Intent(Intent.ACTION_VIEW, android.net.Uri.parse(link)))
        }
        override fun onRetryClicked(tempChatMessage: KusUIChatMessage.SelfChatMessage) = viewModel.retryMessage(tempChatMessage)
    }

    private val satisfactionListener = object : SatisfactionRatingItemListener {
        override fun onRatingClicked(rating: Int, satisfaction: KusUIChatSatisfaction) =
            viewModel.submitSatisfactionRating(rating, satisfaction)
        override fun changeFeedbackClicked(satisfaction: KusUIChatSatisfaction) {
            val question = satisfaction.question ?: return
            findNavController().navigate(
                KusChatFragmentDirections.showSatisfactionResponseBottomSheet(
                    satisfaction.id, question.id, question.prompt, viewModel.conversation.value?.dataOrNull?.id.orEmpty(),
                    satisfaction.answer?.answer.orEmpty()
                )
            )
        }
    }

    private val mergedListener = object : KusOpenMergedConversationClickListener {
        // Opens the merged-into conversation in a new instance of this screen, with no default
        // message.
        override fun openMergedConversation(conversationId: String) {
            findNavController().navigate(KusChatFragmentDirections.actionOpenNewConversation(conversationId, null))
        }
    }

    private val quickReplyListener = object : QuickReplyClickListener {
        override fun chipSelected(action: KusMessageAction) = viewModel.sendQuickReply(action)
        // Follow-up chips pass the quick reply's articles along with the action.
        override fun kbChipSelected(action: KusMessageAction, quickReply: KusQuickReply) =
            viewModel.kbDeflectFollowupClicked(action, quickReply.articles)
        override fun mllChipSelected(child: KusMLLChild, quickReply: KusQuickReply) {
            // The chosen option opens in a bottom sheet; the final selection returns through the
            // saved-state observer in onViewCreated.
            findNavController().navigate(KusChatFragmentDirections.showMLLBottomSheet(child))
        }
        override fun kObjectSelected(action: KusKObjectAction) = viewModel.kObjectSelected(action)
    }

    private val kbDeflectListener = object : KbDeflectClickListener {
        override fun onArticleClicked(article: KusKbArticle) {
            // Reports the visit to the view model first, then opens the article by its id and
            // knowledge-base id.
            viewModel.visitKbArticle(article)
            findNavController().navigate(KusChatFragmentDirections.showKbDeflectArticle(article.id, article.knowledgeBaseId))
        }
    }

    /** A help-centre deflection: the team's text and the suggested articles. */
    private class KbDeflectItemView(private val listener: KbDeflectClickListener) :
        KusItemView<KusUIChatMessage.KbDeflectChatMessage, KbDeflectItemView.Holder>(KusUIChatMessage.KbDeflectChatMessage::class.java) {
        class Holder(val binding: KusItemKbDeflectBinding) : RecyclerView.ViewHolder(binding.root)

        override fun createViewHolder(parent: ViewGroup) =
            Holder(KusItemKbDeflectBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        /**
         * A nested adapter is created on every bind, so a recycled row drops its previous
         * articles. A null article list shows no articles.
         */
        override fun bindViewHolder(model: KusUIChatMessage.KbDeflectChatMessage, viewHolder: Holder) {
            viewHolder.binding.agentAvatar.setAvatarView(model.user?.displayName, model.user?.avatarUrl)
            viewHolder.binding.tvMessage.text = model.message
            viewHolder.binding.tvFollowup.text = model.followupText
            viewHolder.binding.rvArticles.layoutManager = LinearLayoutManager(viewHolder.itemView.context)
            viewHolder.binding.rvArticles.adapter = KusAdapter.createInstance(KbDeflectArticleItemView(listener))
                .also { it.submitList(model.articles.orEmpty()) }
        }

        override fun getFeedItemType() = R.layout.kus_item_kb_deflect
        /**
         * Rows match by message id; content comparison uses the model's equals.
         */
        override fun areItemsTheSame(oldItem: KusUIChatMessage.KbDeflectChatMessage, newItem: KusUIChatMessage.KbDeflectChatMessage) = oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: KusUIChatMessage.KbDeflectChatMessage, newItem: KusUIChatMessage.KbDeflectChatMessage) = oldItem == newItem
    }

    private class TypingItemView : KusItemView<KusTypingIndicator, KusTypingIndicatorItemViewHolder>(KusTypingIndicator::class.java) {
        override fun createViewHolder(parent: ViewGroup) = KusTypingIndicatorItemViewHolder.from(parent)
        override fun bindViewHolder(model: KusTypingIndicator, viewHolder: KusTypingIndicatorItemViewHolder) = viewHolder.bind(model)
        override fun getFeedItemType() = R.layout.kus_item_agent_typing
        /**
         * Always true, so a new typing indicator updates the existing row instead of replacing it.
         */
        override fun areItemsTheSame(oldItem: KusTypingIndicator, newItem: KusTypingIndicator) = true
        override fun areContentsTheSame(oldItem: KusTypingIndicator, newItem: KusTypingIndicator) = oldItem == newItem
    }

    private class EndedItemView : KusItemView<KusUIChatEndedEvent, KusChatEndedItemViewHolder>(KusUIChatEndedEvent::class.java) {
        override fun createViewHolder(parent: ViewGroup) = KusChatEndedItemViewHolder.from(parent)
        override fun bindViewHolder(model: KusUIChatEndedEvent, viewHolder: KusChatEndedItemViewHolder) = viewHolder.bind(model)
        override fun getFeedItemType() = R.layout.kus_item_chat_ended
        /**
         * Any two ended events count as the same row, so rebuilding the list never animates a
         * replacement.
         */
        override fun areItemsTheSame(oldItem: KusUIChatEndedEvent, newItem: KusUIChatEndedEvent) = true
        override fun areContentsTheSame(oldItem: KusUIChatEndedEvent, newItem: KusUIChatEndedEvent) = oldItem == newItem
    }

    private companion object {
        /**
         * The saved-state key under which the multi-level-list choice is read and then reset.
         */
        const val MLL_SELECTION = "mllSelection"
        /**
         * The request code sent with the attach intent.
         */
        const val ATTACH_REQUEST = 41
    }
}

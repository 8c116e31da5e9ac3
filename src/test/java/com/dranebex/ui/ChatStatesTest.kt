package com.dranebex.ui

import android.app.Dialog
import android.app.NotificationManager
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.NotificationCompat
import com.dranebex.core.ChatCoreTest
import com.dranebex.core.KusServiceLocator
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.KusWidgetType
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.repository.chat.KusConversationRepository
import com.dranebex.ui.ChatScreens.api
import com.dranebex.ui.ChatScreens.awaitSetUp
import com.dranebex.ui.ChatScreens.clickText
import com.dranebex.ui.ChatScreens.launch
import com.dranebex.ui.ChatScreens.newConversation
import com.dranebex.ui.ChatScreens.pumpUntil
import com.dranebex.ui.ChatScreens.reachable
import com.dranebex.ui.ChatScreens.texts
import com.dranebex.ui.activities.KusMainActivity
import com.dranebex.ui.ui.chat.input.KusChatInputView
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The chat's states: ended by the user, merged, disabled, offline, and what the realtime events
 * do to the screens, from the program's start against the chat stand-ins.
 */
@RunWith(RobolectricTestRunner::class)
class ChatStatesTest {

    private val dranebex get() = Dranebex.getInstance()

    @Test
    fun userEndsTheChatFromTheChatScreen() {
        awaitSetUp()
        setting("closableChat", true)
        val (activity, id) = chatScreenWith("Please close my chat")
        val endChat = activity.findViewById<View>(R.id.end_chat)
        pumpUntil { endChat.isShown }
        reachable(activity, R.id.end_chat).performClick()
        var sheet: Dialog? = null
        pumpUntil { sheet = ShadowDialog.getLatestDialog(); sheet?.findViewById<View>(R.id.endChat)?.isShown == true }
        reachable(sheet!!.window!!.decorView, R.id.bottomSheetTitle)
        reachable(sheet!!.window!!.decorView, R.id.endChat).performClick()
        pumpUntil { activity.findViewById<View>(R.id.tv_chat_ended_message)?.isShown == true }
        reachable(activity, R.id.tv_chat_ended_message)
        assertFalse(sheet!!.isShowing)
        assertFalse(endChat.isShown)
        assertEquals("customer_ended", api.conversation(id).getAsJsonObject("attributes").get("lockReason").asString)
    }

    @Test
    fun existingConversationOpenedWhileTheSettingsLoadOffersEndChat() {
        awaitSetUp()
        dranebex.logOut()
        runBlocking { newConversation("Can you close this one?") }
        dranebex.open(KusWidgetType.CHAT_ONLY)
        val list = launch()
        pumpUntil({ texts(list) }) { "Can you close this one?" in texts(list) }
        // The part fetches its settings again as the chat opens; the conversation is known already.
        setting("closableChat", true)
        clickText(list, "Can you close this one?")
        pumpUntil { list.findViewById<View>(R.id.end_chat)?.isShown == true }
    }

    @Test
    fun mergedConversationLeadsToTheOneItWasMergedInto() {
        awaitSetUp()
        val (activity, source) = chatScreenWith("My first question")
        val target = runBlocking { newConversation("My other question") }
        api.agentMerges(source, target.id)
        pumpUntil { activity.findViewById<View>(R.id.btn_open_conversation)?.isShown == true }
        reachable(activity, R.id.tv_chat_merged_message)
        reachable(activity, R.id.btn_open_conversation).performClick()
        pumpUntil({ texts(activity) }) { "My other question" in texts(activity) }
        assertFalse("My first question" in texts(activity))
    }

    @Test
    fun disabledChatOpensTheDisabledScreen() {
        awaitSetUp()
        setting("enabled", false)
        dranebex.open()
        val activity = launch()
        pumpUntil { activity.findViewById<View>(R.id.no_network_view)?.isShown == false }
        val disabled = activity.findViewById<View>(R.id.chat_disabled)
        assertTrue(disabled.isShown)
        reachable(activity, R.id.unavailable_greeting_message)
        assertFalse(activity.findViewById<View>(R.id.kus_bottom_navigation_view).isShown)
        (disabled.parent as View).findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.close_chat, 0)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun retryOnTheUnreachableChatScreenStartsTheChatOnceItsSettingsLoad() {
        awaitSetUp()
        val id = runBlocking { newConversation("Still waiting") }.id
        synchronized(api) { api.settings.addProperty("enabled", "unreadable") }
        KusServiceLocator.chatSettingRepository?.clear()
        dranebex.open(KusWidgetType.KB_ONLY)
        val activity = launch()
        pumpUntil { activity.findViewById<View>(R.id.no_network_view)?.isShown == true }
        // As after a start whose settings could not be read: no conversation is known yet.
        (KusServiceLocator::class.java.getDeclaredField("conversationRepository").apply { isAccessible = true }
            .get(null) as KusConversationRepository).clear()
        setting("enabled", true)
        reachable(activity, R.id.retry_conversation).performClick()
        pumpUntil { id in ChatScreens.chat.observeActiveConversationIds().value.orEmpty() }
    }

    @Test
    fun networkMonitorShowsTheOfflineBannersAndTheListRefetchesWhenBackOnline() {
        awaitSetUp()
        // The network monitor lives as long as the process; Robolectric drops earlier tests'
        // network callbacks, so this test's screens register a new one, as at a process start.
        KusUiServiceLocator::class.java.getDeclaredField("networkMonitor").apply { isAccessible = true }.set(null, null)
        dranebex.logOut()
        dranebex.open(KusWidgetType.CHAT_ONLY)
        val list = launch()
        val empty = list.findViewById<View>(R.id.empty_chat_view)
        pumpUntil { empty.isShown }
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val callbacks = shadowOf(connectivity).networkCallbacks
        val banner = list.findViewById<View>(R.id.conversation_offline_banner)
        callbacks.forEach { it.onLost(connectivity.activeNetwork!!) }
        pumpUntil { banner.isShown }
        reachable(list, R.id.conversation_offline_banner)
        assertFalse(list.findViewById<View>(R.id.btn_new_conversation).isEnabled)

        // Meanwhile the server ends the session: the list's fetch when back online fails.
        api.revokeTokens()
        callbacks.forEach { it.onAvailable(connectivity.activeNetwork!!) }
        val noNetwork = list.findViewById<View>(R.id.no_network_view)
        pumpUntil { noNetwork.isShown }
        assertFalse(banner.isShown)
        reachable(list, R.id.error_title)
        reachable(list, R.id.retry_conversation).performClick()
        pumpUntil { empty.isShown && !noNetwork.isShown }

        reachable(list, R.id.btn_create_conversation).performClick()
        pumpUntil { list.findViewById<View>(R.id.input_view)?.isShown == true }
        val chatBanner = generateSequence(list.findViewById<View>(R.id.rv_chat)) { it.parent as? View }
            .firstNotNullOf { it.findViewById<View>(R.id.offline_banner) }
        callbacks.forEach { it.onLost(connectivity.activeNetwork!!) }
        pumpUntil { chatBanner.isShown }
        reachable(chatBanner, R.id.offline_banner)
        callbacks.forEach { it.onAvailable(connectivity.activeNetwork!!) }
        pumpUntil { !chatBanner.isShown }
    }

    @Test
    fun realtimeEventsOfAnotherConversationRaiseNotificationsWhileAChatIsOpen() {
        awaitSetUp()
        val other = runBlocking { newConversation("About my car") }
        val (activity, id) = chatScreenWith("About my pay")
        val notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
        fun text(conversationId: String) =
            notifications.getNotification(conversationId.hashCode())?.extras?.getCharSequence(NotificationCompat.EXTRA_TEXT)?.toString()

        api.agentMessage(other.id, "Your car is fine")
        pumpUntil { text(other.id) == "Your car is fine" }
        assertEquals("Alex from support", notifications.getNotification(other.id.hashCode()).extras
            .getCharSequence(NotificationCompat.EXTRA_TITLE).toString())
        api.agentEnds(other.id)
        pumpUntil { text(other.id) == "How did we do?" }

        api.agentMessage(id, "Your pay is on its way")
        pumpUntil({ texts(activity) }) { "Your pay is on its way" in texts(activity) }
        pumpUntil { activity.findViewById<TextView>(R.id.chat_title).text.toString() == "Alex from support" }
        assertNull(text(id))
    }

    @After
    fun closeScreens() {
        setting("closableChat", false)
        setting("enabled", true)
        ChatScreens.closeScreens()
    }

    /** Changes a chat setting on the server and drops the part's copy, which it fetches again. */
    private fun setting(name: String, value: Boolean) {
        synchronized(api) { api.settings.addProperty(name, value) }
        KusServiceLocator.chatSettingRepository?.clear()
    }

    /** Opens a new conversation and sends its first message from the chat screen. */
    private fun chatScreenWith(text: String): Pair<KusMainActivity, String> {
        var created: KusResult<KusConversation>? = null
        dranebex.openNewConversation { created = it }
        val activity = launch()
        pumpUntil { activity.findViewById<KusChatInputView>(R.id.input_view)?.isShown == true }
        (reachable(activity, R.id.etTypeMessage) as TextView).text = text
        reachable(activity, R.id.btnSendMessage).performClick()
        pumpUntil { created != null }
        return activity to created!!.dataOrNull!!.id
    }

    companion object {
        @BeforeClass @JvmStatic
        fun startServers() = ChatCoreTest.startServers()

        @AfterClass @JvmStatic
        fun stopServers() = ChatCoreTest.stopServers()
    }
}

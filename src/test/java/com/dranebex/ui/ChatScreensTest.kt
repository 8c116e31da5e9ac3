/*
 * Robolectric tests that drive the chat part's screens from end to end. Each test waits for setup
 * through awaitSetUp, asks the Dranebex singleton to open a widget or a conversation, launches the
 * activity, and then polls with pumpUntil until the expected text or view state appears. The api
 * object plays the agent side, sending messages, typing and ending chats, and it also reads back
 * what the screens sent to the server. The servers are started once for the whole class by
 * ChatCoreTest, so every test talks to the same running servers. ChatScreens.closeScreens runs
 * after every test.
 */
package com.dranebex.ui

import android.app.Dialog
import android.app.NotificationManager
import android.graphics.Rect
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.core.app.NotificationCompat
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dranebex.core.ChatCoreTest
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.KusWidgetType
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.TextPreview
import com.driver.fcm.AppMessagingService
import com.dranebex.ui.model.KusUIChatMessage
import com.dranebex.ui.model.KusUIConversation
import com.google.firebase.messaging.RemoteMessage
import com.dranebex.ui.ChatScreens.api
import com.dranebex.ui.ChatScreens.awaitSetUp
import com.dranebex.ui.ChatScreens.clickText
import com.dranebex.ui.ChatScreens.launch
import com.dranebex.ui.ChatScreens.newConversation
import com.dranebex.ui.ChatScreens.pubSub
import com.dranebex.ui.ChatScreens.pumpUntil
import com.dranebex.ui.ChatScreens.reachable
import com.dranebex.ui.ChatScreens.texts
import com.dranebex.ui.ui.chat.input.KusChatInputView
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Base64

/**
 * The chat part's screens, opened as the host app opens them once MainApplication has started the
 * part (Dranebex.open and its siblings), against the stand-ins of its REST API and pub/sub service.
 */
@RunWith(RobolectricTestRunner::class)
class ChatScreensTest {

    /**
     * The instance is read again through Dranebex.getInstance on every access rather than being
     * stored once in a field.
     */
    private val dranebex get() = Dranebex.getInstance()

    /**
     * Walks the three widget types in turn. CHAT_KB shows the bottom navigation with the knowledge
     * base tab selected, and an agent reply to a conversation created behind the screen puts a
     * badge on the chat tab. CHAT_ONLY and KB_ONLY hide the navigation. Last,
     * openConversationWithId reports the same conversation whose id it was given.
     */
    @Test
    fun openShowsEachWidgetWithItsNavigation() {
        awaitSetUp()
        dranebex.open(KusWidgetType.CHAT_KB)
        val both = launch()
        val nav = both.findViewById<BottomNavigationView>(R.id.kus_bottom_navigation_view)
        // The selected tab is checked only after the knowledge base content has come in, so the
        // check does not run against a screen that has not loaded yet.
        pumpUntil { "Payments" in texts(both) }
        assertEquals(R.id.kus_kb_navigation, nav.selectedItemId)
        assertTrue(nav.isShown)
        // runBlocking holds the test thread until the block returns the created conversation, so
        // the agent message below has a conversation to go to.
        val conversation = runBlocking { newConversation("Badge please") }
        api.agentMessage(conversation.id, "Here is your answer")
        // The chat tab is not the selected one, so the badge is the only sign of the reply here.
        // getBadge returns null until a badge has been created, which the null-safe compare allows
        // for.
        pumpUntil { nav.getBadge(R.id.kus_chat_navigation)?.isVisible == true }

        dranebex.open(KusWidgetType.CHAT_ONLY)
        val chatOnly = launch()
        // The agent reply sent above now shows as text on the chat-only screen.
        pumpUntil({ texts(chatOnly) }) { "Here is your answer" in texts(chatOnly) }
        assertFalse(chatOnly.findViewById<View>(R.id.kus_bottom_navigation_view).isShown)

        dranebex.open(KusWidgetType.KB_ONLY)
        val kbOnly = launch()
        pumpUntil { "Trips" in texts(kbOnly) }
        assertFalse(kbOnly.findViewById<View>(R.id.kus_bottom_navigation_view).isShown)

        // openConversationWithId answers through a callback. The result is kept in a var, and the
        // test polls until that var is set.
        var opened: KusResult<KusConversation>? = null
        dranebex.openConversationWithId(conversation.id) { opened = it }
        pumpUntil { opened != null }
        assertEquals(conversation.id, opened!!.dataOrNull!!.id)
    }

    /**
     * Follows one conversation through its life. The user types and sends the first message, and
     * the server holds the conversation under that text. The agent types, answers and ends the
     * chat, and the user then rates it five and leaves a comment in the feedback sheet. Every step
     * waits on the screen or on the server's record before the next step acts.
     */
    @Test
    fun newConversationIsSentFromTheChatScreenAndTheAnswerShows() {
        awaitSetUp()
        var created: KusResult<KusConversation>? = null
        dranebex.openNewConversation("Tell us about your trip") { created = it }
        val activity = launch()
        pumpUntil { activity.findViewById<KusChatInputView>(R.id.input_view)?.isShown == true }
        // The field, attach and send as the user finds them on the laid-out screen.
        reachable(activity, R.id.ivAttachment)
        (reachable(activity, R.id.etTypeMessage) as TextView).text = "My trip from Monday is missing"
        // Calling texts on the single button gives just its label, so comparing the whole list
        // also proves the button holds no other text.
        assertEquals(listOf("Send"), texts(reachable(activity, R.id.btnSendMessage)))
        reachable(activity, R.id.btnSendMessage).performClick()
        // created is filled by the callback passed to openNewConversation, and this wait covers
        // the server round trip that the send click starts.
        pumpUntil { created != null }
        val id = created!!.dataOrNull!!.id
        // The server is asked which conversation it holds under the typed text. A match with the
        // callback's id ties the send on screen to that conversation.
        assertEquals(id, api.conversationIdTitled("My trip from Monday is missing"))
        pumpUntil { "My trip from Monday is missing" in texts(activity) }
        api.agentTyping(id)
        // agentTyping makes the server report the agent as typing, and the dot indicator is the
        // view expected to show it.
        pumpUntil { activity.findViewById<View>(R.id.dot_indicator)?.isShown == true }
        api.agentMessage(id, "We are looking into it")
        pumpUntil { "We are looking into it" in texts(activity) }
        // The returned id names the satisfaction record that the later checks read back from the
        // server.
        val satisfactionId = api.agentEnds(id)
        pumpUntil { activity.findViewById<View>(R.id.tv_chat_ended_message)?.isShown == true }

        // The rating form is waited for separately from the ended message before its icons are
        // used.
        pumpUntil { activity.findViewById<View>(R.id.iv_rating_5)?.isShown == true }
        // The user scrolls the form's icons into view.
        val rating = activity.findViewById<View>(R.id.iv_rating_5)
        // With immediate set to true, requestRectangleOnScreen asks the scrolling parents to bring
        // the whole icon into view at once. getGlobalVisibleRect returns true once some part of
        // the icon is on screen, so the click below acts on a visible icon.
        rating.requestRectangleOnScreen(Rect(0, 0, rating.width, rating.height), true)
        pumpUntil { rating.getGlobalVisibleRect(Rect()) }
        reachable(activity, R.id.iv_rating_5).performClick()
        // The rating reaches the server asynchronously, and the status moving to rated marks its
        // arrival. The value is expected to be 5 because the fifth icon was clicked.
        pumpUntil { api.satisfaction(satisfactionId).get("status").asString == "rated" }
        assertEquals(5, api.satisfaction(satisfactionId).get("rating").asInt)
        var sheet: Dialog? = null
        // ShadowDialog.getLatestDialog is read again on every poll until the newest dialog carries
        // the feedback field.
        pumpUntil { sheet = ShadowDialog.getLatestDialog(); sheet?.findViewById<View>(R.id.feedback) != null }
        assertEquals("What could we do better?", sheet!!.findViewById<TextView>(R.id.feedbackPrompt).text.toString())
        sheet!!.findViewById<TextView>(R.id.feedback).text = "Faster answers"
        // The sheet's views live in the dialog's own window, so reachable is given the dialog's
        // decor view rather than the activity.
        reachable(sheet!!.window!!.decorView, R.id.submit).performClick()
        pumpUntil { api.satisfaction(satisfactionId).get("status").asString == "commented" }
        // answers is read as raw JSON text, so the check only asks that the comment appears
        // somewhere in it.
        assertTrue(api.satisfaction(satisfactionId).get("answers").toString().contains("Faster answers"))
    }

    /**
     * A push shaped as Firebase delivers it goes through the app's own messaging service. The
     * service must post a notification under the hashCode of the conversation id, carrying the
     * agent's text. The notification's content intent must lead to a screen listing both messages.
     * A later onNewToken must register the new token for the conversation's channel.
     */
    @Test
    fun chatPushThroughTheAppsMessagingServiceOpensTheConversation() {
        awaitSetUp()
        val conversation = runBlocking { newConversation("Can I change my plan?") }
        val messageId = api.agentMessage(conversation.id, "Yes, from the settings")
        // The payload has a JSON:API shape. It gives the message id, body and direction, a session
        // relationship naming the conversation, and a sender that points into the included list,
        // where agent-1 carries a display name.
        val data = """{"type":"chat_message","id":"$messageId","attributes":{"body":"Yes, from the settings","direction":"out"},
            "relationships":{"session":{"data":{"type":"chat_session","id":"${conversation.id}"}},"sentBy":{"data":{"type":"user","id":"agent-1"}}}}"""
        val included = """[{"type":"user","id":"agent-1","attributes":{"displayName":"Sam"}}]"""
        // setupService creates the service and runs its onCreate, so onMessageReceived is called
        // on a started instance.
        Robolectric.setupService(AppMessagingService::class.java)
            .onMessageReceived(RemoteMessage.Builder("driver@fcm.googleapis.com").setData(mapOf("data" to data, "included" to included)).build())
        val app = RuntimeEnvironment.getApplication()
        // The notification id is the conversation id's hashCode, which lets the test find the
        // notification from the conversation alone.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(conversation.id.hashCode())
        assertEquals("Yes, from the settings", notification.extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString())
        // The notification's own intent is sent, as a tap on the notification would send it,
        // before the screen is launched.
        notification.contentIntent.send()
        val activity = launch()
        val rows = activity.findViewById<RecyclerView>(R.id.rv_chat).adapter as ListAdapter<*, *>
        // The conversation's earlier messages show with the pushed one.
        pumpUntil({ rows.currentList }) {
            // Each row is mapped to its message text, whichever side the message is on. Any other
            // kind of row maps to null and would break the equality, so the list must hold exactly
            // these two messages in this order.
            rows.currentList.map { (it as? KusUIChatMessage.SelfChatMessage)?.message ?: (it as? KusUIChatMessage.OtherChatMessage)?.message } ==
                listOf("Can I change my plan?", "Yes, from the settings")
        }

        // A new push token goes to the chat too, which registers it for its conversations' pushes.
        Robolectric.setupService(AppMessagingService::class.java).onNewToken("device-chat-1")
        // The channel name is cv- followed by the conversation id. pushChannels lists the channels
        // that the pub/sub server holds for the token.
        assertTrue("cv-" + conversation.id in pubSub.pushChannels("device-chat-1"))
    }

    /**
     * With no conversations, the chat-only list shows its create button. Once one conversation
     * exists, the list shows it and hides that button. A second conversation created later appears
     * only after a refresh, and the new conversation button then opens the chat input.
     */
    @Test
    fun conversationListShowsRowsEmptyStateAndRefreshes() {
        awaitSetUp()
        // logOut starts this test with a user who has no conversations yet, which the empty state
        // below depends on.
        dranebex.logOut()
        dranebex.open(KusWidgetType.CHAT_ONLY)
        val empty = launch()
        pumpUntil { empty.findViewById<View>(R.id.btn_create_conversation)?.isShown == true }
        reachable(empty, R.id.btn_create_conversation)
        // Finishing the empty screen leaves only the list launched next for the checks that
        // follow.
        empty.finish()

        runBlocking { newConversation("Where is my bonus?") }
        dranebex.open(KusWidgetType.CHAT_ONLY)
        val list = launch()
        pumpUntil({ texts(list) }) { "Where is my bonus?" in texts(list) }
        assertFalse(list.findViewById<View>(R.id.btn_create_conversation).isShown)
        // This conversation is created after the list has loaded, so only the refresh below can
        // bring it in.
        runBlocking { newConversation("And my second question") }
        // Calling setRefreshing on SwipeRefreshLayout does not notify its listener, so the
        // listener field is read by reflection and called directly.
        val refresh = list.findViewById<SwipeRefreshLayout>(R.id.conversationListSwipeRefresh)
        // The user's pull: SwipeRefreshLayout hands it to its listener
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        val rows = list.findViewById<RecyclerView>(R.id.rv_conversation).adapter as ListAdapter<*, *>
        pumpUntil({ rows.currentList }) {
            // containsAll allows other rows and any order. Rows without a text preview map to null
            // and do not affect the check.
            rows.currentList.map { ((it as KusUIConversation).preview as? TextPreview)?.text }.containsAll(
                listOf("Where is my bonus?", "And my second question"))
        }
        // When conversations exist, the list offers btn_new_conversation, while the empty state
        // above offered btn_create_conversation.
        reachable(list, R.id.btn_new_conversation).performClick()
        pumpUntil { list.findViewById<View>(R.id.input_view)?.isShown == true }
    }

    /**
     * Walks the knowledge base. A category leads to an article rendered in a WebView, and two back
     * presses return to the category list. The search bar then shows no state views before a
     * query, results for a query that matches, and the empty view for a query that matches
     * nothing.
     */
    @Test
    fun knowledgeBaseLeadsFromCategoriesToAnArticleAndSearches() {
        awaitSetUp()
        dranebex.open(KusWidgetType.KB_ONLY)
        val kb = launch()
        pumpUntil { "Trips" in texts(kb) }
        clickText(kb, "Trips")
        pumpUntil { "A trip is missing" in texts(kb) }
        clickText(kb, "A trip is missing")
        var web: WebView? = null
        // The article is loaded as data with a base URL, so the HTML to check is held by the
        // shadow's lastLoadDataWithBaseURL.
        pumpUntil { web = kb.findViewById(R.id.article_webview); web != null && shadowOf(web).lastLoadDataWithBaseURL != null }
        assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.contains("Keep location access on"))
        // Robolectric's WebView takes no frame (its engine sets it), so its measure is what shows.
        assertTrue(web!!.isShown && web!!.measuredHeight > 0)
        // onPageFinished is called by hand because Robolectric loads no page. The client then
        // loads a script URL, and the test cuts out the base64 text between atob(' and '), decodes
        // it, and checks only that the result is not blank.
        shadowOf(web).webViewClient.onPageFinished(web, null)
        val script = shadowOf(web).lastLoadedUrl
        val css = String(Base64.getDecoder().decode(script.substringAfter("atob('").substringBefore("')")))
        assertTrue(css.isNotBlank())

        // One press leaves the article and the next leaves the category, which should end on the
        // root list that shows Payments.
        kb.onBackPressedDispatcher.onBackPressed()
        kb.onBackPressedDispatcher.onBackPressed()
        pumpUntil { "Payments" in texts(kb) }
        reachable(kb, R.id.search_button).performClick()
        var search: SearchView? = null
        // The search bar is waited for until it has a height, because a view that has not yet been
        // measured reports zero.
        pumpUntil { search = kb.findViewById(R.id.search_bar); search is SearchView && search!!.height > 0 }
        // Nothing searched yet: neither the no-result view nor the failed-search view shows.
        val states = listOf("No articles found", "Try searching with other words.", "Could not connect", "Retry")
        assertEquals(emptyList<String>(), texts(kb).filter { it in states })
        // setQuery with submit set to true runs the search as a submitted query.
        search!!.setQuery("payday", true)
        pumpUntil { "When is payday" in texts(kb) }
        assertEquals(emptyList<String>(), texts(kb).filter { it in states })
        search!!.setQuery("snow chains", true)
        // This query matches no article, so the empty search view must show, along with its title.
        pumpUntil { kb.findViewById<View>(R.id.empty_search_view)?.isShown == true }
        assertEquals("No articles found", (reachable(kb, R.id.empty_title) as TextView).text.toString())
        reachable(kb, R.id.empty_description)
    }

    /**
     * Runs after every test, so the screens one test opened are closed before the next test
     * starts.
     */
    @After
    fun closeScreens() = ChatScreens.closeScreens()

    /**
     * The servers start once for the class rather than once per test.
     */
    companion object {
        @BeforeClass @JvmStatic
        fun startServers() = ChatCoreTest.startServers()

        @AfterClass @JvmStatic
        fun stopServers() = ChatCoreTest.stopServers()
    }
}

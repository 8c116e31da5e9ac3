/*
 * Drives the chat screens end to end under Robolectric against the servers that ChatCoreTest
 * starts once per class. Each test waits for setup, seeds conversations or agent messages through
 * api, builds KusMainActivity from the intent that a public call started, then pumps the main
 * looper with pumpUntil until the adapter lists or the server state match. The helpers read the
 * chat list's adapter contents (items, rows, rowTexts) rather than its views, since a RecyclerView
 * binds only the rows it lays out, and layOutTall is needed before reading or clicking row views.
 * PickedFiles answers the content queries for the files that the picker returns. closeScreens runs
 * after each test and tears down the activities that launch built.
 */
package com.dranebex.ui

import android.app.Activity
import android.app.Dialog
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import androidx.viewpager2.widget.ViewPager2
import com.driver.fcm.AppMessagingService
import com.dranebex.core.ChatCoreTest
import com.dranebex.core.DranebexCore
import com.dranebex.core.KusServiceLocator
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.KusWidgetType
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.ui.ChatScreens.api
import com.dranebex.ui.ChatScreens.awaitSetUp
import com.dranebex.ui.ChatScreens.clickText
import com.dranebex.ui.ChatScreens.launch
import com.dranebex.ui.ChatScreens.newConversation
import com.dranebex.ui.ChatScreens.pumpUntil
import com.dranebex.ui.ChatScreens.reachable
import com.dranebex.ui.ChatScreens.texts
import com.dranebex.ui.activities.KusMainActivity
import com.dranebex.ui.model.KusQuickReply
import com.dranebex.ui.model.KusUIChatMessage
import com.dranebex.ui.model.KusUIChatMessageState
import com.dranebex.ui.ui.imageviewer.KusLargeImage
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayInputStream

/**
 * The chat screen's content, from the program's start: an existing conversation's history (from
 * the list, and from a push as the app starts),
 * attachments and the image viewer, quick replies and the list picker, and retrying a failed send.
 */
@RunWith(RobolectricTestRunner::class)
class ChatConversationTest {

    /**
     * A getter, so every use reads whatever instance getInstance holds at that moment instead of
     * caching one.
     */
    private val dranebex get() = Dranebex.getInstance()

    @Test
    fun existingConversationOpenedFromTheListShowsItsHistory() {
        // Every test begins here, since the screens can load nothing until the settings fetch and
        // the pub/sub service both answer.
        awaitSetUp()
        // The customer's message is created directly through the chat provider, so it opens the
        // history, and the two agent messages follow it in order.
        val conversation = runBlocking { newConversation("My fuel card was declined") }
        api.agentMessage(conversation.id, "Which station was it?")
        api.agentMessage(conversation.id, "And at what time?")
        // The list row shows the conversation's last message, so the row is found by the second
        // agent text.
        val chat = openFromList("And at what time?")
        // Compares adapter contents rather than shown views, so rows off screen count too; on
        // timeout the current texts are reported.
        pumpUntil({ rowTexts(chat) }) {
            rowTexts(chat) == listOf("My fuel card was declined", "Which station was it?", "And at what time?")
        }
    }

    @Test
    fun conversationOpenedFromAPushAsTheAppStartsShowsItsHistory() {
        awaitSetUp()
        val conversation = runBlocking { newConversation("Can I drive on Sunday?") }
        val messageId = api.agentMessage(conversation.id, "Yes, from 8 am")
        // As when the push's tap starts the app: the chat's pub/sub client is not set up yet.
        KusServiceLocator.providePubNubService(DranebexCore.getInstance().context).resetPubnub()
        // The push payload holds the message resource under data and its sender under included,
        // and points at the conversation through relationships.session.
        val data = """{"type":"chat_message","id":"$messageId","attributes":{"body":"Yes, from 8 am","direction":"out"},
            "relationships":{"session":{"data":{"type":"chat_session","id":"${conversation.id}"}},"sentBy":{"data":{"type":"user","id":"agent-1"}}}}"""
        // The messaging service is built and called directly, as a push arrives with no activity
        // running.
        Robolectric.setupService(AppMessagingService::class.java).onMessageReceived(RemoteMessage.Builder("driver@fcm.googleapis.com")
            .setData(mapOf("data" to data, "included" to """[{"type":"user","id":"agent-1","attributes":{"displayName":"Sam"}}]""")).build())
        // The notification is looked up by the conversation id's hashCode, and firing its content
        // intent starts the activity that launch then builds.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
            .getNotification(conversation.id.hashCode()).contentIntent.send()
        val chat = launch()
        pumpUntil({ rowTexts(chat) }) { rowTexts(chat) == listOf("Can I drive on Sunday?", "Yes, from 8 am") }
    }

    @Test
    fun imageAndDocumentArePickedUploadedAndTheImageOpensFullScreen() {
        awaitSetUp()
        // startConversation leaves the chat screen open on a conversation that has an id before
        // anything is attached.
        val (chat, _) = startConversation("Here is my receipt")
        // Registers the provider so that the name and size queries for the picked URIs reach
        // PickedFiles.
        Robolectric.setupContentProvider(PickedFiles::class.java, PickedFiles.AUTHORITY)
        // Both files are queued as thumbnails first, so that one tap on send sends them together.
        val image = pick(chat, "receipt.png", byteArrayOf(-119, 80, 78, 71, 1, 2, 3))
        val document = pick(chat, "statement.pdf", "%PDF-1.4 statement".toByteArray())
        reachable(chat, R.id.btnSendMessage).performClick()

        var sent: List<KusUIChatMessage> = emptyList()
        // sent is filled inside the condition, so the rows that matched are kept for the checks
        // below; their order follows the pick order.
        pumpUntil({ rows(chat) }) { sent = rows(chat).filter { it.attachment != null }; sent.size == 2 }
        assertEquals(listOf("image/png", "application/pdf"), sent.map { it.attachment!!.contentType })
        // The uploaded bytes are read back from the server by attachment id and compared with what
        // the picker handed over.
        assertArrayEquals(image, api.upload(sent[0].attachment!!.id))
        assertArrayEquals(document, api.upload(sent[1].attachment!!.id))

        val list = chat.findViewById<RecyclerView>(R.id.rv_chat)
        // Without this, findViewHolderForAdapterPosition can return null for rows beyond the first
        // screen.
        layOutTall(list)
        // The index in currentList is used as the adapter position, which is how the RecyclerView
        // numbers its rows.
        val imageRow = list.findViewHolderForAdapterPosition(rows(chat).indexOf(sent[0]))!!.itemView
        assertEquals("statement.pdf", list.findViewHolderForAdapterPosition(rows(chat).indexOf(sent[1]))!!
            .itemView.findViewById<TextView>(R.id.tv_attachment_name).text.toString())
        imageRow.findViewById<View>(R.id.image_attachment).performClick()
        var pager: ViewPager2? = null
        // The viewer opens asynchronously; the pager counts as ready only once its ListAdapter
        // holds a list, and that list must then hold the image alone, not the document.
        pumpUntil { pager = chat.findViewById(R.id.image_viewpager); (pager?.adapter as? ListAdapter<*, *>)?.currentList?.isNotEmpty() == true }
        assertEquals(listOf(sent[0].attachment!!.link), (pager!!.adapter as ListAdapter<*, *>).currentList.map { (it as KusLargeImage).url })
    }

    @Test
    fun quickReplyAndListPickerChoicesAreSent() {
        awaitSetUp()
        val (chat, conversationId) = startConversation("I want to change my vehicle")
        // A quick_replies template: each displayText is shown as a choice, and the chosen one must
        // become the conversation's preview.
        api.agentTemplate(conversationId, "Is it a car?", """{"templateType":"quick_replies","body":"Is it a car?",
            "actions":[{"displayText":"Yes, a car","value":"car"},{"displayText":"No","value":"other"}]}""")
        pumpUntil { "Yes, a car" in texts(chat) }
        clickText(chat, "Yes, a car")
        // The server's preview proves the choice reached the server, not only the local list.
        pumpUntil { preview(conversationId) == "Yes, a car" }
        // Once answered, the quick reply items must leave the adapter and the choice must show as
        // the last message row.
        pumpUntil({ items(chat) }) { items(chat).none { it is KusQuickReply } && rowTexts(chat).last() == "Yes, a car" }

        // An mll template carrying a tree of nodes: tapping the Electric node must open a dialog
        // listing its children, and the leaf picked there is what gets sent.
        api.agentTemplate(conversationId, "Which one?", """{"templateType":"mll","body":"Which one?","actions":{"tree":
            {"id":"root","displayName":"Vehicles","children":[{"id":"ev","displayName":"Electric","children":[
            {"id":"ev-small","displayName":"Small electric","children":null},{"id":"ev-van","displayName":"Electric van","children":null}]},
            {"id":"gas","displayName":"Petrol","children":null}]}}}""")
        pumpUntil { "Electric" in texts(chat) }
        clickText(chat, "Electric")
        var sheet: Dialog? = null
        // The sheet is searched through its own window's decor view, because a dialog's views are
        // not part of the activity's view tree.
        pumpUntil { sheet = ShadowDialog.getLatestDialog(); sheet?.isShowing == true && "Electric van" in texts(sheet!!.window!!.decorView) }
        clickText(sheet!!.window!!.decorView, "Electric van")
        pumpUntil { preview(conversationId) == "Electric van" }
        pumpUntil({ rowTexts(chat) }) { rowTexts(chat).last() == "Electric van" }

        // Recreated (as on a rotation), the activity shows the conversation list again; the
        // handled choice is not sent again (which would start a conversation with it).
        chat.recreate()
        // The recreated activity is a different object, so it is found among the resumed
        // activities with the old instance excluded.
        var again: Activity? = null
        pumpUntil {
            again = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).firstOrNull { it !== chat }
            again?.findViewById<View>(R.id.btn_new_conversation)?.isShown == true
        }
        reachable(again!!, R.id.btn_new_conversation).performClick()
        pumpUntil { again!!.findViewById<View>(R.id.input_view)?.isShown == true }
        send(again!!, "Thanks, that was all")
        // Waiting for the new conversation proves this send went through before the check that no
        // conversation got the earlier choice as its title.
        pumpUntil { api.conversationIdTitled("Thanks, that was all") != null }
        assertNull(api.conversationIdTitled("Electric van"))
    }

    @Test
    fun failedMessageIsRetried() {
        awaitSetUp()
        val (chat, conversationId) = startConversation("My bonus is missing")
        // While failMessages is set the server fails message sends, so only this second message
        // should end FAILED.
        api.failMessages = true
        send(chat, "It was for March")
        pumpUntil({ items(chat) }) { rows(chat).any { it is KusUIChatMessage.SelfChatMessage && it.state == KusUIChatMessageState.FAILED } }
        // Switched off before the retry so that the retry succeeds.
        api.failMessages = false
        // The error view is found by id among all views and clicked directly, not by its text.
        pumpUntil { ChatScreens.views(chat.window.decorView).any { it.id == R.id.tv_error_message && it.isShown } }
        ChatScreens.views(chat.window.decorView).first { it.id == R.id.tv_error_message && it.isShown }.performClick()
        // Exactly two self messages, both SENT and in order, show that the retry replaced the
        // failed row instead of adding another.
        pumpUntil({ rows(chat) }) {
            rows(chat).filterIsInstance<KusUIChatMessage.SelfChatMessage>().map { it.message to it.state } ==
                listOf("My bonus is missing" to KusUIChatMessageState.SENT, "It was for March" to KusUIChatMessageState.SENT)
        }
        assertEquals("It was for March", preview(conversationId))
    }

    /**
     * Runs after every test, pass or fail, so that activities from one test do not keep running
     * into the next.
     */
    @After
    fun closeScreens() = ChatScreens.closeScreens()

    /** Opens the conversation list and taps the conversation's row (showing its last message). */
    private fun openFromList(preview: String): KusMainActivity {
        // open starts the activity in chat-only mode, and launch builds it from the intent that
        // this call started.
        dranebex.open(KusWidgetType.CHAT_ONLY)
        val activity = launch()
        val list = activity.findViewById<RecyclerView>(R.id.rv_conversation)
        // Lays the list out on every pump, since rows that arrive later would otherwise stay
        // unbound and their text would not be found.
        pumpUntil({ (list.adapter as ListAdapter<*, *>).currentList }) { layOutTall(list); preview in texts(activity) }
        clickText(activity, preview)
        pumpUntil { activity.findViewById<View>(R.id.input_view)?.isShown == true }
        return activity
    }

    /** Opens a new conversation and sends its first message from the chat screen. */
    private fun startConversation(text: String): Pair<KusMainActivity, String> {
        // The callback fills created once the first message creates the conversation; until then
        // the screen has no conversation id.
        var created: KusResult<KusConversation>? = null
        dranebex.openNewConversation { created = it }
        val activity = launch()
        pumpUntil { activity.findViewById<View>(R.id.input_view)?.isShown == true }
        send(activity, text)
        pumpUntil { created != null }
        pumpUntil({ rowTexts(activity) }) { rowTexts(activity).lastOrNull() == text }
        // The !! fails the test if creation returned no data.
        return activity to created!!.dataOrNull!!.id
    }

    /**
     * Reads attributes.preview from the server's copy of the conversation, which the tests expect
     * to hold the latest sent text.
     */
    private fun preview(conversationId: String) = api.conversation(conversationId).getAsJsonObject("attributes").get("preview").asString

    /** Lays the list out tall enough for all its rows (a list lays out only the rows that fit). */
    private fun layOutTall(list: RecyclerView) {
        // EXACTLY specs force this size whatever the list's layout params say.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
    }

    private fun send(activity: Activity, text: String) {
        (reachable(activity, R.id.etTypeMessage) as TextView).text = text
        reachable(activity, R.id.btnSendMessage).performClick()
    }

    /**
     * Taps the attach button and picks the file in the documents app that the picker starts (a
     * provider of this test), as the user would; returns the file's bytes.
     */
    private fun pick(activity: KusMainActivity, name: String, bytes: ByteArray): ByteArray {
        // The URI's last path segment is the file name, which PickedFiles uses as the key for
        // type, name and size.
        val uri = Uri.parse("content://${PickedFiles.AUTHORITY}/$name")
        PickedFiles.files[name] = bytes
        // PickedFiles answers only types and queries, so the file's bytes come from this supplier
        // on the shadow resolver.
        shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
        reachable(activity, R.id.ivAttachment).performClick()
        // The attach tap must start an activity for result, and it must be a GET_CONTENT picker.
        pumpUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        // Hands the URI back as the picker's result, as if the user had chosen the file.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The pick counts as done only once a thumbnail shows for it.
        pumpUntil { activity.findViewById<RecyclerView>(R.id.rvThumbnailAttachment).adapter!!.itemCount > 0 }
        return bytes
    }

    /** What the chat screen's list adapter holds: messages, quick replies, ... */
    private fun items(activity: KusMainActivity): List<Any?> =
        (activity.findViewById<RecyclerView>(R.id.rv_chat)?.adapter as? ListAdapter<*, *>)?.currentList.orEmpty()

    /**
     * Leaves out items that are not messages, such as quick replies.
     */
    private fun rows(activity: KusMainActivity) = items(activity).filterIsInstance<KusUIChatMessage>()

    /** The chat screen's message rows, as their texts. */
    private fun rowTexts(activity: KusMainActivity): List<String?> = rows(activity).map {
        (it as? KusUIChatMessage.SelfChatMessage)?.message ?: (it as? KusUIChatMessage.OtherChatMessage)?.message
    }

    /** The documents app's side of the picker: the files that the test hands it. */
    class PickedFiles : ContentProvider() {
        override fun onCreate() = true
        /**
         * Any name that does not end in .png is reported as a PDF.
         */
        override fun getType(uri: Uri) = if (uri.lastPathSegment!!.endsWith(".png")) "image/png" else "application/pdf"
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
                // Throws if pick never put this name into files.
                addRow(arrayOf(uri.lastPathSegment, files[uri.lastPathSegment]!!.size))
            }
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

        companion object {
            const val AUTHORITY = "com.driver.test.pickedfiles"
            /**
             * Shared by all provider instances and all tests and never cleared, so picking the
             * same name again overwrites its bytes.
             */
            val files = mutableMapOf<String, ByteArray>()
        }
    }

    /**
     * The servers are started once for the class and shared by all its tests, so server state such
     * as api.failMessages carries over unless a test resets it.
     */
    companion object {
        @BeforeClass @JvmStatic
        fun startServers() = ChatCoreTest.startServers()

        @AfterClass @JvmStatic
        fun stopServers() = ChatCoreTest.stopServers()
    }
}

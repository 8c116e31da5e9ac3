/*
 * Robolectric tests that drive the chat library through its public providers, against a local REST
 * server and a local pub/sub server started once for the whole class. Each test first waits in
 * awaitSetUp until the chat answers and the pub/sub service serves history. It then acts and polls
 * with await, because the library works on background threads and its results arrive later. The
 * servers' recorded state (conversations, uploads, channel entries) is read directly to check what
 * the client sent. Server state carries over from test to test, so each test makes its own
 * conversation.
 */
package com.dranebex.core

import android.os.Looper
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import com.driver.standins.chat.ChatApiServer
import com.driver.standins.chat.ChatPubSubServer
import com.dranebex.core.exception.KusApplicationException
import com.dranebex.core.exception.KusConversationClosedException
import com.dranebex.core.listeners.KusChatListener
import com.dranebex.core.models.KusChatAvailability
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusChatMessage
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.core.models.chat.KusConversationPreview
import com.dranebex.core.models.chat.KusCustomerDescribeAttributes
import com.dranebex.core.models.chat.KusEmail
import com.dranebex.core.models.chat.KusSatisfaction
import com.dranebex.core.models.chat.KusSatisfactionNetworkPostBody
import com.dranebex.core.models.chat.KusTypingIndicator
import com.dranebex.core.models.chat.KusTypingStatus
import com.dranebex.core.models.chat.KusUploadAttachment
import com.dranebex.core.models.chat.KusUser
import com.dranebex.core.providers.asPushMessage
import com.dranebex.ui.Dranebex
import com.dranebex.ui.DranebexOptions
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Base64
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The chat part's core jobs, from the program's start (MainApplication.startChat), against the
 * stand-ins of its REST API and its pub/sub service.
 */
@RunWith(RobolectricTestRunner::class)
class ChatCoreTest {

    /**
     * This is a getter, not a stored value, so each use asks the current DranebexCore instance for
     * its provider.
     */
    private val chat get() = DranebexCore.getInstance().kusChatProvider()

    /**
     * The part's LiveData (unread count, active conversation ids) take what its background work
     * posts at once. Its singletons outlive each test's app, and a post that lands after a test's
     * last run of the main looper is dropped when Robolectric resets the looper; the LiveData then
     * keeps that value pending and never posts again, so a later test would never see a change.
     */
    @Before
    fun deliverPostsAtOnce() = ArchTaskExecutor.getInstance().setDelegate(object : TaskExecutor() {
        // Disk work runs on the caller's thread instead of on an executor.
        override fun executeOnDiskIO(runnable: Runnable) = runnable.run()
        override fun postToMainThread(runnable: Runnable) = runnable.run()
        // Reporting the main thread lets LiveData.setValue run from background threads without its
        // main-thread assertion failing.
        override fun isMainThread() = true
    })

    /** Runs what background work posted to the main thread, before Robolectric resets it. */
    @After
    fun runPostedWork() = idleMain()

    @Test
    fun startAcceptsTheAppKeyAndRefusesOthers() {
        // The instance already exists before this test calls init at all.
        assertNotNull(Dranebex.getInstance())
        assertEquals("https://driverorg.api.localhost:18711", DranebexCore.baseUrl())
        val app = RuntimeEnvironment.getApplication()
        val options = DranebexOptions.Builder().setHostDomain("localhost:18711").build()
        // A well-formed key whose only role is org.admin; init must reject it.
        val wrongRole = key("""{"org":"o","orgName":"driverorg","roles":["org.admin"]}""")
        assertThrows(AssertionError::class.java) { Dranebex.init(app, wrongRole, options) {} }
        // A key with no dot-separated parts is refused as well.
        assertThrows(AssertionError::class.java) { Dranebex.init(app, "no-dots", options) {} }
        // The refused calls leave the instance from the app's start in place, and it still reaches
        // online.
        awaitSetUp()
        assertEquals(KusChatAvailability.KUS_ONLINE, runBlocking { chat.isChatAvailable() }.dataOrNull)
    }

    @Test
    fun availabilityFollowsTheBusinessSchedule() = runBlocking {
        awaitSetUp()
        // Each day key, 0 to 6, gets an empty list of ranges.
        for (day in 0..6) api.hours.add(day.toString(), JsonParser.parseString("[]"))
        // The override returns the schedule it switched to, whose id echoes the one passed in.
        assertEquals("closed", chat.overrideBusinessSchedule("closed").dataOrNull?.id)
        assertEquals(KusChatAvailability.KUS_OFFLINE, chat.isChatAvailable().dataOrNull)
        // Each day now gets a single [0,1439] range, and switching back to "default" makes the
        // chat online again.
        for (day in 0..6) api.hours.add(day.toString(), JsonParser.parseString("[[0,1439]]"))
        chat.overrideBusinessSchedule("default")
        assertEquals(KusChatAvailability.KUS_ONLINE, chat.isChatAvailable().dataOrNull)
    }

    @Test
    fun conversationIsCreatedFetchedAndReadBack() = runBlocking {
        awaitSetUp()
        // createConversation returns a pair: the conversation first, then the messages posted with
        // it.
        val created = chat.createConversation(listOf("My trip is missing"), emptyList()).dataOrNull!!
        val conversation = created.first
        assertEquals("My trip is missing", created.second.single().body)
        // The listing fetched with 1 and 20 must include the new conversation.
        assertTrue(chat.fetchConversations(1, 20).dataOrNull!!.any { it.id == conversation.id })
        val messages = chat.fetchChatMessages(conversation.id, 1, 20).dataOrNull!!
        assertEquals(listOf("My trip is missing"), messages.map { (it as KusChatMessage).body })
        assertTrue(chat.describeConversation(conversation.id, mapOf("tripId" to "T-42")) is KusResult.Success)
        // The server stores the described attribute under attributes.custom, which is read
        // straight from its copy of the conversation.
        assertEquals("T-42", api.conversation(conversation.id).getAsJsonObject("attributes")
            .getAsJsonObject("custom").get("tripId").asString)
    }

    @Test
    fun messageWithAttachmentUploadsTheFile() = runBlocking {
        awaitSetUp()
        val conversation = newConversation("Photo of the receipt")
        val file = "receipt".toByteArray()
        // The attachment carries its name, type, byte count and bytes; the last argument is null.
        val sent = chat.sendMessageWithAttachments(
            "Here it is", null, listOf(KusUploadAttachment("receipt.txt", "text/plain", file.size, file, null)),
            conversation.id
        ).dataOrNull!!
        val attachmentId = sent.attachmentIds!!.single()
        // The server keeps uploaded bytes by attachment id, so this checks that the file reached
        // it intact.
        assertEquals("receipt", String(api.upload(attachmentId)))
        assertEquals("receipt.txt", sent.attachments!!.single().name)
    }

    @Test
    fun endedConversationRefusesMessages() = runBlocking {
        awaitSetUp()
        val conversation = newConversation("Please close this")
        // endConversation returns the updated conversation, already marked closed.
        assertTrue(chat.endConversation(conversation.id).dataOrNull!!.isConversationClosed())
        val result = chat.sendMessageWithAttachments("one more", null, emptyList(), conversation.id)
        // Sending afterwards yields an Error result holding KusConversationClosedException rather
        // than throwing.
        assertTrue((result as KusResult.Error).exception is KusConversationClosedException)
    }

    @Test
    fun realtimeEventsReachTheListeners() {
        awaitSetUp()
        // Listener callbacks arrive on other threads while this thread polls, hence a thread-safe
        // list.
        val events = CopyOnWriteArrayList<String>()
        val listener = RecordingListener(events)
        chat.addChatListener(listener)
        val conversation = runBlocking { newConversation("Where is my payment?") }
        // Waits until the pub/sub server holds entries for the conversation's channel before the
        // agent acts.
        await { pubSub.entries("cv-" + conversation.id).isNotEmpty() }
        api.agentTyping(conversation.id)
        await { "typing ${conversation.id} USER_TYPING_STARTED" in events }
        api.agentMessage(conversation.id, "It is on its way")
        // One agent message must both deliver its text and raise that conversation's unread count
        // to 1.
        await { "message ${conversation.id} It is on its way" in events && "unread ${conversation.id} 1" in events }
        // agentEnds ends the conversation and returns the id of the satisfaction it creates, which
        // the listener must then report.
        val satisfactionId = api.agentEnds(conversation.id)
        await { "ended ${conversation.id}" in events && "satisfaction $satisfactionId" in events }
        chat.removeChatListener(listener)
        api.agentMessage(conversation.id, "after removal")
        // Absence can't be awaited, so a fixed pause gives a late event time to arrive before the
        // check.
        Thread.sleep(1500)
        assertTrue(events.none { it.endsWith("after removal") })
    }

    @Test
    fun unreadCountAndActiveConversationsFollowTheChat() {
        awaitSetUp()
        val conversation = runBlocking { newConversation("Is my score final?") }
        await { pubSub.entries("cv-" + conversation.id).isNotEmpty() }
        // The active-ids LiveData must list the new conversation before the unread count is read.
        await { conversation.id in chat.observeActiveConversationIds().value!! }
        // The count is compared with its earlier value, since conversations from earlier tests may
        // already add to it.
        val before = chat.observeUnreadCount().value!!
        api.agentMessage(conversation.id, "Yes")
        await { chat.observeUnreadCount().value == before + 1 }
        runBlocking { chat.markRead(conversation.id) }
        await { chat.observeUnreadCount().value == before }
        // Marking the conversation read publishes exactly one entry on its read channel.
        assertEquals(1, pubSub.entries("cv-read-" + conversation.id).size)
    }

    @Test
    fun typingStatusGoesToTheSharedChannel() = runBlocking {
        awaitSetUp()
        val conversation = newConversation("typing")
        assertTrue(chat.sendTypingStatus(conversation.id, KusTypingStatus.CUST_TYPING_STARTED) is KusResult.Success)
        // The customer's typing status goes to the shared channel, not the conversation channel,
        // as one entry whose payload is a string.
        assertEquals("customer-typing-started", pubSub.entries("sh-" + conversation.id).single().payload().asString)
    }

    @Test
    fun satisfactionFormIsSubmitted() {
        awaitSetUp()
        val conversation = runBlocking { newConversation("rate me") }
        // The satisfaction id comes from the server, so the form exists before it is submitted.
        val satisfactionId = api.agentEnds(conversation.id)
        val result = runBlocking {
            chat.submitSatisfactionForm(satisfactionId, KusSatisfactionNetworkPostBody(rating = 5), conversation.id)
        }
        // The result holds both the submitted response and the form, and the server marks the
        // satisfaction rated.
        assertEquals(5, result.dataOrNull!!.response!!.rating)
        assertEquals("How did we do?", result.dataOrNull!!.form!!.introduction)
        assertEquals("rated", api.satisfaction(satisfactionId).get("status").asString)
    }

    @Test
    fun assistantInitialMessagesComeFromTheAssistant() = runBlocking {
        awaitSetUp()
        val messages = chat.getInitialMessages().dataOrNull!!
        // The assistant supplies a single greeting, sent by a user with the helper's display name.
        assertEquals("Hi! I am the driver helper.", messages.single().body)
        assertEquals("Driver helper", messages.single().sentByUser!!.displayName)
    }

    @Test
    fun logInIdentifiesTheCustomerAndLogOutForgetsThem() = runBlocking {
        awaitSetUp()
        // Built by key, so it is a three-part token carrying the given claims with a fixed third
        // part.
        val jwt = key("""{"externalId":"driver-7","email":"d7@example.com"}""")
        val identified = chat.logIn(jwt).dataOrNull!!
        assertEquals("driver-7", identified.externalId)
        // The tracking-token repository must now hold the identified customer's id.
        val customer = DranebexCore.getInstance().let { KusServiceLocator.provideTrackingTokenRepository(it.context).getCustomerId() }
        assertEquals(identified.customerId, customer)
        assertTrue(chat.describeCustomer(KusCustomerDescribeAttributes(emails = listOf(KusEmail("d7@example.com")))) is KusResult.Success)
        // The email sent by describeCustomer must reach the server's record for that customer.
        assertEquals("d7@example.com", api.customerAttributes(customer!!).getAsJsonArray("emails")[0].asJsonObject.get("email").asString)
        // After logOut, a freshly fetched tracking token must belong to a different customer.
        DranebexCore.getInstance().logOut()
        val next = KusServiceLocator.provideTrackingTokenRepository(DranebexCore.getInstance().context).fetchTT()
        assertNotEquals(customer, next!!.customerId)
    }

    @Test
    fun trackingTokenIsSentAndRenewedAfter401() = runBlocking {
        awaitSetUp()
        // Making a first conversation ensures a tracking token is already stored.
        newConversation("token check")
        val tokens = KusServiceLocator.provideTrackingTokenRepository(DranebexCore.getInstance().context)
        val first = tokens.getToken()!!.token
        api.revokeTokens()
        // After the server revokes every token, the first call fails and the second succeeds, so
        // the client recovers by the next call rather than inside the failing one.
        assertTrue(chat.fetchConversations(1, 20) is KusResult.Error)
        assertTrue(chat.fetchConversations(1, 20) is KusResult.Success)
        // The renewed token differs from the one held before.
        assertNotEquals(first, tokens.getToken()!!.token)
    }

    @Test
    fun pushRegistrationFollowsTheConversations() = runBlocking {
        awaitSetUp()
        val conversation = newConversation("push me")
        val push = DranebexCore.getInstance().kusPushRegistrationProvider()
        // A blank device token is refused with an Error result.
        assertTrue(push.registerDeviceToken(" ") is KusResult.Error)
        assertTrue(push.registerDeviceToken("device-1") is KusResult.Success)
        // Registering subscribes the device to the conversation's push channel; deregistering must
        // leave it with none.
        assertTrue("cv-" + conversation.id in pubSub.pushChannels("device-1"))
        assertTrue(push.deregisterDeviceForPushNotifications() is KusResult.Success)
        assertTrue(pubSub.pushChannels("device-1").isEmpty())
    }

    @Test
    fun knowledgeBaseIsBrowsedAndSearched() = runBlocking {
        awaitSetUp()
        val kb = DranebexCore.getInstance().kusKbProvider()
        val root = kb.fetchRootCategory(Locale.US).dataOrNull!!
        // Subcategories come back in the server's order.
        assertEquals(listOf("Trips", "Payments"), root.subcategories!!.map { it.title })
        val trips = kb.fetchCategoryById("cat-trips", Locale.US).dataOrNull!!
        assertEquals(listOf("A trip is missing", "How the driving score works"), trips.articles!!.map { it.title })
        assertEquals(listOf("When is payday"), kb.searchArticles("payday", 1, 20, Locale.US).dataOrNull!!.map { it.title })
        // A two-letter query yields an empty list, not an error or null.
        assertEquals(emptyList<Any>(), kb.searchArticles("pa", 1, 20, Locale.US).dataOrNull)
        assertTrue(kb.getArticleById("art-payday", Locale.US, null).dataOrNull!!.htmlBody!!.contains("Friday"))
    }

    @Test
    fun pushPayloadBecomesANotification() {
        // This test needs no server or setup, since only map parsing runs. The payload is a
        // chat_message whose session and sentBy point at ids, and the included list resolves the
        // user.
        val data = """{"type":"chat_message","id":"m1","attributes":{"body":"See you","direction":"out"},
            "relationships":{"session":{"data":{"type":"chat_session","id":"c9"}},"sentBy":{"data":{"type":"user","id":"u1"}}}}"""
        val included = """[{"type":"user","id":"u1","attributes":{"displayName":"Alex","avatarUrl":"https://x/a.png"}}]"""
        val notification = mapOf("data" to data, "included" to included).asPushMessage()!!
        // The conversation id comes from the session relationship, the text from body, and the
        // user from the included entry whose id matches sentBy.
        assertEquals("c9", notification.conversationId)
        assertEquals("See you", notification.displayText)
        assertEquals("Alex", notification.user!!.displayName)
        // Data of another type, here a user, gives null.
        assertNull(mapOf("data" to """{"type":"user","id":"u1","attributes":{}}""").asPushMessage())
    }

    /**
     * Returns only the conversation from the created pair.
     */
    private suspend fun newConversation(text: String): KusConversation =
        chat.createConversation(listOf(text), emptyList()).dataOrNull!!.first

    /**
     * await's condition isn't suspending, so the calls are wrapped in runBlocking; both the chat
     * and the pub/sub service must answer.
     */
    private fun awaitSetUp() = await { runBlocking { chat.isChatAvailable() } is KusResult.Success && pubnubReady() }

    private fun pubnubReady() = runBlocking {
        // A history fetch for a channel that has no conversation must succeed before the pub/sub
        // service counts as ready.
        KusServiceLocator.providePubNubService(DranebexCore.getInstance().context).getChatHistory("cv-none") is KusResult.Success
    }

    /**
     * Runs every task queued on the main looper that is already due.
     */
    private fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Turns each callback into one "kind id detail" string so tests can match it with in; several
     * callbacks record nothing.
     */
    private class RecordingListener(val events: MutableList<String>) : KusChatListener {
        override fun onChatMessageReceived(conversationId: String, chatMessage: KusChatMessage) { events += "message $conversationId ${chatMessage.body}" }
        override fun onAgentIsTyping(conversationId: String, typingIndicator: KusTypingIndicator) { events += "typing $conversationId ${typingIndicator.status}" }
        override fun onUnreadCountChange(conversationId: String, unreadCount: Int) { events += "unread $conversationId $unreadCount" }
        override fun onAgentJoined(conversationId: String, agent: KusUser) { events += "joined $conversationId ${agent.displayName}" }
        override fun onPreviewChanged(conversationId: String, preview: KusConversationPreview) {}
        override fun onConversationLastMessageAtChanged(conversationId: String, lastMessageAt: Long) {}
        override fun onConversationCreated(conversation: KusConversation) { events += "created ${conversation.id}" }
        override fun onConversationEnded(conversation: KusConversation) { events += "ended ${conversation.id}" }
        override fun onConversationUnended(conversation: KusConversation) {}
        override fun onCustomerMerged(customerId: String) { events += "merged $customerId" }
        override fun onSatisfactionEventReceived(conversationId: String, satisfaction: KusSatisfaction) { events += "satisfaction ${satisfaction.id}" }
        override fun onAssistantEnded(conversation: KusConversation) {}
        override fun onConversationMerged(source: KusConversation, target: KusConversation) {}
    }

    companion object {
        /**
         * Shared by every test in the class, so server state built by one test is still there in
         * the next.
         */
        internal val pubSub = ChatPubSubServer()
        /**
         * The API server gets the pub/sub server, so the agent actions it performs can publish
         * events to the client.
         */
        internal val api = ChatApiServer(pubSub)

        @BeforeClass @JvmStatic
        fun startServers() {
            pubSub.start(18712)
            // Pub/sub starts before the API server that holds it, and stops after it.
            api.start(18711)
        }

        @AfterClass @JvmStatic
        fun stopServers() {
            api.shutdown()
            pubSub.shutdown()
        }

        private fun key(payload: String): String {
            val encoder = Base64.getUrlEncoder().withoutPadding()
            // A three-part dotted token: a fixed first part, the payload in URL-safe base64
            // without padding, and the literal "sig" as its last part, which isn't derived from
            // the other two.
            return "e30." + encoder.encodeToString(payload.toByteArray()) + ".sig"
        }

        fun await(condition: () -> Boolean) {
            // Polls every 50 ms for up to 10 s and fails with AssertionError("timed out"); a
            // condition that is true at once returns without sleeping.
            val deadline = System.currentTimeMillis() + 10_000
            while (!condition()) {
                // The deadline is checked only after a false result, so the last poll can fall up
                // to one sleep past 10 s.
                if (System.currentTimeMillis() > deadline) throw AssertionError("timed out")
                Thread.sleep(50)
            }
        }
    }
}

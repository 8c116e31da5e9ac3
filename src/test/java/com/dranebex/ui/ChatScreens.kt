/*
 * Helpers that the chat screen tests share: they reach the servers and chat provider that
 * ChatCoreTest sets up, build the activities that the public calls start and keep them for
 * closeScreens, and find views by walking the whole view tree. pumpUntil is the one way the tests
 * wait: it advances the main looper in 50 ms steps and lets real time pass for background threads.
 * reachable asserts that a view is usable as a user would see it before a test clicks it.
 */
package com.dranebex.ui

import android.app.Activity
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.dranebex.core.ChatCoreTest
import com.dranebex.core.DranebexCore
import com.dranebex.core.KusServiceLocator
import com.dranebex.core.models.KusResult
import com.dranebex.core.models.chat.KusConversation
import com.dranebex.ui.activities.KusMainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * What the chat screens' tests share: the stand-ins (started by ChatCoreTest.startServers), the
 * screens that the Dranebex calls start, and the main thread run until a state shows.
 */
internal object ChatScreens {
    /**
     * These are getters, so each read gets the current instance rather than the one from the first
     * use.
     */
    val api get() = ChatCoreTest.api
    val pubSub get() = ChatCoreTest.pubSub
    val chat get() = DranebexCore.getInstance().kusChatProvider()
    /**
     * Controllers of the activities built by launch, kept so that closeScreens can destroy them
     * after each test.
     */
    private val opened = mutableListOf<ActivityController<KusMainActivity>>()

    /** Waits until the part's start has fetched its settings and its pub/sub service answers. */
    fun awaitSetUp() = pumpUntil {
        // Both checks suspend, hence runBlocking; the history call only checks that the service
        // answers with a Success.
        runBlocking {
            chat.isChatAvailable() is KusResult.Success &&
                KusServiceLocator.providePubNubService(DranebexCore.getInstance().context).getChatHistory("cv-none") is KusResult.Success
        }
    }

    /**
     * Throws if creation returns no data; the conversation is the first element of the pair.
     */
    suspend fun newConversation(text: String): KusConversation =
        chat.createConversation(listOf(text), emptyList()).dataOrNull!!.first

    /** Builds the activity that the last Dranebex call started, as Android would. */
    fun launch(): KusMainActivity {
        // Takes the next started activity's intent, and throws if the last call started none.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(KusMainActivity::class.java.name, intent.component!!.className)
        // setup drives the activity through create, start, resume and visible, so its views are
        // laid out before it is returned.
        return Robolectric.buildActivity(KusMainActivity::class.java, intent).also { opened += it }.setup().get()
    }

    /**
     * Closes the screens and lets the main thread finish their work, so that no coroutine of the
     * part's singletons is left waiting on a main looper that Robolectric resets between tests.
     */
    fun closeScreens() {
        // runCatching stops an activity that its test already finished from keeping the others
        // from closing.
        opened.forEach { runCatching { it.pause().stop().destroy() } }
        opened.clear()
        // About a second of idling the looper and sleeping in real time, so that background work
        // can post its results and have them run.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }

    fun clickText(activity: Activity, text: String) = clickText(activity.window.decorView, text)

    fun clickText(root: View, text: String) {
        // Matches only a shown TextView with exactly this text; first throws if there is none.
        val view = views(root).first { it is TextView && it.text.toString() == text && it.isShown }
        var clickable: View = view
        // Climbs to the nearest ancestor that has a click listener, since a row's text often sits
        // inside the clickable container.
        while (!clickable.hasOnClickListeners() && clickable.parent is View) clickable = clickable.parent as View
        clickable.performClick()
    }

    fun reachable(activity: Activity, id: Int): View = reachable(activity.window.decorView, id)

    /**
     * The shown view with this id as the user finds it on the laid-out screen: with a size, within
     * the window, and showing its text or picture (a field may be empty); fails otherwise.
     */
    fun reachable(root: View, id: Int): View {
        val view = views(root).firstOrNull { it.id == id && it.isShown }
        val name = root.resources.getResourceEntryName(id)
        assertTrue("$name not shown", view != null)
        // getGlobalVisibleRect returns false when the view lies wholly outside the window.
        assertTrue("$name is ${view!!.width}x${view.height}, off screen", view.width > 0 && view.height > 0 && view.getGlobalVisibleRect(Rect()))
        // An EditText counts even when it is empty.
        val shows = views(view).any { it is EditText || (it as? TextView)?.text?.isNotBlank() == true || (it as? ImageView)?.drawable != null }
        assertTrue("$name shows no text or picture", shows)
        assertTrue("$name is disabled", view.isEnabled)
        return view
    }

    fun texts(activity: Activity): List<String> = texts(activity.window.decorView)

    fun texts(root: View): List<String> =
        views(root).filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }

    /**
     * Depth first with each parent before its children, so first() picks the outermost match in
     * tree order.
     */
    fun views(view: View): List<View> =
        if (view is ViewGroup) listOf(view) + (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else listOf(view)

    /** Runs the main thread's work until the condition holds (background work goes on meanwhile). */
    fun pumpUntil(state: () -> Any? = { null }, condition: () -> Boolean) {
        // Gives up after 15 s; state is evaluated only on timeout, to describe what was seen.
        val deadline = System.currentTimeMillis() + 15_000
        while (true) {
            // Advances the paused main looper's clock by 50 ms and runs the tasks that fall due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return
            if (System.currentTimeMillis() > deadline) throw AssertionError("timed out: " + state())
            // The real sleep lets background threads make progress between pumps.
            Thread.sleep(50)
        }
    }
}

package com.driver;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import android.os.Looper;

import com.driver.standins.chat.ChatApiServer;
import com.driver.standins.chat.ChatPubSubServer;
import com.dranebex.core.DranebexCore;
import com.dranebex.core.models.KusResult;
import com.dranebex.core.models.chat.KusChatMessage;
import com.dranebex.core.models.chat.KusConversation;
import com.dranebex.core.models.kb.KusKbCategory;
import com.dranebex.core.providers.KusChatProvider;
import com.dranebex.ui.Dranebex;

import java.util.List;
import java.util.Locale;

import kotlin.Pair;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

/**
 * The program's start in its host here, Robolectric (README: "Start the program"). Robolectric
 * creates MainApplication from the manifest; this then does the React Native side's part and
 * prints what is on screen. Left out of the test run; started with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Started " + app.getClass().getName() + " (" + app.getPackageName() + ")");
        chatExample();
    }

    // ---- chat: its REST API and pub/sub stand-ins run before the app starts ----
    private static final ChatPubSubServer chatPubSub = new ChatPubSubServer();
    private static ChatApiServer chatApi;

    @BeforeClass
    public static void startChatStandIns() throws Exception {
        chatPubSub.start(47312);
        chatApi = new ChatApiServer(chatPubSub);
        chatApi.start(47311);
    }

    @AfterClass
    public static void stopChatStandIns() throws Exception {
        chatApi.shutdown();
        chatPubSub.shutdown();
    }

    /**
     * The chat part as the host app uses it once MainApplication has started it: availability, a
     * new conversation, an agent's answer arriving over pub/sub (the stand-in plays the agent), the
     * unread count, the conversation read back, and the help centre's categories.
     */
    @SuppressWarnings("unchecked")
    private void chatExample() {
        Dranebex.Companion.getInstance();
        KusChatProvider chat = DranebexCore.Companion.getInstance().kusChatProvider();
        KusResult<?> available = null;
        for (int i = 0; i < 100 && !(available instanceof KusResult.Success); i++) {
            available = run((scope, c) -> chat.isChatAvailable(c));
        }
        System.out.println("Chat: available " + available.getDataOrNull());
        sleep(2000); // the rest of the chat's start (tracking token, pub/sub) runs in the background
        KusResult<?> created = run((scope, c) -> chat.createConversation(List.of("My last trip is missing"), List.of(), null, null, c));
        KusConversation conversation = ((Pair<KusConversation, ?>) created.getDataOrNull()).getFirst();
        System.out.println("Chat: conversation " + conversation.getId() + " created");
        chatApi.agentMessage(conversation.getId(), "We found it, it will show within the hour");
        Integer unread = 0;
        for (int i = 0; i < 200 && (unread == null || unread == 0); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            unread = chat.observeUnreadCount().getValue();
            sleep(50);
        }
        System.out.println("Chat: unread messages " + unread);
        List<Object> messages = (List<Object>) run((scope, c) -> chat.fetchChatMessages(conversation.getId(), 1, 20, c)).getDataOrNull();
        for (Object m : messages) {
            KusChatMessage message = (KusChatMessage) m;
            System.out.println("Chat:   " + message.getDirection() + " \"" + message.getBody() + "\"");
        }
        KusKbCategory root = (KusKbCategory) run((scope, c) -> DranebexCore.Companion.getInstance().kusKbProvider().fetchRootCategory(Locale.US, c)).getDataOrNull();
        for (KusKbCategory category : root.getSubcategories()) {
            System.out.println("Help centre: " + category.getTitle() + " - " + category.getDescription());
        }
    }

    private static KusResult<?> run(kotlin.jvm.functions.Function2<kotlinx.coroutines.CoroutineScope, kotlin.coroutines.Continuation<? super KusResult<?>>, Object> block) {
        try {
            return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, block);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Prints the activity's visible views, one a line, with the text that each shows. */
    static void printScreen(Activity activity) {
        System.out.println("On screen: " + activity.getClass().getName());
        printView(activity.getWindow().getDecorView(), "  ");
    }

    private static void printView(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printView(group.getChildAt(i), indent + "  ");
        }
    }
}

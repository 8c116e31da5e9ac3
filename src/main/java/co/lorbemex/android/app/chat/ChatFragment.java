/*
 * Shows a chat conversation as a list with header and footer views, a text box and a photo button,
 * and passes user input to a ChatPresenter built in onCreate. The presenter drives the screen back
 * through the ChatScreen and ChatNavigator methods. It reaches UjetChatService through the boolean
 * onX methods and the ResendListener, each of which returns false while no service is held. In
 * onResume the fragment binds to the service only if it is already running and starts the
 * presenter; on connection it attaches the presenter as the service's controller, and in onPause
 * it unbinds and detaches. The typing, restart, after-hours and resume footers are created lazily
 * by their setters and removed again when the same setter gets false.
 */
package co.lorbemex.android.app.chat;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.Date;

import co.lorbemex.android.R;
import co.lorbemex.android.activity.UjetActivity;
import co.lorbemex.android.activity.UjetMediaPreviewActivity;
import co.lorbemex.android.app.ActivityHelper;
import co.lorbemex.android.app.FragmentHelper;
import co.lorbemex.android.app.chat.a.MessageStore;
import co.lorbemex.android.app.chat.view.AfterHoursView;
import co.lorbemex.android.app.chat.view.AgentHeaderView;
import co.lorbemex.android.app.chat.view.ResumeChatView;
import co.lorbemex.android.app.chat.view.RestartView;
import co.lorbemex.android.app.chat.view.TypingFooterView;
import co.lorbemex.android.app.csat.UjetCsatActivity;
import co.lorbemex.android.app.dialog.BaseFragment;
import co.lorbemex.android.app.error.AlertDialogFragment;
import co.lorbemex.android.clean.presentation.BaseActivity;
import co.lorbemex.android.common.ui.ProgressBar;
import co.lorbemex.android.common.util.AndroidUtils;
import co.lorbemex.android.common.util.ProcessUtils;
import co.lorbemex.android.data.LocalRepository;
import co.lorbemex.android.data.chat.message.base.BaseChatMessage;
import co.lorbemex.android.data.chat.message.base.ChatMessage;
import co.lorbemex.android.data.chat.message.MediaMessage;
import co.lorbemex.android.data.chat.message.TextMessage;
import co.lorbemex.android.data.enums.RequestStatus;
import co.lorbemex.android.data.enums.RequestType;
import co.lorbemex.android.data.model.Chat;
import co.lorbemex.android.data.model.Media;
import co.lorbemex.android.internal.ServiceLocator;
import co.lorbemex.android.libs.FancyButtons.FancyButton;
import co.lorbemex.android.libs.image.RequestCreator;
import co.lorbemex.android.libs.logging.Logger;
import co.lorbemex.android.service.LocalBinder;
import co.lorbemex.android.service.UjetChatService;
import co.lorbemex.android.service.chat.QueueChatCallback;
import co.lorbemex.android.service.chat.ChatSession;

public class ChatFragment extends BaseFragment implements ChatMessageAdapter.ResendListener, ChatContract.ChatScreen, ChatNavigator {

    private ChatMessageAdapter messageAdapter;
    private ListView messageListView;
    private EditText messageEditText;
    private ImageButton photoButton;
    private LinearLayout footerContainer;
    private ProgressBar progressBar;
    private AgentHeaderView headerView;
    private AfterHoursView afterHoursView;
    private RestartView restartView;
    private ResumeChatView resumeChatView;
    private TypingFooterView typingFooterView;

    /**
     * The height the layout gave the input row, kept so setOnlineIndicator(true) can restore it
     * after setOnlineIndicator(false) set it to 0.
     */
    private int footerContainerHeight;
    /**
     * Enabled state of the first menu item; onCreateOptionsMenu applies it each time the menu is
     * rebuilt through invalidateOptionsMenu.
     */
    private boolean endChatEnabled;

    private UjetChatService chatService;
    /**
     * Set true in onResume right after bindService, before the connection callback runs, so
     * unbindChatService still unbinds when the service never connected.
     */
    private boolean serviceBound;

    /**
     * Refers to the same ChatPresenter as presenter. This field is typed as the view contract the
     * UI calls, and presenter is typed as the controller handed to the service.
     */
    ChatContract.ChatView chatPresenter;
    private ChatController presenter;

    /**
     * Both come from the fragment arguments; in onResume, hasError decides whether errorMessage
     * goes to showText or to showSubtitle.
     */
    private String errorMessage;
    private boolean hasError;

    // Callbacks for service binding, passed to bindService()
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceBound = true;
            // Bound to the chat service, cast the IBinder and get the service instance
            LocalBinder binder = (LocalBinder) service;
            chatService = (UjetChatService) binder.service;
            // Lets the service push updates into the presenter; unbindChatService undoes this with
            // detachController.
            chatService.attachController(presenter);

            Logger.info("%s is connected with UjetChatService", ChatFragment.this.getClass().getSimpleName());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Logger.info("%s is disconnected with UjetChatService", ChatFragment.this.getClass().getSimpleName());
            // Clears the binding state and the service reference before the presenter switches to
            // its loading state.
            unbindChatService();
            chatPresenter.showLoading();
        }
    };

    /**
     * The keys written here are read back in onCreate, where the boolean becomes hasError.
     */
    static ChatFragment newInstance(String msg, boolean type) {
        ChatFragment tf = new ChatFragment();
        // Supply fields as arguments
        Bundle args = new Bundle();
        args.putString("error_message", msg);
        args.putBoolean("error_type", type);
        tf.setArguments(args);
        return tf;
    }

    @Override
    public void onResendClick(BaseChatMessage message) {
        // Routes the tap through the presenter, which can then call back into onResend below.
        chatPresenter.onResend(message);
    }

    @Override
    public boolean onResend(BaseChatMessage message) {

        // Returns false only when no service is bound. Anything other than a MediaMessage is sent
        // again as it is.
        if (chatService == null) {
            return false;
        }

        if (!(message instanceof MediaMessage)) {
            Logger.info("resend message %s", message);
            chatService.sendMessage(message);
            return true;
        }
        MediaMessage mediaMessage = (MediaMessage) message;
        Logger.info("resend media message %s", message);

        Chat chat = chatService.chatSession.chat;
        // With no current chat nothing is resent, yet true is returned.
        if (chat == null) {
            return true;
        }
        // Uploaded media is resent as a message; otherwise the upload is started again for the
        // current chat using the media type.
        if (mediaMessage.media.status == Media.MediaStatus.Uploaded) {
            chatService.sendMessage(message);
        } else {
            chatService.mediaUploader.uploadMedia(chat, mediaMessage.media.type);
        }
        return true;
    }

    @Override
    public boolean onEnd() {
        if (chatService == null) {
            return false;
        }

        // Tells the chat's other members that the end user is typing. It returns true even when no
        // chat client exists yet.
        if (chatService.chatClient != null) {
            chatService.chatClient.sendTyping();
        }
        return true;
    }

    @Override
    public boolean onExit() {
        if (chatService == null) {
            return false;
        }

        // Ends the service's chat session; it returns false only when the service is unbound.
        chatService.chatSession.finish();
        return true;
    }

    @Override
    public boolean onSend(String message) {
        if (chatService == null) {
            return false;
        }

        if (chatPresenter != null) {
            // The id comes from the service's counter, so each new message takes the next number.
            // The message joins the service's message list before it is sent. Nothing is created
            // while chatPresenter is null, but true is still returned.
            TextMessage textMessage = TextMessage.create(chatService.idCounter.counter.incrementAndGet(),
                    new Date(), message);
            chatService.addMessages(textMessage);
            chatService.sendMessage(textMessage);
        }
        return true;
    }

    @Override
    public boolean onDismiss() {
        if (chatService == null) {
            return false;
        }

        ChatSession chatSession = chatService.chatSession;
        // Asks the API to put the chat back to Queued unless it is already Queued; with no chat
        // nothing is sent, and true is returned either way.
        if (chatSession.chat != null && chatSession.chat.getStatus() != RequestStatus.Queued) {
            int chatId = chatSession.chat.getId();
            chatSession.apiClient.updateChat(chatId, RequestStatus.Queued, new QueueChatCallback(chatSession, chatId));
        }
        return true;
    }

    @Override
    public boolean onScheduleFinished() {
        // Reports whether the fragment is still attached to its activity.
        return isAdded();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, errorMessage stays null and hasError stays false.
        Bundle bundle = getArguments();
        if (bundle != null) {
            errorMessage = bundle.getString("error_message", "");
            hasError = bundle.getBoolean("error_type", false);
        }

        LocalRepository localRepository =
                LocalRepository.getInstance(getActivity(), ServiceLocator.getConfig());

        // The fragment is given to the presenter twice, once as the screen and once as the
        // navigator.
        ChatPresenter newPresenter = new ChatPresenter(this, localRepository, this);
        chatPresenter = newPresenter;
        presenter = newPresenter;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.ujet_menu_chat, menu);
        // Item 0 of the inflated chat menu takes the end-chat state kept by setAttachmentEnabled.
        menu.getItem(0).setEnabled(endChatEnabled);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ujet_fragment_chat, container, false);
        // With no activity, the bare layout is returned and none of the views or listeners below
        // are set up.
        if (getActivity() == null) return view;

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        // Tints the indeterminate spinner white.
        progressBar.getIndeterminateDrawable()
                .setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        int primaryColor = getUjetTheme().primaryColor;
        messageAdapter = new ChatMessageAdapter(getActivity(), primaryColor);
        messageAdapter.resendListener = this;

        messageListView = (ListView) view.findViewById(R.id.message_list_view);
        messageListView.setAdapter(messageAdapter);

        messageListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions count the header views. With the one agent header, position 3
                // maps to adapter index 2, and position 0, the header itself, gives index -1 and
                // is ignored.
                int offset = messageListView.getHeaderViewsCount();
                int index = position - offset;

                if (index < 0) {
                    return;
                }

                ChatMessage message = messageAdapter.getMessage(index);
                if (message == null) {
                    return;
                }

                chatPresenter.showMessage(message);
            }
        });

        getUjetTheme();
        headerView = new AgentHeaderView(getActivity(), "");
        messageListView.addHeaderView(headerView);

        photoButton = (ImageButton) view.findViewById(R.id.photo_button);
        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chatPresenter.showDialog();
            }
        });

        messageEditText = (EditText) view.findViewById(R.id.message_edit_text);
        messageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Do nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any non-empty text puts the presenter back in its initial state.
                if (!s.toString().equals(""))
                    chatPresenter.showInitialState();
            }
        });

        messageEditText.setSingleLine(true);
        // Labels the keyboard action "Send" and uses KEYCODE_ENTER as its action id.
        messageEditText.setImeActionLabel("Send", KeyEvent.KEYCODE_ENTER);
        messageEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

                // Called upon IME button press
                if (keyEvent == null) {
                    // With no key event it returns false, so the system handles the action.
                    return false;
                }

                // Non-empty text sent with Enter goes to the presenter and the box is cleared.
                // Every other key event is still consumed by returning true.
                if (!TextUtils.isEmpty(messageEditText.getText())
                        && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    chatPresenter.showInputText(textView.getText().toString());
                    messageEditText.setText("");
                }
                return true;
            }
        });

        footerContainer = (LinearLayout) view.findViewById(R.id.footer_container);
        // Must be read before setOnlineIndicator(false) below sets the height to 0; otherwise 0
        // would be saved and the row could never reappear.
        footerContainerHeight = footerContainer.getLayoutParams().height;

        // The screen starts offline: input row collapsed, end-chat menu item disabled and photo
        // button disabled.
        setOnlineIndicator(false);

        setHasOptionsMenu(true);
        setAttachmentEnabled(false);
        setRefreshing(false);

        typingFooterView = new TypingFooterView(getActivity());
        // Added hidden and not selectable; setBusy shows it or removes it later.
        messageListView.addFooterView(typingFooterView, null, false);
        typingFooterView.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the store's listener from the adapter so the store stops calling into an
        // adapter whose list is gone.
        if (messageAdapter != null && messageAdapter.messages != null)
            messageAdapter.messages.setListener(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.ujet_menu_item_end_chat) {
            chatPresenter.hideDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Pairs with the binding made in onResume, so the fragment is bound only while resumed.
        if (getActivity() != null) {
            unbindChatService();
            Logger.info("Unbind UjetChatService to %s", getClass().getSimpleName());
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The stored message is passed to the presenter again on every resume.
        if (hasError) {
            chatPresenter.showText(errorMessage);
        } else {
            chatPresenter.showSubtitle(errorMessage);
        }

        boolean bind = false;
        if (getActivity() != null && isAdded()) {
            if (ProcessUtils.isServiceRunning(getActivity(), UjetChatService.class)) {
                Intent intent = new Intent(getActivity(), UjetChatService.class);
                // Flags 0 leave out BIND_AUTO_CREATE, so binding never creates the service; the
                // running check above decides whether to try at all.
                getActivity().bindService(intent, serviceConnection, 0);
                serviceBound = true;
                bind = true;
                Logger.info("Bind UjetChatService to %s", getClass().getSimpleName());
            }
        }

        // The presenter starts only when a binding was requested; otherwise it shows loading until
        // a later resume.
        if (bind) {
            chatPresenter.start();
        } else {
            chatPresenter.showLoading();
        }
    }

    private void hideKeyboard2() {
        if (getActivity() == null || !isAdded() || messageEditText == null) {
            return;
        }

        // Uses the edit text's window token; it does nothing if the views were never created.
        InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null) {
            imm.hideSoftInputFromWindow(messageEditText.getWindowToken(), 0);
        }
    }

    private void unbindChatService() {
        // Does nothing when not bound, so the calls from onPause and onServiceDisconnected can
        // repeat. A RuntimeException from unbindService is logged, and the state is cleared
        // anyway.
        if (serviceBound) {
            try {
                if (getActivity() != null) {
                    getActivity().unbindService(serviceConnection);
                }
            } catch (RuntimeException e) {
                Logger.error(e, "Failed to unbind UjetChatService");
            }

            if (chatService != null) {
                chatService.detachController(presenter);
                chatService = null;
            }
            serviceBound = false;
        }
    }

    @Override
    public void setModel(MessageStore messages) {
        if (messageAdapter == null) {
            return;
        }

        // Ignored before the view exists. The adapter becomes the store's listener so store
        // changes reach the list.
        messageAdapter.messages = messages;
        messageAdapter.messages.setListener(messageAdapter);
        messageAdapter.notifyDataSetChanged();
    }

    @Override
    public void setOnlineIndicator(boolean online) {
        ViewGroup.LayoutParams params = footerContainer.getLayoutParams();
        // Online restores the saved height and shows the text box; offline collapses the row to 0,
        // hides the text box and closes the soft keyboard.
        if (online) {
            params.height = footerContainerHeight;
            footerContainer.setLayoutParams(params);
            messageEditText.setVisibility(View.VISIBLE);
        } else {
            params.height = 0;
            footerContainer.setLayoutParams(params);
            messageEditText.setVisibility(View.GONE);
            hideKeyboard2();
        }
    }

    @Override
    public void setInputVisible(boolean visible) {
        // INVISIBLE rather than GONE, so the progress bar keeps its place in the layout.
        progressBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void setBusy(boolean busy) {
        if (getActivity() == null || !isAdded()) {
            return;
        }

        // After a false call removes the footer and nulls it, the next true call builds and adds a
        // new one.
        if (busy) {
            if (typingFooterView == null) {
                typingFooterView = new TypingFooterView(getActivity());
                messageListView.addFooterView(typingFooterView, null, false);
            }
            // The footer added hidden in onCreateView shows now.
            typingFooterView.setVisibility(View.VISIBLE);
        } else {
            if (typingFooterView != null) {
                messageListView.removeFooterView(typingFooterView);
                typingFooterView = null;
            }
        }
    }

    @Override
    public void setSendEnabled(boolean show) {
        if (getActivity() == null || !isAdded()) {
            return;
        }

        // The restart footer is added only once while shown; its button calls showTyping on the
        // presenter.
        if (show) {
            if (restartView == null) {
                restartView = new RestartView(getActivity());

                FancyButton button = (FancyButton) restartView.findViewById(R.id.restart_button);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        chatPresenter.showTyping();
                    }
                });

                messageListView.addFooterView(restartView, null, false);
            }
        } else {
            if (restartView != null) {
                messageListView.removeFooterView(restartView);
                restartView = null;
            }
        }
    }

    @Override
    public void setAttachmentEnabled(boolean show) {
        if (getActivity() == null || !isAdded()) {
            return;
        }
        // Stored first so that the rebuilt menu picks up the new state in onCreateOptionsMenu.
        endChatEnabled = show;
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void clearInput() {
        Context context = getContext();
        // Alerts the user through AndroidUtils whenever a context is available.
        if (context != null) {
            AndroidUtils.alertUser(context);
        }
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        if (getActivity() == null || !isAdded()) {
            return;
        }

        // The photo button's enabled state follows the argument directly.
        photoButton.setEnabled(refreshing);
    }

    @Override
    public void setAgentName(String msg) {
        if (headerView == null) {
            return;
        }

        // An empty name hides the header but keeps its space; a non-empty one is parsed as HTML
        // before display.
        if (TextUtils.isEmpty(msg)) {
            headerView.setVisibility(View.INVISIBLE);
        } else {
            headerView.setVisibility(View.VISIBLE);
            headerView.textView.setText(Html.fromHtml(msg));
        }
    }

    @Override
    public void setAgentStatus(String msg) {
        if (getActivity() == null || !isAdded()) {
            return;
        }

        // The string is loaded as an image into the header's image view, with a sample agent
        // drawable as placeholder; an empty string leaves the image unchanged.
        if (headerView != null && !TextUtils.isEmpty(msg)) {
            RequestCreator.create(getActivity())
                    .load(msg)
                    .placeholder(R.drawable.ujet_agent_sample)
                    .into(headerView.imageView);
        }
    }

    @Override
    public void showStatus(String msg) {
        if (getActivity() == null || !isAdded()) {
            return;
        }

        // Assumes the host is a BaseActivity; the connected title is formatted with msg.
        ActionBar actionBar = ((BaseActivity)getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.ujet_chat_title_connected, msg));
        }
    }

    @Override
    public void showError(boolean error, String message) {
        if (getActivity() == null || !isAdded()) {
            return;
        }

        if (error) {
            if (afterHoursView == null) {
                afterHoursView = new AfterHoursView(getActivity());

                // The message is set only when the footer is first built; a later call while it is
                // shown keeps the old text. Its button calls hideTyping.
                if (!TextUtils.isEmpty(message)) {
                    TextView textView =(TextView) afterHoursView.findViewById(R.id.after_hours_message);
                    textView.setText(message);
                }

                FancyButton button = (FancyButton) afterHoursView.findViewById(R.id.restart_button);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        chatPresenter.hideTyping();
                    }
                });

                messageListView.addFooterView(afterHoursView, null, false);
            }
        } else {
            if (afterHoursView != null) {
                messageListView.removeFooterView(afterHoursView);
                afterHoursView = null;
            }
        }
    }

    @Override
    public void setFooter(String msg) {
        FragmentManager fragmentManager = getFragmentManager();
        // Skipped once state is saved, because showing a DialogFragment commits a transaction, and
        // committing after onSaveInstanceState throws IllegalStateException.
        if (!isAdded() || fragmentManager == null || isStateSaved()) {
            return;
        }
        AlertDialogFragment.newErrorInstance(msg)
                .show(fragmentManager, "AlertDialogFragment");

    }

    @Override
    public void hideStatus() {
        // The connect-fail string is shown through setTitle, which makes it a toast.
        setTitle(getString(R.string.ujet_error_chat_connect_fail_android));
    }

    @Override
    public void setTyping(boolean surveyEnabled) {
        if (getActivity() == null || !isAdded()) {
            return;
        }

        // The host activity is finished first, then the CSAT screen starts, with or without the
        // survey. getActivity stays usable because finish does not detach the fragment at once.
        getActivity().finish();

        if (surveyEnabled) {
            UjetCsatActivity.startWithSurvey(getActivity());
        } else {
            UjetCsatActivity.start(getActivity());
        }
    }

    @Override
    public void setRatingVisible(boolean show) {
        if (getActivity() == null || !isAdded()) {
            return;
        }

        if (show) {
            if (resumeChatView == null) {
                resumeChatView = new ResumeChatView(getActivity());

                FancyButton rejoin = (FancyButton) resumeChatView.findViewById(R.id.resume_chat_button);
                FancyButton endChat = (FancyButton) resumeChatView.findViewById(R.id.new_chat_button);

                rejoin.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        chatPresenter.showRetry();
                    }
                });

                endChat.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        chatPresenter.hideRetry();
                    }
                });

                messageListView.addFooterView(resumeChatView, null, false);
            }
        } else {
            if (resumeChatView != null) {
                messageListView.removeFooterView(resumeChatView);
                resumeChatView = null;
            }
        }
    }

    @Override
    public void setTitle(String title) {
        if (getActivity() == null || !isAdded()) {
            return;
        }
        // The text appears as a long toast; the action bar title is left unchanged.
        Toast.makeText(getActivity(), title, Toast.LENGTH_LONG).show();
    }

    @Override
    public void setHeader(String videoUrl) {
        if (getActivity() == null || !isAdded()) {
            return;
        }

        // Opens the media preview with a "video" extra; setPlaceholder does the same with a
        // "photo" extra.
        Intent intent = new Intent(getActivity(), UjetMediaPreviewActivity.class);
        intent.putExtra("video", videoUrl);
        startActivity(intent);
    }

    @Override
    public void setPlaceholder(String photoUrl) {
        if (getActivity() == null || !isAdded()) {
            return;
        }

        Intent intent = new Intent(getActivity(), UjetMediaPreviewActivity.class);
        intent.putExtra("photo", photoUrl);
        startActivity(intent);
    }

    @Override
    public void hideKeyboard() {
        if (getActivity() != null && isAdded()) {
            // Finishes the whole task through ActivityHelper.
            ActivityHelper.finishTask(getActivity());
        }
    }

    @Override
    public void showKeyboard() {
        FragmentActivity activity = getActivity();
        if (activity == null || !isAdded()) return;
        // Starts UjetActivity from the host activity.
        UjetActivity.start(activity);
    }

    @Override
    public boolean isSmartActionShowing() {
        // True only while the fragment is attached and FragmentHelper finds a visible dialog on
        // it.
        return isAdded() && FragmentHelper.hasVisibleDialog(this);
    }

    @Override
    public void showSmartAction(RequestType type) {
        if (getActivity() != null && isAdded()) {
            FragmentHelper.showDialogFragment(this, type);
        }
    }

    @Override
    public void hideSmartAction() {
        // Posted so it runs after the list has laid out its new rows. getAdapter returns the
        // wrapper that counts headers and footers, so with one header, five messages and one
        // footer the count is 7 and row 6, the footer, is selected.
        messageListView.post(new Runnable() {
            @Override
            public void run() {
                messageListView.setSelection(messageListView.getAdapter().getCount() - 1);
            }
        });
    }
}

/*
 * Dialog fragment that collects up to 255 characters of text and hands every user action to a
 * TextRequestPresenter built in onCreate. onCreateDialog wires the cancel button, the text watcher
 * and the send button to the presenter. The presenter answers through the View2 methods to toggle
 * sending, show or hide the length warning, broadcast the text and dismiss. The presenter must
 * exist before the dialog's listeners fire, which the lifecycle order of onCreate before
 * onCreateDialog ensures.
 */
package co.lorbemex.android.app.request.text;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.lorbemex.android.R;
import co.lorbemex.android.api.UjetApiClient;
import co.lorbemex.android.app.dialog.BaseDialogFragment;
import co.lorbemex.android.app.dialog.DialogBuilder;
import co.lorbemex.android.common.util.ViewStyler;
import co.lorbemex.android.data.LocalRepository;
import co.lorbemex.android.internal.FeatureFlags;
import co.lorbemex.android.internal.ServiceLocator;
import co.lorbemex.android.libs.FancyButtons.FancyButton;

public class TextRequestDialogFragment extends BaseDialogFragment
        implements TextRequestContract.View2 {

    private EditText inputField;
    private TextView maxLengthWarning;
    private TextView hintView;
    private FancyButton sendButton;
    private TextRequestContract.Presenter presenter;

    public static TextRequestDialogFragment newInstance() {
        return new TextRequestDialogFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalRepository repository = LocalRepository.getInstance(getContext(), ServiceLocator.getConfig());
        UjetApiClient api = ServiceLocator.createApiClient(getContext());
        presenter = new TextRequestPresenter(repository, api, this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FeatureFlags.isEnabled();
        DialogBuilder builder = createBuilder();
        builder.contentLayoutRes = R.layout.ujet_dialog_request_text;
        builder = builder.setTitle(R.string.ujet_text_title);
        builder.width = -2;
        builder.gravity = Gravity.CENTER;
        Dialog dialog = builder.setCancelable(false).build();

                // Cancel goes through the presenter, so the ongoing smart action is cleared before
                // the dialog is dismissed.
                FancyButton cancelButton = dialog.findViewById(R.id.cancel_button);
                styleOutlineButton(cancelButton);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        presenter.cancel();
                    }
                });
        // These views must be bound before any text event, because the presenter calls
        // hideLengthWarning or showTextLimit on every edit.
        inputField = dialog.findViewById(R.id.text_request);
        inputField.setTextColor(getUjetTheme().textColor);
        inputField.setHintTextColor(getUjetTheme().textColor);
        maxLengthWarning = dialog.findViewById(R.id.max_length_warning);
        maxLengthWarning.setTextColor(getUjetTheme().textColor);
        // The warning starts hidden and is shown only once the text grows past the presenter's
        // threshold.
        maxLengthWarning.setVisibility(View.GONE);
        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Every keystroke, paste or deletion is forwarded, and the presenter recomputes
                // the send state and warning from the full text each time.
                presenter.onTextChanged(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        sendButton = dialog.findViewById(R.id.send);
        ViewStyler.applyPrimaryButtonStyle(getUjetTheme(), sendButton);
        // Starts disabled, so sending is impossible until an edit yields 1 to 255 characters.
        sendButton.setEnabled(false);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.sendText();
            }
        });
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // start() sets the presenter's text to "" only on the first resume, so a send after
        // returning without a new edit carries the text the field still shows.
        presenter.start();
    }

    @Override
    public final void sendSmartActionText(String text) {
        // A detached fragment has no activity to broadcast through, so the text is dropped
        // silently.
        if(this.getActivity() == null){
            return;
        }
        FragmentActivity activity = this.getActivity();
        // Sent with LocalBroadcastManager, so only receivers registered in this app process see
        // the action and its "text" extra.
        Intent intent = new Intent("co.lorbemex.broadcast.smart_action.text");
        intent.putExtra("text", text);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    @Override
    public final void setSendEnabled(boolean enabled) {
        sendButton.setEnabled(enabled);
    }

    /**
     * True only while the fragment is attached to its activity.
     */
    @Override
    public final boolean onScheduleFinished() {
        return isAdded();
    }

    @Override
    public final void onDismissRequested() {
        // Routed through the presenter so the smart action state is cleared as with the cancel
        // button.
        presenter.cancel();
    }

    @Override
    public final void hideLengthWarning() {
        maxLengthWarning.setVisibility(View.GONE);
    }

    @Override
    public final void showTextLimit(int length) {
        String template = getString(R.string.ujet_text_limit);
        // Both arguments are strings: for 230 characters the template receives "230" and "255".
        String msg = String.format(template, String.valueOf(length), "255");
        maxLengthWarning.setText(msg);
        maxLengthWarning.setVisibility(View.VISIBLE);
    }

    @Override
    public final void dismissView() {
        // Allows dismissal after the activity state is saved, as can happen when the presenter
        // dismisses from a network callback.
        dismissAllowingStateLoss();
    }
}

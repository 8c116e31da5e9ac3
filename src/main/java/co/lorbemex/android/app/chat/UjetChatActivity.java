/*
 * Hosts ChatFragment under a toolbar colored from the theme, and is opened only while
 * UjetChatService is already running. start and startWithError launch it with NEW_TASK and
 * REORDER_TO_FRONT, so an instance that already exists is brought forward and gets onNewIntent.
 * handleIntent turns the error extras into a message and a flag, which onCreate or onNewIntent
 * then pass to a new ChatFragment.
 */
package co.lorbemex.android.app.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import co.lorbemex.android.R;
import co.lorbemex.android.app.dialog.UjetTheme;
import co.lorbemex.android.clean.presentation.BaseActivity;
import co.lorbemex.android.common.util.ProcessUtils;
import co.lorbemex.android.internal.ServiceLocator;
import co.lorbemex.android.libs.logging.Logger;
import co.lorbemex.android.service.UjetChatService;

public class UjetChatActivity extends BaseActivity {

    private boolean hasError;
    private String errorMessage;

    public static void start(Context context) {
        // When the service is not running, only a warning is logged and no activity starts.
        boolean chatOn = ProcessUtils.isServiceRunning(context, UjetChatService.class);
        if (!chatOn) {
            Logger.warning("Try to start chat activity without chat service");
        } else {
            Intent intent = new Intent(context, UjetChatActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(intent);
        }
    }

    public static void startWithError(Context context, int code, String message) {
        boolean chatOn = ProcessUtils.isServiceRunning(context, UjetChatService.class);
        if (!chatOn) {
            Logger.warning("Try to start chat activity without chat service");
        } else {
            Intent intent = new Intent(context, UjetChatActivity.class);
            // handleIntent reads these two extras; the code decides how the message is treated.
            intent.putExtra("error_code", code);
            intent.putExtra("error_message", message);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(intent);
        }
    }

    private void handleIntent(Intent intent) {
        if (intent == null) return;

        // An intent without error_code leaves both fields as they were, so a plain first start
        // gives the fragment a null message and hasError false.
        if (intent.hasExtra("error_code")) {

            int errorCode = intent.getIntExtra("error_code", 0);
            String errorMessage = null;
            if (intent.hasExtra("error_message")) {
                errorMessage = intent.getStringExtra("error_message");
            }

            // Code 409 with a non-empty message sets hasError, and the fragment sends that text to
            // showText. Any other case, for example 500 or 409 with an empty message, uses the
            // generic connect-fail string with hasError false, shown as a subtitle.
            if (errorCode == 409 && !TextUtils.isEmpty(errorMessage)) {
                hasError = true;
                this.errorMessage = errorMessage;
            } else {
                hasError = false;
                this.errorMessage = getString(R.string.ujet_error_chat_connect_fail_android);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ujet_activity_chat);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(UjetTheme.getInstance(this, ServiceLocator.getConfig()).primaryColor);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.ujet_chat_title).toUpperCase());
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // setStatusBarColor exists only from API 21, so older devices keep their default status
        // bar.
        if(Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(UjetTheme.getInstance(this, ServiceLocator.getConfig()).primaryColorDark);
        }
        handleIntent(getIntent());

        // After recreation the fragment manager has already restored the tagged fragment, so a
        // second one is added only when none is found.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("ChatFragment");
        if (fragment == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container, ChatFragment.newInstance(errorMessage, hasError), "ChatFragment")
                    .commit();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.debug("Started the chat activity with new intent");
        handleIntent(intent);
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("ChatFragment");
        // Any existing chat fragment is replaced by a new one built from the new intent's extras,
        // in one transaction.
        FragmentTransaction transaction = fragment == null ?
                getSupportFragmentManager().beginTransaction() :
                getSupportFragmentManager().beginTransaction().remove(fragment);
        transaction
                .add(R.id.fragment_container, ChatFragment.newInstance(errorMessage, hasError), "ChatFragment")
                .commit();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Pops the back stack when it holds more than one entry; otherwise the activity finishes.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            getSupportFragmentManager().popBackStack();

        } else {
            finish();
        }
        return true;
    }
}

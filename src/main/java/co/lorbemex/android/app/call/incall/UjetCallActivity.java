/*
 * Hosts the in-call fragment in an activity that can show over the lock screen, with the status
 * bar tinted from the theme. Its static starters open it or bring it forward from any context,
 * optionally carrying an error. The error extras become a message and a conflict flag passed into
 * each new fragment, and a new intent replaces the existing fragment so it gets the latest values.
 */
package co.lorbemex.android.app.call.incall;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import co.lorbemex.android.R;
import co.lorbemex.android.app.ActivityHelper;
import co.lorbemex.android.app.dialog.UjetTheme;
import co.lorbemex.android.clean.presentation.BaseActivity;
import co.lorbemex.android.internal.ServiceLocator;
import co.lorbemex.android.libs.logging.Logger;

/**
 * Activity which shows {@link InCallFragment} with extra configurations.
 * #1 Setup status bar color
 * #2 Show over lock screen
 */
public class UjetCallActivity extends BaseActivity {

    /**
     * The error fields keep their values until an intent carrying error extras overwrites them, so
     * a later plain start reuses the last error.
     */
    private String errorReason;
    private boolean isConflict;
    private String errorMessage;

    public static void start(Context context) {
        Intent intent = new Intent(context, UjetCallActivity.class);
        // NEW_TASK allows starting from a non-activity context; REORDER_TO_FRONT brings a running
        // instance forward, which then receives onNewIntent.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        context.startActivity(intent);
    }

    public static void startWithError(Context context, String reason, int code, String message) {
        Intent intent = new Intent(context, UjetCallActivity.class);
        intent.putExtra("error_reason", reason);
        intent.putExtra("error_code", code);
        intent.putExtra("error_message", message);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        context.startActivity(intent);
    }

    /**
     * A 409 with a non-empty message keeps that message and marks a conflict; any other code, or
     * 409 without a message, uses the generic connection failure text. Example: code 500 gives the
     * generic text and isConflict false. Without a code extra, message and flag stay as they were.
     */
    private void readErrorExtras(Intent intent) {
        if (intent != null && intent.hasExtra("error_reason")) {
            errorReason = intent.getStringExtra("error_reason");
        }
        if (intent != null && intent.hasExtra("error_code")) {
            int code = intent.getIntExtra("error_code", 0);
            String message = null;
            if (intent.hasExtra("error_message")) {
                message = intent.getStringExtra("error_message");
            }
            if (code == 409 && !TextUtils.isEmpty(message)) {
                errorMessage = message;
                isConflict = true;
            } else {
                errorMessage = getString(R.string.ujet_error_call_connect_fail_android);
                isConflict = false;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        setContentView(R.layout.ujet_activity_in_call);

        // status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setStatusBarColor exists only from API 21, hence the version check.
            UjetTheme theme = UjetTheme.getInstance(this, ServiceLocator.getConfig());
            getWindow().setStatusBarColor(theme.primaryColor);
        }

        // over locked
        ActivityHelper.showOverLockScreen(this);

        // read error extras
        readErrorExtras(getIntent());

        // Check whether the fragment exist
        Fragment fragment = getSupportFragmentManager()
                .findFragmentByTag("InCallFragment");
        // After recreation the fragment manager restores the tagged fragment, so a new one is
        // added only on first creation.
        if (fragment == null) {
            fragment = InCallFragment.newInstance(errorReason, errorMessage, isConflict);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, fragment, "InCallFragment")
                    .commit();
        }

        Logger.debug("UjetCallActivity is created");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Logger.info("Started the call activity with new intent");

        readErrorExtras(intent);

        Fragment fragment = getSupportFragmentManager()
                .findFragmentByTag("InCallFragment");
        // Replace the existing InCallFragment, if any, with a new one
        FragmentTransaction transaction;
        // Removing and adding in one transaction swaps the fragment so the new error arguments
        // take effect.
        if (fragment == null) {
            transaction = getSupportFragmentManager().beginTransaction();
        } else {
            transaction = getSupportFragmentManager().beginTransaction()
                    .remove(fragment);
        }
        fragment = InCallFragment.newInstance(errorReason, errorMessage, isConflict);
        transaction.add(R.id.fragment_container, fragment, "InCallFragment")
                .commit();
    }
}

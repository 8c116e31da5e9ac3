/*
 * Hosts the entry flow and implements the view side of the contract. Static launchers build
 * intents carrying the IVR mode, the new-communication state, a PSTN call id, or a URI with a call
 * id and nonce. Each intent is parsed into fields that feed the presenter, which picks the
 * fragment or hand-off screen on every resume. The view methods replace fragments, check or stop
 * services, and finish this activity before starting call, chat, CSAT or IVR screens. The activity
 * also authenticates with the call API when a URI supplies a call id and nonce, and starts a VoIP
 * availability check that is torn down in onDestroy.
 */
package co.lorbemex.android.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import co.lorbemex.android.R;
import co.lorbemex.android.app.FragmentHelper;
import co.lorbemex.android.app.call.actiononly.ActionOnlyCallDialogFragment;
import co.lorbemex.android.app.call.inappivr.incall.UjetInAppIvrActivity;
import co.lorbemex.android.app.call.incall.UjetCallActivity;
import co.lorbemex.android.app.call.phonenumber.PhoneNumberInputFragment;
import co.lorbemex.android.app.call.scheduled.call.UjetScheduledCallActivity;
import co.lorbemex.android.app.chat.UjetChatActivity;
import co.lorbemex.android.app.csat.UjetCsatActivity;
import co.lorbemex.android.app.dialog.UjetTheme;
import co.lorbemex.android.clean.inappivr.call.SaveInAppIvrCallArgs;
import co.lorbemex.android.clean.presentation.BaseActivity;
import co.lorbemex.android.clean.presentation.entry.EntryFragment;
import co.lorbemex.android.clean.presentation.menu.MenuFragment;
import co.lorbemex.android.clean.presentation.webpage.WebPageFragment;
import co.lorbemex.android.clean.util.VoipAvailability;
import co.lorbemex.android.clean.util.LatencyProbe;
import co.lorbemex.android.clean.util.UdpTestStarter;
import co.lorbemex.android.clean.util.BandwidthTestStarter;
import co.lorbemex.android.common.util.ProcessUtils;
import co.lorbemex.android.data.AppSettings;
import co.lorbemex.android.data.LocalRepository;
import co.lorbemex.android.data.enums.CallMode;
import co.lorbemex.android.internal.FeatureFlags;
import co.lorbemex.android.internal.ServiceLocator;
import co.lorbemex.android.network.AuthManager;
import co.lorbemex.android.service.UjetCallService;
import co.lorbemex.android.service.UjetChatService;
import co.lorbemex.android.service.UjetInAppIvrCallService;

public class UjetActivity extends BaseActivity implements ActivityContract.ActivityView {
    /**
     * Public, and cleared in onDestroy together with the helper's activity, client, executor and
     * web view references.
     */
    public VoipAvailability voipAvailability;
    private ActivityContract.ActivityPresenter presenter;
    private AuthManager communicator;

    /**
     * handleIntent resets nonce, callId, fromUri and newCommState on every parse; ivrMode is not
     * reset, so it keeps the last value any intent supplied.
     */
    private String nonce;
    private Integer callId;
    private Boolean fromUri;
    private Boolean ivrMode;
    private Boolean newCommState;

    /**
     * new_comm_state true reaches the presenter as its ivrFlag. NEW_TASK lets a non-activity
     * context launch this, and REORDER_TO_FRONT brings an existing instance forward, which
     * receives the intent in onNewIntent.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, UjetActivity.class);
        intent.putExtra("new_comm_state", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    /**
     * parsePstnExtras accepts only a positive id and sets fromUri to false for it.
     */
    public static void startPstnCall(Context context, int callId) {
        Intent intent = new Intent(context, UjetActivity.class);
        intent.putExtra("pstn_call_id", callId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    /**
     * A null bundle is treated as ivr_mode false.
     */
    public static void startFromBundle(Context context, Bundle bundle) {
        if (bundle != null) {
            boolean ivr = bundle.getBoolean("ivr_mode", false);
            startIvr(context, ivr);
        } else {
            // Fallback to non-IVR activity
            startIvr(context, false);
        }
    }

    public static void startIvr(
            Context context,
            boolean ivr) {
        Intent intent = new Intent(context, UjetActivity.class);
        intent.putExtra("ivr_mode", ivr);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    /**
     * Returns true only when the intent yields a usable call id, from a URI or the PSTN extra; the
     * mode extras are applied even when it returns false.
     */
    private boolean handleIntent(Intent intent) {
        // Reset old
        nonce = null;
        callId = null;
        fromUri = null;
        newCommState = null;

        if (intent == null) {
            // No intent
            return false;
        }

        if (intent.hasExtra("ivr_mode")) {
            // Set IVR mode
            ivrMode = intent.getBooleanExtra("ivr_mode", false);
        }

        if (intent.hasExtra("new_comm_state")) {
            // Set new communication state
            newCommState = intent.getBooleanExtra("new_comm_state", false);
        }

        // The URI is tried first; the PSTN extra is read only when the URI gives no valid call id
        // and nonce.
        return parseUriExtras(intent) || parsePstnExtras(intent);
    }

    private boolean parseUriExtras(Intent intent) {
        Uri data = intent.getData();

        if (data == null) {
            // No URI so exit
            return false;
        }
        // fromUri becomes true as soon as any URI is present, even when the call id or nonce turns
        // out unusable and the method returns false.
        fromUri = true;

        String nonce = data.getQueryParameter("nonce");

        // A missing call_id makes parseInt throw NumberFormatException, which leaves 0, so a URI
        // carrying only a nonce is rejected below.
        int callId = 0;
        try {
            callId = Integer.parseInt(data.getQueryParameter("call_id"));
        } catch (NumberFormatException e) {
            // Ignore an invalid call id
        }

        // e.g. call_id=42 with a nonce sets both fields; call_id=0 or -5, or no nonce, leaves them
        // null.
        if (callId > 0 && nonce != null) {
            this.callId = callId;
            this.nonce = nonce;
            return true;
        }

        return false;
    }

    private boolean parsePstnExtras(Intent intent) {
        Bundle extras = intent.getExtras();

        if (extras == null) {
            return false;
        }

        // The default 0 stands for a missing extra, so only positive ids count.
        int callId = extras.getInt("pstn_call_id", 0);

        if (callId > 0) {
            this.callId = callId;
            fromUri = false;
            return true;
        }

        return false;
    }

    /**
     * With one or no back-stack entries the activity closes instead of leaving an empty container.
     */
    private void navigateBack() {
        FragmentManager manager = getSupportFragmentManager();

        if (manager == null) {
            finish();
            return;
        }

        if (manager.getBackStackEntryCount() > 1) {
            manager.popBackStack();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        navigateBack();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Start layout
        setContentView(R.layout.ujet_activity_main);

        // Create and show custom app bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(UjetTheme.getInstance(this, ServiceLocator.getConfig()).primaryColor);

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.ujet_greeting_navigation_title).toUpperCase());
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // setStatusBarColor exists only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(UjetTheme.getInstance(this, ServiceLocator.getConfig()).primaryColorDark);
        }

        // Create the communication instance
        communicator = ServiceLocator.createCallApi(this);

        // Parse extras if any
        if (handleIntent(getIntent())) {
            if (callId != null && nonce != null) {
                communicator.invalidate();
                communicator.authenticateWithCall(callId, nonce);
            }
        }

        // Create the presenter
        presenter = new ActivityPresenterImpl(
                this,
                AppSettings.getInstance(this),
                LocalRepository.getInstance(this, ServiceLocator.getConfig()),
                ServiceLocator.getCallRouter(),
                new SaveInAppIvrCallArgs(ServiceLocator.createCallRepository(this)),
                ServiceLocator.createCallStatusUseCase(this),
                callId,
                fromUri,
                ivrMode,
                newCommState);

        FeatureFlags.isEnabled();

        // Create voip availability helper
        VoipAvailability availability = new VoipAvailability(this,
                ServiceLocator.createApiClient(this),
                ServiceLocator.getUtilities().workerExecutor);
        voipAvailability = availability;
        if (availability.executor != null) {
            // Queues three identical LatencyProbe tasks on the helper's executor.
            for (int i = 0; i < 3; i++) {
                availability.executor.execute(new LatencyProbe(availability));
            }
        }
        // A connected Wi-Fi network loads the UDP test starter, any other connection the bandwidth
        // test; both are skipped below API 19 or when the helper has no activity.
        if (19 <= Build.VERSION.SDK_INT && availability.activity != null) {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) availability.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                // Check differently depending on whether wifi is connected
                NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (wifiInfo != null && wifiInfo.isConnected()) {
                    availability.loadWebView(new UdpTestStarter(availability));
                    return;
                }
                availability.loadWebView(new BandwidthTestStarter(availability));
            }
        }
    }

    @Override
    public void onDestroy() {
        // Detaching the web view and clearing each reference keeps the helper from holding this
        // destroyed activity.
        if (voipAvailability != null) {
            // Release the voip availability helper
            voipAvailability.activity = null;
            voipAvailability.client = null;
            voipAvailability.executor = null;
            if (voipAvailability.webView != null && voipAvailability.webView.getParent() instanceof ViewGroup) {
                ((ViewGroup) voipAvailability.webView.getParent()).removeView(voipAvailability.webView);
            }
            voipAvailability.webView = null;
            voipAvailability = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only intents with a usable call id reach the presenter here; a call id with a nonce also
        // re-authenticates first, and the retained ivrMode is passed on as the rating flag.
        if (handleIntent(intent)) {
            if (callId != null && nonce != null) {
                communicator.invalidate();
                communicator.authenticateWithCall(callId, nonce);
                presenter.showRating(callId, false);
            }

            if (callId != null && fromUri != null) {
                presenter.showRating(callId, fromUri);
            }

            if (ivrMode != null) {
                presenter.setRating(ivrMode);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // start runs on every resume, so the screen choice is re-evaluated each time the activity
        // returns to the foreground.
        presenter.start();
    }

    @Override
    public boolean onSupportNavigateUp() {
        navigateBack();
        return true;
    }

    @Override
    public final boolean isBackStackEmpty() {
        FragmentManager manager = getSupportFragmentManager();
        return manager.getBackStackEntryCount() == 0;
    }

    @Override
    public final boolean hasNoAppFragments() {
        return FragmentHelper.hasNoAppFragments(this);
    }

    @Override
    public final void showCsat() {
        // Finishes before starting the next screen so this activity does not stay beneath it; the
        // other hand-off methods use the same order.
        finish();
        UjetCsatActivity.start(this);
    }

    @Override
    public final void showEntry() {
        EntryFragment fragment = EntryFragment.newInstance();
        FragmentHelper.replaceFragment(this, fragment, "EntryFragment");
    }

    @Override
    public final void showMenu(boolean canSkip) {
        MenuFragment fragment = MenuFragment.newInstance(canSkip);
        FragmentHelper.replaceFragment(this, fragment, MenuFragment.createFragmentTag(0));
    }

    @Override
    public final void showWebPage() {
        WebPageFragment fragment = WebPageFragment.newInstance();
        FragmentHelper.replaceFragment(this, fragment, WebPageFragment.getTagName());
    }

    @Override
    public final void showPhoneNumberInput(CallMode mode) {
        PhoneNumberInputFragment fragment = PhoneNumberInputFragment.newInstance(mode);
        FragmentHelper.replaceFragment(this, fragment, "PhoneNumberInputFragment");
    }

    @Override
    public final void showInAppIvr() {
        finish();
        UjetInAppIvrActivity.start(this);
    }

    @Override
    public final void showChat() {
        finish();
        UjetChatActivity.start(this);
    }

    @Override
    public final void showCallScreen() {
        finish();
        UjetCallActivity.start(this);
    }

    @Override
    public final void showScheduledCall() {
        finish();
        UjetScheduledCallActivity.start(this);
    }

    @Override
    public final void showActionOnlyCall() {
        // Unlike the other call screens, this shows a dialog over the activity without finishing
        // it.
        ActionOnlyCallDialogFragment fragment = ActionOnlyCallDialogFragment.newInstance();
        fragment.show(getSupportFragmentManager(), "ActionOnlyCallDialogFragment");
    }

    @Override
    public final boolean isChatServiceRunning() {
        return ProcessUtils.isServiceRunning(this, UjetChatService.class);
    }

    @Override
    public final boolean isCallServiceRunning() {
        return ProcessUtils.isServiceRunning(this, UjetCallService.class);
    }

    @Override
    public final void startCallService(int callId) {
        finish();
        UjetCallService.attachCall(this, callId);
    }

    @Override
    public final boolean isInAppIvrServiceRunning() {
        return ProcessUtils.isServiceRunning(this, UjetInAppIvrCallService.class);
    }

    @Override
    public final void stopInAppIvrService() {
        stopService(new Intent(this, UjetInAppIvrCallService.class));
    }

    @Override
    public final boolean onScheduleFinished() {
        return !isFinishing() && !isDestroyed();
    }

    @Override
    public final void restartCall() {
        communicator.invalidate();
        communicator.authenticateWithCall(0, null);
    }

    @Override
    public final void invalidateSession() {
        communicator.invalidate();
    }

    @Override
    public final boolean displayMessage(String message) {
        // The greeting title is restored only when the base class reports the message was shown.
        boolean success = super.displayMessage(message);

        if (success) {
            ActionBar supportActionBar = getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setTitle(getString(R.string.ujet_greeting_navigation_title).toUpperCase());
            }
        }

        return success;
    }
}

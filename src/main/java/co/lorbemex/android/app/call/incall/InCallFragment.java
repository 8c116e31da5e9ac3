/*
 * Drives the in-call screen: it shows call status and controls, and pushes button presses and
 * dialog results to a presenter. onCreate builds one InCallPresenter that serves as both the
 * presenter and the callback attached to UjetCallService, and hands it serviceHolder so it can
 * reach the bound service. Each onResume binds the service only if it is already running, then
 * either starts the presenter or reports a failed call; onPause and onDestroy unbind again.
 * Dialogs target this fragment, and their results come back through onActivityResult by request
 * code. The two pending-dialog flags survive recreation through the saved-state bundle.
 */
package co.lorbemex.android.app.call.incall;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import co.lorbemex.android.R;
import co.lorbemex.android.activity.UjetActivity;
import co.lorbemex.android.app.ActivityHelper;
import co.lorbemex.android.app.FragmentHelper;
import co.lorbemex.android.app.call.CallView;
import co.lorbemex.android.app.call.deflection.CallDeflectionDialogFragment;
import co.lorbemex.android.app.call.scheduled.timepicker.ScheduleTimePickerFragment;
import co.lorbemex.android.app.csat.UjetCsatActivity;
import co.lorbemex.android.app.dialog.BaseDialogFragment;
import co.lorbemex.android.app.dialog.BaseFragment;
import co.lorbemex.android.app.dialog.EmailComposer;
import co.lorbemex.android.app.dialog.UjetTheme;
import co.lorbemex.android.app.error.AlertDialogFragment;
import co.lorbemex.android.clean.presentation.BaseActivity;
import co.lorbemex.android.common.util.AndroidUtils;
import co.lorbemex.android.common.util.MainThread;
import co.lorbemex.android.common.util.PhoneUtils;
import co.lorbemex.android.common.util.ProcessUtils;
import co.lorbemex.android.common.util.ViewStyler;
import co.lorbemex.android.data.AppSettings;
import co.lorbemex.android.data.LocalRepository;
import co.lorbemex.android.data.enums.RequestType;
import co.lorbemex.android.data.model.CallDeflection;
import co.lorbemex.android.data.model.DeflectionChannel;
import co.lorbemex.android.internal.ServiceLocator;
import co.lorbemex.android.libs.logging.Logger;
import co.lorbemex.android.service.LocalBinder;
import co.lorbemex.android.service.UjetCallService;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class InCallFragment extends BaseFragment implements CallContract.InCallScreen {
    /**
     * Assigned only in onCreate, so the click listeners, the service callbacks and
     * onActivityResult all rely on onCreate having run first.
     */
    CallContract.InCallView presenter;

    /**
     * Non-null only while the pre-O keyguard poll is running; cancelUnlockTimer nulls it, and the
     * posted runnable checks for null so it can ignore ticks that were queued before the cancel.
     */
    Timer unlockTimer;
    /**
     * True from the moment the unlock dialog is shown (request code 2) until onActivityResult or
     * hideLoading clears it; it blocks a second unlock dialog and is saved under
     * "screen_unlock_confirm".
     */
    private boolean screenUnlockPending;
    /**
     * True while the connection-error dialog (request code 3) is pending; it is cleared only when
     * that dialog returns RESULT_OK, and isShowingUnlockScreen reports it to the presenter.
     */
    private boolean afterHourMessagePending;
    /**
     * The error fields are filled from the fragment arguments in onCreate; in onResume,
     * isErrorState decides which presenter call receives errorMessage.
     */
    private String errorMessage;
    private String errorReason;
    private boolean isErrorState;

    /**
     * Holds the same object as presenter; it is attached to the service on connect and detached in
     * disconnectCallService, so both calls must see the same reference.
     */
    private CallView serviceCallback;

    private TextView agentNameView, descriptionView, titleView;
    private View showAppContainer, muteContainer, speakerContainer;
    private Button muteButton, speakerButton;
    private Chronometer callTimer;
    private ImageButton cancelCallButton;

    /**
     * Set only between onServiceConnected and disconnectCallService; everywhere else it is null.
     */
    @Nullable
    private UjetCallService callService;
    /**
     * Given to the presenter once at construction; only its service field changes later, so the
     * presenter sees the current service, or null, without being rebuilt.
     */
    private final CallControlsImpl serviceHolder = new CallControlsImpl();
    /**
     * Set in onResume right after bindService, before the connection callback arrives, so a pause
     * before connection still unbinds; disconnectCallService checks it, which makes repeated
     * unbinds no-ops.
     */
    private boolean serviceBound;

    @SuppressWarnings({"FieldCanBeLocal"})
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            serviceBound = true;

            // The cast assumes the binder returned for UjetCallService is a LocalBinder whose
            // service field holds the running UjetCallService.
            callService = (UjetCallService) ((LocalBinder) service).service;
            // Attaches the presenter as the service's call screen; disconnectCallService undoes
            // this with detachCallScreen on the same object.
            callService.attachCallScreen(serviceCallback);

            serviceHolder.service = callService;
            Logger.debug("%s is connected with UjetCallService", InCallFragment.this.getClass().getSimpleName());
        }

        // Runs when the service connection is lost rather than unbound on purpose; it clears all
        // service state first and then tells the presenter the call failed.
        public void onServiceDisconnected(ComponentName arg0) {
            Logger.debug("%s is disconnected with UjetCallService", InCallFragment.this.getClass().getSimpleName());
            disconnectCallService();

            presenter.showCallFailed();
        }
    };

    /**
     * The argument keys must match the ones onCreate reads; a missing string falls back to ""
     * there, and a missing flag to false.
     */
    static InCallFragment newInstance(String errorReason, String errorMessage, boolean isError) {
        InCallFragment fragment = new InCallFragment();
        Bundle args = new Bundle();
        args.putString("error_reason", errorReason);
        args.putString("error_message", errorMessage);
        args.putBoolean("error_type", isError);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void showInCallControls() {
        muteContainer.setVisibility(View.VISIBLE);
        speakerContainer.setVisibility(View.VISIBLE);
        showAppContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void showFailure() {
        showSupportMessage(getString(R.string.ujet_error_call_connect_fail_android));
    }

    @Override
    public void showCallingState() {
        if (callTimer != null) {
            callTimer.stop();
        }
    }

    @Override
    public void hideLoading() {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null || !isAdded()) {
            return;
        }

        if (screenUnlockPending) {
            screenUnlockPending = false;
            List<Fragment> fragments = fragmentManager.getFragments();
            if (fragments.size() == 0) {
                return;
            }

            // The last entry of getFragments is treated as the most recently added, which is the
            // dialog this fragment showed.
            Fragment fragment = fragments.get(fragments.size() - 1);
            if (fragment instanceof AlertDialogFragment) {
                AlertDialogFragment dialog = ((AlertDialogFragment) fragment);
                dialog.dismissAllowingStateLoss();
            }
        }
    }

    @Override
    public boolean onScheduleFinished() {
        return isAdded();
    }

    @Override
    public void showElapsedTime(final long base) {
        callTimer.setBase(base);
        callTimer.setVisibility(View.VISIBLE);
        callTimer.start();
    }

    @Override
    public boolean isUnlockScreenShowing() {
        Activity activity = getActivity();
        if (activity == null) {
            return false;
        }

        KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager != null && keyguardManager.isKeyguardLocked() && keyguardManager.isKeyguardSecure();
    }

    @Override
    public boolean isShowingUnlockScreen() {
        return afterHourMessagePending;
    }

    @Override
    public boolean isSmartActionShowing() {
        return FragmentHelper.hasVisibleDialog(this);
    }

    @Override
    public boolean isWaitingForUnlock() {
        return screenUnlockPending;
    }

    @Override
    public void dismissSmartAction() {
        final FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null || !isAdded() || !FragmentHelper.hasVisibleDialog(this)) {
            return;
        }

        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments.size() == 0) {
            return;
        }

        Fragment fragment = fragments.get(fragments.size() - 1);
        if (FragmentHelper.isDialogFragment(fragment)) {
            BaseDialogFragment dialog = (BaseDialogFragment) fragment;
            dialog.dismissAllowingStateLoss();
        }
    }

    @Override
    public void showUnlockScreenForAction(RequestType type) {
        if (!isAdded() || getFragmentManager() == null || screenUnlockPending) {
            return;
        }

        screenUnlockPending = true;

        String message;
        switch (type) {
            case PHOTO:
                message = getString(R.string.ujet_push_photo_request);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    message = String.format("%s. %s", message, getString(R.string.ujet_common_unlock_phone));
                }
                break;
            case SCREENSHOT:
                message = getString(R.string.ujet_push_screenshot_request);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    message = String.format("%s. %s", message, getString(R.string.ujet_common_unlock_phone));
                }
                break;
            case TEXT:
                message = getString(R.string.ujet_push_text_request);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    message = String.format("%s. %s", message, getString(R.string.ujet_common_unlock_phone));
                }
                break;
            case VIDEO:
                message = getString(R.string.ujet_push_video_request);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    message = String.format("%s. %s", message, getString(R.string.ujet_common_unlock_phone));
                }
                break;
            case VERIFY:
                message = getString(R.string.ujet_push_verify);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    message = String.format("%s. %s", message, getString(R.string.ujet_common_unlock_phone));
                }
                break;
            default:
                message = getString(R.string.ujet_common_unlock_phone);
                break;
        }

        // Request code 2 sends the dialog result into the unlock branch of onActivityResult, where
        // the pending flag is cleared again.
        AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstanceForTarget(this, 2, message);
        alertDialogFragment.show(getFragmentManager(), "AlertDialogFragment");
    }

    @Override
    public void hideSmartAction() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    public void hideUnlockScreen() {
        FragmentActivity activity = getActivity();
        if (activity != null && isAdded()) {
            UjetActivity.start(activity);
        }
    }

    @Override
    public void showCompanyName(String companyName) {
        this.titleView.setText(companyName);
    }

    @Override
    public void showWaitingAgents(String callers) {
        agentNameView.setText(callers);
        agentNameView.setVisibility(View.VISIBLE);

        descriptionView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showSupportMessage(String message) {
        if (getActivity() == null || !isAdded()) {
            return;
        }

        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showSmartAction(RequestType action) {
        FragmentHelper.showDialogFragment(this, action);
    }

    @Override
    public void setSpeakerSelected(boolean selected) {
        if (speakerButton.isSelected() != selected) {
            speakerButton.setSelected(selected);
        }
    }

    @Override
    public void setMuteSelected(boolean selected) {
        if (muteButton.isSelected() != selected) {
            muteButton.setSelected(selected);
        }
    }

    @Override
    public void showConnectionError(String errorMessage) {
        if (!isAdded()
                || getFragmentManager() == null) {
            return;
        }
        afterHourMessagePending = true;

        AlertDialogFragment dialogFragment = AlertDialogFragment.newInstanceForTarget(this, 3, errorMessage);
        dialogFragment.show(getFragmentManager(), "AlertDialogFragment");
    }

    @Override
    public void showConnectingState() {
        final FragmentActivity activity = getActivity();
        if (isAdded() && activity != null) {
            ActivityHelper.finishTask(activity);
        }

        disconnectCallService();
    }

    @Override
    public void showWaitingState() {
        agentNameView.setText(R.string.ujet_call_in_transfer);
    }

    @Override
    public void showConnectedState() {
        cancelCallButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void showEndedState() {
        titleView.setText(R.string.ujet_incall_voicemail);
        agentNameView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showQueuedMessage(String message) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        PhoneUtils.dialPhoneNumber(activity, message);
    }

    @Override
    public void showRatingScreen() {
        FragmentActivity activity = getActivity();
        if (activity == null || !isAdded()) {
            return;
        }

        ActivityHelper.finishTask(activity);
        disconnectCallService();

        UjetCsatActivity.start(activity);
    }

    @Override
    public void showWaitingAgent(String agentName) {
        if (getActivity() == null || !isAdded()) {
            return;
        }

        String message = getString(R.string.ujet_incall_multiple_callers, agentName);
        if (message.endsWith("...")) {
            message = message.substring(0, message.length() - 3);
        }

        agentNameView.setText(message);
    }

    @Override
    public void hideCallStatus() {
        // INVISIBLE rather than GONE, so the layout keeps the chronometer's space.
        callTimer.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showNotification(int requestCode, String data) {
        FragmentActivity activity = getActivity();
        if (activity == null || !isAdded()) {
            return;
        }
        ActivityHelper.finishTask(activity);
        disconnectCallService();

        UjetCallService.startCall(getActivity(), requestCode, data);
    }

    @Override
    public void showEmailDeflection(String email, String voicemail) {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        new EmailComposer();

        if (TextUtils.isEmpty(email)) {
            showConnectingState();
            return;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        List<ResolveInfo> apps = activity.getPackageManager().queryIntentActivities(intent, 0);
        boolean foundEmailApp = apps.size() > 0;

        if (foundEmailApp) {
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));

            if (!TextUtils.isEmpty(voicemail)) {
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, String.format("[%s]", voicemail));
            }

            emailIntent.putExtra(Intent.EXTRA_TEXT, "");

            activity.startActivity(Intent.createChooser(emailIntent, "Send email."));
            showConnectingState();
        } else {
            Toast.makeText(getActivity(), R.string.ujet_error_no_email_client, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void showCallControls() {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null) {
            return;
        }

        CallDeflectionDialogFragment dialog = (CallDeflectionDialogFragment) fragmentManager
                .findFragmentByTag("CallDeflectionDialogFragment");
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void showDeflection(int requestCode, CallDeflection callDeflection) {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager == null || isStateSaved()) {
            return;
        }

        CallDeflectionDialogFragment dialog = CallDeflectionDialogFragment.newInstance(this,
                requestCode, callDeflection);
        dialog.show(fragmentManager, "CallDeflectionDialogFragment");
    }

    @Override
    public void showFinished() {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        AndroidUtils.alertUser(activity);
    }

    @Override
    public void showDefaultOptions() {
        disconnectCallService();
        ScheduleTimePickerFragment fragment = ScheduleTimePickerFragment.newInstance();
        FragmentManager fragmentManager = getFragmentManager();
        if (!isAdded() || fragmentManager == null) {
            return;
        }
        fragmentManager.popBackStack();
        fragmentManager
                .beginTransaction()
                .replace(R.id.fragment_container, fragment, "ScheduleTimePickerFragment")
                .addToBackStack(getTag())
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commitAllowingStateLoss();
    }

    @Override
    public void showStatusText(String message) {
        FragmentManager fragmentManager = getFragmentManager();
        if (!isAdded() || fragmentManager == null || isStateSaved()) {
            return;
        }

        AlertDialogFragment dialogFragment = AlertDialogFragment.newErrorInstance(message);
        dialogFragment.show(fragmentManager, "AlertDialogFragment");
    }

    @Override
    public void setRecordingIndicator(boolean isOverCapacity) {
        String message = getString(R.string.ujet_incall_connecting) + "...";
        titleView.setText(message);
        agentNameView.setVisibility(View.INVISIBLE);

        if (isOverCapacity) {
            descriptionView.setText(R.string.ujet_call_waiting_description);
            descriptionView.setVisibility(View.VISIBLE);
        } else {
            descriptionView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // For code 1 with RESULT_OK, data is read without a null check; a missing menu id
            // falls back to 0.
            int callId = data.getIntExtra("deflection_menu", 0);
            String deflectionType = data.getStringExtra("deflection_type");
            String deflectionData = data.getStringExtra("deflection_data");

            DeflectionChannel channel = DeflectionChannel.parse(deflectionType);

            presenter.showLongWaitDeflection(callId, channel, deflectionData);

        } else if (requestCode == 2) {
            // Cleared before the result is examined, so any outcome lets a later unlock request
            // show its dialog again.
            screenUnlockPending = false;
            if (resultCode == Activity.RESULT_OK) {
                // With no secure, locked keyguard there is nothing to dismiss, so the presenter
                // can continue at once.
                if (!isUnlockScreenShowing()) {
                    presenter.hideUnlockScreen();
                    return;
                }

                // Android O and later can ask the system to dismiss the keyguard; success goes to
                // hideUnlockScreen, while an error or a cancel goes to showUnlockScreen to ask
                // again.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }

                    KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
                    if (keyguardManager == null) {
                        return;
                    }

                    // The keyguard can unlock between the isUnlockScreenShowing check and this
                    // one; if it is already unlocked, the request is skipped.
                    if (!keyguardManager.isKeyguardLocked()) {
                        presenter.hideUnlockScreen();
                        return;
                    }
                    keyguardManager.requestDismissKeyguard(activity, new KeyguardManager.KeyguardDismissCallback() {
                        @Override
                        public void onDismissError() {
                            Logger.debug("Error on dismissing the keyguard");
                            presenter.showUnlockScreen();
                        }

                        @Override
                        public void onDismissSucceeded() {
                            Logger.debug("Dismissing the keyguard was succeeded");
                            presenter.hideUnlockScreen();
                        }

                        @Override
                        public void onDismissCancelled() {
                            Logger.debug("Dismissing the keyguard was cancelled");
                            presenter.showUnlockScreen();
                        }
                    });
                } else {
                    // Poll until the keyguard is no longer shown
                    if (unlockTimer == null && isUnlockScreenShowing()) {
                        // The poll waits 1000 ms, then checks every 500 ms; for example, an unlock
                        // at 2.2 s is seen on the tick at 2.5 s. TimerTask runs on a background
                        // thread, so each check is posted to the main thread, and the null check
                        // stops a second timer from starting.
                        unlockTimer = new Timer();
                        unlockTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                MainThread.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Ticks that were posted before cancelUnlockTimer ran
                                        // still execute; the null check makes them return without
                                        // calling the presenter.
                                        if (unlockTimer == null) {
                                            return;
                                        }

                                        if (!isUnlockScreenShowing()) {
                                            cancelUnlockTimer();
                                            presenter.hideUnlockScreen();
                                        }
                                    }
                                });
                            }
                        }, 1000, 500);
                    }
                }
            } else {
                // Any result other than RESULT_OK for the unlock dialog asks the presenter to show
                // the unlock prompt again.
                presenter.showUnlockScreen();
            }

        } else if (requestCode == 3
                && resultCode == Activity.RESULT_OK) {
            // Only RESULT_OK clears the flag; other results leave afterHourMessagePending true.
            afterHourMessagePending = false;
            presenter.hideDialog();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            errorReason = bundle.getString("error_reason", "");
            errorMessage = bundle.getString("error_message", "");
            isErrorState = bundle.getBoolean("error_type", false);
        }

        InCallPresenter inCallPresenter = new InCallPresenter(
                ServiceLocator.getConfig(),
                AppSettings.getInstance(getActivity()),
                LocalRepository.getInstance(getActivity(), ServiceLocator.getConfig()),
                this,
                ServiceLocator.createApiClient(getActivity()),
                serviceHolder,
                ServiceLocator.getCallRouter(),
                ServiceLocator.createTicketUseCase(getActivity()),
                ServiceLocator.createProfileUseCase(getActivity()));

        presenter = inCallPresenter;
        // Points the service callback at the same presenter instance, so the service and this
        // fragment drive one shared state.
        serviceCallback = inCallPresenter;

        // The same keys are read again in onCreateView and onViewStateRestored; each read gives
        // the same saved values, so the order of restores does not change the result.
        if (savedInstanceState != null) {
            screenUnlockPending = savedInstanceState.getBoolean("screen_unlock_confirm", false);
            afterHourMessagePending = savedInstanceState.getBoolean("after_hour_message_pending", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ujet_fragment_in_call, container, false);

        callTimer = view.findViewById(R.id.ujet_chronometer);
        callTimer.setTypeface(getUjetTheme().getTypeface());
        callTimer.setVisibility(View.INVISIBLE);

        titleView = view.findViewById(R.id.title);
        ViewStyler.applyTypeface(getUjetTheme(), titleView);

        agentNameView = view.findViewById(R.id.agent_name);
        ViewStyler.applyTypeface(getUjetTheme(), agentNameView);

        descriptionView = view.findViewById(R.id.description);
        ViewStyler.applyTypeface(getUjetTheme(), descriptionView);

        ImageView companyLogo = view.findViewById(R.id.company_logo);

        Activity activity = getActivity();
        if (activity != null) {
            Drawable icon = activity.getApplicationInfo().loadIcon(activity.getPackageManager());
            companyLogo.setImageDrawable(icon);
        }

        muteButton = view.findViewById(R.id.ujet_mute_button);
        muteButton.setBackgroundResource(R.drawable.ujet_button_mute);
        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onMuteClicked();
            }
        });

        muteContainer = view.findViewById(R.id.ujet_mute_container);

        speakerButton = view.findViewById(R.id.ujet_speaker_button);
        speakerButton.setBackgroundResource(R.drawable.ujet_button_speaker);
        speakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.onSpeakerClicked();
            }
        });

        speakerContainer = view.findViewById(R.id.ujet_speaker_container);

        Button showAppButton = view.findViewById(R.id.ujet_showapp_button);
        showAppButton.setBackgroundResource(R.drawable.ujet_button_hide);
        showAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The show-app button goes through the presenter, which decides whether to call
                // back showRatingScreen.
                presenter.showRatingScreen();
            }
        });

        showAppContainer = view.findViewById(R.id.ujet_showapp_container);

        cancelCallButton = view.findViewById(R.id.ujet_cancel_call_button);
        cancelCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.hideCallStatus();
            }
        });
        cancelCallButton.setVisibility(View.INVISIBLE);

        View background = view.findViewById(R.id.background);
        UjetTheme theme = UjetTheme.getInstance(getActivity(), ServiceLocator.getConfig());

        // Layers a solid primary-color fill under a gradient that runs from black at alpha 0x88
        // (about 53% opaque) at the bottom to fully transparent at the top.
        GradientDrawable backgroundDrawable = new GradientDrawable();
        backgroundDrawable.setColor(theme.primaryColor);

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColors(new int[]{0x88000000, 0x0});
        gradientDrawable.setOrientation(GradientDrawable.Orientation.BOTTOM_TOP);
        background.setBackground(new LayerDrawable(new Drawable[]{backgroundDrawable, gradientDrawable}));

        if (savedInstanceState != null) {
            screenUnlockPending = savedInstanceState.getBoolean("screen_unlock_confirm", false);
            afterHourMessagePending = savedInstanceState.getBoolean("after_hour_message_pending", false);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        unbindCallService();

        super.onDestroy();
    }

    @Override
    public void onPause() {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null && activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().show();
        }

        cancelUnlockTimer();

        unbindCallService();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (isErrorState) {
            presenter.showRecordingHint(errorMessage);
        } else {
            presenter.showEmailDeflection(errorMessage, errorReason);
        }

        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null && activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().hide();
        }

        boolean isBound = false;
        if (getActivity() != null
                && isAdded()) {
            if (ProcessUtils.isServiceRunning(getActivity(), UjetCallService.class)) {
                Intent intent = new Intent(getActivity(), UjetCallService.class);
                // Flag 0 means the bind never creates the service; it only connects to the
                // instance that was found running.
                getActivity().bindService(intent, serviceConnection, 0);
                isBound = true;
                serviceBound = true;
                Logger.debug("Bind UjetCallService to %s", getClass().getSimpleName());
            }
        }

        if (isBound) {
            presenter.start();
        } else {
            presenter.showCallFailed();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("screen_unlock_confirm", screenUnlockPending);
        outState.putBoolean("after_hour_message_pending", afterHourMessagePending);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        if (savedInstanceState != null){
            screenUnlockPending = savedInstanceState.getBoolean("screen_unlock_confirm", false);
            afterHourMessagePending = savedInstanceState.getBoolean("after_hour_message_pending", false);
        }

        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * Returns without clearing anything when no activity is attached, since unbinding needs the
     * activity's context.
     */
    private void unbindCallService() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        disconnectCallService();

        Logger.debug("Unbind UjetCallService to %s", getClass().getSimpleName());
    }

    /**
     * Runs only while bound, which makes repeated calls harmless. A RuntimeException from
     * unbindService, such as IllegalArgumentException for a connection that is not registered, is
     * logged, and the cleanup continues. Then the presenter's holder is cleared, the callback is
     * detached and the flag is reset.
     */
    private void disconnectCallService() {
        if (serviceBound) {
            try {
                if (getActivity() != null) {
                    getActivity().unbindService(serviceConnection);
                }
            } catch (RuntimeException e) {
                Logger.warning(e, "Failed to unbind UjetCallService");
            }

            serviceHolder.service = null;

            if (callService != null) {
                callService.detachCallScreen(serviceCallback);
                callService = null;
            }

            serviceBound = false;
        }
    }

    /**
     * Can be called any number of times; once the timer is cancelled and nulled, ticks still
     * queued on the main thread do nothing.
     */
    void cancelUnlockTimer() {
        if (unlockTimer == null) {
            return;
        }

        unlockTimer.cancel();

        unlockTimer = null;
    }
}

/*
 * Verifies the user by fingerprint or by the device credential screen and reports the result. The
 * method is fixed at construction from VerificationChecker, and a failed fingerprint count
 * persists in private SharedPreferences, so after any recorded failure start() goes straight to
 * the credential screen. FingerprintCallback shows errors or help, then restores the prompt after
 * 1600 ms through a single replaceable Timer, and on the second failure falls back to the
 * credential screen or gives up. Fingerprint success here, or a credential result handled by the
 * fragment, sets verified and calls sendVerification(). That call reports to the ongoing session
 * or broadcasts, and every outcome ends in cancel(), which wipes the stored count.
 */
package co.lorbemex.android.app.request.verification;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import co.lorbemex.android.R;
import co.lorbemex.android.api.BroadcastHelper;
import co.lorbemex.android.api.UjetApiClient;
import co.lorbemex.android.network.Callback;
import co.lorbemex.android.network.HttpRequest;
import co.lorbemex.android.network.Result2;
import co.lorbemex.android.request.VerifiedRequest;
import co.lorbemex.android.response.VerifiedResponse;
import co.lorbemex.android.app.request.verification.security.VerificationChecker;
import co.lorbemex.android.common.util.FingerprintHelper;
import co.lorbemex.android.common.util.Preconditions;
import co.lorbemex.android.data.AppSettings;
import co.lorbemex.android.data.LocalRepository;
import co.lorbemex.android.data.enums.LockType;
import co.lorbemex.android.data.model.Session;
import co.lorbemex.android.libs.logging.Logger;

import java.net.HttpURLConnection;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The presenter of VerificationDialogFragment. Where the fingerprint verification is handled.
 */
final class VerificationPresenter implements VerificationContract.Presenter {

  final Context context;
  private final AppSettings baseView;
  private final LocalRepository repository;
  final VerificationContract.View2 view;
  final Fragment fragment;
  private final UjetApiClient api;
  final VerificationChecker credentialChecker;
  /**
   * Null unless the lock type is FINGER_PRINT, and the fragment reads it in onPause.
   */
  FingerprintHelper fingerprintHelper;
  /**
   * Holds "failed_count" across dialog recreation until cancel() clears it.
   */
  final SharedPreferences prefs;
  /**
   * At most one pending prompt restore, and each new one replaces the previous one.
   */
  private Timer timeoutTimer;
  private LockType authMethod;
  /**
   * Written by onAuthenticationSucceeded and by the fragment after a keyguard success, and read by
   * start().
   */
  boolean verified;

  VerificationPresenter(Context context,
                        AppSettings baseView,
                        LocalRepository repository,
                        Fragment fragment,
                        UjetApiClient api,
                        @NonNull VerificationContract.View2 view) {
    this.context = context;
    this.baseView = Preconditions.requireNonNullValue(baseView);
    this.repository = repository;
    this.view = Preconditions.requireNonNullValue(view);
    this.fragment = Preconditions.requireNonNullValue(fragment);
    this.api = Preconditions.requireNonNullValue(api);

    credentialChecker = new VerificationChecker(context);
    prefs = context.getSharedPreferences("co.lorbemex.android.verification", Context.MODE_PRIVATE);

    // Chosen once here and not re-read on later starts.
    authMethod = credentialChecker.getVerificationType();
    if (authMethod.equals(LockType.FINGER_PRINT)) {
      fingerprintHelper = new FingerprintHelper(context, new FingerprintCallback());
    }
  }

  @Override
  public void start() {
    // Already verified, for example on the resume after the credential screen, so the prompt is
    // not shown again.
    if (verified) {
      repository.clearOngoingSmartAction();
      return;
    }

    view.showFingerprintPrompt();
    Logger.v("start");
    if (shouldUseFingerprint()) {
      if (fingerprintHelper != null) {
        fingerprintHelper.startAuthentication();
      }
    } else {
      if (credentialChecker.isKeyguardSecured()) {
        // Hidden rather than dismissed so the fragment can receive the result.
        view.hideDialog();
        fragment.startActivityForResult(
            credentialChecker.createCredentialIntent(), 11112);
      } else {
        Logger.w("No identification method available");
        view.onNoVerificationMethod();
      }
    }
  }

  public void cancel() {
    repository.clearOngoingSmartAction();
    resetFailures();
    resetFailures();

    // Dismisses only while attached, since network callbacks can arrive after detachment.
    if (view.onScheduleFinished()) {
      view.dismissView();
    }
  }

  private boolean shouldUseFingerprint() {
    // With failed_count 0 the fingerprint is used, and from 1 on the keyguard path is taken.
    return authMethod == LockType.FINGER_PRINT && getFailedCount() <= 0;
  }

  private void resetFailures() {
    // clear() wipes the whole verification preferences file, not only failed_count.
    prefs.edit().clear().apply();
  }

  int getFailedCount() {
    return prefs.getInt("failed_count", 0);
  }

  void sendVerification() {
    repository.clearOngoingSmartAction();
    final Session session = repository.getOngoingCommunication();
    // We can consider it is a SmartAction request
    // if we don't have an ongoing communication.
    if (session == null) {
      // With no ongoing session the result goes out as a broadcast and the dialog closes at once.
      BroadcastHelper.sendVerifyBroadcast(context);
      cancel();
      return;
    }

    // Whether the status is 200, some other code or an error, the callback ends in cancel().
    api.verifyCommunication(session.getResourcePath(), session.getId(), new VerifiedRequest((byte) 1),
        new Callback<VerifiedResponse>() {
          @Override
          public void onResponse(HttpRequest request, Result2<VerifiedResponse> response) {
            if (response.code == HttpURLConnection.HTTP_OK) {
              Logger.d("Verified");
            } else {
              Logger.w("Verify failed with code : %d", response.code);
            }
            cancel();
          }

          @Override
          public void onError(HttpRequest request, Throwable error) {
            Logger.d(error, "Verify failed");
            cancel();
          }
        });
  }

  final class FingerprintCallback extends FingerprintManager.AuthenticationCallback {

    @Override
    public void onAuthenticationError(int errMsgId, final CharSequence errString) {
      // Set by the fragment's onPause just before it cancels the signal.
      if (fingerprintHelper.authenticating) { // authentication was cancelled on purpose
        return;
      } else if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
        Logger.w("Fingerprint canceled");
        return;
      }

      view.showError(errString.toString());

      // Drops any pending restore so only the newest 1600 ms countdown runs.
      if (timeoutTimer != null) {
        timeoutTimer.cancel();
        timeoutTimer = null;
      }
      TimerTask task = new TimerTask() {
        @Override
        public void run() {
          // Timer tasks run on the Timer's own thread, and the view methods post to the main
          // thread themselves.
          if (!view.onScheduleFinished()) {
            return;
          }

          view.showFingerprintPrompt();
        }
      };
      timeoutTimer = new Timer();
      timeoutTimer.schedule(task, 1600);
    }

    @Override
    public void onAuthenticationFailed() {
      super.onAuthenticationFailed();

      int failedCount = getFailedCount();
      // First failure: 0 becomes 1, and 1 > 1 is false, so the prompt returns after 1600 ms.
      // Second failure: 1 becomes 2, which triggers the fallback.
      prefs.edit().putInt("failed_count", failedCount + 1).apply();
      view.showError(context.getString(R.string.ujet_verification_fingerprint_failed));

      if (getFailedCount() > 1) {
        // fall back to the device credential screen when it is available
        if (credentialChecker.isKeyguardSecured()) {
          fragment.startActivityForResult(
              credentialChecker.createCredentialIntent(), 11112);
        } else {
          Logger.w("Failed fingerprint verification");
          view.onTooManyFailures();
        }
      } else {
        if (timeoutTimer != null) {
          timeoutTimer.cancel();
          timeoutTimer = null;
        }
        TimerTask task = new TimerTask() {
          @Override
          public void run() {
            if (!view.onScheduleFinished()) {
              return;
            }

            view.showFingerprintPrompt();
          }
        };
        timeoutTimer = new Timer();
        timeoutTimer.schedule(task, 1600);
      }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
      Logger.v("onAuthenticationHelp %d", helpMsgId);
      // Help messages are shown as warnings and do not add to the failure count.
      view.showWarning(helpString.toString());

      if (timeoutTimer != null) {
        timeoutTimer.cancel();
        timeoutTimer = null;
      }
      TimerTask task = new TimerTask() {
        @Override
        public void run() {
          if (!view.onScheduleFinished()) {
            return;
          }

          view.showFingerprintPrompt();
        }
      };
      timeoutTimer = new Timer();
      timeoutTimer.schedule(task, 1600);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
      // Set before sending, so a start() from a later resume only clears the smart action.
      verified = true;
      view.showFingerprintSuccess();
      Logger.d("Fingerprint verification successful");
      sendVerification();
    }
  }
}

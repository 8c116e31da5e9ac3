/*
 * Dialog fragment that shows fingerprint or device-lock verification status, while
 * VerificationPresenter decides which method to use. onCreate builds the presenter, passing this
 * fragment both as the Fragment that launches the keyguard screen and as its view. Each resume
 * calls start(), and onPause cancels any fingerprint scan in progress. Every show and failure
 * callback is posted to the main thread and skipped once the fragment is detached, because they
 * are reached from fingerprint and Timer threads. onActivityResult finishes the keyguard path
 * under request code 11112, the code the presenter launches with.
 */
package co.lorbemex.android.app.request.verification;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import co.lorbemex.android.R;
import co.lorbemex.android.app.dialog.BaseDialogFragment;
import co.lorbemex.android.app.dialog.DialogBuilder;
import co.lorbemex.android.common.ui.AutoResizeTextView;
import co.lorbemex.android.common.util.FingerprintHelper;
import co.lorbemex.android.common.util.MainThread;
import co.lorbemex.android.common.util.ViewUtils2;
import co.lorbemex.android.data.LocalRepository;
import co.lorbemex.android.internal.ServiceLocator;
import co.lorbemex.android.libs.logging.Logger;

public class VerificationDialogFragment extends BaseDialogFragment
    implements VerificationContract.View2 {

  /**
   * Accessed directly, reading and writing its package-visible fingerprintHelper, verified and
   * view.
   */
  private VerificationPresenter presenter;

  private AutoResizeTextView statusText;
  private ImageView fingerprintIcon;
  private Drawable fingerprintDrawable;

  public static VerificationDialogFragment newInstance() {
    return new VerificationDialogFragment();
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // getActivity() serves as the context the presenter needs for its shared preferences and its
    // checker, and it is available because onCreate runs after attachment.
    presenter = new VerificationPresenter(
        getActivity(),
        getSettings(),
        LocalRepository.getInstance(getContext(), ServiceLocator.getConfig()),
        this,
        getApiClient(),
        this
    );
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    DialogBuilder builder = createBuilder();
    builder.contentLayoutRes = R.layout.ujet_dialog_fingerprint_authentication;
    builder = builder.setTitle(R.string.ujet_verification_title);
    builder.width = -2;
    builder.gravity = Gravity.CENTER;
    Dialog dialog = builder
        .setCancelable(false)
        .build()
    ;

    // Tinted once and kept, so showFingerprintPrompt can restore it after success or error icons
    // replaced it.
    fingerprintDrawable = getResources().getDrawable(R.drawable.ujet_ic_fingerprint);
    fingerprintDrawable.setColorFilter(getUjetTheme().primaryColor, PorterDuff.Mode.SRC_IN);

    fingerprintIcon = dialog.findViewById(R.id.fingerprint_icon);
    statusText = dialog.findViewById(R.id.fingerprint_status);
    statusText.setTypeface(getUjetTheme().getTypeface(), Typeface.BOLD);

    return dialog;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Android delivers onActivityResult before onResume, so after a keyguard success verified is
    // already true and start() only clears the smart action.
    presenter.start();
  }

  @Override
  public void onPause() {
    super.onPause();
    // The helper exists only when the device's lock type is fingerprint.
    if (presenter.fingerprintHelper != null) {
      FingerprintHelper helper = presenter.fingerprintHelper;
      if (helper.cancellationSignal != null) {
        // mark the cancel as intended so the error callback ignores it
        helper.authenticating = true;
        helper.cancellationSignal.cancel();
        // Nulled so a later pause does not cancel the same signal again.
        helper.cancellationSignal = null;
      }
    }
  }

  @Override
  public void showFingerprintPrompt() {
    MainThread.post(new Runnable() {
      @Override
      public void run() {
        // Skips updates after detachment, when getActivity() and the theme lookups are no longer
        // usable.
        if (!isAdded()) {
          return;
        }

        fingerprintIcon.setImageDrawable(fingerprintDrawable);
        statusText.setText(getActivity().getString(R.string.ujet_verification_fingerprint_hint_android));
        statusText.setTextColor(getUjetTheme().primaryColor);
      }
    });
  }

  @Override
  public void showFingerprintSuccess() {
    MainThread.post(new Runnable() {
      @Override
      public void run() {
        if (!isAdded()) {
          return;
        }

        fingerprintIcon.setImageResource(R.drawable.ujet_ic_fingerprint_success);
        statusText.setTextColor(
            ViewUtils2.getColor2(getActivity(), R.color.ujet_success_color));
        statusText.setText(statusText.getResources()
            .getString(R.string.ujet_verification_fingerprint_success_android)
            .toUpperCase());
      }
    });
  }

  @Override
  public void showDeviceLockSuccess() {
    MainThread.post(new Runnable() {
      @Override
      public void run() {
        if (!isAdded()) {
          return;
        }

        fingerprintIcon.setImageResource(R.drawable.ujet_ic_fingerprint_success);
        statusText.setTextColor(
            ViewUtils2.getColor2(getActivity(), R.color.ujet_success_color));
        statusText.setText(statusText.getResources()
            .getString(R.string.ujet_verification_device_lock_success_android)
            .toUpperCase());
      }
    });
  }

  @Override
  public void showError(final String errString) {
    MainThread.post(new Runnable() {
      @Override
      public void run() {
        if (!isAdded()) {
          return;
        }

        fingerprintIcon.setImageResource(R.drawable.ujet_ic_fingerprint_error);
        // The status text is shown in upper case, in the theme's error color.
        statusText.setText(errString.toUpperCase());
        statusText.setTextColor(getUjetTheme().getThemeColor(R.color.ujet_error));
      }
    });
  }

  @Override
  public void showWarning(final String helpString) {
    MainThread.post(new Runnable() {
      @Override
      public void run() {
        if (!isAdded()) {
          return;
        }

        fingerprintIcon.setImageResource(R.drawable.ujet_ic_fingerprint_error);
        // Help messages use the error icon too, but the warning color instead.
        statusText.setText(helpString.toUpperCase());
        statusText.setTextColor(ViewUtils2.getColor2(getActivity(), R.color.ujet_warning));
      }
    });
  }

  @Override
  public final void hideDialog() {
    // Only hides the window; the fragment stays added so it can still receive the keyguard result
    // in onActivityResult.
    getDialog().hide();
  }

  @Override
  public boolean onScheduleFinished() {
    // The presenter and its Timer tasks check this before touching the view, and it is false once
    // the fragment is detached.
    return isAdded();
  }

  @Override
  public void onDismissRequested() {
    presenter.cancel();
  }

  @Override
  public void onTooManyFailures() {
    MainThread.post(new Runnable() {
      @Override
      public void run() {
        if (!isAdded()) {
          return;
        }
        // cancel() clears the stored failure count and dismisses.
        presenter.cancel();
      }
    });
  }

  @Override
  public void dismissView() {
    dismissAllowingStateLoss();
  }

  @Override
  public void onNoVerificationMethod() {
    MainThread.post(new Runnable() {
      @Override
      public void run() {
        if (!isAdded()) {
          return;
        }
        // Cancels first, then tells the user that no verification method is available.
        presenter.cancel();
        Toast.makeText(
            getActivity(),
            R.string.ujet_verification_no_verification_method_android,
            Toast.LENGTH_LONG)
            .show();
      }
    });
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    boolean consumed = true;
    // 11112 is the request code the presenter uses for the credential intent.
    if (requestCode == 11112) {
      Logger.v("onKeyguardResult");
      if (resultCode == Activity.RESULT_OK) {
        // Sets the same state a fingerprint success sets, then reports to the session or
        // broadcasts.
        presenter.verified = true;
        presenter.view.showDeviceLockSuccess();
        presenter.sendVerification();
      } else {
        Logger.w("Failed keyguard identification");
        // A refused or cancelled credential screen ends the dialog through cancel().
        presenter.view.onTooManyFailures();
      }
    } else {
      consumed = false;
    }

    if (!consumed) {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }
}

/*
 * Declares the calls a verification presenter makes on its dialog, from the fingerprint prompt and
 * success states through error, warning, hiding, failure and no-method handling to dismissal; the
 * presenter adds nothing to Startable.
 */
package co.lorbemex.android.app.request.verification;

import co.lorbemex.android.clean.presentation.AttachableView;
import co.lorbemex.android.clean.presentation.Startable;

interface VerificationContract {

  interface View2 extends AttachableView {

    void showFingerprintPrompt();

    void showFingerprintSuccess();

    void showDeviceLockSuccess();

    void showError(String errString);

    void showWarning(String helpString);

    void hideDialog();

    void onTooManyFailures();

    void onNoVerificationMethod();

    void dismissView();
  }

  interface Presenter extends Startable {

  }
}

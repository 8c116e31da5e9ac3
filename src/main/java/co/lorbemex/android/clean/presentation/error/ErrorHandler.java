/*
 * Decides who handles an SDK error and then closes the SDK UI. handleError does nothing unless the
 * SDK status is None; otherwise it offers the code to the error listener first, to the error
 * callback only if the listener did not report it handled, and, if neither handled it, dials the
 * support number for some codes. Every call that gets past the status check ends by sending the
 * close-SDK broadcast, which BaseActivity answers by finishing.
 */
package co.lorbemex.android.clean.presentation.error;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import co.lorbemex.android.UjetErrorCallback;
import co.lorbemex.android.UjetErrorCode;
import co.lorbemex.android.UjetErrorListener;
import co.lorbemex.android.UjetStatus;
import co.lorbemex.android.api.BroadcastHelper;
import co.lorbemex.android.clean.data.company.source.CallLocalSource;
import co.lorbemex.android.clean.usecase.DataCallback;
import co.lorbemex.android.clean.entity.company.CompanySettings;
import co.lorbemex.android.internal.ServiceLocator;
import co.lorbemex.android.internal.UjetInternal;
import co.lorbemex.android.libs.logging.Logger;

/**
 * Handles error listener and callback before finishing the SDK UI automatically.
 * It calls {@link UjetErrorListener}, {@link UjetErrorCallback} and/or DIAL to support number
 * in case SDK has not been handled before it finishes
 */
public final class ErrorHandler {
    private final UjetErrorCallback errorCallback;
    private final UjetErrorListener errorListener;
    /**
     * Package-visible; used both to start the dial intent and to send the close broadcast.
     */
    final Context context;
    private final CallLocalSource companyInfoSource;

    public ErrorHandler(UjetErrorCallback errorCallback,
                        UjetErrorListener errorListener,
                        Context context,
                        CallLocalSource companyInfoSource) {
        this.errorCallback = errorCallback;
        this.errorListener = errorListener;
        this.context = context;
        this.companyInfoSource = companyInfoSource;
    }

    private void dialSupportNumber() {
        // Tries the company's phone number first; a null number or a failed lookup falls back to
        // the number from the config, and when that is null too, nothing is dialed.
        companyInfoSource.getCompany(new DataCallback() {
            @Override
            public void onSuccess(Object response) {
                String phoneNumber = ((CompanySettings) response).phoneNumber;
                if (phoneNumber != null) {
                    dial(phoneNumber);
                } else {
                    dialSupportNumberFromConfig();
                }
            }

            @Override
            public void onError() {
                dialSupportNumberFromConfig();
            }

            private void dialSupportNumberFromConfig() {
                String phoneNumber = ServiceLocator.getConfig().phoneNumber;
                if (phoneNumber != null) {
                    dial(phoneNumber);
                }
            }

            private void dial(String phoneNumber) {
                // ACTION_DIAL only opens the dialer with the number filled in, so the user still
                // places the call; FLAG_ACTIVITY_NEW_TASK is required when the context starting
                // the activity is not an activity.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(String.format("tel:%s", phoneNumber)));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
    }

    /**
     * If the provided error code should be handled with calling support, then it calls support number
     *
     * @param errorCode {@link UjetErrorCode}
     */
    private void dialOnErrorCode(int errorCode) {
        // Only the six listed codes fall through to dialSupportNumber; any other code is ignored,
        // since the switch has no default.
        switch (errorCode) {
            case UjetErrorCode.NETWORK_ERROR:
            case UjetErrorCode.CHAT_LIBRARY_NOT_FOUND:
            case UjetErrorCode.AUTHENTICATION_ERROR:
            case UjetErrorCode.AUTHENTICATION_JWT_ERROR:
            case UjetErrorCode.VOIP_CONNECTION_ERROR:
            case UjetErrorCode.VOIP_LIBRARY_NOT_FOUND:
                dialSupportNumber();
        }
    }

    /**
     * Handles error code
     *
     * @param errorCode {@link UjetErrorCode}
     */
    public void handleError(int errorCode) {
        if (UjetInternal.getStatus() != UjetStatus.None) {
            // Skip handling error when the SDK status is no longer None.
            return;
        }

        boolean handled = false;
        UjetErrorListener errorListener = this.errorListener;
        if (errorListener != null) {
            // The listener's return value decides whether the callback is offered the error: true
            // stops handling there.
            handled = errorListener.onError(errorCode);
            Logger.d("UjetErrorListener is called %s Handled %s", UjetErrorCode.getErrorString(errorCode), handled);
        }
        UjetErrorCallback errorCallback = this.errorCallback;
        if (errorCallback != null && !handled) {
            errorCallback.onError(errorCode);
            Logger.d("UjetErrorCallback is called %s", UjetErrorCode.getErrorString(errorCode));
            // Calling the callback counts as handling. Example: with no listener and a callback
            // set, the callback gets the code and nothing is dialed; dialing happens only when the
            // listener returns false or is absent and no callback exists.
            handled = true;
        }
        if (!handled) {
            dialOnErrorCode(errorCode);
            Logger.d("Not error handled %s", UjetErrorCode.getErrorString(errorCode));
        }

        // Sent whether or not the error was handled, so every open BaseActivity finishes.
        BroadcastHelper.sendCloseSdkBroadcast(context);
    }
}

/*
 * Adapts Twilio's StatusListener so results are logged. Success logs the fixed message at verbose
 * level. Error logs the prefix joined directly to the error text as a warning. Subclasses override
 * these to add behavior.
 */
package co.lorbemex.android.app.chat.b;

import co.lorbemex.android.libs.logging.Logger;

import com.twilio.chat.ErrorInfo;
import com.twilio.chat.StatusListener;

public class StatusCallback extends StatusListener {
    private String successMessage;
    private String errorPrefix;

    StatusCallback(String successMessage, String errorPrefix) {
        this.successMessage = successMessage;
        this.errorPrefix = errorPrefix;
    }

    @Override
    public void onError(ErrorInfo errorInfo) {
        Logger.w(errorPrefix + errorInfo.getMessage());
    }

    @Override
    public void onSuccess() {
        Logger.v(successMessage);
    }
}

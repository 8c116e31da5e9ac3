package co.lorbemex.android;

import java.util.Locale;

/**
 * Codes are grouped by range: 1 for network, 100s for authentication, 1000s for VoIP, 1100 for
 * chat.
 */
public class UjetErrorCode {

    public static final int NETWORK_ERROR = 1;
    public static final int AUTHENTICATION_ERROR = 100;
    public static final int AUTHENTICATION_JWT_ERROR = 101;
    public static final int VOIP_CONNECTION_ERROR = 1000;
    public static final int VOIP_LIBRARY_NOT_FOUND = 1001;
    public static final int CHAT_LIBRARY_NOT_FOUND = 1100;

    public static String getErrorString(int errorCode) {
        switch (errorCode) {
            case NETWORK_ERROR:
                return "Network is not available.";
            case AUTHENTICATION_ERROR:
                return "Authentication failed.";
            case AUTHENTICATION_JWT_ERROR:
                return "Authentication failed by JWT.";
            case VOIP_CONNECTION_ERROR:
                return "Couldn't establish the connection of VoIP.";
            case VOIP_LIBRARY_NOT_FOUND:
                return "Couldn't find VoIP library. Make sure that Twilio/Tokbox is integrated.";
            case CHAT_LIBRARY_NOT_FOUND:
                return "Couldn't find Chat library. Make sure that Twilio Chat is integrated.";
            default:
                // Locale.US keeps the digits ASCII whatever the device locale. For example, 42
                // gives "unknown error code: 42".
                return String.format(Locale.US, "unknown error code: %d", errorCode);
        }
    }
}

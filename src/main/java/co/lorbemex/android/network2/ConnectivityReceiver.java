/*
 * Turns connectivity broadcasts into calls on a NetworkListener. Each broadcast is resolved to a
 * NetworkInfo, taken from the intent extra when present and otherwise from the active network. A
 * connected network calls onConnected. Otherwise every known network is scanned, and setOffline
 * reports whether any Wi-Fi or mobile network is still connected.
 */
package co.lorbemex.android.network2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import co.lorbemex.android.libs.logging.Logger;

/**
 * Reports network connectivity changes to a listener.
 */
public final class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // The intent's own NetworkInfo describes the network that changed, which may differ from
        // the active one. Without it, the active network is used.
        NetworkInfo networkInfo = null;
        if (intent != null && intent.getExtras() != null && intent.getExtras()
                .containsKey(ConnectivityManager.EXTRA_NETWORK_INFO)) {
            networkInfo = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
        } else {
            networkInfo = manager.getActiveNetworkInfo();
        }

        if (networkInfo != null && networkInfo.isConnected()) {
            // Connected
            listener.onConnected();
            Logger.debug("State: %s, detailedState: %s"
                    , networkInfo.getState()
                    , networkInfo.getDetailedState());
        } else {
            // Not connected
            NetworkInfo[] allNetworkInfo = manager.getAllNetworkInfo();
            // Assumes offline until a Wi-Fi or mobile network in the CONNECTED state is found. For
            // example, a dropped active network while Wi-Fi is still connected gives
            // setOffline(false). A null array leaves the flag true.
            boolean offline = true;
            if (allNetworkInfo != null) {
                for (NetworkInfo info : allNetworkInfo) {
                    if ((info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_MOBILE)
                            && info.getState() == NetworkInfo.State.CONNECTED) {
                        offline = false;
                        break;
                    }
                }
            }
            listener.setOffline(offline);
        }
    }

    /**
     * Set only by the one-argument constructor; the no-argument constructor leaves it null.
     */
    private NetworkListener listener;

    public ConnectivityReceiver(){

    }

    public ConnectivityReceiver(NetworkListener listener) {
        this.listener = listener;
    }

    /**
     * Each broadcast triggers exactly one of these calls: onConnected or setOffline, never both.
     */
    public interface NetworkListener {
        void onConnected();
        void setOffline(boolean offline);
    }
}

/*
 * Runs on the background executor after a successful authentication: it marks the request as
 * completed and calls onAuthenticated on each listener.
 */
package co.lorbemex.android.network;

final class FailureNotifier implements Runnable {

    final AuthManager authManager;
    final int requestId;
    final Credentials credentials;

    FailureNotifier(AuthManager authManager, int requestId, Credentials credentials) {
        this.authManager = authManager;
        this.requestId = requestId;
        this.credentials = credentials;
    }

    @Override
    public void run() {
        authManager.completedCount = Math.max(authManager.completedCount, requestId);
        // If a later request is still outstanding, listeners are not called yet. For example, with
        // requestCount 2, finishing request 1 leaves completedCount at 1.
        if (authManager.completedCount < authManager.requestCount) {
            return;
        }
        for (AuthManager.AuthListener l : authManager.listeners) {
            l.onAuthenticated();
        }
    }
}
